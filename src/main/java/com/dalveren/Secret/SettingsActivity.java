/*
 * A menu screen with three tappable rows. The back row closes it with a right-slide animation,
 * while feedBack and description open FeedBackActivity and DescriptionActivity with a left-slide
 * animation. One click listener dispatches on the view id, and the back key takes the same path as
 * the back row.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;

public class SettingsActivity extends Activity {
	RelativeLayout back;
	RelativeLayout feedBack;
	RelativeLayout description;
	View.OnClickListener click;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.activity_settings);
	  MyApplication.getInstance().addActivity(this);
	  
	  back = (RelativeLayout)findViewById(R.id.back);
	  feedBack = (RelativeLayout)findViewById(R.id.feedBack);
	  description = (RelativeLayout)findViewById(R.id.description);
	 
	  
	  
    click = new View.OnClickListener() {	
	    
	    public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// finish comes before backAnimate because overridePendingTransition applies to the
				// transition that has just been requested, here this activity's exit.
				SettingsActivity.this.finish();
				backAnimate();
				break;
			case R.id.feedBack:
				Log.i("点击对象","feedBack");
				 feedBack();
				 break;
			 case R.id.description:
				 Log.i("点击对象","contact");
				 description();
		         break;
			} 	    	
		
	    }
	  };//end click
	  
	  feedBack.setOnClickListener(click);
	  description.setOnClickListener(click);
	  
	  
	  back.setOnClickListener(click);
	  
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
	
	
	
	//跳转到反馈页面
	public void feedBack(){
		Intent intent = new Intent();
		intent.setClass(this,FeedBackActivity.class);
		startActivity(intent);
		// Parses Build.VERSION.SDK as an integer; below 5 the activity opens without the custom
		// animation.
		if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out); 
		}
		
	 }
	
	public void description(){
		Intent intent = new Intent();
		intent.setClass(this,DescriptionActivity.class);
		startActivity(intent);
		if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){
			overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out); 
		}
	}
	
	public void backAnimate(){
		if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);    
		}
	}
	  
	 // 监听返回键事件
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	      // Only the first back press acts, and it matches the back row. It returns false for
	      // every key.
	      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {      
	    	  finish();
	    	  backAnimate();
	      }
	      return false;
	    }
	
}
