/*
 * Shows one post in full and its paged comments, and lets the reader comment on it, send a private
 * letter or share it. onCreate reads the post fields from the launching Intent's extras and puts
 * them in a header view of a ListView whose footer is a load-more indicator. Every network call
 * runs on its own worker Thread and reports back only by sending numbered Messages to Handler h,
 * which is the only code that touches views. Paging is coordinated through hasShowComments (the
 * server offset), commentsloadedCompleted (the load gate) and commentAdapter (null until the first
 * rows exist), shared by the worker threads, the scroll callbacks and the handler.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import bean.Comment;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import daldaRio.DaldaRioHttpPost;

import imp.CustomDialog;
import imp.LockScreenDialog;
import imp.MyApplication;
import imp.UserDao;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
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

import sqlite.DBManager;
import sqlite.PrivateLetter;

/**
 * Implements OnTouchListener so touches on the body text reach the GestureDetector, and
 * OnScrollListener so reaching the list footer starts the next comment page.
 */
public class ContentActity extends Activity implements OnTouchListener,
		OnGestureListener, OnScrollListener {
	public String name = "";// 秘密标题
	public String nickname = "";// 昵称
	public int count = 0;// 评论总数
	public String email = "";// 邮箱
	public String date = "";// 发布时间
	public String content = "";// 内容
	private String kind = "";// 类型

	public String mobile_id = ""; // 设备id
	/**
	 * Grows by "," plus the post id each time handler case 2 reports a stored comment.
	 */
	private String commentedIds = "";// 记录评论过的秘密id

	/**
	 * Offset sent as "hasShowComments" on every page request. It grows by the size of each fetched
	 * page and by one for each comment posted here, so the next request skips rows already shown.
	 */
	private Integer hasShowComments = 0;// 已经显示评论数目
	/**
	 * Page size sent as "viewCommentCount". A page that is non-empty but smaller than this is
	 * treated as the last one.
	 */
	private Integer COMMENT_PAGE_VIEW = 8;// 评论每页加载数目

	private Integer commentCount = 0;

	/**
	 * Gate for onScrollStateChanged. loadMoreComments sets it true before fetching; handler cases
	 * 7 and 8 leave it true; cases 9 and 10 clear it so the next scroll to the footer can fetch
	 * again.
	 */
	boolean commentsloadedCompleted = false;// 加载评论完毕或正在加载标识
	/**
	 * Written by onScroll and compared with the adapter count in onScrollStateChanged to detect
	 * that the footer has been reached.
	 */
	private int visibleLastIndex = 0; // 最后的可视项索引

	private int visibleItemCount;// 界面可见条目数量
	private RelativeLayout loading;
	private TextView loadedFailView;
	private TextView contentTitle;
	private TextView contentView;
	private TextView dateTime;
	private RelativeLayout dialogBg;
	private RelativeLayout submit_privateLetter;
	
	private TextView showMoreComments;
	Button sure_submitComment;
	Button sure_submitprivateLetter;
	Button cancel_submitprivateLetter;
	
	TableLayout contentModel;
	LinearLayout loadingCommentPager;
	LinearLayout loading_comment;
	TextView loading_comment_tip;
	private TextView kindView;
	/**
	 * Post id from the extras, sent with every comment, paging and letter request.
	 */
	public Integer id;
	private ImageView privateLetter_win_close;
	private TextView privateLetter_win_title;
	private Integer newId;
	private TableRow textLine;
	private RelativeLayout clickPrivateLetter;
	private EditText privateLetterEditText;
	public ListView commentsListView;
	/**
	 * Replaced as a whole by each page fetch on a worker thread. The adapter keeps the list object
	 * it was built with, so later pages reach it through msg.obj and addListItem rather than
	 * through this field.
	 */
	public ArrayList<Comment> commentLists;// 评论集合
	private RelativeLayout onekeyShare;
	/**
	 * Stays null until the first non-empty page or the first comment posted here. Cases 2 and 9
	 * and loadMoreComments test it to choose between building the adapter and appending to it.
	 */
	CommentAdapter commentAdapter;
	private EditText commentEditText;

	/**
	 * Shared Toast reference and zero offsets used by every toast the handler shows at the bottom
	 * of the screen.
	 */
	Toast toast;
	String tiptext = "";
	int offsetX = 0;
	int offsetY = 0;

	UserDao userdao;

	/**
	 * Connect and read timeouts in milliseconds (28 s each), applied to every HttpClient built in
	 * this class.
	 */
	private int timeoutConnection = 28000;
	private int timeoutSocket = 28000;
	
	/**
	 * Local SQLite store, used only by addPrivateLetter to keep a copy of each sent letter.
	 */
	private DBManager mgr; 

	// 个推配置，从 meta-data 读取
	private String appkey = "";
	/**
	 * Filled from manifest meta-data in onCreate and sent as form fields to the push relay
	 * endpoints. They stay empty or become null when the meta-data keys are missing.
	 */
	private String appsecret = "";
	private String appid = "";
	private String MASTERSECRET = "";
	/**
	 * Static, so its value is shared by every instance of this activity. submitPrivateLetter sets
	 * it from UserDao when the user is logged in, and it is used as the sender name in letter
	 * requests.
	 */
	public static String clientID = "";

	/**
	 * Created in onCreate with the pattern "yyyy-MM-dd HH:mm:ss". Handler case 2 and geTuiTouchuan
	 * use it to stamp times with one-second resolution.
	 */
	private SimpleDateFormat formatter = null;
	private Date curDate = null;

	/**
	 * The single holder of the recipient and title for the letter window. Each entry point (the
	 * post's letter button or a comment row's letter icon) overwrites both fields before showing
	 * the window.
	 */
	PrivateLetterMsg privateLetter;

	GestureDetector detector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call on the activity, because the overlay buttons and
		// edit boxes live in this layout and not in the header.
		setContentView(R.layout.show_content);

		// Registers the activity with the application-wide list kept by MyApplication.
		MyApplication.getInstance().addActivity(this);

		privateLetter = new PrivateLetterMsg();

		// Uses this activity as the gesture listener. The detector gets events from
		// dispatchTouchEvent, onTouchEvent and the body text's touch listener.
		detector = new GestureDetector(this);
		mgr = new DBManager(this);

		commentsListView = (ListView) findViewById(R.id.show_comments_list);
		// The header is inflated with no parent and added as a non-selectable row. It is added
		// before any adapter is set, so list position 0 is always the header and the footer comes
		// after the last comment.
		contentModel = (TableLayout) getLayoutInflater().inflate(
				R.layout.content_model_item, null);
		commentsListView.addHeaderView(contentModel, null, false);// 设置表头
		// 加载更多评论footerview
		loadingCommentPager = (LinearLayout) getLayoutInflater().inflate(
				R.layout.loading_comment_pager, null);
		commentsListView.addFooterView(loadingCommentPager, null, false);// 设置页脚
		// A null adapter lets the header and footer show before any comment has arrived.
		// initListCommentsView later swaps in the real adapter.
		commentsListView.setAdapter(null);
		commentsListView.setDivider(null);// 移除系统自带分隔线

		loading_comment = (LinearLayout) loadingCommentPager
				.findViewById(R.id.loading_comment);
		loading_comment_tip = (TextView) loadingCommentPager
				.findViewById(R.id.loading_comment_tip);
		
		contentView = (TextView) contentModel.findViewById(R.id.content);// 内容
		dateTime = (TextView) contentModel.findViewById(R.id.dateTime);
		loading = (RelativeLayout) contentModel.findViewById(R.id.loading);
		dialogBg = (RelativeLayout) findViewById(R.id.dialogBg);
		submit_privateLetter = (RelativeLayout) findViewById(R.id.submit_privateLetter);
		
		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// The screen width is read here so the body text can be given the full width at the
		// setWidth call below.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		textLine = (TableRow) contentModel.findViewById(R.id.textLine);
		// The separator row's background alpha is set to 80 out of 255.
		textLine.getBackground().setAlpha(80);
		
		contentView.setWidth(dm.widthPixels);
		
		contentTitle = (TextView) contentModel.findViewById(R.id.title);
		showMoreComments = (TextView) contentModel
				.findViewById(R.id.showComments);
		onekeyShare = (RelativeLayout) contentModel
				.findViewById(R.id.onekeyShare);
		kindView = (TextView) contentModel.findViewById(R.id.kind);
		clickPrivateLetter = (RelativeLayout) contentModel
				.findViewById(R.id.letterContainer);

		sure_submitComment = (Button) findViewById(R.id.sure_submitComment);
		commentEditText = (EditText) findViewById(R.id.commentEditText);
		cancel_submitprivateLetter = (Button) findViewById(R.id.cancel_submitprivateLetter);
		sure_submitprivateLetter = (Button) findViewById(R.id.sure_submitprivateLetter);
		privateLetter_win_close = (ImageView) findViewById(R.id.privateLetter_win_close);
		privateLetter_win_title = (TextView) findViewById(R.id.privateLetter_win_title);
		privateLetterEditText = (EditText) findViewById(R.id.privateLetterEditText);
		userdao = new UserDao(this);
		// The extras must carry all these keys. "from" in particular is compared with equals
		// below, so a missing value would throw there.
		Bundle bun = this.getIntent().getExtras();
		id = bun.getInt("id");
		name = bun.getString("name");
		nickname = bun.getString("nickname");
		count = bun.getInt("count");
		email = bun.getString("email");
		kind = bun.getString("kind");
		date = bun.getString("date");
		content = bun.getString("content");
		mobile_id = bun.getString("mobile_id");
		// The header is filled through handler case 0 instead of directly. The message is queued
		// on the main looper, so it runs only after onCreate returns.
		Message msg = new Message();
		msg.what = 0;
		h.sendMessage(msg);

		// One listener serves every clickable control and dispatches on the view id. Text reads
		// and network work all happen in the called methods, not here.
		click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sure_submitComment:
					submitComment();
					break;
				case R.id.loading_comment_tip:
					loadMoreComments();
					break;
				case R.id.onekeyShare:
					showShare(false, null);
					break;
				case R.id.letterContainer:
					// The post's own letter button targets the poster. A guest post (nickname
					// "游客") is addressed by its mobile_id, any other post by its nickname, and the
					// window title uses "楼主".
					privateLetter.setLetterTitle(name);
					privateLetter.setReciptient(nickname.equals("游客") ? mobile_id
							: nickname);
					clickPrivateLetter("楼主");
					break;
				case R.id.cancel_submitprivateLetter:
					cancelPrivateLetter();
					break;
				case R.id.privateLetter_win_close:
					cancelPrivateLetter();
					break;
				case R.id.sure_submitprivateLetter:
					submitPrivateLetter();
					break;
				}
			}
		};
		// Must exist before handler case 2 or geTuiTouchuan runs. Both are reached only after
		// onCreate has returned.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		showMoreComments.setOnClickListener(click);
		onekeyShare.setOnClickListener(click);
		clickPrivateLetter.setOnClickListener(click);
		cancel_submitprivateLetter.setOnClickListener(click);
		privateLetter_win_close.setOnClickListener(click);
		sure_submitprivateLetter.setOnClickListener(click);
		sure_submitComment.setOnClickListener(click);
		loading_comment_tip.setOnClickListener(click);
		// Returning true consumes every touch on the letter overlay, so taps on it never reach the
		// list underneath.
		submit_privateLetter.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		contentView.setOnTouchListener(this);
		contentView.setLongClickable(true);

		// Fetches the first page with offset 0. Gson parses the body as a JSON array of Comment.
		// Traced cases: 8 rows send only code 9, so scroll paging continues; 5 rows send 9 and
		// then 7 ("评论加载完毕!"), which closes the gate again; 0 rows send 7 ("暂无评论!"). Any exception,
		// including a status of 300 or more (BasicResponseHandler throws) or an empty body (Gson
		// yields null and size() throws), ends in code 8.
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("id", String.valueOf(id)));
					params.add(new BasicNameValuePair("hasShowComments",
							String.valueOf(hasShowComments)));
					params.add(new BasicNameValuePair("viewCommentCount",
							String.valueOf(COMMENT_PAGE_VIEW)));
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost request = new HttpPost(
							"http://www.app-server.example/secret/86/getListComments.php");
					request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					String response = httpclient.execute(request,
							new BasicResponseHandler());

					Gson gson = new Gson();
					commentLists = gson.fromJson(response,
							new TypeToken<List<Comment>>() {
							}.getType());

					// Advanced on the worker thread before any message is sent, so a later
					// loadMoreComments asks for the rows after these.
					hasShowComments = hasShowComments + commentLists.size();

					if (commentLists.size() > 0) {
						Message msg = new Message();
						msg.what = 9;
						h.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 7;
						msg.obj = "暂无评论!";
						h.sendMessage(msg);
					}
					// This check runs after the case 9 message was queued. Messages are handled in
					// order, so case 9 clears the gate first and this case 7 then sets it again.
					if (commentLists.size() < COMMENT_PAGE_VIEW
							&& commentLists.size() > 0) {
						// 显示完评论集合了
						Message msg = new Message();
						msg.what = 7;
						msg.obj = "评论加载完毕!";
						h.sendMessage(msg);
					}
					new String(response.getBytes("ISO-8859-1"), "UTF8");
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 8;
					h.sendMessage(msg);
				}
			}
		}.start();

		// 读取个推配置
		String packageName = getApplicationContext().getPackageName();
		ApplicationInfo appInfo;
		try {
			// appkey and masterSecret are read with get().toString(), so any value type in the
			// meta-data works; a missing key gives null. getString gives null for appid and
			// appsecret when the value is missing or not a string.
			appInfo = getPackageManager().getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);

			if (appInfo.metaData != null) {
				appid = appInfo.metaData.getString("appid");
				appsecret = appInfo.metaData.getString("appsecret");
				appkey = appInfo.metaData.get("appkey") != null ? appInfo.metaData
						.get("appkey").toString() : null;
				MASTERSECRET = appInfo.metaData.get("masterSecret") != null ? appInfo.metaData
						.get("masterSecret").toString() : null;

			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// 注册第三方Push消息接收服务
		MessageManager.getInstance().initialize(getApplicationContext());
		
		// Opening from a notification ("from" equal to "message") puts up the lock-screen check
		// first.
		if(bun.getString("from").equals("message")){
			checkLockScreen();
		}
		
		// Must run before showShare builds an OnekeyShare.
		ShareSDK.initSDK(this);
	}

	/**
	 * 计算sign签名。
	 * 
	 */
	public static String makeSign(String masterSecret,
			Map<String, Object> params) throws IllegalArgumentException {
		// Builds the signature: masterSecret followed by key+value for each entry in ascending key
		// order, counting only String, Integer and Long values, then hashed with getMD5Str.
		// Example: secret "s" with {b=2, a="x", c=true} hashes "sax" + "b2"; the Boolean entry c
		// is skipped. Null arguments throw before anything is built.
		if (null == masterSecret || null == params) {
			throw new IllegalArgumentException(
					"masterSecret and params can not be null.");
		}
		// A SortedMap passed in keeps its own ordering. Any other map is copied into a TreeMap, so
		// keys are sorted by their natural String order.
		if (!(params instanceof SortedMap<?, ?>)) {
			// 传入的不是SortedMap，创建一个新的treeMap参与签名计算
			params = new TreeMap<String, Object>(params);
		}

		StringBuilder sb = new StringBuilder();
		sb.append(masterSecret);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object v = entry.getValue();
			if (v instanceof String || v instanceof Integer || v instanceof Long) {
				sb.append(entry.getKey()).append(entry.getValue());
			}
		}
		return getMD5Str(sb.toString());
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so it is bound to
	 * the main looper. Every worker thread must reach views only through it. Codes: 0 header, 1–4
	 * comment submit, 7–10 and 15 paging, 11–14 letter window.
	 */
	private Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 加载内容
				contentTitle.setText(name);
				dateTime.setText(date);
				// Body text is URL-decoded and stripped of its paragraph and bold tags before
				// display.
				contentView.setText(cleanContent(content));
				showMoreComments.setText("全部评论" + count);
				kindView.setText(kind);
				loading.setVisibility(View.GONE);
				contentView.setVisibility(View.VISIBLE);
				break;
			case 1:// 提交失败，解除提交按钮状态锁定
				commentEditText.setEnabled(true);
				sure_submitComment.setEnabled(true);
				break;
			case 2:// 评论成功
				// The input stays locked after a success. Its text is still read below, and on the
				// titlePutmsg thread, to build the local row and the push.
				commentEditText.setEnabled(false);
				sure_submitComment.setEnabled(false);
				commentedIds = commentedIds + "," + id;
				tiptext = "评论成功!";
				toast = Toast.makeText(getApplicationContext(), tiptext,
						Toast.LENGTH_SHORT);

				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
				toast.show();
				if (isNetworkConnected()) {
					titlePutmsg();// 个推
				}
				// count feeds the "全部评论" label. hasShowComments moves forward one because the
				// server now holds this comment, which is already shown, so the next page must not
				// return it again.
				count++;
				hasShowComments++;
				showMoreComments.setText("全部评论" + count);
				Comment comment = new Comment();
				comment.setId(0);
				comment.setSecretId(id);
				comment.setUsername(URLEncoder.encode(userdao.getnickname()));
				comment.setContent(URLEncoder.encode(commentEditText.getText().toString()));
				comment.setDate(formatter.format(new Date()));
				// First comment on a post with no rows yet: a fresh one-item list is made and the
				// adapter is built around it. Otherwise the row goes in at index 0, the top of the
				// list.
				if (commentAdapter == null || "".equals(commentAdapter)) {
					// 首次评论,commentAdapter为空
					commentLists = new ArrayList<Comment>();
					commentLists.add(comment);
					initListCommentsView();
				} else {
					commentAdapter.addLastListItem(comment);
					commentAdapter.notifyDataSetChanged();
				}
				// Scrolls back to position 0, the header, where the new row appears just beneath.
				commentsListView.setSelection(0);
				break;
			case 3:// 提示信息
				tiptext = msg.obj.toString();
				toast = Toast.makeText(getApplicationContext(), tiptext,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
				toast.show();
				break;
			case 4:// 提交评论中
				commentEditText.setEnabled(false);
				sure_submitComment.setEnabled(false);
				break;
			case 5:
				contentView.setVisibility(View.GONE);
				break;
			case 6:
				contentView.setVisibility(View.VISIBLE);
				break;
			case 7:// 评论加载完毕
				// End of data, or nothing to show. The gate stays true so scrolling cannot start
				// another fetch, and both footer views are hidden.
				commentsloadedCompleted = true;
				loading_comment.setVisibility(View.GONE);
				loading_comment_tip.setVisibility(View.GONE);
				toast = Toast.makeText(getApplicationContext(), msg.obj
						.toString(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
				toast.show();
				break;
			case 8:// 评论加载失败
				// A failed load also closes the gate, so scrolling won't retry. The visible tip
				// row is the manual retry: its click calls loadMoreComments.
				commentsloadedCompleted = true;
				loading_comment.setVisibility(View.GONE);
				loading_comment_tip.setVisibility(View.VISIBLE);
				toast = Toast.makeText(getApplicationContext(), "加载评论失败，手动点击加载。",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, offsetX, offsetY);
				toast.show();
				break;
			case 9:// 初始化评论显示列表数据
				// Builds the adapter from the current commentLists and registers the scroll
				// listener, then reopens the gate.
				initListCommentsView();
				commentsloadedCompleted = false;
				break;
			case 10:// 非首次加载更多，加入并通知更新评论显示列表数据
				// The page arrives as msg.obj, not through commentLists, because a later fetch may
				// already have replaced that field by the time this runs.
				for (Comment item : (List<Comment>) msg.obj) {
					commentAdapter.addListItem(item);
				}
				commentsloadedCompleted = false;
				commentAdapter.notifyDataSetChanged();
				break;
			case 11:// 显示私信窗口
				// msg.obj is the name shown in the window title. Both input controls are
				// re-enabled because case 13 disabled them on the last send.
				String name = msg.obj.toString();
				privateLetter_win_title.setText("与" + name + "私信");
				privateLetterEditText.setEnabled(true);
				sure_submitprivateLetter.setEnabled(true);
				dialogBg.setVisibility(View.VISIBLE);
				submit_privateLetter.setVisibility(View.VISIBLE);
				break;
			case 12:// 取消私信
				dialogBg.setVisibility(View.GONE);
				submit_privateLetter.setVisibility(View.GONE);
				break;
			case 13:// 正在私信发送中
				privateLetterEditText.setEnabled(false);
				sure_submitprivateLetter.setEnabled(false);
				break;
			case 14:// 推信息到接受私信的人
				// The letter push is sent only when a network is active. The overlay closes either
				// way.
				if(isNetworkConnected()){
					titlePushPrivateLetter();// 个推
				}
				dialogBg.setVisibility(View.GONE);
				submit_privateLetter.setVisibility(View.GONE);
				break;
			case 15:// 正在加载更多评论中
				// Shows the footer spinner and hides the retry tip while a page request is in
				// flight.
				loading_comment.setVisibility(View.VISIBLE);
				loading_comment_tip.setVisibility(View.GONE);
				break;
			}
		}
	};

	public String cleanContent(String content) {
		// URLDecoder.decode without a charset uses the platform default, turns '+' into a space,
		// and throws IllegalArgumentException on a malformed %-escape. Then opening p and b tags
		// are dropped and closing ones become newlines. Example: "%3Cp%3EHi%3C%2Fp%3E" decodes to
		// "<p>Hi</p>" and ends as "Hi\n".
		return URLDecoder.decode(content).replace("<p>", "")
				.replace("</p>", "\n").replace("<b>", "").replace("</b>", "\n");
	}

	public static String getMD5Str(String sourceStr) {

		// getBytes() with no charset uses the platform default, so the digest of non-ASCII input
		// depends on it.
		byte[] source = sourceStr.getBytes();
		// 用来将字节转换成 16 进制表示的字符
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
				'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		MessageDigest md = null;
		try {
			// If MD5 is unavailable, md stays null and the method returns null instead of
			// throwing.
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (null != md) {
			md.update(source);
			byte tmp[] = md.digest(); // MD5 的计算结果是一个 128 位的长整数，
			// 用字节表示就是 16 个字节
			char str[] = new char[16 * 2]; // 每个字节用 16 进制表示的话，使用两个字
			// 符，所以表示成 16 进制需要 32 个字符
			int k = 0; // 表示转换结果中对应的字符位置
			for (int i = 0; i < 16; i++) { // 从第一个字节开始，对 MD5 的每一个字节
				// 转换成 16 进制字符的转换
				byte byte0 = tmp[i]; // 取第 i 个字节
				// Example byte 0xA7: it is sign-extended to 0xFFFFFFA7; >>> 4 gives 0x0FFFFFFA,
				// and & 0xf keeps 0xA, so 'a'. The low nibble 7 gives '7', so the byte becomes
				// "a7".
				str[k++] = hexDigits[byte0 >>> 4 & 0xf]; // 取字节中高 4 位的数字转换,
				// >>> 为逻辑右移，将符号位一起右移
				str[k++] = hexDigits[byte0 & 0xf]; // 取字节中低 4 位的数字转换

			}

			String s = new String(str); // 换后的结果转换为字符串
			return s;

		}
		return null;
	}

	public void onResume() {
		super.onResume();
		// MobclickAgent needs onResume and onPause paired on every foreground cycle to time the
		// session.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 按键监听 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, on its first press only (repeat count 0), returns RESULT_OK (-1) with an Intent
		// aimed at ListActivity, finishes, and plays the exit animation. The method never calls
		// super and returns false for every key.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(ContentActity.this, ListActivity.class);
			setResult(-1, intent);
			finish();
			// Build.VERSION.SDK is the API level as a string. overridePendingTransition exists
			// from level 5.
			int version = Integer.valueOf(Build.VERSION.SDK);
			if (version >= 5) {
				overridePendingTransition(
						R.anim.my_scale_action_cancel,
						R.anim.my_alpha_action_cancel);

			}
		}else if (keyCode == KeyEvent.KEYCODE_MENU) {

			// The menu key opens SettingsActivity with a slide-in animation, leaving this screen
			// on the back stack.
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			int version = Integer.valueOf(Build.VERSION.SDK);
			if (version >= 5) {
				overridePendingTransition(
						R.anim.push_left_in,
						R.anim.push_left_out);

			}

			
		} 
		return false;
	}

	OnClickListener click;

	public void submitComment() {
		// Logged-out users get a dialog that can open LoginActivity. Nothing is submitted from
		// that path.
		if (!userdao.isLogin()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(
					ContentActity.this);
			builder.setMessage("立刻进入登录页面?");
			builder.setTitle("未登录不能评论");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(ContentActity.this,
									LoginActivity.class);
							startActivity(intent);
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
		} else {
			// Text that is empty after trimming is rejected with a toast before any request is
			// made.
			if (String.valueOf(commentEditText.getText()).trim().equals("")) {
				// 内容不能为空
				Message msg = new Message();
				msg.what = 3;
				msg.obj = "评论内容不能为空";
				h.sendMessage(msg);
			} else {
				// 触发提交
				Message msg = new Message();
				// Code 4 locks the input before the thread starts, so a second tap can't send the
				// same comment twice.
				msg.what = 4;
				h.sendMessage(msg);
				new Thread() {
					@Override
					public void run() {
						try {
							List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("id", String
									.valueOf(id)));
							params.add(new BasicNameValuePair("comment",
									String.valueOf(commentEditText.getText())));
							params.add(new BasicNameValuePair("username",
									userdao.getnickname()));
							HttpParams httpParameters = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(
									httpParameters, timeoutConnection);
							HttpConnectionParams.setSoTimeout(httpParameters,
									timeoutSocket);
							HttpClient httpclient = new DefaultHttpClient(
									httpParameters);
							HttpPost request = new HttpPost(
									"http://www.app-server.example/secret/86/addComment.php");
							request.setEntity(new UrlEncodedFormEntity(params,
									"utf-8"));
							String response = httpclient.execute(request,
									new BasicResponseHandler());

							// BasicResponseHandler decodes a body without a declared charset as
							// ISO-8859-1. Re-encoding to those bytes and decoding them as UTF-8
							// recovers UTF-8 text. The result is then URL-decoded, and any reply
							// ending in "success" counts as stored.
							String recordStr = new String(response
									.getBytes("ISO-8859-1"), "UTF8");

							if (URLDecoder.decode(recordStr).endsWith("success")) {
								Message msg = new Message();
								msg.what = 2;
								h.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 3;
								msg.obj = String.valueOf(URLDecoder
										.decode(recordStr));
								h.sendMessage(msg);
							}

						} catch (Exception e) {
							// On an exception, code 3 shows the overload message and code 1
							// unlocks the input for another try.
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 3;
							msg.obj = "服务器压力超载，稍等片刻";
							h.sendMessage(msg);
							Message msg1 = new Message();
							msg1.what = 1;
							h.sendMessage(msg1);
						}
					}
				}.start();
			}
		}
	}

	/**
	 * Only opens the window; privateLetter must already hold the recipient and title.
	 */
	public void clickPrivateLetter(String name) {
		Message msg = new Message();
		msg.what = 11;
		msg.obj = name;
		h.sendMessage(msg);
	}

	public void cancelPrivateLetter() {
		Message msg = new Message();
		msg.what = 12;
		h.sendMessage(msg);
	}

	public void submitPrivateLetter() {
		// Same gate as submitComment: logged-out users get the login dialog, and empty text gets a
		// toast.
		if (!userdao.isLogin()) {
			CustomDialog.Builder builder = new CustomDialog.Builder(
					ContentActity.this);
			builder.setMessage("立刻进入登录页面?");
			builder.setTitle("未登录不能私信");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(ContentActity.this,
									LoginActivity.class);
							startActivity(intent);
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
		} else {
			if (String.valueOf(privateLetterEditText.getText()).trim().equals(
					"")) {
				// 内容不能为空
				Message msg = new Message();
				msg.what = 3;
				msg.obj = "私信内容不能为空";
				h.sendMessage(msg);
			} else {
				// 触发提交
				if (userdao.isLogin()) {
					// A logged-in user sends under the id returned by getgetuiId. The stored
					// "name" in the "dalveren_username" preferences is the fallback used when
					// clientID is empty.
					clientID = userdao.getgetuiId();
				}else if(String.valueOf(clientID).trim().equals("")){
					SharedPreferences sharedPreferences = getSharedPreferences(
							"dalveren_username", Context.MODE_PRIVATE);
					String name = sharedPreferences.getString("name", "");
					if(!name.equals("")){
						clientID = name;
					}else{
						Message msg = new Message();
						msg.what = 3;
						msg.obj = "正在初始化中,没有取得您的信息,楼主无法回复您（过一分钟就好了）";
						h.sendMessage(msg);
					}
				}
				
				// Code 13 locks the letter input before the two worker threads start.
				Message msg = new Message();
				msg.what = 13;
				h.sendMessage(msg);
				
				// This thread doesn't wait for the upload thread below. It posts the "私信已发送。"
				// toast at once, then code 14, which pushes the letter and closes the overlay; an
				// upload failure shows its own toast later.
				new Thread() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = "私信已发送。";
						h.sendMessage(msg);	
						
						Message msg1 = new Message();
						msg1.what = 14;// 触发推送
						msg1.obj = "msgtype:2,id:"
								+ id
								+ ",kind:"
								+ kind
								+ ",privateLetter:"
								+ privateLetterEditText.getText()
								+ ",username:"
								+ clientID
								+","
								+ "recipitent:"
								+ privateLetter.getReciptient()
								+ ","
								+ "title:"
								+ privateLetter.getLetterTitle();  
						h.sendMessage(msg1);
					}
				}.start();
				
				// Uploads the letter: post id, text, sender, recipient, title and a phone number.
				new Thread() {
					@Override
					public void run() {
						try {
							List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("id", String
									.valueOf(id)));
							params.add(new BasicNameValuePair("privateLetter",
									String.valueOf(privateLetterEditText
											.getText())));
							// Sender resolution: the nickname when logged in; otherwise clientID,
							// or the stored "name" when clientID is blank.
							String username = clientID;
							if (userdao.isLogin()) {
								username = userdao.getnickname();
							} else {
								if(String.valueOf(clientID).trim().equals("")){
									SharedPreferences sharedPreferences = getSharedPreferences(
											"dalveren_username", Context.MODE_PRIVATE);
									String name = sharedPreferences.getString("name", "");
									if(!name.equals("")){
										username = name;
									}else{
										Message msg = new Message();
										msg.what = 3;
										msg.obj = "正在初始化中,没有取得您的信息,楼主无法回复您（过一分钟就好了）";
										h.sendMessage(msg);
									}
								}
							}

							params
									.add(new BasicNameValuePair("username",
											String.valueOf(username)));
							params.add(new BasicNameValuePair("recipitent",
									privateLetter.getReciptient()));
							params.add(new BasicNameValuePair("title",
									privateLetter.getLetterTitle()));

							// 本机号码
							TelephonyManager tm = (TelephonyManager) ContentActity.this
									.getSystemService(TELEPHONY_SERVICE);
							// The device line number is sent when the telephony service reports a
							// non-empty one; otherwise the literal placeholder "电话号码" is sent.
							String tel = "电话号码";
							if(tm.getLine1Number() != null && !tm.getLine1Number().isEmpty() && tm.getLine1Number()!="" ){
								tel = tm.getLine1Number().toString();
							}
							params.add(new BasicNameValuePair("tel", tel));
							Log.i("参数",
									String.valueOf(id)
											+ ","
											+ String
													.valueOf(privateLetterEditText
															.getText())
											+ ","
											+ String.valueOf(clientID)
											+ "," + mobile_id + "," + contentTitle.getText());

							HttpParams httpParameters = new BasicHttpParams();
							HttpConnectionParams.setConnectionTimeout(
									httpParameters, timeoutConnection);
							HttpConnectionParams.setSoTimeout(httpParameters,
									timeoutSocket);
							HttpClient httpclient = new DefaultHttpClient(
									httpParameters);
							HttpPost request = new HttpPost(
									"https://www.app-server.example/secret/addPrivateLetter.php");
							request.setEntity(new UrlEncodedFormEntity(params,
									"utf-8"));
							String response = httpclient.execute(request,
									new BasicResponseHandler());

						} catch (Exception e) {
							e.printStackTrace();
							Message msg = new Message();
							msg.what = 3;
							msg.obj = "私信发送失败,请稍后再发。";
							h.sendMessage(msg);
						}
					}
				}.start();

			}
		}
	}

	public void geTuiTouchuan() {
		// Builds a signed push request from the current comment text and posts it through
		// DaldaRioHttpPost. "expire" is an Integer (3600), so makeSign includes it.
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("action", "pushmessage");
		param.put("appkey", appkey);
		param.put("appid", appid);
		param.put("data", "透传内容:" + "|mobile_id:" + mobile_id + "|content:"
				+ commentEditText.getText());

		// 设定推送时间
		curDate = new Date(System.currentTimeMillis());
		param.put("time", formatter.format(curDate));

		// 根据CID进行推送
		param.put("clientid", clientID);

		param.put("expire", 3600);

		// The signature is computed before "sign" is put, so it covers every other entry but not
		// itself.
		param.put("sign", makeSign(MASTERSECRET, param));

		Log.i("appid", appid);
		Log.i("clientID", clientID);

		DaldaRioHttpPost.httpPost(param);
	}

	public void titlePutmsg() {

		// Runs after a stored comment. It posts the relay credentials, the commenter name
		// (mobile_id for a guest post), the post title, the comment text and a "key:value,"
		// summary with msgtype 1. The response is only logged, and failures are swallowed.
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appkey", appkey));
					params.add(new BasicNameValuePair("appid", appid));
					params.add(new BasicNameValuePair("appsecret", appsecret));
					params.add(new BasicNameValuePair("MASTERSECRET",
							MASTERSECRET));
					params.add(new BasicNameValuePair("nickname",
							nickname.equals("游客") ? mobile_id : nickname));
					params.add(new BasicNameValuePair("secretTitle", name));
					params.add(new BasicNameValuePair("commentText",
							String.valueOf(commentEditText.getText())));
					// The date is URL-encoded because the pattern "yyyy-MM-dd HH:mm:ss" contains
					// ':' and a space. Encoding turns them into "%3A" and '+', so they don't mix
					// with the summary's own key:value separators.
					String pushMsgContent = "msgtype:1,id:" + id + ",name:" + name
							+ ",kind:" + kind + ",content:" + content
							+ ",email:" + email + ",nickname:" + nickname
							+ ",count:" + count + "," + "date:"
							+ URLEncoder.encode(date) + ",mobile_id:"
							+ mobile_id;
					params.add(new BasicNameValuePair("commentContent",
							pushMsgContent));
					params.add(new BasicNameValuePair("msgtype", "1"));

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost request = new HttpPost(
							"https://www.app-server.example/secret/getui/action_86.php");
					request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					String response = httpclient.execute(request,
							new BasicResponseHandler());
					String recordStr = new String(response
							.getBytes("ISO-8859-1"), "UTF8");
					Log.i("respose", URLDecoder.decode(recordStr));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void titlePushPrivateLetter() {
		// Pushes the letter to its recipient through the relay (msgtype 2), then saves it locally.
		// The local save is skipped if the request throws.
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("appkey", appkey));
					params.add(new BasicNameValuePair("appid", appid));
					params.add(new BasicNameValuePair("appsecret", appsecret));
					params.add(new BasicNameValuePair("MASTERSECRET",
							MASTERSECRET));
					params.add(new BasicNameValuePair("nickname", privateLetter
							.getReciptient()));
					params.add(new BasicNameValuePair("secretTitle",
							privateLetter.getLetterTitle()));
					params.add(new BasicNameValuePair("privateLetter", String
							.valueOf(privateLetterEditText.getText())));
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String date1 = df.format(new Date());
					String date = URLEncoder.encode(date1);

					// When logged out with a non-empty clientID and no stored "name", clientID is
					// saved as "name". Later sends can then fall back to it after clientID is
					// empty again.
					String username = clientID;
					if (userdao.isLogin()) {
						username = userdao.getnickname();
					} else {
						SharedPreferences sharedPreferences = getSharedPreferences(
								"dalveren_username", Context.MODE_PRIVATE);
						String name = sharedPreferences.getString("name", "");
						if (clientID.equals("") || clientID == "") {
							if (!name.equals("")) {
								username = name;
							}
						} else {
							if (name.equals("") || name == "") {
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								// 获取Editor
								editor.putString("name", clientID);
								// 得到Editor后，写入需要保存的数据
								editor.commit();
								// 提交修改
							}
						}
					}
					
					
					// Letter text, title and date are URL-encoded inside the summary, so commas or
					// colons in them can't split its key:value fields. The local copy below stores
					// the unencoded date1.
					String content = "msgtype:2,id:" + id + ",kind:" + kind
							+ ",privateLetter:"
							+ URLEncoder.encode(String.valueOf(privateLetterEditText.getText()))
							+ ",username:" + username + "," + "recipitent:"
							+ privateLetter.getReciptient() + "," + "title:"
							+ URLEncoder.encode(privateLetter.getLetterTitle())
							+ "," + "date:" + date;
					params
							.add(new BasicNameValuePair("privateLetterContent",
									content));
					params.add(new BasicNameValuePair("msgtype", "2"));
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost request = new HttpPost(
							"https://www.app-server.example/secret/getui/action_privateLetter_86.php");
					request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					String response = httpclient.execute(request,
							new BasicResponseHandler());
					String recordStr = new String(response
							.getBytes("ISO-8859-1"), "UTF8");
					Log.i("respose", URLDecoder.decode(recordStr));

					// Records the sent letter with isOnline 1 and weight 1. addPrivateLetter skips
					// it if an identical row already exists.
					addPrivateLetter(username, privateLetter.getReciptient(),
							String.valueOf(id), privateLetter.getLetterTitle(),
							String.valueOf(privateLetterEditText.getText()),
							kind, 1, 1, date1);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 加载更多评论
	 */
	public void loadMoreComments() {
		// The gate closes before the request starts, so scroll callbacks arriving during the fetch
		// can't start a second one with the same offset.
		commentsloadedCompleted = true;
		Message msg = new Message();
		msg.what = 15;
		h.sendMessage(msg);
		// Same request as the first page, but with the current offset. Example: after two full
		// pages the offset is 16; if 3 rows come back it becomes 19, and code 10 is followed by
		// code 7.
		new Thread() {
			@Override
			public void run() {
				try {
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("id", String.valueOf(id)));
					params.add(new BasicNameValuePair("hasShowComments",
							String.valueOf(hasShowComments)));
					params.add(new BasicNameValuePair("viewCommentCount",
							String.valueOf(COMMENT_PAGE_VIEW)));
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);
					HttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost request = new HttpPost(
							"http://www.app-server.example/secret/86/getListComments.php");

					request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
					String response = httpclient.execute(request,
							new BasicResponseHandler());

					Gson gson = new Gson();
					commentLists = gson.fromJson(response,
							new TypeToken<List<Comment>>() {
							}.getType());

					hasShowComments = hasShowComments + commentLists.size();
					// 评论数据填充
					if (commentLists.size() > 0) {
						// No adapter yet (for example the first load failed and the tip was
						// tapped), so the rows go through case 9. Otherwise they are appended
						// through case 10.
						if (commentAdapter == null
								|| "".equals(commentAdapter)) {
							Message msg = new Message();
							msg.what = 9;
							h.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 10;
							msg.obj = commentLists;
							h.sendMessage(msg);
						}
					} else {

						// An empty page closes paging with a message that depends on whether any
						// rows were ever shown.
						if (commentAdapter == null
								|| "".equals(commentAdapter)) {
							Message msg = new Message();
							msg.what = 7;
							msg.obj = "暂无评论!";
							h.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 7;
							msg.obj = "评论加载完毕!";
							h.sendMessage(msg);
						}

						
					}
					if (commentLists.size() < COMMENT_PAGE_VIEW
							&& commentLists.size() > 0) {
						// 显示完评论集合了
						Message msg = new Message();
						msg.what = 7;
						msg.obj = "评论加载完毕!";
						h.sendMessage(msg);
					}

					new String(response.getBytes("ISO-8859-1"), "UTF8");
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 8;
					h.sendMessage(msg);
				}
			}
		}.start();
	}

	public void initListCommentsView() {
		// The adapter keeps this exact list object, so later addListItem and addLastListItem calls
		// change what commentLists referred to at this moment.
		commentAdapter = new CommentAdapter(this, commentLists);
		commentsListView.setAdapter(commentAdapter);
		// onCreate removed the divider. Comment rows get a one-pixel line in the
		// comment_list_divider color.
		commentsListView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.comment_list_divider)));
		commentsListView.setDividerHeight(1);
		// The scroll listener is registered only after the adapter exists, which is why
		// onScrollStateChanged can call commentAdapter.getCount() without a null check.
		commentsListView.setOnScrollListener(this);
		commentAdapter.notifyDataSetChanged();

	}

	/**
	 * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public class CommentHolder {
		public TextView content;

		public TextView nickname;

		public TextView date;

		public LinearLayout letter;

		public TextView selfTalkTag;

	}

	/**
	 * Adapter over Comment beans. Its own field named commentsListView is the data list, not the
	 * outer ListView of the same name.
	 */
	public class CommentAdapter extends BaseAdapter {
		Activity activity;
		public Context context;
		private ArrayList<Comment> commentsListView;
		private LayoutInflater inflater;

		public CommentAdapter(Activity activity,
				ArrayList<Comment> commentsListView) {

			this.activity = activity;
			this.context = activity;
			this.commentsListView = commentsListView;
			this.inflater = (LayoutInflater) this.context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts comment rows only. The header and footer are added by ListView and don't
			// appear here.
			return commentsListView.size();
		}

		@Override
		public Object getItem(int position) {
			return commentsListView.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so they shift when addLastListItem inserts at the top.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CommentHolder holder;

			// Inflates with the parent for layout params but attach false, as the adapter contract
			// requires. A recycled row reuses its holder from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.showcontent_list_comment_item, parent, false);

				holder = new CommentHolder();

				holder.content = (TextView) convertView
						.findViewById(R.id.commentText);

				holder.selfTalkTag = (TextView) convertView
						.findViewById(R.id.selfTalkTag);

				holder.nickname = (TextView) convertView
						.findViewById(R.id.nickname);

				holder.date = (TextView) convertView.findViewById(R.id.date);

				holder.letter = (LinearLayout) convertView
						.findViewById(R.id.letterLog);

				convertView.setTag(holder);// 关联数据集内容和界面元素

			} else {
				holder = (CommentHolder) convertView.getTag();
			}

			// 内容拼接
			holder.content.setText(cleanContent(commentsListView.get(position)
					.getContent()));
			// An empty click listener makes the text clickable, so a tap on it is consumed there
			// and does nothing.
			holder.content.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// 过长的用户名视为游客
			String nicknameStr = cleanContent(
					commentsListView.get(position).getUsername()).length() > 20 ? "游客"
					: cleanContent(commentsListView.get(position).getUsername());

			// The own-reply tag shows when the row's shown name equals the post's nickname and the
			// post isn't by "游客". Decoded names longer than 20 chars are shown as "游客", so they
			// never match.
			if (nickname.equals(nicknameStr) && !nickname.equals("游客")) {
				holder.selfTalkTag.setVisibility(View.VISIBLE);
			} else {
				holder.selfTalkTag.setVisibility(View.GONE);
			}
			// 昵称拼接
			holder.nickname.setText(nicknameStr);
			// 日期拼接
			holder.date.setText(commentsListView.get(position).getDate());
			// 私信入口
			holder.letter.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The window title uses the same over-20-chars rule as the row. The recipient
					// field keeps the full decoded username, so the letter still reaches that
					// user.
					privateLetter.setLetterTitle(cleanContent(commentsListView
							.get(position).getContent()));
					privateLetter.setReciptient(cleanContent(commentsListView
							.get(position).getUsername()));
					clickPrivateLetter(cleanContent(
							commentsListView.get(position).getUsername())
							.length() > 20 ? "游客" : cleanContent(commentsListView
							.get(position).getUsername()));
				}
			});
			return convertView;
		}

		public void addListItem(Comment item) {
			// Appends at the bottom, used by case 10 for pages fetched in order.
			commentsListView.add(item);
		}

		public void addLastListItem(Comment item) {
			// Inserts at index 0, the top of the list, used by case 2 for a comment just posted.
			commentsListView.add(0, item);
		}
	}

	/**
	 * Plain mutable pair, read by the letter threads after the window is opened.
	 */
	public class PrivateLetterMsg  {
		public String reciptient;
		public String letterTitle;
		public String getReciptient() {
			return reciptient;
		}
		public void setReciptient(String reciptient) {
			this.reciptient = reciptient;
		}
		
		public String getLetterTitle() {
			return letterTitle;
		}
		public void setLetterTitle(String letterTitle) {
			this.letterTitle = letterTitle;
		}

	}

	public boolean isNetworkConnected() {
		// getActiveNetworkInfo returns null when no network is active, and that case yields false.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Body-text touches go to the detector. Its return value decides whether the text view
		// keeps receiving the gesture.
		return detector.onTouchEvent(event);
	}

	public boolean onTouchEvent(MotionEvent me) {
		return detector.onTouchEvent(me);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch is fed to the detector before normal dispatch, so it sees gestures anywhere
		// on the screen. The return value still comes from super.
		detector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector keep tracking the gesture so it can report
		// scrolls and flings.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are never consumed: the method always returns false.
		if (Math.abs(e1.getRawY() - e2.getRawY()) < 100) {
			float beginX = e1.getX();
			float endX = e2.getX();
		}

		if (Math.abs(e1.getRawY() - e2.getRawY()) < 100) {
			float beginX = e1.getX();
			float endX = e2.getX();

		}
		return false;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Example: 8 comments give lastIndex 8. The list holds the header at 0, comments at 1–8
		// and the footer at 9. onScroll stores first+visible−2, so with first 3 and 7 visible it
		// is 8, which means the footer is on screen. A load then starts once scrolling stops, if
		// the gate is open.
		int itemsLastIndex = commentAdapter.getCount() - 1; // 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == lastIndex && !commentsloadedCompleted) {
			// 滚动到底部时自动加载更多
			loadMoreComments();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		// The −2 shifts the last visible position (the footer, at count+1) down to count, the
		// value onScrollStateChanged compares against.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 2;
	}

	public static  String StringFilter(String str)     throws PatternSyntaxException     { 
		// Maps full-width 【 】 ！ ， to their ASCII forms, strips 『 』 and trims. Example: " 【好！】『x』 "
		// becomes "[好!]x".
		str = str.replaceAll("【", "[").replaceAll("】", "]")
			     .replaceAll("！", "!").replace('，',','); 
		// 清除掉『』
		String regEx="[『』]"; 
		Pattern p   =   Pattern.compile(regEx); 
		Matcher m   =   p.matcher(str); 
		return   m.replaceAll("").trim(); 
		}

	public static  String ToDBC(String input) { 
		// Only applies StringFilter and returns a copy of the result.
		input=StringFilter(input);    
		return new String(input); 
		}

	/**
	 * 一键分享
	 */
	private void showShare(boolean silent, String platform) {
		// Share sheet built from what the header shows. A null platform lets the user pick one.
		// The second setTitle, with the post title, replaces the app-string title set first.
		final OnekeyShare oks = new OnekeyShare();
		// 指定分享的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}
		// 通知栏标题
		oks.setNotification(R.drawable.ic_launcher, getBaseContext().getString(R.string.app_name));
		// 标题
		oks.setTitle(getBaseContext().getString(R.string.evenote_title));
		oks.setAddress("");
		oks.setTitle(contentTitle.getText().toString());
		// 标题的网络链接
		oks.setTitleUrl("http://www.app-server.example/secret/official/index.html");
		// 分享文本
		oks.setText("【掏心事】"+contentView.getText().toString());
		oks.setUrl("http://www.app-server.example/secret/official/index.html");
		// 对这条分享的评论
		oks.setComment(contentView.getText().toString());
		// 分享此内容的网站名称
		oks.setSite(getBaseContext().getString(R.string.app_name));
		// 分享此内容的网站地址
		oks.setSiteUrl("http://www.app-server.example/secret/official/index.html");
		// 分享社区名称
		oks.setVenueName(getBaseContext().getString(R.string.app_name));
		// 分享社区描述
		oks.setVenueDescription(getBaseContext().getString(R.string.app_description));
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);

		oks.show(getBaseContext());
	}
	
	/**
	 * A sent letter is stored only if no row with the same sender, recipient, content and date
	 * exists. The date has one-second resolution, so the same text sent twice within one second is
	 * stored once.
	 */
	public void addPrivateLetter(String username, String recipitent,
			String secretId, String title, String content, String kind,
			int isOnline, int weight, String date) {
		
		List<PrivateLetter> hasAddedLetters =  mgr.getTheLetter(username,recipitent,content,date);
		if(!(hasAddedLetters.size() > 0)){
			ArrayList<PrivateLetter> privateLetters = new ArrayList<PrivateLetter>();
			PrivateLetter privateLetter = new PrivateLetter(username, recipitent,
					secretId, title, content, kind, isOnline, weight, date);
			privateLetters.add(privateLetter);
			Log.i("插入本地数据",
					username + ":" + recipitent + ":" + secretId + ":" + title
							+ ":" + content + ":" + kind + ":" + isOnline + ":"
							+ weight + ":" + date);
			mgr.add(privateLetters);
		}
	}
	
	public void checkLockScreen(){
		String lockScreenPassword = userdao.getlockScreenPassword();
		// An empty stored password means no lock. getlockScreenPassword must not return null,
		// since it is compared with equals.
		if(!lockScreenPassword.equals("")){
			LockScreenDialog.Builder builder = new LockScreenDialog.Builder(this);
			LockScreenDialog lockScreenDialog = builder.create();
			lockScreenDialog.show();
			// The builder is configured after the dialog is shown: it gets the dialog to close,
			// the dao to check against, verify mode (flag false) and the "输入密码" title.
			builder.setDialog(lockScreenDialog);
			builder.setUserDao(userdao);
			builder.setUpdatePasswordFlag(false);//是否为设置密码
			builder.setLockScreenTitle("输入密码");
			// 屏蔽按键，不允许关闭锁屏对话框
			lockScreenDialog.setOnKeyListener(new OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& event.getRepeatCount() == 0) {
					}
					// Returning true consumes every key, including back, so the dialog can close
					// only through the builder's own logic.
					return true;
				}
				});
		}
	}
}
