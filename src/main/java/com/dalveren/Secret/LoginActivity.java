/*
 * Signs a user in by email and password. login checks connectivity and validates the input on the
 * UI thread, then a worker thread posts the form to the login endpoint. The thread either reports
 * a failure or passes the parsed User to loginSucess, which stores the account fields in UserDao.
 * The Handler h is the only way back from that thread to the views: code 1 locks the form while a
 * request runs, 2 unlocks it, 0 shows a centred toast, and 3 announces success and opens
 * MySpaceActivity. Every request path ends with code 2, so the form is re-enabled after each
 * attempt.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import bean.User;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LoginActivity extends Activity {
	
	
	View.OnClickListener click;
	Toast toast;
	
	RelativeLayout register;
	
	RelativeLayout back;
	EditText email_text;
	EditText password_text;
	TextView fogetPassword;
	Button login;
	
	UserDao userdao;//数据库
	
	String tiptext = "";
	int offsetX = 0;
	int offsetY = 0;
	
	public static String clientId = "";
	/**
	 * Connection and socket read timeouts in milliseconds, 28 seconds each, applied to every login
	 * request.
	 */
	private int timeoutConnection = 28000;
	private int timeoutSocket = 28000;
	
	/**
     *Handler
     */
	private Handler h = new Handler(){
    	// Created by the activity, so it is bound to the main looper; messages from the worker
    	// thread are applied on the UI thread in the order they were posted.
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
        switch(msg.what){
            case 0:
            	tiptext = msg.obj.toString();
            	toast = Toast.makeText(getApplicationContext(),tiptext,Toast.LENGTH_SHORT);
            	toast.setGravity(Gravity.CENTER,offsetX,offsetY);
    			toast.show();
            	break;
            case 1:
            	// Code 1 disables both inputs and the button, so no second request can start while
            	// one is running.
            	email_text.setEnabled(false);
            	password_text.setEnabled(false);
            	login.setEnabled(false);
            	login.setText("登录中...");
            break;
            case 2:
            	email_text.setEnabled(true);
            	password_text.setEnabled(true);
            	login.setEnabled(true);
            	login.setText("登录");
            break;
            case 3:
            	Toast.makeText(getApplicationContext(), "登陆成功!",Toast.LENGTH_SHORT).show();
    	    	
            	//======================直接跳转******************************//
				    Intent intent = new Intent(LoginActivity.this,MySpaceActivity.class);
				    Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
				    startActivity(intent);
				    //================================================================//
				
            break;
          }
    		
    	}
    };
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        
        //====================================存入栈========================================//
        MyApplication.getInstance().addActivity(this);
        //================================================================================//
        
        //取得控件=====================================================
        register = (RelativeLayout)findViewById(R.id.registerWrap);
        
        back = (RelativeLayout)findViewById(R.id.back);
        email_text = (EditText)findViewById(R.id.email_text);
        password_text = (EditText)findViewById(R.id.password_text);
        fogetPassword = (TextView)findViewById(R.id.fogetPassword);
        login = (Button)findViewById(R.id.login);
        
        //初始化数据库操作==============================================
        userdao = new UserDao(LoginActivity.this);
        
        
        //给按钮注册事件===============================================
        click = new View.OnClickListener(){
			@SuppressWarnings("unused")
			public void onClick(View v) {
				// One listener serves all four controls and dispatches on the view id.
				switch (v.getId()) {
				case R.id.back:
					back();
					break;
				case R.id.registerWrap:
					gotoRegisterView();
					break;
				case R.id.login:
					login();
					break;
				case R.id.fogetPassword:
					fogetPassword();
					break;
				default:
					break;
				}
			}
		};
		
		register.setOnClickListener(click);
		login.setOnClickListener(click);
		back.setOnClickListener(click);
		fogetPassword.setOnClickListener(click);
		
    }
    
    
    //======================================================注册============================
    public void gotoRegisterView(){
    	Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
	    startActivity(intent);
    }
    
    
    /*
     * 登录
     */
    public void login(){
    	 //判断网络连接
    	  if(CheckNetworkState()){
    	       //取得输入框中的文字==================
    	        String email_value = email_text.getText().toString();
    	        String password_value = password_text.getText().toString();
    	      //检验邮件地址合法性
    		    if(!checkEmail(email_value)){
    			   Message message=new Message();
    		       message.what=0;
    		       message.obj="邮件格式错误";
    		       h.sendMessage(message);
    	    	}else if(password_value.length()<6||password_value.length()>20){
    	    		Message message=new Message();
     		       message.what=0;
     		       message.obj="密码长度应在6到20之间";
     		       h.sendMessage(message);
     	    	}else{
    	    		// Code 1 locks the form before the thread starts; the thread reads the text
    	    		// fields again itself.
    	    		Message message=new Message();
    			    message.what=1;
    			    h.sendMessage(message);
    		  
    			    new Thread() {
    			        public void run() {
		  	    		try {
		  	    			String email_value = email_text.getText().toString();
		    	            String password_value = password_text.getText().toString();
    	    		        //进行登陆==============
    	    		        //形成发送的数据
		    	            List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		    	            params.add(new BasicNameValuePair("email",email_value));
		    	            params.add(new BasicNameValuePair("password",password_value));
		    	            
		    	            HttpParams httpParameters = new BasicHttpParams();
		    	            HttpConnectionParams.setConnectionTimeout(httpParameters,timeoutConnection);  
		    	            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        	                
        				    HttpClient httpclient=new DefaultHttpClient(httpParameters);
        				    HttpPost request = new HttpPost("https://www.secret-app.example/secret/secretLoign.php");
        				    request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
        				    // BasicResponseHandler returns the body for a 2xx status and throws
        				    // for any other status, so an error status ends in the catch block
        				    // below.
        				    String response=httpclient.execute(request, 
        					new BasicResponseHandler());
        				    // Shuts down the client's connection manager once the body string has
        				    // been read.
        				    httpclient.getConnectionManager().shutdown();
        				        
        	  	    			
        			    	    /**
        			    	     * 取JSON
        			    	     */
        				        String response1=new String (response.getBytes("ISO-8859-1"),"UTF8");
        			    	  // response1 turns the body's characters back into ISO-8859-1 bytes
        			    	  // and decodes them as UTF-8, which recovers UTF-8 text that had been
        			    	  // decoded as Latin-1. An empty body means the credentials were
        			    	  // rejected: the form is unlocked with code 2, then a toast follows.
        			    	  if(response1.equals("")){
        			    		  Message message=new Message();
								  message.what=2;
								  h.sendMessage(message);
        			    		  //用户名或密码错误
        			    		  Message message2=new Message();
              				      message2.what=0;
              				      message2.obj="用户名或密码错误";
              				      h.sendMessage(message2);
        			    	  }else{
        			    		  // A non-empty body is parsed as JSON into User; malformed JSON
        			    		  // throws and ends in the catch block, which unlocks the form.
        			    		  Gson gson=new Gson();
        			    		  User user=gson.fromJson(response1, User.class);
        			              loginSucess(user);
        			    	  }
        			    }catch ( Exception e) {
        				    // Any failure, including a timeout, unlocks the form and shows a
        				    // server-busy toast.
        				    e.printStackTrace();
        				    Message message=new Message();
							message.what=2;
							h.sendMessage(message);
        				    //服务器没有响应，
        				    Message message2=new Message();
        				    message2.what=0;
        				    message2.obj="服务端压力太大，稍等片刻";
        				    h.sendMessage(message2);
        				}
    			       }
    			    }.start(); 
    	    	}
    	  }else{
    		  	Message message=new Message();
     		    message.what=0;
     		    message.obj="网络未连接";
     		    h.sendMessage(message);
    	  }
    	
    }
    
    
    //检验邮件是否合法：
    public boolean checkEmail(String email) {
    	    boolean flag = false;
    	    String check = "[\\w.-]+@(\\w+.)+[a-z]{2,}";
    	    Pattern regex = Pattern.compile(check);
    	    Matcher matcher = regex.matcher(email);
    	    flag = matcher.matches();
    	    return flag;
    }
    
  //返回是否联网
    public boolean CheckNetworkState(){  
         // Returns false when there is no active network; otherwise it returns the active
         // network's isAvailable() result.
         boolean flag = false;  
         ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
         if (manager.getActiveNetworkInfo() != null) {  
              flag = manager.getActiveNetworkInfo().isAvailable();  
         }  
         return flag;  
     }
    
    /*
     *成功登陆后
     */
    public void loginSucess(User user){
    	//把用户Id写入数据库=======
        userdao.adduserId(String.valueOf(user.getId()));
        //把用户email写入数据库====
        userdao.addemail(URLDecoder.decode(user.getEmail()));
        //把用getuiId写入数据库===
        userdao.addgetuiId(user.getGetui_id());
        //把用户nickname写入数据库====
        userdao.addnickname(URLDecoder.decode(user.getNickname()));
        //把用户password写入数据库====
        userdao.addpassword(URLDecoder.decode(user.getPassword()));
        
        // Runs on the worker thread, so every UserDao write above happens off the UI thread.
        // Email, nickname and password are URL-decoded before they are stored, while the id and
        // getui id are stored as received. Code 3 is posted before code 2, so the success toast
        // and the start of MySpaceActivity come before the form is unlocked.
        Message message=new Message();
        message.what=3;
        h.sendMessage(message);
        h.sendEmptyMessage(2);
        
    }
    
    
    //======================================================返回===========================
     public void back(){
    	// Finishes this screen; called by both the back button and the back key.
    	this.finish();
     }

     
     
     
     /**
   	   * 找回密码
   	   */
     public void fogetPassword(){
    	Intent intent = new Intent(LoginActivity.this,GetPasswordActivity.class);
   	    startActivity(intent);
     }
     
     
 	
	@Override
	public void onResume() {
		//与友盟统计
		super.onResume();
		// Resumes the MobclickAgent analytics session; onPause pauses it again.
		MobclickAgent.onResume(this);
	}
	
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the first back press calls back(); every key reports false.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		back();
		}
		return false;
	} 
    
  //与友盟统计
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
    }
	
}
