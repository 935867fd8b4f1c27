/*
 * Shows a form for submitting a secret with a name, a category chosen from a spinner and the text,
 * and sends it to a server as a form POST on a background thread. Every UI change goes through the
 * Handler `h` as a numbered message: worker threads, click listeners and the JavaScript bridge
 * only post codes and text, and the handler updates toasts, the spinner, the button and the fields
 * on the main thread. The category list comes as JSON from the intent, or else from a GET request,
 * and is turned into spinner labels. A nested JavaScript interface and a WebChromeClient offer a
 * second, page-driven path that fills the page's categories and submits through another endpoint.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import bean.Secretkind;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 提交秘密
 */
public class SubmitSecretActivity extends Activity {
	private Button submitButton ;
	private EditText secretName ;
	private Spinner secretKind ;
	private EditText secretContent ;
	private WebView mWebView ;
	private RelativeLayout back ;//返回
	View.OnClickListener click ;
	String tiptext = "" ;
	Toast toast ;
	/**
	 * Both offsets stay 0, so every toast shown by the handler sits exactly at screen center.
	 */
	int offsetX = 0 ;
	int offsetY = 0 ;
	/**
	 * Static, so the mobile id persists across instances of this activity; submitSecret fills it
	 * from, or stores it into, the "dalveren_username" preferences.
	 */
	public static String clientId = "" ; 
	/**
	 * These three fields are written only by the JavaScript add(); submitSecret reads the form
	 * into its own locals instead.
	 */
	private String name ;
	private String kind;
	private String content ;
	/**
	 * Spinner labels: index 0 is always the "select category" placeholder, followed by the
	 * server's kinds in order.
	 */
	private String[] kindsAdapter ;
	/**
	 * Raw JSON array of categories; it is also spliced into the page through toJsonLiteral, so it
	 * must stay valid JSON.
	 */
	private String kinds ;
	
	UserDao userdao ;
	private Spinner spinner ;
	
