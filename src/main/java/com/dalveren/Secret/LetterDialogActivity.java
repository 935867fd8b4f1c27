/*
 * Shows one stored private-letter conversation as a chat list and sends new letters in it.
 * onCreate loads the letters for the intent's "id" from the local DBManager, decides which rows
 * are the user's own, and takes the peer, secret id, kind and title from the last letter; send()
 * later reads these fields. A send appends the message to the list and starts two threads: one
 * posts form data to the letter server, the other queues a toast and message 4. Message 4 calls
 * titlePushPrivateLetter, which posts to the push endpoint and stores the letter locally. All UI
 * changes go through handler h, keyed by msg.what 0 to 5.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.slavesdk.MessageManager;

import imp.ChatMsgEntity;
import imp.ChatMsgViewAdapter;
import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

import sqlite.DBManager;
import sqlite.PrivateLetter;

public class LetterDialogActivity extends Activity implements OnClickListener {
	private ListView mListView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Backing list shared with mAdapter; rows added here only show after notifyDataSetChanged
	 * (handler case 2).
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private Button mBtnBack;
	private Button mBtnSend;
	private EditText mEditTextContent;
	private List<PrivateLetter> privateLetters;
	private DBManager mgr;
	private TextView dialog_title;
	private String dialog_id;
	private String dialog_name="";
	private String username="";
	/**
	 * After initData, recipitent holds the user's own identity and username holds the peer, so the
	 * two names are reversed relative to their meaning.
	 */
	private String recipitent="";
	private String secretId="";
	private String kind="";
	private String contString="";
	String tiptext="";
	UserDao userdao;
	Toast toast;
	int offsetX = 0;
	int offsetY = 0;
	/**
	 * Both HTTP timeouts are in milliseconds, so each request may wait 28 seconds to connect and
	 * 28 more per read.
	 */
	private int timeoutConnection = 28000;
	private int timeoutSocket = 28000;
	private String appkey="";
	private String appsecret="";
	private String appid="";
	private String MASTERSECRET="";
	/**
	 * This class only reads clientId, as the default identity in initData.
	 */
	public static String clientId="";
	public static String clientID="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privateletter_dialog);
		MyApplication.getInstance().addActivity(this);
		mgr=new DBManager(this);
		// The launching intent must carry extras with an "id" string; getExtras() returns null
		// otherwise and this line throws.
		dialog_id = this.getIntent().getExtras().getString("id");
		userdao=new UserDao(this);
		
		initView();
		initData(dialog_id);
		// With no letters the count is 0, so this selects position -1.
		mListView.setSelection(mAdapter.getCount() - 1);
		
		// 个推，获取你的AppID，AppKey，AppSecret
		String pkgName = getApplicationContext().getPackageName();
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			if (appInfo.metaData != null) {
				appid = appInfo.metaData.getString("appid");
				appsecret = appInfo.metaData.getString("appsecret");
				// get().toString() is used so numeric meta-data values also work, since getString
				// returns null for non-string entries.
				appkey = appInfo.metaData.get("appkey") == null ? null
						: appInfo.metaData.get("appkey").toString();
				MASTERSECRET = appInfo.metaData.get("masterSecret") == null ? null
						: appInfo.metaData.get("masterSecret").toString();
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		MessageManager.getInstance().initialize(this.getApplicationContext());
	}

	private void initData(String id) {
		privateLetters=mgr.queryUserPrivates(id);
		
		int msgCounts=privateLetters.size();
		// Own identity starts as clientId; a logged-in nickname replaces it, else a saved name is
		// used only when clientId is empty.
		String usernameItem=clientId;
		
		
		if(userdao.isLogin()){
			usernameItem=userdao.getnickname();
		}else {
			
			SharedPreferences userinfoSP=this.getSharedPreferences("dalveren_username", MODE_PRIVATE);
			String nickname=userinfoSP.getString("name", "");
			// With clientId "abc" and no saved name, "abc" is saved as the name and usernameItem
			// stays "abc"; with clientId empty and saved name "Tom", usernameItem becomes "Tom".
			if(!clientId.equals("")&&clientId!=""){
				if(nickname.equals("")||nickname==""){
					//用户决定用TOKEN做为昵称
					Editor editor=userinfoSP.edit();
					editor.putString("name", clientId);
					editor.commit();
				}
			}else if(!nickname.equals("")){
				usernameItem=nickname;
			}
		}
		for (int i = 0; i < msgCounts; i++) {
			ChatMsgEntity entity = new ChatMsgEntity();
			entity.setDate(privateLetters.get(i).getDate());
			// msgType false marks the user's own letters and true the peer's, the same convention
			// send() uses for new rows.
			if (privateLetters.get(i).getUsername().equals(usernameItem)) {
				entity.setName("自己");
				entity.setMsgType(false);
			} else {
				entity.setName(privateLetters.get(i).getUsername());
				entity.setMsgType(true);
			}
			entity.setMessage(privateLetters.get(i).getContent());
			
			Log.i("username", usernameItem);
			Log.i("privateLetters.get(i).getUsername()", privateLetters.get(i).getUsername());
			// The last letter defines the conversation: if the user sent it, the peer is its
			// recipient, otherwise its sender. With no letters this block never runs, username
			// stays "" and send() refuses.
			if(i==msgCounts-1){
				Message msg=new Message();
				msg.what=3;
				dialog_name=privateLetters.get(i).getTitle();
				if(privateLetters.get(i).getUsername().equals(usernameItem)){
					recipitent=usernameItem;
					username=privateLetters.get(i).getRecipitent();
				}else{
					username=privateLetters.get(i).getUsername();
					recipitent=usernameItem;
				}
				secretId=privateLetters.get(i).getSecretId();
				kind=privateLetters.get(i).getKind();
				msg.obj=dialog_name;
				// Message 3 makes the handler put the conversation title into dialog_title.
				h.sendMessage(msg);
			}
			mDataArrays.add(entity);
		}
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		// After 800 ms, handler case 5 marks every loaded letter as read through updateWeight.
		h.sendEmptyMessageDelayed(5, 800);  
	}

	private void initView() {
		dialog_title = (TextView) findViewById(R.id.dialog_title);
		mListView = (ListView) findViewById(R.id.letterdilog_listview);

		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
		// Tapping the input field scrolls to the last row 400 ms later via handler case 1.
		mEditTextContent.setOnClickListener(this);
	}

	/* 判断网络连接是否可用 */
	public boolean CheckNetworkState() {
		boolean flag = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when no network is active, and otherwise whether the active one is
		// available.
		if (manager.getActiveNetworkInfo() != null)
			flag = manager.getActiveNetworkInfo().isAvailable();

		return flag;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.et_sendmessage:
			h.sendEmptyMessageDelayed(1, 400);
			break;
		case R.id.btn_send:
			send();
			break;
		default:
			break;
		}
	}

	private void send() {
		// Sending needs a known peer: username must not be "" or "0".
		if((!username.equals(""))&&!username.equals("0")&&username!=null&&username!="0"){
			if (CheckNetworkState()) {
				// Kept in a field because both threads and titlePushPrivateLetter read it after
				// this method returns.
				contString = mEditTextContent.getText().toString();
				if (contString.length() > 0) {
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setName("自己");
					entity.setDate(getDate());
					entity.setMessage(contString);
					entity.setMsgType(false);

					mDataArrays.add(entity);
					// Handler case 2 refreshes the adapter, clears the input and scrolls to the
					// new row.
					Message msg=new Message();
					msg.what=2;
					h.sendMessage(msg);
					// The "sent" toast is queued at once, before the server thread has any reply.
					new Thread() {// 此线程只负责提示已发送并通知推送
						@Override
						public void run() {
							Message msg=new Message();
							msg.what=0;
							msg.obj="私信已发送。";
							h.sendMessage(msg);
							
							Message msg1 = new Message();
							msg1.what = 4;	
							// Handler case 4 ignores msg1.obj; titlePushPrivateLetter rebuilds the
							// payload from the fields.
							msg1.obj="msgtype:2"+",id:"+secretId+",kind:"+kind+",privateLetter:"+contString+",username:"+recipitent+",recipitent:"+username+",title:"+dialog_name;
							h.sendMessage(msg1);
						}
					}.start();
					new Thread() {// 此线程只负责把私信提交到服务器S
						@Override
						public void run() {
							try {
								List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
								params.add(new BasicNameValuePair("id", secretId));
								params.add(new BasicNameValuePair("privateLetter", contString));
								// The server's username field gets the user's own identity and
								// recipitent gets the peer, matching the reversed field names.
								params.add(new BasicNameValuePair("username", recipitent));
								params.add(new BasicNameValuePair("recipitent", username));
								params.add(new BasicNameValuePair("title", dialog_name));
								//获取自己号码
								TelephonyManager tm = (TelephonyManager) LetterDialogActivity.this.getSystemService(Context.TELEPHONY_SERVICE);  
								// Falls back to a placeholder text when the SIM reports no line
								// number or an empty one.
								String telNumber=tm.getLine1Number()!=null&&!tm.getLine1Number().isEmpty()&&tm.getLine1Number()!=""?tm.getLine1Number():"电话号码";
								params.add(new BasicNameValuePair("tel", telNumber));
								
								HttpParams httpParameters = new BasicHttpParams(); 
								HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
								HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
								HttpClient httpclient = new DefaultHttpClient(httpParameters);
								HttpPost request = new HttpPost("https://www.secret-app.example/secret/addPrivateLetter.php");
								request.setEntity(new UrlEncodedFormEntity(params,"utf-8"));
								// BasicResponseHandler throws for status codes of 300 or above, so
								// both network errors and error statuses reach the failure toast;
								// a success body is not used.
								String result = httpclient.execute(request, new BasicResponseHandler());
							} catch(Exception e) {
								e.printStackTrace();
								Message msg=new Message();
								msg.what=0;
								msg.obj="私信发送失败,请稍后再发。";
								h.sendMessage(msg);
							}
						}
					}.start();
					
				} else {
					Message msg=new Message();
					msg.what=0;
					msg.obj="私信内容不能为空。";
					h.sendMessage(msg);
				}
			} else {
				Message msg=new Message();
				msg.what=0;
				msg.obj="网络还没有连上，不能聊天哟O(∩_∩)O~";
				h.sendMessage(msg);
			}
		}else{
			Message msg=new Message();
			msg.what=0;
			msg.obj="对不起,没有获取到对方手机信息，不能给对方发送私信。";
			h.sendMessage(msg);
		}
	}
	/**
	 * Runs on the main thread; codes: 0 toast, 1 scroll, 2 refresh after send, 3 title, 4 push, 5
	 * mark read.
	 */
	private Handler h=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				toast = Toast.makeText(getApplicationContext(),msg.obj.toString(),Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);				
				toast.show();
				break;
			case 1:
				mListView.setSelection(mListView.getCount() - 1);
				break;
			case 2:
				mAdapter.notifyDataSetChanged();
				mEditTextContent.setText("");
				mListView.setSelection(mListView.getCount() - 1);
				break;
			case 3:
				dialog_title.setText((CharSequence)msg.obj);
				break;
			case 4:
				//通知通道服务器推送消息
				if(CheckNetworkState()){
					titlePushPrivateLetter();
				}
				break;
			case 5:
				//将本地接收的私信设为已读
				int letterLen = privateLetters.size();
				for(int i=0;i<letterLen;i++){
					mgr.updateWeight(privateLetters.get(i));
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Posts the app credentials, the peer name and the letter to the push endpoint, and writes the
	 * sent letter to the local database.
	 */
	public void titlePushPrivateLetter() {// 此线程只负责把私信通过推送到通道S
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appkey", appkey));
					params.add(new BasicNameValuePair("appid", appid));
					params.add(new BasicNameValuePair("appsecret", appsecret));
					params.add(new BasicNameValuePair("MASTERSECRET", MASTERSECRET));
					params.add(new BasicNameValuePair("nickname", username));
					params.add(new BasicNameValuePair("secretTitle", dialog_name));
					params.add(new BasicNameValuePair("privateLetter",contString));
					
					//获取当前时间
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
					String date = df.format(new Date());
					// Encoding turns the space into "+" and each colon into "%3A"; it is decoded
					// again before the local insert.
					date = URLEncoder.encode(date);
					
					// Builds a comma-separated key:value payload; only the letter, title and date
					// are URL-encoded, so "hi, you" becomes "hi%2C+you" and cannot break the
					// separators, while ids and names are sent as they are.
					String pushMsgContent="msgtype"+":"+2+","
							+"id"+":"+secretId+","
							+"kind"+":"+kind+","
							+"privateLetter"+":"+URLEncoder.encode(contString)+","
							+"username"+":"+recipitent+","//改成自己
							+"recipitent"+":"+username+","//改成对方
							+"title"+":"+URLEncoder.encode(dialog_name)+","
							+"date"+":"+date;
					params.add(new BasicNameValuePair("privateLetterContent",pushMsgContent));
					params.add(new BasicNameValuePair("msgtype", "2"));

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpPost request = new HttpPost("https://www.secret-app.example/secret/getui/action_privateLetter_86.php");
					request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					
					//插入到本地私信中
					addPrivateLetter(recipitent,username,secretId,dialog_name,contString,kind,1,1,URLDecoder.decode(date));
					Log.i("插入本地数据库",recipitent+":"+username);
					String respose = httpclient.execute(request,
							new BasicResponseHandler());
					// Converts the text back to the bytes the handler decoded as ISO-8859-1 and
					// decodes them as UTF-8, so a UTF-8 reply without a declared charset reads
					// correctly.
					respose = new String(respose.getBytes("ISO-8859-1"), "UTF8");// 显示服务器echo回来的信息
					Log.i("respose", URLDecoder.decode(respose));// 显示

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}.start();
	}
	/**
	 * Adds one letter only if no row has the same sender, recipient, content and date; since dates
	 * have one-second precision, the same text sent twice within one second is stored once.
	 */
	public void addPrivateLetter(String username,String recipitent,String secretId,String title,String content,String kind,int isOnline,int weight,String date){
		List<PrivateLetter> hasAddedLetters=mgr.getTheLetter(username, recipitent,content, date);
		if(hasAddedLetters.size()<=0){
			ArrayList<PrivateLetter> privateLetters=new ArrayList<PrivateLetter>();
			PrivateLetter privateLetter=new PrivateLetter(username, recipitent, secretId, title, content, kind, isOnline,weight,date);
			privateLetters.add(privateLetter);
			Log.i("插入本地数据", username+":"+recipitent+":"+secretId+":"+title+":"+content+":"+kind+":"+isOnline+":"+weight+":"+date);
			mgr.add(privateLetters);
		}
	}
	/**
	 * Uses the same "yyyy-MM-dd HH:mm:ss" format as the push payload date, so displayed and stored
	 * times look alike.
	 */
	private String getDate() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date();
		return format.format(d);
	}
}
