/*
 * Shows a paged list of secret entries for one kind, fetched from the server as JSON over HTTP
 * POST on background threads. onCreate starts the first fetch, and each worker thread parses the
 * reply with Gson, adds the number of items received to hasShowPagers and posts numbered messages
 * to the handler h. Only h changes views, and it does so on the UI thread. The first non-empty
 * batch (message 0) makes initView build the footer button and MoreAdapter, and later pages from
 * loadMore reach the adapter through message 10. The kind "我的心事" also carries userId and email,
 * which switch every request to the per-user endpoint.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.SecretListItem;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import imp.CustomDialog;
import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ListActivity extends Activity implements AbsListView.OnScrollListener{
    ListView lv;
    LinearLayout mloaderView;
    Button loaderPager;
    Toast toast;
    /**
     * Holds the latest first-page result; initView gives this same list to MoreAdapter, so later
     * addListItem calls grow it.
     */
    ArrayList<SecretListItem>  secretLists;
    LinearLayout loading_pager;//加载更多的时候显示
    MoreAdapter ma;
    String[] data = {"正在加载列表"} ;
    TextView kindTitle;
    /**
     * Page size sent as viewCount; a batch smaller than this is taken as the last page and
     * triggers message 8.
     */
    int VIEW_COUNT = 12 ;
    /**
     * Running offset sent as hasShowPagers. Each successful fetch adds its item count, e.g.
     * batches of 12, 12 and 5 give 12, 24, 29. Worker threads write it and the next request reads
     * it.
     */
    int hasShowPagers = 0 ;//当前显示多少列表
    /**
     * Toast offsets used with bottom gravity in message 2.
     */
    int offsetX = 0;
    int offsetY = 0;
    
    private RelativeLayout loadFialedWrap;
    private RelativeLayout emptyView;
    
    
    RelativeLayout addSecret,backBt;

    private int visibleLastIndex = 0; // 最后的可视项索引   
    private int visibleItemCount;    // 当前窗口可见项总数 
    /**
     * Connect and socket-read timeouts in milliseconds, applied to every request.
     */
    private int timeoutConnection=28000;
    private int timeoutSocket=28000;
    
    /**
     * Stays empty unless kind is "我的心事"; a non-empty userId picks the per-user endpoint and adds
     * userId and email to the POST.
     */
    private String userId = "";
    private String email = "";
    /**
     * Kind with any parenthesised suffix cut off; it is sent as the kind parameter and passed on
     * to ContentActity.
     */
    String  kind;
    String[] ids;
    int index = 0;
    private TextView loadedFailView;//文字loaded failed
    private TextView emptyText;//文字
    private ProgressBar progressBar;
    /**
     * Used by the add button to check the login state before opening the submit screen.
     */
    UserDao userdao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.list_content);
        // Registers this activity with the MyApplication instance.
        MyApplication.getInstance().addActivity(this);
		
        // The launching intent must carry a "kind" string extra; every later step of onCreate
        // reads it.
        Bundle bun = getIntent().getExtras();
        int start =0 ;
        // Example: "Work(15)" gives start 4, so kind becomes "Work"; with no "(" the index is -1
        // and the whole string is kept.
        start   = bun.getString("kind").indexOf("(");
        kind= start >= 0 ? bun.getString("kind").substring(0, start):bun.getString("kind");
        
        
        // Only this kind reads userId and email from the extras.
        if(kind == "我的心事" || kind.equals("我的心事")){
        	userId = bun.getString("userId");
        	email  = bun.getString("email");
        }
        
        userdao = new UserDao(this);
        
        kindTitle = (TextView) findViewById(R.id.title_text);
    	loadFialedWrap = (RelativeLayout)findViewById(R.id.loadFialedWrap);
        emptyView = (RelativeLayout)findViewById(R.id.empty);
        loadedFailView = (TextView)findViewById(R.id.loadFialed);
        emptyText = (TextView)findViewById(R.id.emptyText);
        progressBar = (ProgressBar)findViewById(R.id.progress);
         
        // The title shows the full extra, suffix included, and is set through the handler as
        // message 1 rather than directly.
        Message message = new Message();
        message.what = 1;
        message.obj =bun.getString("kind");
        h.sendMessage(message);
       
        addSecret  = (RelativeLayout) findViewById(R.id.addSecret);
        backBt =(RelativeLayout) findViewById(R.id.back);
        
        // One listener serves the back button, the add button, the failed-load text and the footer
        // loader button, dispatched by view id.
        click = new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.back:
                	finish();
                	break;
                case R.id.addSecret:
                	// A logged-in user goes to SubmitSecretActivity; otherwise a dialog offers to
                	// open LoginActivity.
                	if(userdao.isLogin()){
                		Intent  intent=new Intent();
                    	intent.setClass(ListActivity.this, SubmitSecretActivity.class);
                    	intent.putExtra("kinds","");
                    	startActivity(intent);
                        // overridePendingTransition needs API level 5 or higher, and VERSION.SDK
                        // is a string, so it is parsed before the comparison.
                        if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){ 
                            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                        } 
                    	break;
                	}else{
                        CustomDialog.Builder builder = new CustomDialog.Builder(
                                 ListActivity.this);
                         builder.setMessage("立刻进入登录页面?");
                         builder.setTitle("未登录不能发表");
                         builder.setPositiveButton("确认",
                                 new android.content.DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         Intent  intent= new Intent();
                                         intent.setClass(ListActivity.this, LoginActivity.class);
                                         startActivity(intent);
                                     
                                     }
                                 });
                         builder.setNegativeButton(R.string.cancel,new android.content.DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,int which) {
                                         dialog.dismiss();
                                     }
                                 });
                         builder.create().show();
                     	break;
                	}
                // Tapping the failure text retries the first page through reloadLists.
                case R.id.loadFialed:
                	reloadLists();
                	break;
                // The footer button, wired up in initView, fetches the next page.
                case R.id.loader:
                	loadMore();	
                	break;
                }
            }
        };
        
        
             // The first page is fetched off the UI thread, because network calls can't run on the
             // main thread; all view changes are posted back through h.
             new Thread() {  
           public void run() {  
               try {  
           //准备参数
                   List<BasicNameValuePair> params= new LinkedList<BasicNameValuePair>(); 
                   params.add(new BasicNameValuePair("kind", kind));
                   params.add(new BasicNameValuePair("hasShowPagers", String.valueOf(hasShowPagers)));
                   params.add(new BasicNameValuePair("viewCount", String.valueOf(VIEW_COUNT)));
                   HttpParams httpParameters = new BasicHttpParams();  
                   HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
                   HttpClient httpclient = new DefaultHttpClient(httpParameters);    
                   HttpPost request = new HttpPost();
                   // An empty userId selects the general list endpoint; otherwise the user's own
                   // list is requested with userId and email added.
                   if(userId.equals("") && userId ==""){                	  
                	        request=new HttpPost("http://www.app-host.example/secret/86/getListSecrets.php");
                   }else{
                	   params.add(new BasicNameValuePair("userId", userId));
                	   params.add(new BasicNameValuePair("email", email));
                	   request=new HttpPost("http://www.app-host.example/secret/86/getmySecrets.php");//我的心事开始显示
                   }
                   request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));  
                   String response = httpclient.execute(request, new BasicResponseHandler());
                   httpclient.getConnectionManager().shutdown();
                   // BasicResponseHandler decodes the body as ISO-8859-1 when the server names no
                   // charset. Turning those characters back into their bytes and decoding them as
                   // UTF-8 recovers the server's UTF-8 text.
                   String ret = new String(response.getBytes("ISO-8859-1"),"UTF8");
                   Gson gson = new Gson();
                   secretLists = gson.fromJson(ret, new TypeToken<List<SecretListItem>>(){}.getType());
                   // The offset grows only after a successful parse, so a failed request leaves it
                   // unchanged.
                   hasShowPagers+= secretLists.size();
                   
                   // A non-empty batch sends 0 to build the list; an empty one sends 5 to show the
                   // "no data" view.
                   if(secretLists.size()>0){
                	    Message msg = new Message();
                		msg.what = 0 ;
                		h.sendMessage(msg);
                	}else{
                		//显示加载列表为空
                		Message msg = new Message();
                		msg.what = 5 ;
                		h.sendMessage(msg);
                	}
                   // Example with VIEW_COUNT 12: a first batch of 7 sends 8 and disables the
                   // footer, while exactly 12 leaves it enabled. 8 is queued after 0, so initView
                   // has already created loaderPager when it is handled.
                   if(secretLists.size() < VIEW_COUNT && secretLists.size() >0){
                	   Message msg = new Message();
                       msg.what = 8 ;//数据加载完毕
                       h.sendMessage(msg);
                   }
   
                  } catch (Exception e) { 
                  //不能正常连接显示用户未联网重新
                	  Message msg1 = new Message();
                      msg1.obj="加载超时,重新加载...";
                      msg1.what = 2;
                      h.sendMessage(msg1);
                      Message msg = new Message();
                      msg.what = 3 ;//显示加载失败
                      h.sendMessage(msg);
                      e.printStackTrace();
                  }
              };  
          }.start();

        lv = (ListView) findViewById(R.id.list);
        // The ListView shows this view while it has no data rows.
        lv.setEmptyView(findViewById(R.id.empty));//有数据不显示空view 
        addSecret.setOnClickListener(click);
        backBt.setOnClickListener(click);
        loadedFailView.setOnClickListener(click);
        // The fetch thread is already running; this check only adds a toast when no active network
        // is found.
        if(!CheckNetworkState()){
        	Message msg = new Message();
    		msg.what = 2;
    		msg.obj = "亲,您还没有连接上网络!";
    		h.sendMessage(msg);
        }

	}
	
	/**
	 * Assigned in onCreate before any view registers it, so it is never read while still null.
	 */
	View.OnClickListener click ;
    
	/**
	 * Created on the UI thread along with the activity, so handleMessage runs there and handles
	 * messages in the order they were sent. Codes: 0 build list, 1 title, 2 toast with msg.obj
	 * text, 3 failure panel, 4 clear failure, 5 empty, 6 to 9 footer states, 10 append items.
	 */
	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
		  super.handleMessage(msg);
  
		switch (msg.what) {
			//显示心事列表
			case 0:
			    initView();
			    break;
			//显示标题
			case 1:
				kindTitle.setText((CharSequence) msg.obj);
			    break;
			//显示信息
			case 2:
				// Keeps a reference to the newest toast in the toast field.
				toast = Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
				toast.show();
			    break;
			//显示加载失败
			case 3:
				loadFialedWrap.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				break;
			//重新加载
			case 4:
				loadFialedWrap.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				break;
			//显示列表是空的
			case 5:
				loadFialedWrap.setVisibility(View.GONE);//隐藏加载失败
				emptyView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				emptyText.setText("没有数据。");
				break;
			//显示加载更多
			case 6:
				// Cases 6 to 9 use footer views that exist only after initView has run for message
				// 0.
				loading_pager.setVisibility(View.VISIBLE);
				loaderPager.setVisibility(View.GONE);
				break;	
			//隐藏加载更多
			case 7:
				loading_pager.setVisibility(View.GONE);
				loaderPager.setVisibility(View.VISIBLE);
				break;
			// Last page: the footer shows a done label and is disabled, so loadMore cannot be
			// started from it again.
			case 8:
				loading_pager.setVisibility(View.GONE);
				loaderPager.setVisibility(View.VISIBLE);
				loaderPager.setText("数据加载完毕");
				loaderPager.setEnabled(false);
				break;
			case 9:
				loaderPager.setVisibility(View.VISIBLE);
				break;
			case 10:
				// The cast holds because only loadMore sends 10, and always with its parsed
				// List<SecretListItem>; one notifyDataSetChanged follows the whole batch.
				for (SecretListItem item : (List<SecretListItem>) msg.obj) {
					ma.addListItem(item);
				}
				ma.notifyDataSetChanged();
			    break;
			}
		}
	};
	
	/**
	 * Turns 【 and 】 into square brackets and the full-width exclamation mark and comma into ASCII,
	 * then deletes the two characters of the regex class and trims. Example: "【Hi】！ " becomes
	 * "[Hi]!".
	 */
	public String StringFilter(String str)throws PatternSyntaxException {     
     String regEx = "[\u300e\u300f]";  
	  String s = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！","!").replace('，',',');
        Pattern   p   =   Pattern.compile(regEx);     
        Matcher   m   =   p.matcher(s);     
        return   m.replaceAll("").trim(); 
    }

