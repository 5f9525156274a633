/*
 * Launches LockActivity on any broadcast it receives, with the same checks as the home-key
 * receiver: a saved PIN, the app in the foreground, and the current activity not already
 * LockActivity.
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

/**
 * 屏幕关闭广播接收着
 */
public class ScreenOffRecevier extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent action is never inspected, so the filter this receiver is registered with
		// decides when locking happens.
		SharedPreferences sp = context.getSharedPreferences(ConfUtil.APP_SP_KEY, Activity.MODE_PRIVATE);
		String pincode = sp.getString("pin", null);
		if (pincode == null || pincode.isEmpty())
			return;
		if(!AppManager.getAppManager().isRunningForeground(context))
			return;
		Activity act = AppManager.getAppManager().currentActivity();
		if(act!=null){
		    if(act instanceof LockActivity){ //如果已经是锁定页面的话直接返回
		    	return;
		    }
		}
		Intent it = new Intent(context,LockActivity.class);
		// NEW_TASK is required because the receiver's context is not an Activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(it);
	}
	 

}
