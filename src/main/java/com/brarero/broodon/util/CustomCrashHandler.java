/*
 * Puts a logging step in front of the process-wide uncaught-exception handler.
 * setCustomCrashHanler remembers the handler installed before it and puts the one shared instance
 * in its place. Each crash is then logged with the thread name, and the package name once a
 * context is set, before it is passed on.
 */
package com.brarero.broodon.util;

import android.content.Context;
import android.util.Log;

/**
 * Default uncaught-exception handler: logs the crash, then hands it on to the handler that was
 * installed before it.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = "CustomCrashHandler";

	private static CustomCrashHandler instance = new CustomCrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;

	private CustomCrashHandler() {
	}

	public static CustomCrashHandler getInstance() {
		return instance;
	}

	public void setCustomCrashHanler(Context context) {
		this.context = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Registering twice must not make this handler its own successor.
		if (current != this) {
			defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "uncaught exception in thread " + thread.getName()
				+ (context != null ? " (" + context.getPackageName() + ")" : ""), ex);
		// With no earlier handler, the crash is only logged here.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
