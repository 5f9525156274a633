/*
 * Dispatches taps on the main screen's list by the title text of the tapped row, so the row titles
 * and these case strings must match exactly. Rows open the PIN setting or about screens, start a
 * token sync, run an update-check task, or, after confirmation, wipe all saved preferences and
 * return to InitActivity. Sync progress reaches MainActivity only as message codes sent to its
 * center Handler.
 */
package cn.fenvibex.yuntoken.app.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.com.bailian.tokenapp.R;
import cn.fenvibex.yuntoken.app.security.SecurityService;
import cn.fenvibex.yuntoken.app.security.impl.SecurityServiceImpl;
import cn.fenvibex.yuntoken.app.util.ConfUtil;
import cn.fenvibex.yuntoken.app.util.SystemAttributes;
import cn.fenvibex.yuntoken.app.view.AboutActivity;
import cn.fenvibex.yuntoken.app.view.ApplicationContext;
import cn.fenvibex.yuntoken.app.view.InitActivity;
import cn.fenvibex.yuntoken.app.view.MainActivity;
import cn.fenvibex.yuntoken.app.view.PinSetting;

import java.util.concurrent.Executors;

/**
 * 主页面 Item 点击事件
 *
 */
public class MainItemClickListener implements AdapterView.OnItemClickListener {

	MainActivity act;
	/**
	 * The activity's center handler, taken at construction and fetched again on each sync tap.
	 */
	Handler ch;

	public MainItemClickListener(MainActivity act) {
		this.act = act;
		ch = act.getCenterHandler();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String view_title = ((TextView) view.findViewById(R.id.listview_title)).getText().toString();
		switch (view_title) {
		case "设置密码": {
			Intent intent = new Intent(act, PinSetting.class);
			SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Activity.MODE_PRIVATE);
			String pincode = sp.getString("pin", null);
			// An existing PIN opens PinSetting in update mode; without one, the screen opens with
			// no type extra.
			if(pincode!=null){
				intent.putExtra(SystemAttributes.PIN_TYPE, SystemAttributes.PIN_TYPE_UPDATE);
			}
			act.startActivity(intent);
			break;
		}
		case "关于锦程": {
			Intent intent = new Intent(act, AboutActivity.class);
			act.startActivity(intent);
			break;
		}
		case "令牌同步":
			ch = act.getCenterHandler();
			SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Activity.MODE_PRIVATE);
			// A missing enabletype value counts as offline.
			String stype = sp.getString("enabletype", "offline");
			if (stype.equals("offline")) { //脱机认证类型
				// For offline sync, the handler gets a single message and no background work
				// starts here.
				ch.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SNYCOFFLINE);
			} else {
				if (ch == null) {
					Log.e(SystemAttributes.APP_LOG_KEY, "center handler is null");
				}
				AsyncTask<Handler, Object, Object> asyncTask = new AsyncTask<Handler, Object, Object>() {
					@Override
					protected Object doInBackground(Handler... params) {
						Handler handler = params[0];
						// Messages are sent in order: START, then either SUCCESS followed by
						// RELOAD or FAILE. A reload is requested only when sync returns true.
						handler.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_START);
						SecurityService ss = new SecurityServiceImpl();
						boolean flag = ss.sync();
						if (flag) {
							handler.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_SUCCESS);
							handler.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_RELOAD);
						} else {
							handler.sendEmptyMessage(SystemAttributes.MESSAGE_MAIN_SYNC_FAILE);
						}
						return null;
					}
				};
				// Each tap runs on a newly created cached thread pool instead of AsyncTask's
				// default executor.
				asyncTask.executeOnExecutor(Executors.newCachedThreadPool(), ch);
			}
			break;
		case "检查更新":
			AsyncTask<Handler, Object, Object> update = new AsyncTask<Handler, Object, Object>() {
				@Override
				protected Object doInBackground(Handler... params) {

					return null;
				}
			};
			update.executeOnExecutor(Executors.newCachedThreadPool(), ch);
			break;
		case "重新激活":
			// Re-activation asks for confirmation first; cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			builder.setTitle("确定重新激活？");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					SharedPreferences sp = act.getSharedPreferences(ConfUtil.APP_SP_KEY, Activity.MODE_PRIVATE);
					SharedPreferences.Editor ed = sp.edit();
					// clear plus commit synchronously erases every key in this preferences file,
					// including the "pin" the lock receivers read, before InitActivity starts.
					// Finishing the main activity removes it from the back stack.
					ed.clear();
					ed.commit();
					Intent intent = new Intent(act, InitActivity.class);
					act.startActivity(intent);
					act.finish();
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			break;
		default:
			break;
		}
	}
}
