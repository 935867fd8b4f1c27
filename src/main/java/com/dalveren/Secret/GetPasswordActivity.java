/*
 * Opens the server's password recovery page in an embedded WebView with JavaScript enabled. Every
 * followed link stays inside that view, and a bar shows load progress and hides at 100. The back
 * key walks the page history first and closes the screen only when there is nothing left to go
 * back to, while the back view closes it at once.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;

/**
 * 找回密码：在 WebView 里打开服务器的找回密码页面。
 */
public class GetPasswordActivity extends Activity {
	/**
	 * AccountTest reads this address back from the WebView and strips its server prefix, so the
	 * page path must stay under that prefix.
	 */
	private static final String GET_PASSWORD_URL = "http://www.app-server.example/secret/getPassword.php";

	WebView webView;
	ProgressBar progressBar;
	RelativeLayout back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_password);
		MyApplication.getInstance().addActivity(this);

		webView = (WebView) findViewById(R.id.getpassword_webview);
		progressBar = (ProgressBar) findViewById(R.id.webview_progress);
		back = (RelativeLayout) findViewById(R.id.back);

		webView.getSettings().setJavaScriptEnabled(true);
		// 页面内的链接仍在本 WebView 打开
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// 加载进度，完成后隐藏进度条
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// newProgress runs from 0 to 100. Any value below 100 shows the bar again, so a
				// later page load makes it reappear.
				progressBar.setProgress(newProgress);
				if (newProgress >= 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		});

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				backAnimate();
			}
		});

		webView.loadUrl(GET_PASSWORD_URL);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void backAnimate() {
		if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	// 返回键：网页能后退就后退，否则关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Example: after following one link, the first back press returns to the recovery page
			// and the second closes the activity.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
				backAnimate();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