/**
 * Applies StringFilter and returns the result as a new String.
 */
public String ToDBC(String input) {  
	
	String s = StringFilter(input);
    return new String(s);  
}  
	/**
	 * URL-decodes the content, removes <p> and <b>, turns </p> and </b> into newlines, then
	 * filters. Example: "a%20b<p>c</p>" decodes to "a b<p>c</p>", becomes "a bc\n" and is trimmed
	 * to "a bc". URLDecoder turns + into a space and throws IllegalArgumentException on a
	 * malformed % sequence.
	 */
	public String cleanContent(String str){

		return ToDBC(URLDecoder.decode(str).replace("<p>","").replace("</p>","\n").replace("<b>","").replace("</b>","\n"));
	}
	/**
	 * Hides the failure panel and shows the empty view with its progress bar, then fetches the
	 * first page again.
	 */
	public void reloadLists(){
		Message msg = new Message();
		msg.what = 4;
		h.sendMessage(msg);
		loading(); 
	}

	@Override
	public void onResume(){
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/** 
	 * 检测网络 true 有网络 false 无网络
	 */
	public boolean CheckNetworkState() {
	    // True only when an active network exists and reports itself available; false when there
	    // is no active network.
	    boolean flag = false;
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (cm.getActiveNetworkInfo() != null) {
	        flag = cm.getActiveNetworkInfo().isAvailable();
	    }
	    return flag;
	}
	//loadmore
	public void loadMore(){
		// Message 6 swaps the footer button for the loading indicator before the request starts.
		Message msg = new Message();
		msg.what = 6;
		h.sendMessage(msg);
		
		new Thread() {  
	           public void run() {  
	               try {  
	           //准备参数
	                   List<BasicNameValuePair> params= new LinkedList<BasicNameValuePair>();   	                 
	                   params.add(new BasicNameValuePair("kind", kind));
	                   // Sends the current offset, so the server returns items after those already
	                   // shown, e.g. 24 after two full pages.
	                   params.add(new BasicNameValuePair("hasShowPagers", String.valueOf(hasShowPagers)));
	                   params.add(new BasicNameValuePair("viewCount", String.valueOf(VIEW_COUNT)));
	                   
	                   HttpParams httpParameters = new BasicHttpParams();  
	                   HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
	               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
	                   HttpClient httpclient = new DefaultHttpClient(httpParameters);    
	                   HttpPost request = new HttpPost();
	                   if(userId.equals("") && userId ==""){                	  
	                	        request=new HttpPost("http://www.app-host.example/secret/86/getListSecrets.php");
	                   }else{
	                	   params.add(new BasicNameValuePair("userId", userId));
	                	   params.add(new BasicNameValuePair("email", email));
	                	   request=new HttpPost("http://www.app-host.example/secret/86/getmySecrets.php");//我的心事开始显示
	                   }
	                   request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));  
	                   String response = httpclient.execute(request, new BasicResponseHandler());
	                   httpclient.getConnectionManager().shutdown();
	                   String ret = new String(response.getBytes("ISO-8859-1"),"UTF8");
	                   Gson gson = new Gson();
	                   // A parse failure or a null result throws before the offset or footer
	                   // changes and is handled in the catch below.
	                   List<SecretListItem>  moresecretLists = gson.fromJson(ret, new TypeToken<List<SecretListItem>>(){}.getType());
	                   Log.i("moresecretLists.size", String.valueOf(moresecretLists.size()));
	                   hasShowPagers+=  moresecretLists.size();
	                   // A full page (at least VIEW_COUNT) restores the button (7); a shorter or
	                   // empty batch shows the done state (8). Example: offset 24 and a batch of 5
	                   // give 29 and message 8.
	                   if(!moresecretLists.isEmpty()&&moresecretLists.size()>= VIEW_COUNT){
	                	   Message msg = new Message();
	            			msg.what = 7;
	            			h.sendMessage(msg);
	            		}else{
	            			//显示加载更多-已经到加载最后一页了
	            			Message msg = new Message();
	            			msg.what = 8;
	            			h.sendMessage(msg);
	            		}
	        			// The items are posted after the footer state, so the handler appends them
	        			// to the adapter on the UI thread.
	        			Message msgdone = new Message();
	        			msgdone.what = 10;
	        			msgdone.obj = moresecretLists;
	        			h.sendMessage(msgdone);
	                  } catch (Exception e) {
	                	  e.printStackTrace();            	
	            		Message msg1 = new Message();
	            		msg1.obj="加载超时,重新加载...";
	            		msg1.what = 2;             
	            		h.sendMessage(msg1);
	            		
	            		Message msg = new Message();
	            		msg.what = 7 ;//显示加载更多
	            		h.sendMessage(msg);
	                  }
	              };  
	          }.start();
	}
	/**
	 * Repeats the first-page request from onCreate and is used by reloadLists; here the failure
	 * panel (3) is posted before the toast (2).
	 */
	public void loading(){
		new Thread() {  
	           public void run() {  
	               try {  
	           //准备参数
	                   List<BasicNameValuePair> params= new LinkedList<BasicNameValuePair>();   	                 
	                   params.add(new BasicNameValuePair("kind", kind));
	                   // The offset isn't reset before a retry; after a failed first fetch it is
	                   // still 0, since it only grows after a successful parse.
	                   params.add(new BasicNameValuePair("hasShowPagers", String.valueOf(hasShowPagers)));
	                   params.add(new BasicNameValuePair("viewCount", String.valueOf(VIEW_COUNT)));
	                   HttpParams httpParameters = new BasicHttpParams();  
	                   HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
	               HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
	                   HttpClient httpclient = new DefaultHttpClient(httpParameters);    
	                   HttpPost request = new HttpPost();
	                   if(userId.equals("") && userId ==""){                	  
	                	        request=new HttpPost("http://www.app-host.example/secret/86/getListSecrets.php");
	                   }else{
	                	   params.add(new BasicNameValuePair("userId", userId));
	                	   params.add(new BasicNameValuePair("email", email));
	                	   request=new HttpPost("http://www.app-host.example/secret/86/getmySecrets.php");//我的心事开始显示
	                   }
	                   request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));  
	                   String response = httpclient.execute(request, new BasicResponseHandler());
	                   httpclient.getConnectionManager().shutdown();
	                   String ret = new String(response.getBytes("ISO-8859-1"),"UTF8");
	                   Gson gson = new Gson();
	                   secretLists = gson.fromJson(ret, new TypeToken<List<SecretListItem>>(){}.getType());
	                  
	                   hasShowPagers+=  secretLists.size();
	                   
	                   if(secretLists.size()>0){
	                	    Message msg = new Message();
	                		msg.what = 0 ;
	                		h.sendMessage(msg);
	                	}else{
	                		//显示加载列表为空
	                		Message msg = new Message();
	                		msg.what = 5 ;
	                		h.sendMessage(msg);
	                	}
	                   if(secretLists.size() < VIEW_COUNT && secretLists.size() >0){
	                	   Message msg = new Message();
	                	   msg.what = 8 ;//数据加载完毕
	                       h.sendMessage(msg);
	                   }
	   
	                  }  catch (Exception e) { 
	                	  Message msg = new Message();
	                	  msg.what = 3 ;//显示加载失败
	                      h.sendMessage(msg);
	                	   //不能正常连接显示用户未联网重新		           	  
	                	   Message msg1 = new Message();
	                     msg1.obj="加载超时,重新加载...";
	                     msg1.what = 2;
	                     h.sendMessage(msg1);
	                     
	                      e.printStackTrace();
	                    }
	              };  
	          }.start();
	}
	
	/**
	 * Runs for message 0 once a first page has arrived. It inflates the footer with its loader
	 * button and loading indicator, then binds a new MoreAdapter over secretLists.
	 */
	public void initView(){
		lv = (ListView)findViewById(R.id.list);
	    mloaderView = (LinearLayout)getLayoutInflater().inflate(R.layout.load_pager,null);
	    
	    loaderPager = (Button)mloaderView.findViewById(R.id.loader);
	    
	    loading_pager = (LinearLayout)mloaderView.findViewById(R.id.loading_pager);//默认是隐藏的正在加载更多
	    // The footer is added before setAdapter, as older ListView versions require.
	    lv.addFooterView(mloaderView);
	    loaderPager.setOnClickListener(click);
	    ma = new MoreAdapter(this, secretLists);
	    lv.setAdapter(ma);	    
	    lv.setOnScrollListener(this);
	    ma.notifyDataSetChanged();
		
	}
	/**
	 * Caches a row's text views in its tag, so a recycled row skips the findViewById lookups.
	 */
	class ListViewHolder {
    	public TextView title;
    	public TextView nickname;
    	public TextView content;
    	public TextView date;
    	public TextView counts;
    }
	/**
	 * Wraps the list it is given as its own backing list. Items are added through addListItem on
	 * the UI thread, then the handler calls notifyDataSetChanged.
	 */
	public class MoreAdapter extends BaseAdapter{   
        public Context context;
        private LayoutInflater inflater;
        private ArrayList<SecretListItem> secretLists;
        Activity activity;
        public MoreAdapter(Activity ll,ArrayList<SecretListItem> pp){
        	activity = ll;
        	context = ll;
        	
	         secretLists = pp;
        	
        	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        }

		@Override
		public int getCount() {
			return secretLists.size();
		}

		@Override
		public Object getItem(int position) {
			return secretLists.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			  ListViewHolder holder;
			// A null convertView means a new row must be inflated; otherwise the recycled row's
			// holder is reused.
			if (convertView == null) {
		            convertView = inflater.inflate(R.layout.list_item, parent, false);	    
		            holder = new ListViewHolder();
		            holder.title = (TextView) convertView.findViewById(R.id.item_title);  
		            holder.content = (TextView) convertView.findViewById(R.id.item_content);  
		            holder.nickname = (TextView) convertView.findViewById(R.id.item_nickname);
		            holder.date = (TextView) convertView.findViewById(R.id.item_updateTime);
		            holder.counts = (TextView) convertView.findViewById(R.id.item_counts);
		            convertView.setTag(holder);
		       } else {
	            holder = (ListViewHolder) convertView.getTag();
		       }  
	        
	            holder.title.setText(secretLists.get(position).getName());
	  
	           
	            // The row shows cleaned text, while ContentActity receives the raw content.
	            holder.content.setText(cleanContent(secretLists.get(position).getContent()));
	            holder.nickname.setText(secretLists.get(position).getNickname());      
	            holder.date.setText(secretLists.get(position).getDate());
	            holder.counts.setText(secretLists.get(position).getCount().toString());
	            
		     // A new listener is set on every bind, capturing this position, so a recycled row
		     // opens the item it now shows.
		     convertView.setOnClickListener(new View.OnClickListener(){
					
					@Override
					public void onClick(View v) {
						
						int id = secretLists.get(position).getId();
						Intent intent =new Intent();
				    	intent.setClass(ListActivity.this, ContentActity.class); 
				    	intent.putExtra("id", secretLists.get(position).getId());
				    	intent.putExtra("count", secretLists.get(position).getCount());
				    	intent.putExtra("nickname", secretLists.get(position).getNickname());
				    	intent.putExtra("name", secretLists.get(position).getName());
				    	intent.putExtra("email", secretLists.get(position).getEmail());
				    	intent.putExtra("date", secretLists.get(position).getDate());
				    	intent.putExtra("content", secretLists.get(position).getContent());
				    	intent.putExtra("mobile_id", secretLists.get(position).getMobile_id());
				    	intent.putExtra("kind", kind);
				    	// kind and from="list" tell ContentActity which list screen opened it.
				    	intent.putExtra("from", "list");
				    	startActivity(intent);
						
					}
					
		     	});
	            return convertView;  
		}
		/**
		 * Appends without notifying; the caller refreshes once after the whole batch.
		 */
		public void addListItem(SecretListItem data){
			secretLists.add(data); 
			
		}
	}//end MoreAdapter	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	    
	   // Back with no repeat closes the screen; the menu key opens SettingsActivity with a slide
	   // animation. false is returned in every case, so the key is reported as not handled.
	   if(keyCode==KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0){
		 finish(); 
	   }else if(keyCode==KeyEvent.KEYCODE_MENU){
	 
      	   Intent  intent=new Intent();
      	   intent.setClass(ListActivity.this, SettingsActivity.class);
      	   startActivity(intent);
          if(Integer.valueOf(android.os.Build.VERSION.SDK)>=5){ 
              overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
          }
	   }
       return false;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// Example: first visible item 10 with 6 rows visible gives a last visible index of 15.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;// 这是最后一项索引值

                
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		int itemsLastIndex = ma.getCount() - 1; // 数据集最后一项的索引
		// The footer row sits one position past the last data item, so its index equals the
		// adapter count.
		int lastIndex = itemsLastIndex+1; // 加上底部的loadMoreView项		
	}

}
