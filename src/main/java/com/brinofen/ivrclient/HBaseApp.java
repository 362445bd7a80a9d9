/*
 * Starts one background HandlerThread when the application is created and offers static methods
 * that queue Runnables on its looper. Every posted job therefore runs off the main thread, one at
 * a time, in the order it was posted or became due.
 */
package com.brinofen.ivrclient;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Application base with one work thread for jobs that must not run on the main thread.
 */
public class HBaseApp extends Application {

	private static Handler workHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread workThread = new HandlerThread("work");
		workThread.start();
		// workHandler stays null until this line has run, so posting before the application's
		// onCreate throws a NullPointerException.
		workHandler = new Handler(workThread.getLooper());
	}

	public static void post2WorkRunnable(Runnable runnable) {
		workHandler.post(runnable);
	}

	public static void post2WorkDelayed(Runnable runnable, long delayMillis) {
		workHandler.postDelayed(runnable, delayMillis);
	}
}
