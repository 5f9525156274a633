/*
 * Process-wide registry of live activities. BaseActivity adds each activity when it is created and
 * removes it when it is destroyed, AppExit finishes them newest first, and isRunningForeground
 * asks the system about this app's process.
 */
package cn.fenvibex.yuntoken.app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Stack;

/**
 * 界面栈管理：记录打开的界面，用于退出程序与判断程序是否在前台
 */
public class AppManager {

	private static final AppManager instance = new AppManager();

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 最后加入的界面
	 */
	public Activity currentActivity() {
		// Returns null on an empty stack rather than throwing EmptyStackException.
		return activityStack.isEmpty() ? null : activityStack.lastElement();
	}

	/**
	 * 移出并结束界面
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		// finish is called only when the activity is not already finishing.
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	/**
	 * 结束所有界面，退出程序
	 */
	public void AppExit(Context context) {
		// Each pass removes the top activity through finishActivity, so the stack shrinks and the
		// loop ends; context is not used.
		while (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}

	/**
	 * 本程序的进程是否在前台
	 */
	public boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// The first process whose name equals the package name decides the answer; when none
			// matches, the result is false.
			if (process.processName.equals(context.getPackageName())) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
