/*
 * Collects email, password and nickname, checks them on the UI thread, then posts them on a worker
 * thread to the registration endpoint along with the phone number, a generated id and a push
 * clientId. Every UI change goes through the Handler h: what 0 shows msg.obj as a centered toast,
 * 1 disables the form while the request runs, 2 enables it again, and 3 announces success and
 * opens MySpaceActivity. UserDao receives the submitted values only after the server reply ends
 * with "success". The static clientId is reconciled with the "dalveren_username" preferences
 * before each request.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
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
import java.util.UUID;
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

/*
 * 注册账号
 */
public class RegisterActivity extends Activity {
	/**
	 * Created in onCreate; it is written only after a successful reply, with email, password,
	 * nickname, tel and clientId.
	 */
	UserDao userdao;//用户数据表
	private EditText email_text,nickname_text,password_text;
	private Button registerBtn;
	RelativeLayout back;
	View.OnClickListener click;
	Toast toast = null;
	String tiptext = "";//提示文本
	/**
	 * Passed with Gravity.CENTER to Toast.setGravity in case 0 of h; both stay 0, so toasts sit
	 * exactly at the center.
	 */
	int offsetX=0;
	int offsetY=0;
	/**
	 * Milliseconds, handed to HttpConnectionParams: 28000 gives 28 seconds for connecting and 28
	 * seconds of read inactivity.
	 */
	private int timeoutConnection = 28000;//设置连接超时
	private int timeoutSocket = 28000;//设置接口超时
	/**
	 * Static, so its value outlives this activity; when empty it is filled from the stored
	 * preference inside the request thread.
	 */
	public static String clientId = "";//个推clientId

