/*
 * Keeps the application context in a static field for code without a Context and sends uncaught
 * exceptions from every thread to CrashHandler. getVersion depends on onCreate having set context
 * first.
 */
package cn.fenvibex.yuntoken.app.view;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import cn.fenvibex.yuntoken.app.util.ConfUtil;

public class ApplicationContext extends Application implements
		Thread.UncaughtExceptionHandler {

	public static Context context;
	CrashHandler crashHandler;
	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		crashHandler = CrashHandler.getInstance();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		crashHandler.uncaughtException(thread, ex);
	}
	
	public static String getVersion(){
		String verCode;
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			verCode = pinfo.versionName;
		} catch (Exception e) {
			// Falls back to the configured version when the package lookup throws.
			verCode = ConfUtil.get("mobile.version");
		}
		return verCode;
	}
}
