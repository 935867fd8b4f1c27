/*
 * Shows a static description screen. It registers itself with MyApplication so an app-wide exit
 * can finish it, and both the back view and the hardware back key close it with a slide-right
 * transition.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;

/**
 * 软件说明页，说明文字写在布局里（@string/descStrings）。
 */
public class DescriptionActivity extends Activity {
	RelativeLayout back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_description);
		MyApplication.getInstance().addActivity(this);

		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				backAnimate();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts the MobclickAgent session for this screen; the matching call in onPause ends it.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void backAnimate() {
		// Build.VERSION.SDK is a string, so it is parsed before the comparison.
		// overridePendingTransition is called only on API level 5 and above.
		if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}

	// 监听返回键事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event counts; repeats from a held key go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			backAnimate();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