		@Override
		public void onCreate(Bundle savedInstanceState) {
			  super.onCreate(savedInstanceState);
			  setContentView(R.layout.register);
			  MyApplication.getInstance().addActivity(this);
			  
			  email_text = (EditText)findViewById(R.id.user_email);
			  password_text = (EditText)findViewById(R.id.user_password);
			  nickname_text = (EditText)findViewById(R.id.user_nickname);
			  registerBtn = (Button)findViewById(R.id.register_btn);
			  back = (RelativeLayout)findViewById(R.id.back);
			  
			  userdao = new UserDao(this);
			  //声明监听事件
			  click = new View.OnClickListener() {	
				    
				    // One listener serves both views and dispatches on the view id, so a new
				    // clickable view needs its own case here and its own setOnClickListener call.
				    public void onClick(View v) {
				      switch (v.getId()) {
				      case R.id.register_btn:

				        registing();
				        break;
				      
				
				      
				      
				      case R.id.back:
							back();
							break;
				      
				      }
				    }
				  };
				  //绑定注册按钮监听事件
				  registerBtn.setOnClickListener(click);
				  back.setOnClickListener(click);
		}
		/*
		 * 注册
		 */
		public void registing(){
			// Checks run in a fixed order and stop at the first failure, each failure posting a
			// what=0 toast: network, email pattern, password length 6 to 20, empty nickname,
			// nickname over 20 characters. For example, a 5-character password is rejected before
			// the nickname is looked at.
			if(CheckNetworkState()){
				String email_value = email_text.getText().toString();
				String password_value = password_text.getText().toString();
				String nickname_value = nickname_text.getText().toString();
				if(checkEmail(email_value) ==false){
					Message msg=new Message();
					msg.what=0;
					msg.obj="邮箱格式错误"+email_value;
					h.sendMessage(msg);
				}
				//检测密码长度
				else if(password_value.length()>=6&&password_value.length()<=20){
					//检测昵称长度
					if(nickname_value.isEmpty()){
						
						Message msg=new Message();
						msg.what=0;
						msg.obj="昵称不能为空";
						h.sendMessage(msg);
						
					}
					//判断昵称的长度
					else if(nickname_value.length()>20){
						
						Message msg=new Message();
						msg.what=0;
						msg.obj="昵称长度应小于20位数";
						h.sendMessage(msg);
					}
					else{
						// Disables the inputs and button before the thread starts, so the form
						// cannot be resubmitted meanwhile; only what=2 enables them again, while
						// what=3 leaves them disabled and opens the next screen.
						Message msg=new Message();
						msg.what=1;
						h.sendMessage(msg);
						// 提交与服务器对接
						new Thread(){
							public void run(){
								try{
									//获取用户输入值
									String email_value = email_text.getText().toString();
									String password_value = password_text.getText().toString();
									String nickname_value = nickname_text.getText().toString();
									// 把请求上来的参数、管道等要素进行封装
								    List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
								    params.add(new BasicNameValuePair("email", email_value));//绑定参数
								    params.add(new BasicNameValuePair("password", password_value));//绑定参数
								    params.add(new BasicNameValuePair("nickname", nickname_value));//绑定参数
								    
								    //绑定参数电话号码
								    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

								    String tel;
								    // When the device reports no line number (null or empty), the
								    // text "电话号码" is sent as tel and later stored as well. Any
								    // exception thrown by the lookup lands in the catch below and
								    // shows the timeout toast.
								    if(tm.getLine1Number()==null||tm.getLine1Number().isEmpty()||tm.getLine1Number()==""){
								    	 tel = "电话号码";
								    }
								    else{
								    	 tel = tm.getLine1Number();
								    } 
									params.add(new BasicNameValuePair("tel", tel));
									
									// 当前用户的唯一标识
								    String username_v = getUniqueID();
								    
								    SharedPreferences sre = getSharedPreferences("dalveren_username", MODE_PRIVATE);
									 //读入本地数据
									 String pref = sre.getString("name", "");
									 
									 // If clientId is already set and nothing is stored, it is
									 // saved under "name"; if clientId is empty and a value is
									 // stored, the stored value is used. When both are empty, an
									 // empty getui_id is sent.
									 if(clientId!=""&&!clientId.equals("")){
										 if(pref==""||pref.equals("")){
											 //保存到本地
											 SharedPreferences.Editor editor = sre.edit();
										 	 editor.putString("name", clientId);
										 	 editor.commit();
										 }
									 }
									 else if(!pref.equals("")){
									 	clientId = pref;
									 }
								    params.add(new BasicNameValuePair("username", username_v));
								    params.add(new BasicNameValuePair("getui_id", clientId));
									    
								    HttpParams httpParameters = new BasicHttpParams();
								    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
								    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
								    //HttpClient连接对象
								    HttpClient httpclient = new DefaultHttpClient(httpParameters);
								    //连接客户端和服务器
								    HttpPost request = new HttpPost("https://www.app-server.example/secret/registerUser.php");                  
								    //添加服务器内容编码,HttpEntity是一个接口,UrlEncodedFormEntity实现了这个接口
								    request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));  
								    //调用HttpClient.execute方法,返回结果字符串
								    String respStr = httpclient.execute(request, new BasicResponseHandler());
								    // The body is already in respStr, so the connection manager is
								    // shut down at once and every attempt builds a fresh client.
								    httpclient.getConnectionManager().shutdown();
								    //字符串转码
								    byte[] bytes = respStr.getBytes("ISO-8859-1");
								 	String respStrn = new String(bytes, "UTF8");
									Log.i("respose",java.net.URLDecoder.decode(respStrn));
								 	
								 	// Success depends only on the URL-decoded reply ending with
								 	// "success"; any other reply is shown word for word as an
								 	// error.
								 	if(java.net.URLDecoder.decode(respStrn).endsWith("success")){
								 		//请求成功
								 		//存入本地数据表
								 		userdao.addemail(email_value);
								 		userdao.addpassword(password_value);
								 		userdao.addnickname(nickname_value);
								 		userdao.addtel(tel);
								 		
								 		userdao.addgetuiId(clientId);
								 		//注册成功
								 		Message msg=new Message();
										// Case 3 shows the success toast and starts
										// MySpaceActivity.
										msg.what=3;
										h.sendMessage(msg);
								 	}
								 	else {
								 		// Shows the decoded server text, then what=2 enables the
								 		// form so the user can correct it and retry.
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
									 e.printStackTrace();
									 // Every exception, including timeouts, error statuses raised
									 // by BasicResponseHandler and encoding failures, gives the
									 // same toast and enables the form again.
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
					//密码设置不合法
					Message msg=new Message();
					msg.what=0;
					msg.obj="请密码长度保持在6到20位数";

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
		//检测邮箱地址正确性
		public boolean checkEmail(String email){
			   boolean flag = false;
			   String check = "[\\w.-]+@(\\w+.)+[a-z]{2,}";
			   Pattern regex = Pattern.compile(check);
			   Matcher matcher = regex.matcher(email);
			   flag = matcher.matches();
			   return flag;
		}
		/*
		 * 获取用户唯一标识
		 */
		public String getUniqueID() {
			// Starts from the string "35", so every length is joined on as decimal text rather
			// than summed: a BOARD of length 5 and a BRAND of length 6 give "3556…". The random
			// UUID appended at the end makes the result different on every call.
			String m_szDevIDShort = "35" + 
			        Build.BOARD.length() + 
			        Build.BRAND.length() + 
			        Build.CPU_ABI.length() + 
			        Build.DEVICE.length() + 
			        Build.DISPLAY.length() + 
			        Build.HOST.length() + 
			        Build.ID.length() + 
			        Build.MANUFACTURER.length() + 
			        Build.MODEL.length() + 
			        Build.PRODUCT.length() + 
			        Build.TAGS.length() + 
			        Build.TYPE.length() + 
			        Build.USER.length() ;
			return m_szDevIDShort + UUID.randomUUID();
		}
		/**
		 * Shared by the back area and the back key; it only finishes, with no transition
		 * animation.
		 */
		public void back(){
			finish();
		}
		
		@Override
		    public void onResume() {
		        super.onResume();
		        // Paired with MobclickAgent.onPause in onPause, so the analytics agent sees each
		        // visible period.
		        MobclickAgent.onResume(this);
		}
		
		/**
		 * Finishes on the first back-key press and ignores auto-repeats; it returns false for
		 * every key, so no key event is reported as handled.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		 
		      // 监控/拦截/屏蔽返回键
		      if (keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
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
		    // Returns false when there is no active network, otherwise the active network's
		    // isAvailable result.
		    boolean flag = false;  
		    //得到网络连接信息  
		    //去进行判断网络是否连接  
		    ConnectivityManager manager=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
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
						// Case 0 reads msg.obj, so every what=0 sender must set it.
						tiptext = msg.obj.toString();
						toast = Toast.makeText(getApplicationContext(),
							     tiptext,
							     Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, offsetX, offsetY);
									toast.show();
						break;
					// 注册中,禁用输入框和按钮
					case 1:
						//更改设置按钮文本
						email_text.setEnabled(false);
						password_text.setEnabled(false);
						nickname_text.setEnabled(false);
						registerBtn.setEnabled(false);
						registerBtn.setText("注册中...");
						break;
					
					//取消异步，重置注册按钮
					case 2:
						//更改设置按钮文本
						email_text.setEnabled(true);
						password_text.setEnabled(true);
						nickname_text.setEnabled(true);
						registerBtn.setEnabled(true);
						registerBtn.setText("注册");
						break;
						
						
						//注册成功
					case 3:
							//显示注册结果
							Toast.makeText(getApplicationContext(),  
				                    "恭喜您,注册成功!",  
				                    Toast.LENGTH_SHORT).show(); 
							Intent intent3 = new Intent();
							intent3.setClass(RegisterActivity.this,MySpaceActivity.class);
							// Whatever the SDK level, MySpaceActivity is started and this activity
							// is not finished, so it stays on the back stack.
							if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){
								startActivity(intent3);
							}
							else{
								startActivity(intent3);
							}
						break;
				}
			}
		};
}
