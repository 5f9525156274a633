/*
 * Shows the lock screen when the user presses Home. On a close-system-dialogs broadcast whose
 * reason is the home key, it reads the saved PIN from the app's private preferences. Only if a PIN
 * exists, the app is in the foreground, and the current activity tracked by AppManager is not
 * already LockActivity does it start LockActivity. The recent-apps reason and all other reasons do
 * nothing.
 */
package cn.fenvibex.yuntoken.app.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.fenvibex.yuntoken.app.util.AppManager;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.view.LockActivity;

public class HomeRecevier extends BroadcastReceiver {
	
    /**
     * Extra key and reason values that the system puts on ACTION_CLOSE_SYSTEM_DIALOGS intents.
     */
    final String SYSTEM_DIALOG_REASON_KEY = "reason";    
    final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";    
    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	@Override
	public void onReceive(Context context, Intent intent) {
		 if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {   
	            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);   
	            if (reason != null) {   
	                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						SharedPreferences sp = context.getSharedPreferences(ConfUtil.APP_SP_KEY, Activity.MODE_PRIVATE);
						//判断PIN码是否存在
						String pincode = sp.getString("pin", null);
						// Without a saved PIN, locking is skipped entirely.
						if (pincode == null || pincode.isEmpty())
							return;
						// The broadcast can arrive while another app is in front; in that case
						// nothing is launched.
						if(!AppManager.getAppManager().isRunningForeground(context))
							return;
	                	Activity act = AppManager.getAppManager().currentActivity();
	                	System.out.println("home  = "+(act != null ? act.getClass() : null));
	                	if(act!=null){
	                		if(act instanceof LockActivity){ //如果已经是锁定页面的话直接返回
	                			return;
	                		}
	                	}
	                	Intent it = new Intent(context,LockActivity.class);
	                	// A receiver's context is not an Activity, and starting an activity from
	                	// it needs FLAG_ACTIVITY_NEW_TASK.
	                	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                	context.startActivity(it);
	                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {   
	                }   
	            }   
		 }
	}
	
	 

}
