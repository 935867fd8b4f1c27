/*
 * Lets a logged-in user change the password. onCreate clears UserDao and sends the user to
 * MainActivity when not logged in; otherwise the form checks the old, new and confirmation values
 * and then posts them with the stored email to the reset endpoint on a worker thread. The Handler
 * h works as on the registration screen: what 0 toasts msg.obj, 1 disables the form, 2 enables it.
 * When the reply ends with "success", the new password replaces the stored one.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;
import imp.UserDao;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResetPasswordActivity extends Activity {
	
	/**
	 * Supplies the login check and the email sent with the request, and receives the new password
	 * after a successful reply.
	 */
	UserDao userdao;//用户数据表
	private EditText old_password,new_password,sure_password;
	private Button resetPasswordBt;
	RelativeLayout back;
	View.OnClickListener click;
	Toast toast = null;
	String tiptext = "";//提示文本
	int offsetX=0;
	int offsetY=0;
	/**
	 * Milliseconds: 26000 gives 26 seconds for connecting and 26 seconds of read inactivity.
	 */
	private int timeoutConnection = 26000;//设置连接超时
	private int timeoutSocket = 26000;//设置接口超时
	public static String clientId = "";//个推clientId
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		MyApplication.getInstance().addActivity(this);
		
		userdao = new UserDao(this);
		old_password = (EditText)findViewById(R.id.old_password);
		new_password = (EditText)findViewById(R.id.new_password);
		sure_password = (EditText)findViewById(R.id.sure_password);
		resetPasswordBt = (Button)findViewById(R.id.resetPasswordBt);
		back = (RelativeLayout)findViewById(R.id.back);
		
		//声明监听事件
		  click = new View.OnClickListener() {	
			    
			    public void onClick(View v) {
			      switch (v.getId()) {
			      case R.id.resetPasswordBt:

			    	  resetPassword();
			          break;
			      case R.id.back:
			    	  back();
						break;
			      
			      }
			    }
			  };
			  //绑定重置按钮监听事件
			  resetPasswordBt.setOnClickListener(click);
			  back.setOnClickListener(click);
			  
		//检测是否为登录状态
		if(userdao.isLogin()==false){
			// Runs after the listeners are bound; exit_login finishes this activity at once, so a
			// logged-out user is sent on before using the form.
			exit_login();
		}
	}
	/*
	 * 重置登录密码
	 */
	public void resetPassword(){
		// Checks stop at the first failure: network, old length 6 to 20, new length 6 to 20, new
		// equal to confirmation, new different from old. For example, old "abcdef" with new and
		// confirmation "abcdef" passes every length and match check, then fails as unchanged.
		if(CheckNetworkState()){
			String old_passwordValue = old_password.getText().toString();
			String new_passwordValue = new_password.getText().toString();
			String sure_passwordValue = sure_password.getText().toString();
			
			//检测原先密码长度
			if(old_passwordValue.length()>=6&&old_passwordValue.length()<=20){
				//检测新密码长度
				if(new_passwordValue.length()>=6&&new_passwordValue.length()<=20){
					//检测新密码和确认密码是否一致
					if(!new_passwordValue.equals(sure_passwordValue)){
						Message msg=new Message();
						msg.what=0;
						msg.obj="新密码和确认密码的不一致";

						h.sendMessage(msg);
					}
					//检测是否和原密码一致
					else if(old_passwordValue.equals(new_passwordValue)){
						Message msg=new Message();
						msg.what=0;
						msg.obj="新密码和旧密码一致";

						h.sendMessage(msg);
					}
					else{
						// Disables the form until the worker posts what=2, which it does on
						// success, on error and on exceptions alike.
						Message msg=new Message();
						msg.what=1;
						h.sendMessage(msg);
						// 提交与服务器对接
						new Thread(){
							public void run(){
								try{
									//获取要修改的值
									String old_passwordValue = old_password.getText().toString();
									String new_passwordValue = new_password.getText().toString();
									sure_password.getText().toString();
									// 把请求上来的参数、管道等要素进行封装
								    List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
								    params.add(new BasicNameValuePair("old_password", old_passwordValue));//绑定参数
								    params.add(new BasicNameValuePair("new_password", new_passwordValue));//绑定参数
								    // The account is identified by the email stored in UserDao,
								    // not by any field on this screen.
								    params.add(new BasicNameValuePair("email",userdao.getemail()));//绑定参数
								    
								    HttpParams httpParameters = new BasicHttpParams();
								    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
								    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
								    //HttpClient连接对象
								    HttpClient httpclient = new DefaultHttpClient(httpParameters);
								    //连接客户端和服务器
								    HttpPost request = new HttpPost("https://www.app-server.example/secret/resetPassword.php");                  
								    //添加内容编码,HttpEntity是一个接口,UrlEncodedFormEntity实现了这个接口
								    request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));  
								    //调用HttpClient.execute方法,返回结果字符串
								    String respStr = httpclient.execute(request, new BasicResponseHandler());
								    //字符串转码
								    byte[] bytes = respStr.getBytes("ISO-8859-1");
								 	// The same ISO-8859-1 to UTF-8 round trip as at registration,
								 	// so Chinese server messages display correctly.
								 	String respStrn = new String(bytes, "UTF8");
								 	
								 	// Only a decoded reply ending with "success" counts; the
								 	// stored password changes only in this branch.
								 	if(java.net.URLDecoder.decode(respStrn).endsWith("success")){
								 		//请求成功
								 		//存入本地数据表
								 		userdao.addpassword(new_passwordValue);

								 		// On success the screen stays open with the form enabled
								 		// again; the user leaves with back.
								 		Message msg=new Message();
										msg.what=0;
										msg.obj="密码更新成功";
										h.sendMessage(msg);
								 		Message msg2=new Message();
										msg2.what=2;
										h.sendMessage(msg2);
								 		
								 	}
								 	else {
								 		Message msg=new Message();
										msg.what=0;
										msg.obj=java.net.URLDecoder.decode(respStrn);//对应的中文字转码,注意返回网页中文字的编码格式

										h.sendMessage(msg);
										Message msg2=new Message();
										msg2.what=2;
										h.sendMessage(msg2);
									}
									
								}
								catch (Exception e) {  
									 // Any failure, timeouts included, shows the same toast and
									 // enables the form again.
									 e.printStackTrace();
									 Message msg=new Message();
										msg.what=0;
										msg.obj="时间超时,稍等...";
										h.sendMessage(msg);
										Message msg2=new Message();
										msg2.what=2;
										h.sendMessage(msg2);
								}
							
							}//run
						}.start();
					}
				}
			
				else{
					Message msg=new Message();
					msg.what=0;
					msg.obj="新密码长度不对";

					h.sendMessage(msg);
				}
			
			}
			else{
				Message msg=new Message();
				msg.what=0;
				msg.obj="旧密码长度不对";

				h.sendMessage(msg);
			}
		}
		else{
			Message msg=new Message();
			msg.what=0;
			msg.obj="网络未连接";

			h.sendMessage(msg);
		}

		
	}
	
	
	public void back(){
		finish();
	}
	//退出登录
	public void exit_login(){
		     
			// Clears the local user data before MainActivity starts. The toast uses the
			// application context, so it still shows after this activity finishes.
			userdao.clearDatabase();
			
			Message msg=new Message();
			msg.what=0;
			msg.obj="退出成功！";
			h.sendMessage(msg);

			
			Intent intent4 = new Intent();
			intent4.setClass(ResetPasswordActivity.this,MainActivity.class);
				startActivity(intent4);
				finish();
	
			
		}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 
	      // 监控/拦截/屏蔽返回键
	      if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	  // Returns false for every key; the first back press finishes the screen without
	    	  // animation.
	    	  back();
	      }
	 
	      return false;
	 }
	

	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	//检测网络的连接情况
	public boolean CheckNetworkState()  
	{  
	    boolean flag = false;  
	    //得到网络连接信息  
	    //去进行判断网络是否连接  
	    ConnectivityManager manager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // No active network gives false; otherwise the result is the active network's isAvailable.
	    if(manager.getActiveNetworkInfo() != null)  
	    {  
	        flag = manager.getActiveNetworkInfo().isAvailable();  
	    }  
	    return flag;  
	}

	// 在主UI线程中设置数据
	private Handler h=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// 显示文本信息
				case 0:  
					tiptext = msg.obj.toString();
					toast = Toast.makeText(getApplicationContext(),
						     tiptext,
						     Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, offsetX, offsetY);
								toast.show();
					break;
				// 处理异步
				case 1:
					//更改设置按钮文本
					old_password.setEnabled(false);
					new_password.setEnabled(false);
					sure_password.setEnabled(false);
					resetPasswordBt.setEnabled(false);
					resetPasswordBt.setText("重置中...");
					break;
				
				//取消异步，重置更改密码按钮
				case 2:
					//更改设置按钮文本
					old_password.setEnabled(true);
					new_password.setEnabled(true);
					sure_password.setEnabled(true);
					resetPasswordBt.setEnabled(true);
					resetPasswordBt.setText("更改密码");
					break;
					
			
			}
		}
	};


}
