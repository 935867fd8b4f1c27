/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics), written for this project.
 * Only the calls the app makes are here; it sends nothing and only logs.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Each call logs only the context's simple class name, or "null" for a null context.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.i(TAG, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.i(TAG, "onPause " + name(context));
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getSimpleName();
	}
}
