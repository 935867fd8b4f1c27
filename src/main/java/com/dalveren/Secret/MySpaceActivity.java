/*
 * Shows the signed-in user's personal space screen: rows that open other activities, a privacy
 * lock toggle, a logout button and a new-letter marker. onCreate binds the views and sends the
 * user out through exit_login if the UserDao reports no login. Otherwise it wires every row to one
 * shared click listener, then fills in the nickname, lock toggle and new-letter marker. Toggle,
 * password-row, marker and toast changes all go through the Handler h by message code, so they run
 * on the main thread in the order sent. Lock state lives both in isLockScreen and in the stored
 * lock password, where an empty string means off.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import imp.CustomDialog;
import imp.LockScreenDialog;
import imp.MyApplication;
import imp.UserDao;

import sqlite.DBManager;

public class MySpaceActivity extends Activity {
	 /**
	  * Each of these rows is found in onCreate and dispatched by view id through the shared click
	  * listener.
	  */
	 RelativeLayout	back,
	 				addSecret,
	 				mySecret,
	 				myPrivateLetter,
	 				updatePassword,
	 				feedBack,
                description,
                updateLockScreenPassword;
	 Button exit_login;
	 TextView hasNewLetter,nick_name;
	 TableRow updateLockScreenPasswordLine,updateLockScreenPasswordWrap;
	 View.OnClickListener click;
	 Toast toast;
	 public UserDao dao;
    /**
     * Public and static, so any code can set it; myPrivateLetter passes whatever value it holds at
     * click time as the letter list's userId.
     */
    public static String clientId ="";
	 String tiptext = "";
	 /**
	  * Both offsets stay 0, so toasts sit at the bottom edge with no shift.
	  */
	 int offsetX = 0;
	 int offsetY = 0;
	 /**
	  * Mirrors the toggle; click_LockScreen reads it to decide whether a tap turns the lock off or
	  * starts setting a password.
	  */
	 private boolean isLockScreen = false;

	 TextView turn_on_off_lockScreen;
	 private DBManager mgr;

	 /**
	  * Created on the thread that builds the activity, so each message below is handled on that
	  * thread after the sending code returns.
	  */
	 private Handler h = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Codes: 0 shows msg.obj as a toast, 1 and 2 set the toggle image off and on, 3
				// and 4 hide and show the reset-password rows, 5 shows the new-letter marker.
				switch(msg.what){
				case 0:
					// The application context is used, so the toast can still show after
					// exit_login has called finish().
					toast = Toast.makeText(getApplicationContext(),
			                msg.obj.toString(),Toast.LENGTH_SHORT);
			        toast.setGravity(Gravity.BOTTOM,offsetX, offsetY);
			        toast.show();
					break;
				case 1:turn_on_off_lockScreen.setBackgroundResource(R.drawable.toggle_off);break;
				case 2:turn_on_off_lockScreen.setBackgroundResource(R.drawable.toggle_on);break;
				case 3:updateLockScreenPasswordLine.setVisibility(View.GONE);
					   updateLockScreenPasswordWrap.setVisibility(View.GONE);
					   break;
				case 4: updateLockScreenPasswordLine.setVisibility(View.VISIBLE);
						updateLockScreenPasswordWrap.setVisibility(View.VISIBLE);
					   break;
				case 5: hasNewLetter.setVisibility(View.VISIBLE);break;
				}
			}
		};

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        this.setContentView(R.layout.my_space);
	        MyApplication.getInstance().addActivity(this);
	        back = (RelativeLayout)findViewById(R.id.back);
	        addSecret = (RelativeLayout)findViewById(R.id.addSecret);
	        mySecret = (RelativeLayout)findViewById(R.id.mySecret);
	        myPrivateLetter = (RelativeLayout)findViewById(R.id.myPrivateLetter);
	        updatePassword = (RelativeLayout)findViewById(R.id.updatePassword);
	        feedBack = (RelativeLayout)findViewById(R.id.feedBack);
	        description = (RelativeLayout)findViewById(R.id.description);
	        exit_login = (Button)findViewById(R.id.exit_login);
	        nick_name = (TextView)findViewById(R.id.nickname);
	        turn_on_off_lockScreen = (TextView)findViewById(R.id.turn_on_off_lockScreen);
	        hasNewLetter = (TextView)findViewById(R.id.hasNewLetter);
	        updateLockScreenPasswordLine = (TableRow)findViewById(R.id.updateLockScreenPasswordLine);
	        updateLockScreenPasswordWrap = (TableRow)findViewById(R.id.updateLockScreenPasswordWrap);
	        updateLockScreenPassword = (RelativeLayout)findViewById(R.id.updateLockScreenPassword);
	        mgr = new DBManager(this);
	        
	        dao = new UserDao(this);
			// Without a login, exit_login clears data and finishes, and the early return skips
			// listener wiring and view filling for this closing screen.
			if(!dao.isLogin())
			{
				exit_login();
				return;
			}

	        click = new View.OnClickListener(){							//设置监听对象（通用方法）
			    @Override
			    public void onClick(View v) {
			        switch(v.getId()){
			        	// Returns to the MainActivity below, closing this one and any screen above it.
			        	case R.id.back:                      
		                    Intent intent = new Intent();              
		                    intent.setClass(MySpaceActivity.this, MainActivity.class);                
		                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                    startActivity(intent);   
		                    backAnimate();
		                    break;
			        	case R.id.feedBack:
							feedBack();
		                    break;
			        	case R.id.description:
							description();
		                    break;
			        	case R.id.addSecret:
							// When offline, CheckNetworkState has already opened its settings
							// dialog; the toast is shown as well.
							if(CheckNetworkState()==true){
								addSecret();
								}
								else{
									Message msg = new Message();
									msg.what = 0;
									msg.obj = "抱歉,没连上网络";
									h.sendMessage(msg);
								}
			        	    break;
			        	case R.id.mySecret:
							if(CheckNetworkState()==true){
								mySecret();
								}
								else{
									Message msg = new Message();
									msg.what = 0;
									msg.obj = "抱歉,没连上网络";
									h.sendMessage(msg);
								}
			        	    break;
			        	case R.id.myPrivateLetter:
							Log.i("点击对象","myPrivateLetter");
							myPrivateLetter();
			        	    break;
			        	case R.id.updatePassword:
							updatePassword();
			        	    break;
						case R.id.turn_on_off_lockScreen:
							click_LockScreen();
							break;
						case R.id.updateLockScreenPassword:
							click_UpdateLockScreen();
							break;
			        	case R.id.exit_login:
							exit_login();
			        	    break;
			        }
			    }
			};
			
	        back.setOnClickListener(click);										//监听后退按钮点击事件
	        addSecret.setOnClickListener(click);
	        mySecret.setOnClickListener(click);
	        myPrivateLetter.setOnClickListener(click);
	        updatePassword.setOnClickListener(click);
	        feedBack.setOnClickListener(click);
	        description.setOnClickListener(click);
	        exit_login.setOnClickListener(click);
			turn_on_off_lockScreen.setOnClickListener(click);
			updateLockScreenPassword.setOnClickListener(click);
			// These run after the listeners are set; their view updates arrive through h, so they
			// show once onCreate returns.
			setNickName();
			checkLockScreenState();
			checkNewLetter();
	    }
	        
		@Override
	    public void onResume() {
			super.onResume();
			// Paired with onPause so the analytics library can record each time this screen is
			// shown.
			MobclickAgent.onResume(this);
		}

		@Override
	    public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
	    }
		
		public void addSecret(){
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,SubmitSecretActivity.class);
			intent.putExtra("kinds","");
			startActivity(intent);
		}
		
		public void mySecret(){
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,ListActivity.class);
			intent.putExtra("kind","我的心事");
			// Both values are read from the local UserDao at click time.
			intent.putExtra("userId", dao.getgetuiId());
			intent.putExtra("email", dao.getemail());	
			startActivity(intent);
		}
		
		public void feedBack(){
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,FeedBackActivity.class);
			startActivity(intent);
		}

		public void description(){
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,DescriptionActivity.class);
			startActivity(intent);
		}
		
		public void myPrivateLetter(){												// function boot to myPrivateLetter
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,ListLetterActivity.class);
			intent.putExtra("kind","fromSpace");
			intent.putExtra("userId",clientId);
			startActivity(intent);
		}

		public void updatePassword(){
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,ResetPasswordActivity.class);
			startActivity(intent);
		}
		
		/**
		 * Clears the local user data, returns to MainActivity and finishes this activity.
		 */
		public void exit_login(){
			// Local data is cleared first, so MainActivity starts with no logged-in user; finish()
			// then removes this screen from the back stack.
			dao.clearDatabase();
            Message msg = new Message();
            msg.what = 0;
            msg.obj = "退出成功！";
            h.sendMessage(msg);
			Intent intent = new Intent();
			intent.setClass(MySpaceActivity.this,MainActivity.class);
			startActivity(intent);
			finish();

		}

		/**
		 * Shows the reset rows (code 4) and sets the toggle image on (code 2); the flag changes at
		 * once while the view changes wait in the queue.
		 */
		public void lockScreenStateOn(){
			Message message1 = new Message();
			message1.what = 4;
			h.sendMessage(message1);
			Message message2 = new Message();
			message2.what = 2;
			h.sendMessage(message2);
			isLockScreen = true;
		};

		public void lockScreenStateOff(){
			Message message1 = new Message();
			message1.what = 3;
			h.sendMessage(message1);
			Message message2 = new Message();
			message2.what = 1;
			h.sendMessage(message2);
			isLockScreen = false;
		};

		public void checkLockScreenState(){
			// An empty stored password means no lock, so both the toggle and the reset rows follow
			// it.
			if(dao.getlockScreenPassword().equals("")){
				lockScreenStateOff();

			}
			else{
				lockScreenStateOn();
			}
		};

		public void checkNewLetter(){
			// Only a positive result sends code 5; the marker is otherwise left as the layout
			// defines it.
			if(mgr.hasNewLetter()){

				Message msg = new Message();
				msg.what = 5;
				h.sendMessage(msg);
			}
		};

		public void click_LockScreen(){
			// Turning off stores the empty password, which checkLockScreenState later reads as
			// off.
			if(isLockScreen==true){
				lockScreenStateOff();
				dao.addLockScreenPassword("");
			}
			else{
				// The toggle is switched on before a password exists; the dialog's back-key
				// listener switches it back off if none was saved.
				lockScreenStateOn();

		        final LockScreenDialog.Builder builder = new LockScreenDialog.Builder(this);
		        final LockScreenDialog create = builder.create();
		        create.show();
		        builder.setDialog(create);
		        builder.setUserDao(dao);
		        builder.setUpdatePasswordFlag(true);
				builder.setLockScreenTitle("设置隐私锁密码");
				// Only a back press with no repeat is passed on, by returning false, so the
				// dialog's own back handling can run; any other key returns true and is consumed.
				create.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						int repeatCount = event.getRepeatCount();
						if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0){
							// Example: the user opens the dialog, types nothing and presses back;
							// the stored password is still empty, so the toggle returns to off.
							if(dao.getlockScreenPassword().equals("")){
								lockScreenStateOff();

							}
							return false;
						}
						return true;
					}
				});



			}
			};

		public void click_UpdateLockScreen(){

			// Same dialog setup as when turning the lock on, but the toggle is not changed first;
			// the back-key listener turns it off only if the stored password is empty.
			LockScreenDialog.Builder builder = new LockScreenDialog.Builder(this);
			  LockScreenDialog create = builder.create();
			  create.show();
			  builder.setDialog(create);
			  builder.setUserDao(dao);
			  builder.setUpdatePasswordFlag(true);
			  builder.setLockScreenTitle("重置隐私锁密码");
			create.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					int repeatCount = event.getRepeatCount();
					if (keyCode == KeyEvent.KEYCODE_BACK && repeatCount == 0){
						if(dao.getlockScreenPassword().equals("")){
							lockScreenStateOff();

						}
						return false;
					}
					return true;
				}
			});
		};

		public void setNickName(){
			String str = dao.getnickname();
			nick_name.setText(str);
		}

		/**
		 * Returns true only when an active network exists and reports available; when it returns
		 * false it has also opened a dialog offering the wireless settings.
		 */
		public boolean CheckNetworkState() {
	        boolean flag = false;
	        ConnectivityManager manager = (ConnectivityManager) getSystemService(
	                Context.CONNECTIVITY_SERVICE);
	        // getActiveNetworkInfo returns null with no connection at all, so flag stays false.
	        if (manager.getActiveNetworkInfo() != null) {
	            flag = manager.getActiveNetworkInfo().isAvailable();
	        }
	        // The dialog does not block, so flag is returned at once and the caller does not wait
	        // for the user's choice.
	        if (!flag) {
		        CustomDialog.Builder builder = new CustomDialog.Builder(this);
		        builder.setMessage(R.string.setnetwork);
		        builder.setTitle(R.string.netstate);

		        builder.setPositiveButton(
		                R.string.ok, new android.content.DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                        dialog.dismiss();
		                        ConnectivityManager conMan = (ConnectivityManager) getSystemService(
		                                Context.CONNECTIVITY_SERVICE);
		                        // a device may lack a mobile or wifi network entirely
		                        NetworkInfo mobileInfo = conMan.getNetworkInfo(
		                                ConnectivityManager.TYPE_MOBILE);
		                        NetworkInfo wifiInfo = conMan.getNetworkInfo(
		                                ConnectivityManager.TYPE_WIFI);
		                        NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
		                        NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
		                        // Settings open only if neither network is connected or
		                        // connecting; for example wifi CONNECTING with no mobile network
		                        // leaves the settings closed.
		                        if (!(mobile == NetworkInfo.State.CONNECTED
		                                || mobile == NetworkInfo.State.CONNECTING)
		                                && !(wifi == NetworkInfo.State.CONNECTED
		                                        || wifi == NetworkInfo.State.CONNECTING)) {
		                            startActivity(new Intent(
		                                    Settings.ACTION_WIRELESS_SETTINGS));
		                        }
		                    }
		                });
		        builder.setNegativeButton(R.string.cancel,
		                new android.content.DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
		                        dialog.dismiss();

		                    }
		                });
		        builder.create().show();
	        }
	        return flag;
	    }

		public void backAnimate(){
			 // The SDK string is parsed as an integer; overridePendingTransition exists from API
			 // level 5, so older levels keep the default transition.
			 if (Integer.valueOf(Build.VERSION.SDK) >= 5)
		        {
		           overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
		        }
		}
		
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// A held back key sends repeated events; only the first one finishes the screen, and
			// the slide-right animation is applied after finish().
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	        {
	            this.finish();
	            backAnimate();
	        }
	        else if (keyCode == KeyEvent.KEYCODE_MENU)
	        {
	            Intent intent = new Intent();
	            intent.setClass(MySpaceActivity.this, SettingsActivity.class);
	            startActivity(intent);
				// Opening settings slides in from the other side than going back, with the same
				// API level check.
				if (Integer.valueOf(Build.VERSION.SDK) >= 5)
		        {
		           overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
		        }
	        }
			// Returns false for every key, including those handled above.
			return false;
		}
}
