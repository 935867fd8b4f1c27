/*
 * Shows a splash screen that animates the app name, then the two description lines, and after a
 * fixed delay opens MainActivity and finishes itself. onCreate builds the shared static UserDao
 * and schedules two delayed tasks. At 900 ms it posts message 0 to the handler field, which starts
 * the description animations, and at 1900 ms it switches activities. resetGetuiID depends on
 * userdao having been set by onCreate. It reports a changed push ID to the server on a background
 * thread and records it locally only after the server answers with success.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SplashActivity extends Activity {
	/**
	 * Total time on screen in milliseconds. The name animation ends at 900 ms and the description
	 * animations at 900 + 800 = 1700 ms, so switching at 1900 leaves about 200 ms with everything
	 * shown.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 1900;
	/**
	 * Static so resetGetuiID can reach it; it stays null until onCreate runs.
	 */
	public static UserDao userdao;
	private TextView appName;
	private TextView appDesc1;
	private TextView appDesc2;
	private CharSequence descTexts;
	private Integer descTimes = 0;
	private RelativeLayout appDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		MyApplication.getInstance().addActivity(this);
		userdao = new UserDao(this);
		this.appName = (TextView) this.findViewById(R.id.splash_appName);
		this.appDesc1 = (TextView) this.findViewById(R.id.splash_appDesc1);
		this.appDesc2 = (TextView) this.findViewById(R.id.splash_appDesc2);
		this.appDesc = (RelativeLayout) this.findViewById(R.id.splash_appDesc);
		AlphaAnimation alphaAni = new AlphaAnimation(0.0f, 1.0f);
		// The name starts 160 pixels below its place and rises while fading in from transparent.
		TranslateAnimation translateAni = new TranslateAnimation(0.0f, 0.0f,
				160.0f, 0.0f);
		AnimationSet appNamaAnimationSet = new AnimationSet(true); //创建一个集合动画，然后将两个动画添加到集合中
		appNamaAnimationSet.addAnimation(alphaAni);
		appNamaAnimationSet.addAnimation(translateAni);
		alphaAni.setDuration(900);
		translateAni.setDuration(900);
		// Setting the duration on the set also applies 900 ms to both child animations.
		appNamaAnimationSet.setDuration(900);
		this.appName.setAnimation(appNamaAnimationSet);
		// 默认隐藏Desc
		this.appDesc1.setVisibility(View.GONE);
		this.appDesc2.setVisibility(View.GONE);
		ShareSDK.initSDK(this);
		
		// The handler field is initialized when the activity is constructed, so it already exists
		// here. The message is held back until the name animation's 900 ms are over.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}, 900);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Intent mainIntent;
				mainIntent = new Intent(SplashActivity.this, MainActivity.class);
				SplashActivity.this.startActivity(mainIntent);
				SplashActivity.this.finish();
				// Build.VERSION.SDK is a string, so it is parsed first; the fade transition is
				// applied after finish so it covers the switch to MainActivity.
				int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
				if (sdkVersion >= 5) {
					SplashActivity.this.overridePendingTransition(
							android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	// Message 0 shows both description lines, sliding in from opposite sides
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				AnimationSet animationSet1 = new AnimationSet(true);
				// This one alpha animation is added to both sets, so both lines brighten from 60%
				// to full opacity over 800 ms.
				AlphaAnimation alphaAniDesc = new AlphaAnimation(0.6f, 1.0f);
				alphaAniDesc.setDuration(800);
				animationSet1.addAnimation(alphaAniDesc);
				// Line one slides in from 50 pixels to the left, and line two below slides in from
				// 50 pixels to the right.
				TranslateAnimation translateAniDesc1 = new TranslateAnimation(-50.0f, 0.0f,
						0.0f, 0.0f);
				translateAniDesc1.setDuration(800);
				animationSet1.addAnimation(translateAniDesc1);

				AnimationSet animationSet2 = new AnimationSet(true);
				TranslateAnimation translateAniDesc2 = new TranslateAnimation(50.0f, 0.0f,
						0.0f, 0.0f);
				translateAniDesc2.setDuration(800);
				animationSet2.addAnimation(translateAniDesc2);
				animationSet2.addAnimation(alphaAniDesc);
				// The lines become visible only now, because onCreate hid them so they would not
				// show before their animation.
				appDesc1.setVisibility(View.VISIBLE);
				appDesc2.setVisibility(View.VISIBLE);
				appDesc1.startAnimation(animationSet1);
				appDesc2.startAnimation(animationSet2);
				break;
			default:
				break;
			}
		}
	};

	public static String trimAllSpace(String str) {
		if (str != null) {
			return str.replaceAll("^[\\s　]*|[\\s　]*$", "");
		} else {
			return str;
		}
	}
    
    public static void resetGetuiID(String cid) {
    	// Nothing is sent for logged-out users or when cid already matches the stored ID.
    	if(userdao.isLogin()) {
    		String localID = userdao.getgetuiId();
    		if(!localID.equals(cid)) {
        		// The new ID is staged under a separate key, so the stored ID changes only after
        		// the server confirms it. The thread reads the staged value back both for the
        		// request and for the confirmation.
        		userdao.addparams("currentGetuiId",cid);
				new Thread() {
					public void run() {
						try {
				            List<BasicNameValuePair> valueParams = new LinkedList<BasicNameValuePair>();
				            valueParams.add(new BasicNameValuePair("email", userdao.getemail()));
				            valueParams.add(new BasicNameValuePair("getui_id", userdao.getparams("currentGetuiId")));
				            HttpParams httpParams = new BasicHttpParams();
				            // Connecting and reading each time out after 16 seconds. On any
				            // failure the stack trace is printed and the stored ID keeps its old
				            // value, so a later call with the same cid sends the request again.
				            HttpConnectionParams.setConnectionTimeout(httpParams, 16000);
				            HttpConnectionParams.setSoTimeout(httpParams, 16000);
				            HttpClient httpClient = new DefaultHttpClient(httpParams);
				            HttpPost httpPost = new HttpPost("http://secret.example/secret/resetGetuiId.php");
				            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(valueParams, "utf-8");   
				            httpPost.setEntity(entity);  
				            ResponseHandler<String> responseHandler = new BasicResponseHandler();
				            String response = httpClient.execute(httpPost, responseHandler);
				            // The response text is turned into ISO-8859-1 bytes and re-read as
				            // UTF-8, then URL-decoded before the suffix test.
				            String to_str = new String(response.getBytes("ISO-8859-1"), "UTF8");
				            String str = URLDecoder.decode(to_str);
							if (str.endsWith("success")) {
								userdao.addgetuiId(userdao.getparams("currentGetuiId"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
    		}
    	}
    }
}
