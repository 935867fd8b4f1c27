/*
 * Stand-in for the ShareSDK framework (cn.sharesdk.framework), written for this project.
 * Only the calls the app makes are here; it just remembers whether it was initialized.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	private static boolean initialized = false;

	public static synchronized void initSDK(Context context) {
		initialized = true;
	}

	/** context may be null. */
	public static synchronized void stopSDK(Context context) {
		initialized = false;
	}
}
