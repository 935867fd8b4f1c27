/*
 * Checks for a newer app version in the background when created, asks the user, downloads the
 * package and hands it to the system installer. Two worker threads do the network work and report
 * through updateHandler on the main thread: message 0 opens the prompt, 1 shows a failure toast,
 * and 2 installs the saved file. The flow runs only when a subclass has supplied a Config before
 * super.onCreate. newVerName is written by the check thread and read by the prompt after message
 * 0.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import imp.CustomDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * 启动时检查新版本；子类在 super.onCreate 之前调用 setConfig 设置更新地址。
 */
public class UpdateActivity extends Activity {
	private static final String TAG = "UpdateActivity";

	/** 更新参数：服务器目录、apk 文件名、版本文件名、本地保存名 */
	public static class Config {
		public final String server;
		public final String apkName;
		public final String verJson;
		public final String saveName;

		public Config(String server, String apkName, String verJson, String saveName) {
			this.server = server;
			this.apkName = apkName;
			this.verJson = verJson;
			this.saveName = saveName;
		}
	}

	private Config config;
	private String newVerName = "";
	/**
	 * Both timeouts are in milliseconds and apply to every client built by newHttpClient.
	 */
	private int timeoutConnection = 26000;
	private int timeoutSocket = 26000;

	public void setConfig(Config config) {
		this.config = config;
	}

	/** 0 有新版本，1 下载失败，2 下载完成（obj 为文件） */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showUpdateDialog();
				break;
			case 1:
				Toast.makeText(getApplicationContext(), R.string.download_faield, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				installApk((File) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no Config was set by this point, this instance makes no check.
		if (config != null) {
			checkUpdate();
		}
	}

	/**
	 * Builds a fresh client for each request, carrying the connect and read timeouts.
	 */
	private HttpClient newHttpClient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		return new DefaultHttpClient(httpParameters);
	}

	//后台读取服务器版本号，比本地新才提示
	private void checkUpdate() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpGet request = new HttpGet(config.server + config.verJson);
					String response = newHttpClient().execute(request, new BasicResponseHandler());
					// BasicResponseHandler has already decoded the body to text. Turning it back
					// into ISO-8859-1 bytes and reading those as UTF-8 recovers UTF-8 text that
					// was decoded as Latin-1.
					String verjson = new String(response.getBytes("ISO-8859-1"), "UTF8");
					JSONObject obj = new JSONObject(verjson.trim());
					// verCode must be present and an integer. Otherwise getInt throws, the failure
					// is only logged, and no prompt appears.
					int newVerCode = obj.getInt("verCode");
					int curVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					// Example: a server verCode of 12 against an installed versionCode of 11 sends
					// message 0. Equal or lower codes do nothing.
					if (newVerCode > curVerCode) {
						newVerName = obj.optString("verName", "");
						updateHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					Log.e(TAG, "check update failed: " + e);
				}
			}
		}.start();
	}

	private void showUpdateDialog() {
		// The check may finish after the user has left, so no dialog is shown on a finishing
		// activity.
		if (isFinishing()) {
			return;
		}
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle("软件更新");
		builder.setMessage("发现新版本 " + newVerName + "，是否更新？");
		// CustomDialog buttons do not close the dialog themselves, so both listeners dismiss it.
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				downloadApk();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	//后台下载 apk，完成后交给安装程序
	private void downloadApk() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Falls back to the internal cache directory when getExternalFilesDir gives
					// null.
					File dir = getExternalFilesDir(null);
					if (dir == null) {
						dir = getCacheDir();
					}
					File file = new File(dir, config.saveName);
					HttpResponse response = newHttpClient().execute(new HttpGet(config.server + config.apkName));
					HttpEntity entity = response.getEntity();
					// Any status other than 200, or a response without a body, goes to the catch
					// block and ends as message 1.
					if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
						throw new Exception("status " + response.getStatusLine().getStatusCode());
					}
					InputStream is = entity.getContent();
					// FileOutputStream truncates an existing file, so a repeated download
					// overwrites the earlier copy.
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buf = new byte[4096];
						int len;
						while ((len = is.read(buf)) != -1) {
							fos.write(buf, 0, len);
						}
					} finally {
						fos.close();
						is.close();
					}
					Message msg = new Message();
					msg.what = 2;
					msg.obj = file;
					updateHandler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "download failed: " + e);
					updateHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	private void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start in its own task. If no activity handles the package
		// type, the failure is only logged.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "install failed: " + e);
		}
	}
}