	/**
	 * Both timeouts are in milliseconds and are shared by every request this activity makes.
	 */
	private int timeoutConnection = 26000;
	private int timeoutSocket = 26000;
	/**
	 * Created on the main thread while the activity is constructed, so handleMessage runs there
	 * and may touch views whatever thread sent the message.
	 */
	private Handler h = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				// Code 0 reports a failure by calling the page's addOk function rather than
				// showing a toast.
				case 0:
					 mWebView.loadUrl("javascript:addOk('不好意思,提交失败,稍后提交')") ;
					break ;
				case 1:
					tiptext = "恭喜您,提交成功！" ;
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY) ;
					toast.show() ;
					 
					
					// Locking the fields is what submitSecret later checks to refuse a second
					// submission, even after code 5 re-enables the button.
					secretName.setEnabled(false) ;
					secretKind.setEnabled(false) ;
					secretContent.setEnabled(false) ;
					 
					break ;
				case 2:
					//网络未连接
					tiptext = "未连接网络!" ;
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY) ;
					toast.show() ;
					break ;
				case 3:
					//提示
					tiptext = msg.obj.toString() ;
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY) ;
					toast.show() ;
					break ;
				
				// Code 4 replaces the spinner's adapter with categories parsed from msg.obj;
				// malformed JSON makes Gson throw here on the main thread.
				case 4:
					kinds = msg.obj.toString() ;
					Gson gson = new Gson();
					List<Secretkind> secretKinds = gson.fromJson(kinds, new TypeToken<List<Secretkind>>() {}.getType());
					
					// One extra slot for the placeholder: a JSON array of 3 kinds gives 4 labels,
					// the placeholder at 0 and the kinds at 1 to 3.
					kindsAdapter = new String[secretKinds.size() + 1] ;
					kindsAdapter[0] = "选择类别" ;
					int i = 1 ;
					for(Secretkind kind : secretKinds){
						kindsAdapter[i] = kind.getKind() ;
						i ++ ;
					}
					
					spinner = (Spinner) findViewById(R.id.secret_kind) ;  
			        // Adapter，Adapter提供用于“加载”到AdapterView对象上的 EditText 或 ImageView 对象。  
					ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(SubmitSecretActivity.this,
			                android.R.layout.simple_spinner_item,
			                kindsAdapter) ;  					
			        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			        spinner.setAdapter(adapter);  
			        spinner.setVisibility(View.VISIBLE) ; 
					break ;
				// Codes 5 and 6 bracket a submission: 6 disables the button before the request
				// starts and 5 enables it again on every outcome.
				case 5:
					submitButton.setEnabled(true) ;
					break ;
				case 6:
					submitButton.setEnabled(false) ;
					break ;
				// Code 7 leaves just the placeholder, so the kind check in submitSecret rejects
				// every submission until real categories arrive.
				case 7:
					kindsAdapter = new String[1] ;
					kindsAdapter[0] = "选择类别" ;
					spinner = (Spinner) findViewById(R.id.secret_kind) ;  
			        // Adapter，Adapter提供用于“加载”到AdapterView对象上的 EditText 或 ImageView 对象。  
					ArrayAdapter<CharSequence> adapter7 = new ArrayAdapter<CharSequence>(SubmitSecretActivity.this,
			                android.R.layout.simple_spinner_item,
			                kindsAdapter) ;  					
			        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
			        spinner.setAdapter(adapter7);  
			        spinner.setVisibility(View.VISIBLE) ; 
			        break ;
					
			}
		}
		
	} ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_secret) ;	
		MyApplication.getInstance().addActivity(this);
		userdao = new UserDao(this) ;

		// Assumes the starting intent carries extras with a "kinds" string; a null or missing
		// value would fail on the isEmpty call below.
		kinds = this.getIntent().getExtras().getString("kinds") ;
		
		submitButton = (Button)this.findViewById(R.id.submit_secret) ;	
		secretName = (EditText)this.findViewById(R.id.secret_name) ;	
		secretKind = (Spinner)this.findViewById(R.id.secret_kind) ;	
		secretContent = (EditText)this.findViewById(R.id.secret_content) ;	
		back = (RelativeLayout)this.findViewById(R.id.back) ;
		
		click = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.back:
					back() ;
					break ;
				case R.id.submit_secret:
					submitSecret() ;
					break ;
				}
			}
			
		} ;
		submitButton.setOnClickListener(click) ;
		back.setOnClickListener(click) ;

		// With categories supplied the spinner is filled at once; otherwise it gets the
		// placeholder first and a later code 4 or 7 replaces it when the fetch ends.
		if(!kinds.isEmpty() && kinds != ""){
			Message msg = new Message() ;
			msg.what = 4 ;
			msg.obj = kinds ;
			h.sendMessage(msg) ;
		} else {
			Message msg = new Message() ;
			msg.what = 7 ;
			h.sendMessage(msg) ;
			
			// The network call runs off the main thread, and the result comes back only as a
			// handler message.
			Thread t = new Thread(){
	
				@Override
				public void run() {
					try {
						HttpParams httpParameters = new BasicHttpParams(); 
					     //请求超时 
					     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
					     //读取超时 
					     HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
					     
						HttpClient httpclient = new DefaultHttpClient(httpParameters);                
		                HttpGet request = new HttpGet("http://www.secrets.example/secret/getKinds.php");
		                String response = httpclient.execute(request, new BasicResponseHandler());  
		                // Re-encoding as ISO-8859-1 restores the raw bytes when the handler read
		                // them as Latin-1, so they can be decoded again as UTF-8 text.
		                String decodedResponse = new String(response.getBytes("ISO-8859-1"),"UTF8");     
						Message msg = new Message() ;
						msg.what = 4 ;
						msg.obj = decodedResponse ;
						h.sendMessage(msg) ;
					} catch (Exception e) {
						Message msg = new Message() ;
						msg.what = 7 ;
						h.sendMessage(msg) ;
						
						e.printStackTrace();
					}
				}
				
			} ;	
			t.start() ;
		}

	}
	
	/**
	 * Validation runs in order (network, duplicate, name, category, content), and the first
	 * failure shows a toast and stops, so only one message appears per click.
	 */
	public void submitSecret(){
		if(!CheckNetworkState()){
			Message msg = new Message() ;
			msg.what = 2 ;
			h.sendMessage(msg) ;
		}else {
			 String name = secretName.getText().toString() ;
			 String kind = secretKind.getSelectedItem().toString() ;
			 String content = secretContent.getText().toString() ;
			 
			 // Disabled fields mean code 1 already ran, so the secret was accepted and a repeat is
			 // refused.
			 if(!secretName.isEnabled()){
				 	Message msg = new Message() ;
					msg.what = 3 ;
					msg.obj = "不能重复提交!" ;
					h.sendMessage(msg) ;
			 } else {
				 if(name.trim().equals("")){
					 	Message msg = new Message() ;
						msg.what = 3 ;
						msg.obj = "名称不能为空!" ;
						h.sendMessage(msg) ;
					return ;
				 }	
				 
				// Compares against the index-0 label, so the placeholder counts as no category.
				if(kind.trim().equals("选择类别")){
					 	Message msg = new Message() ;
						msg.what = 3 ;
						msg.obj = "类别不能为空!" ;
						h.sendMessage(msg) ;
					return ;
				}
				
				if(content.trim().equals("")){
					 	Message msg = new Message() ;
						msg.what = 3 ;
						msg.obj = "内容不能为空!" ;
						h.sendMessage(msg) ;
					return ;
				}  else if(content.trim().length() < 36){
					 	Message msg = new Message() ;
						msg.what = 3 ;
						msg.obj = "内容字数过短，不应少于36字，谢谢！" ;
						h.sendMessage(msg) ;
					return ;
				} 
				
				// Sent before the thread starts so that a quick second click finds the button
				// already disabled.
				Message msg6 = new Message() ;
				msg6.what = 6 ;
				h.sendMessage(msg6) ;
				
				 Thread t = new Thread(){
		
				@Override
				public void run() {
					try {
						List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();  
						params.add(new BasicNameValuePair("name", name));  
						params.add(new BasicNameValuePair("kind", kind));  
						params.add(new BasicNameValuePair("content", content));
						params.add(new BasicNameValuePair("nickname",userdao.getnickname()));
						params.add(new BasicNameValuePair("email", userdao.getemail()));
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;

						// Uses the device's line number when the telephony service reports one,
						// and otherwise sends a fixed placeholder string.
						String tel = null ;
						if(tm.getLine1Number() != null && !tm.getLine1Number().isEmpty() && tm.getLine1Number() != ""){
							tel = tm.getLine1Number() ;
						} else {
							tel = "电话号码" ;
						}
						params.add(new BasicNameValuePair("tel", tel));
						
						SharedPreferences sp = getSharedPreferences("dalveren_username", Context.MODE_PRIVATE);
						// This local shadows the form name; it holds the stored mobile id, and the
						// "name" parameter was already added with the form value.
						String name = sp.getString("name", "")  ;
						// Two-way sync: a known clientId is saved when preferences hold none,
						// while an empty clientId is taken from the stored value, so the first id
						// seen persists.
						if(clientId != "" && !clientId.equals("")){
							if(name == "" || name.equals("")){
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("name", clientId) ;
								editor.commit() ;
							}
						} else if(!name.equals("")){
							clientId = name ;
						}
						
						//加入mobile_id
						params.add(new BasicNameValuePair("mobile_id", clientId)) ;
										
						HttpParams httpParameters = new BasicHttpParams(); 
					     //请求超时 
					     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
					     //读取超时 
					     HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
						HttpClient httpclient = new DefaultHttpClient(httpParameters);                
		                HttpPost request = new HttpPost("https://www.secrets.example/secret/86/submitSecret.php");
		                request.setEntity(new UrlEncodedFormEntity(params, "utf-8")); 
		                String response = httpclient.execute(request, new BasicResponseHandler());  
		                String decodedResponse = new String(response.getBytes("ISO-8859-1"),"UTF8");     
		                Log.i("respose", URLDecoder.decode(decodedResponse)) ;
		                // Success is decided only by the URL-decoded body ending in "success"; any
		                // other body is shown verbatim as the toast text.
		                if (URLDecoder.decode(decodedResponse).endsWith("success")){
		                	Message msg = new Message() ;
		                	msg.what = 1 ;
		                	h.sendMessage(msg) ;
		                } else {
		                	Message msg = new Message() ;
		                	msg.what = 3 ;
		                	msg.obj = URLDecoder.decode(decodedResponse) ;
		                	h.sendMessage(msg) ;
		                } 
		                
		                // Queued after code 1 or 3, so the button comes back whatever the server
		                // said.
		                Message msg = new Message() ;
		                msg.what = 5 ;
		                h.sendMessage(msg) ;
					} catch (Exception e) {
						e.printStackTrace();
						// Network, HTTP-status and encoding failures all land here and produce the
						// same generic toast plus re-enabling the button.
						Message msg = new Message() ;
						msg.what = 3 ;
						msg.obj = "不好意思,提交失败,稍后提交" ;
						h.sendMessage(msg) ;
						Message msg5 = new Message() ;
						msg5.what = 5 ;
						h.sendMessage(msg5) ;
					}
				}
				
			} ;
			t.start(); 
			}

		}
	}
	
	/**
	 * Builds a stable id string from device identifiers without touching any stored state.
	 */
	public String getMobileId(){
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	 
	    String tmDevice, tmSerial, androidId; 
	    tmDevice = "" + tm.getDeviceId(); 
	    tmSerial = "" + tm.getSimSerialNumber(); 
	 
	    androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
	 
	    // String concatenation turns missing identifiers into "null", so the hashes stay defined;
	    // the device hash fills the upper 32 bits of the low word and the SIM serial hash is ORed
	    // in below.
	    UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode()); 
	    String mobile_id = deviceUuid.toString(); 
	    return mobile_id ;
	}
	
	/**
	 * The transition override must come right after finish so that the cancel animations replace
	 * the default close.
	 */
	public void back(){ 
		SubmitSecretActivity.this.finish() ;
		overridePendingTransition (R.anim.push_up_out_cancel, R.anim.push_up_in_cancel );
	}
	
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
	}
	 
	 
	 
	 /**
	  * Only the first back press runs back(), so holding the key does not repeat it; false is
	  * returned for every key, including back.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
			 if (keyCode == KeyEvent.KEYCODE_BACK
			   && event.getRepeatCount() == 0) {
				  back() ;
				 }
			 
			 return false;
			}

	 
	 
	 @Override
	    public void onPause() {
	        super.onPause();
	        MobclickAgent.onPause(this);
	    }
	 
	 /**
	  * Parses and reserializes the text so it can be placed directly into a javascript: URL as a
	  * literal; invalid JSON throws from the parser.
	  */
	 private static String toJsonLiteral(String json) {
		 return new Gson().toJson(new JsonParser().parse(json));
	 }
	 
	 /**
	  * True only when an active network exists and reports itself available; no active network
	  * gives false.
	  */
	 public boolean CheckNetworkState(){
			boolean flag = false; 
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
			if (manager.getActiveNetworkInfo() != null){ 
				flag = manager.getActiveNetworkInfo().isAvailable();  
			}
			 
			return flag; 
		}
	 
	
	 /**
	  * Methods exposed to page JavaScript; they run on a bridge thread, so they post Runnables or
	  * messages to h rather than touching views.
	  */
	 final class J_searchJavascriptInterface { 
         
         @JavascriptInterface
         public void clickAddsubscribe(final String obj){
        	 // obj is inserted unquoted into the script, so the page has to pass it already as a
        	 // JavaScript expression.
        	 h.post(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:subscribeOk(" + obj + ")") ;
				}
			 });
         }
         
		 /**
		  * Page-driven submit: it stores its arguments in the activity fields and posts without
		  * nickname, email or mobile id, to a different endpoint than submitSecret.
		  */
		 @JavascriptInterface
		 public void add(String name1, String kind1, String content1) {
			 name = name1 ;
			 kind = kind1 ;
			 content = content1 ;
			 if(content.trim().equals("")){
				 Message msg = new Message() ;
				 msg.what = 0 ;
				 h.sendMessage(msg) ;
			 } else {
				if(!CheckNetworkState()){
					Message msg = new Message() ; 
					msg.what = 2 ;
					h.sendMessage(msg) ;
				} else {
					 
					new Thread(){
		
						@Override
						public void run() {
							try {
								List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();  
								params.add(new BasicNameValuePair("name", name));  
								params.add(new BasicNameValuePair("kind", kind));  
								params.add(new BasicNameValuePair("content", content));
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
								System.out.println("tel:" + tm.getLine1Number()) ;
								String tel = "" ;
								if(tm.getLine1Number() != null && !tm.getLine1Number().isEmpty() && tm.getLine1Number() != ""){
									tel = tm.getLine1Number() ;
								} else {
									tel = "电话号码" ;
								}
								
								params.add(new BasicNameValuePair("tel", tel));
												
								HttpParams httpParameters = new BasicHttpParams(); 
							     //请求超时 
							     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
							     //读取超时 
							     HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
								HttpClient httpclient = new DefaultHttpClient(httpParameters);                
				                HttpPost request = new HttpPost("https://www.secrets.example/secret/submitSecret.php");
				                request.setEntity(new UrlEncodedFormEntity(params, "utf-8")); 
				                String response = httpclient.execute(request, new BasicResponseHandler());  
				                String decodedResponse = new String(response.getBytes("ISO-8859-1"),"UTF8");     
				                Log.i("respose", URLDecoder.decode(decodedResponse)) ;
				                // Only a success response sends a message; other responses and
				                // exceptions send none.
				                if (URLDecoder.decode(decodedResponse).endsWith("success")){
				                	Message msg = new Message();
				                	msg.what = 1 ;
				                   h.sendMessage(msg) ;

				                }
							} catch (Exception e) {
								e.printStackTrace();
							}
						
						}
						
					} .start();
				}
			}
		}


		/**
		 * finish runs through h so that it happens on the main thread.
		 */
		@JavascriptInterface
		public void cancel() {
			h.post(new Runnable() {
				@Override
				public void run() {
					finish() ;
				}
			 });
			
		}


		/**
		 * Lets the page show any text as a centered toast through code 3.
		 */
		@JavascriptInterface
		public void tips(String tips) {
			Message msg = new Message() ;
        	msg.what = 3 ;
        	msg.obj = tips;
        	h.sendMessage(msg) ;
		}
    }
	 
	  /**
	   * Waits for the page to load fully and then hands it the categories through its loaded
	   * function.
	   */
	  final class MyWebChromeClient extends WebChromeClient {  
         @Override  
         public void onProgressChanged(WebView view, int newProgress) {
             super.onProgressChanged(view, newProgress);
             
             //当页面加载结束的时候,加载所有内容
             if(newProgress==100){
            	 // Categories from the intent go to the page at once; otherwise they are fetched
            	 // the same way onCreate does, each time progress reaches 100.
            	 if(!kinds.isEmpty() && kinds != ""){
            		 mWebView.loadUrl("javascript:loaded(" + toJsonLiteral(kinds) + ")") ;
            	 } else {
 					new Thread(){
 		
 					@Override
 					public void run() {
 						try {
							HttpParams httpParameters = new BasicHttpParams(); 
						     //请求超时 
						     HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
						     //读取超时 
						     HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
							HttpClient httpclient = new DefaultHttpClient(httpParameters);                
	 		                HttpGet request = new HttpGet("http://www.secrets.example/secret/getKinds.php");
	 		                String response = httpclient.execute(request, new BasicResponseHandler());  
	 		                String decodedResponse = new String(response.getBytes("ISO-8859-1"),"UTF8");     
	 		            	// The fetched body goes through toJsonLiteral, so a non-JSON response
	 		            	// throws and is only printed by the catch below.
	 		            	mWebView.loadUrl("javascript:loaded(" + toJsonLiteral(decodedResponse) + ")") ;
 						} catch (Exception e) {
 							e.printStackTrace();
 						}
 					}
 					
 				} .start();
            	 }
             }
         }
	 }

}
