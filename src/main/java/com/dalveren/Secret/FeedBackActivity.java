/*
 * Collects a contact string and feedback text, and on submit posts them as a UTF-8 form to a
 * feedback endpoint on a background thread. One click listener sends the back control to finish
 * with a slide-out animation and sends the submit button to submitFeedBack. submitFeedBack checks
 * connectivity and non-blank content before it starts the request. The worker thread never touches
 * the button or toasts; it sends numbered messages to the handler h, which runs on the main thread
 * and shows toasts, toggles the submit button or closes the activity. The analytics agent is told
 * about each resume and pause.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class FeedBackActivity extends Activity {
	RelativeLayout back;
	View.OnClickListener click;
	private EditText contact;
	private EditText feedBackContent;
	private Button subBtn;
	String tiptext="";
	int offsetX = 0;
	int offsetY = 0;
	Toast toast;
	/**
	 * Connect and read timeouts for the POST, in milliseconds, so 26 seconds each.
	 */
	private int timeoutConnection = 26000;
	private int timeoutSocket = 26000;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		MyApplication.getInstance().addActivity(this);
		back = (RelativeLayout)findViewById(R.id.back);
		contact = (EditText)findViewById(R.id.contactText);
		feedBackContent = (EditText)findViewById(R.id.feedBackContent);
		subBtn = (Button)findViewById(R.id.submit_feedBack);
		// One listener is shared by both clickable views and dispatches on the view id; ids not
		// listed fall through and do nothing.
		click = new View.OnClickListener(){
			public void onClick(View v) {
				switch(v.getId()){
					case R.id.back:
						finish();
						backAnimate(); 
					break;
					case R.id.submit_feedBack:
						submitFeedBack();
					break;
				}
			}
		};
		
		back.setOnClickListener(click);
		subBtn.setOnClickListener(click);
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
	  
	  /**
	   * Called right after finish() so the slide-right transition applies to the closing screen.
	   * The transition call needs SDK level 5, read here by parsing the SDK string.
	   */
	  public void backAnimate(){
			if (Integer.valueOf(Build.VERSION.SDK) >= 5) {
				  overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		    }
	 }
	  
	  
	  
	  /**
	   * Returns true only when an active network exists and reports itself available; with no
	   * active network the result stays false.
	   */
	  public boolean CheckNetworkState() {
			boolean flag = false;
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager.getActiveNetworkInfo() != null) {
				flag = manager.getActiveNetworkInfo().isAvailable();
			}
			return flag;
	  }
	  
	
	  /**
	   * Built while the activity is constructed on the main thread, so messages sent from the
	   * worker are handled there. Codes: 0 no-network toast, 1 toast of msg.obj, 2 disable submit,
	   * 3 enable submit, 4 success toast then close, 5 failure toast then re-enable.
	   */
	  private Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					tiptext = "未连接网络!";
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY);
					toast.show();
					break;
				case 1:
					tiptext = msg.obj.toString();
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY);
					toast.show();
					break;
				case 2:
					subBtn.setEnabled(false); 
					break;
				case 3:
					subBtn.setEnabled(true);
					
					
					break;
				case 4:
					tiptext = "恭喜您,反馈提交成功！";
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY);
					toast.show();
					// Closes 1500 ms later so the success toast is seen before the screen goes.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							finish();
							backAnimate();
						}
					}, 1500);
					break;
				case 5:
					tiptext = "抱歉，反馈提交失败！";
					toast = Toast.makeText(getApplicationContext(), tiptext, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, offsetX, offsetY);
					toast.show();
					// Re-enabling goes through code 3 after 1200 ms, so the button stays off while
					// the failure toast shows.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Message msg = new Message();
							msg.what=3;
							h.sendMessage(msg);
						}
					}, 1200);
					break;
				}
			}
		};
	  
		public void submitFeedBack(){
			if(!CheckNetworkState()){
				Message msg = new Message();
	  			msg.what = 0;
	  			h.sendMessage(msg);
			}else{
				String contactVal = contact.getText().toString();
				String feedBackVal = feedBackContent.getText().toString();
				
				// Whitespace-only content is rejected, while an empty contact is allowed.
				if(feedBackVal.trim().equals("")){
					Message msg = new Message();
					msg.what = 1;
			        msg.obj = "反馈内容不能为空!";
			        h.sendMessage(msg);
				}else{
					// Disabling the button before the thread starts keeps a second submit from
					// starting while one is in flight.
					Message msg = new Message();
				    msg.what = 2;
				    h.sendMessage(msg);
					
					Thread th = new Thread() {
						public void run() {
							try { 
									List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				  				    params.add(new BasicNameValuePair("contactVal",contact.getText().toString()));
				  				    params.add(new BasicNameValuePair("feedBackVal",feedBackContent.getText().toString()));
				  				    HttpParams httpParameters = new BasicHttpParams(); 
				  					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				  					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				  					HttpClient httpclient = new DefaultHttpClient(httpParameters);
				  					HttpPost request = new HttpPost("http://www.feedback-host.example/secret/addFeedBack.php"); 
				  					request.setEntity(new UrlEncodedFormEntity(params, "utf-8")); 
				  					ResponseHandler<String> responseHandler = new BasicResponseHandler();
				  					String response = httpclient.execute(request, responseHandler);
				  					httpclient.getConnectionManager().shutdown();
				  					// BasicResponseHandler decodes a body with no declared charset
				  					// as ISO-8859-1; turning it back into those bytes and decoding
				  					// them as UTF-8 recovers multi-byte UTF-8 text from the
				  					// server.
				  					String result = new String( response.getBytes( "ISO-8859-1" ), "UTF8" );
				  					Log.i("respose",URLDecoder.decode( result ));
				  					// Success is judged only by the URL-decoded body ending in
				  					// "success"; any other body maps to code 5.
				  					if(URLDecoder.decode(result).endsWith("success")){
				  						Message msg = new Message();
				        				msg.what = 4;
				        				h.sendMessage(msg);
				  					}else{
				  						Message msg = new Message();
				        				msg.what = 5;
				        				h.sendMessage(msg);
				  				 } 

							} catch (Exception e) {
								// Timeouts, I/O errors and statuses of 300 or above, which
								// BasicResponseHandler throws for, all end here as a failure, so
								// the button is re-enabled later.
								Message msg = new Message();
		        				msg.what = 5;
		        				h.sendMessage(msg);
							}
						}
					};
					th.start();
				}	 
			}
		}


	@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// A repeat count of zero means only the first event of a held back key finishes
				// the activity.
				if (event.getRepeatCount() == 0) {
					finish();
					backAnimate();
				}
			}
			return false;
		}
}
