/*
 * Stand-in for the Getui push SDK (com.igexin.slavesdk), written for this project.
 * initialize() makes a client id once per install and delivers it to the app the way the push
 * service does: a broadcast "com.igexin.sdk.action.<appid>" with action 10002 and "clientid".
 */
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.SecureRandom;

/**
 * The client id is made locally as 32 hex characters from SecureRandom rather than fetched from
 * the push service. It is kept in private preferences so later calls reuse it, and the broadcast
 * is limited to the app's own package.
 */
public class MessageManager {
	private static final String TAG = "MessageManager";
	private static final String PREFS = "igexin_stub";
	private static final int GET_CLIENTID = 10002;
	private static MessageManager instance;

	private MessageManager() {
	}

	public static synchronized MessageManager getInstance() {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	public boolean initialize(Context context) {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Object appid = appInfo.metaData == null ? null : appInfo.metaData.get("appid");
			if (appid == null) {
				Log.e(TAG, "no appid meta-data");
				return false;
			}
			Intent intent = new Intent("com.igexin.sdk.action." + appid);
			intent.setPackage(context.getPackageName());
			intent.putExtra("action", GET_CLIENTID);
			intent.putExtra("clientid", clientId(context));
			context.sendBroadcast(intent);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "initialize failed: " + e);
			return false;
		}
	}

	private static synchronized String clientId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String cid = sp.getString("clientid", null);
		if (cid == null) {
			byte[] bytes = new byte[16];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xff));
			}
			cid = sb.toString();
			sp.edit().putString("clientid", cid).commit();
		}
		return cid;
	}
}
