/*
 * Singleton uncaught-exception handler that logs the exception with the thread name, then forwards
 * it to whichever handler was the default when the instance was created.
 */
package cn.fenvibex.yuntoken.app.view;

import android.util.Log;

import cn.fenvibex.yuntoken.app.util.SystemAttributes;

/**
 * 未捕获异常处理：记录日志后交给原来的默认处理器，进程照常结束
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;

	private CrashHandler() {
		// Captured once, at the first getInstance call; if no default handler was set then,
		// uncaughtException only logs.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static synchronized CrashHandler getInstance() {
		if (instance == null) {
			instance = new CrashHandler();
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(SystemAttributes.APP_LOG_KEY, "未捕获的异常，线程：" + thread.getName(), ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
