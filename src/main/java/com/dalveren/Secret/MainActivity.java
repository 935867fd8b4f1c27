/*
 * Runs the app's main screen: a grid of category tiles plus a two-faced panel (lab1, lab2) that
 * flips to show a preview of the latest secret text. When a network is available, onCreate starts
 * two background threads, one for the latest text and one for per-category counts, and each hands
 * its result to the Handler h so that every view change runs on the UI thread. The handler's
 * message codes drive the flip: 0 fills the preview and schedules rotations, 5 starts an
 * animation, 3 and 4 swap the visible face. Tile taps open the list, submit or personal-space
 * screens, with login and network checks gating some of them. Touches are also fed to a gesture
 * detector, and a lock-screen dialog is shown at start-up when a password is stored.
 */
package com.dalveren.Secret;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import bean.Secretkind;

import cn.sharesdk.framework.ShareSDK;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.igexin.slavesdk.MessageManager;
import com.umeng.analytics.MobclickAgent;

import imp.CustomDialog;
import imp.DialogView;
import imp.LockScreenDialog;
import imp.MyApplication;
import imp.Rotate3dAnimation;
import imp.UserDao;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements both listener interfaces so the activity itself is the GestureDetector's callback
 * target; most gesture callbacks return fixed values and do nothing.
 */
public class MainActivity extends UpdateActivity implements View.OnTouchListener, GestureDetector.OnGestureListener {
	
	
	/**
	 * Holds the most recent toast from message 2; each new message replaces the reference.
	 */
	Toast toast;

	private RelativeLayout lab1, lab2;
	private TextView lab2News;
	private TextView kind1, kind2, kind3, kind4, kind5, kind6, kind7, kind8, kind9, kind10, kind11,kind12;
	/**
	 * Raw category JSON from the counts thread. It stays empty until that request succeeds, and it
	 * is what the submit tile passes on, so an early tap sends an empty string.
	 */
	private String kindJsons = "";
	private int getKinds = 0;

	/**
	 * Both timeouts are in milliseconds (26000 ms = 26 s) and apply to both fetch threads, for
	 * connecting and for waiting on data.
	 */
	private int timeoutConnection = 26000;
	private int timeoutSocket = 26000;

	String tiptext = "";

	/**
	 * Offsets for the bottom-gravity toast in message 2; at zero the toast sits at the default
	 * bottom position.
	 */
	int offsetX = 0;
	int offsetY = 0;

	public static String clientId = "";

	UserDao userdao;

	GestureDetector detector;

	/**
	 * Parent of lab1 and lab2. Its measured size sets both the preview truncation length and the
	 * rotation pivot, so it must be laid out before those run.
	 */
	private ViewGroup lastContainer;
	/**
	 * Created only in onCreate, and only when the network check passes; message 6 shows it.
	 */
	private DialogView newsDialog;

	/**
	 * Every view update from the background threads and the animation callbacks is routed through
	 * here: 0 = latest text, 1 = category counts JSON, 2 = toast text, 3/4 = swap faces, 5 = start
	 * the Animation in obj, 6 = open the full-text dialog.
	 */
	private Handler h = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0:
				// The dialog gets the full text, while lab2News later gets a shortened copy.
				final String lastSecret = (String) msg.obj;
				newsDialog.setContent((CharSequence) msg.obj);
				// Zero width and the container's height are set before any text is assigned, so
				// the preview is sized to the panel height.
				lab2News.setWidth(0);
				lab2News.setHeight(lastContainer.getHeight());
				// All three delays count from the same moment: text at 600 ms, flip away from lab1
				// at 1200 ms, flip back from lab2 at 8600 ms. The preview face therefore stays up
				// for about 7.4 s.
				Handler handler0 = new Handler();
				handler0.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The character budget is container area divided by display width, in
						// integer math, clamped to 50..100. Example: a 480x80 container on a
						// 720-wide display gives 38400/720 = 53, which is kept; a 720x300
						// container gives 300, which is clamped to 100.
						Integer subNums =  lastContainer.getWidth() * lastContainer.getHeight()/ getWindowManager().getDefaultDisplay().getWidth();
						subNums = (subNums>=50)?subNums:50;
						subNums = (subNums>100)?100:subNums;
						
						// Longer text keeps subNums-1 characters plus "...". Example: with a
						// budget of 53, an 80-character text shows 52 characters and the ellipsis.
						// Text no longer than the budget is shown whole.
						lab2News.setText((lastSecret.length() > subNums)?new StringBuilder().append(lastSecret.substring(0, subNums-1)).append("...").toString():lastSecret);
					}
				}, 600);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						applyRotation(0, 90, R.id.lab1);
					}
				}, 1200);

				Handler handler22 = new Handler();
				handler22.postDelayed(new Runnable() {
					@Override
					public void run() {
						applyRotation(0, 90, R.id.lab2);
					}
				}, 8600);
				
				break;
			case 1:
				Gson gson = new Gson();
				// Parses the body as a list of Secretkind. Each entry's name is matched exactly
				// against nine fixed names, each mapped to one of tiles 2 to 10, whose label
				// becomes "name(count)". Names that don't match are ignored, and tiles 1, 11 and
				// 12 are never relabelled here.
				List<Secretkind> kinds = gson.fromJson((String) msg.obj,
						new TypeToken<List<Secretkind>>() {
						}.getType());
				// To add a category, both a branch below and a matching TextView in the layout are
				// needed. The locals shadow the kindN fields but look up the same views.
				for (Secretkind kind : kinds) {

					if (kind.getKind().equals("人际社交")) {
						TextView kind2 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView2);
						kind2.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("家庭教育")) {
						TextView kind3 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView3);
						kind3.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("工作职场")) {
						TextView kind4 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView4);
						kind4.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("心事隐私")) {
						TextView kind5 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView5);
						kind5.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("感情婚姻")) {
						TextView kind6 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView6);
						kind6.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("未分类")) {
						TextView kind7 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView7);
						kind7.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("生活经历")) {
						TextView kind8 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView8);
						kind8.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("秘密糗事")) {
						TextView kind9 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView9);
						kind9.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					} else if (kind.getKind().equals("童年记忆")) {
						TextView kind10 = (TextView) MainActivity.this
								.findViewById(R.id.kindTextView10);
						kind10.setText(new StringBuilder().append(kind.getKind())
								.append("(").append(kind.getCount()).append(")")
								.toString());
					}
				}
				// Set only after all labels are applied, marking that the counts have arrived.
				getKinds = 1;
				break;
			case 2:
				// Shows the string from msg.obj at the bottom. The submit tile uses this for its
				// offline notice.
				toast = Toast.makeText(getApplicationContext(), msg.obj
						.toString(), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM,offsetX,offsetY);
				toast.show();
				break;
			case 3:

				// Sent when the first half-turn of lab1 ends: the front face is hidden and the
				// preview face revealed while the panel is edge-on.
				lab1.setVisibility(View.GONE);
				lab2.setVisibility(View.VISIBLE);
				break;
			case 4:

				// The reverse swap, sent when the first half-turn from lab2 ends.
				lab2.setVisibility(View.GONE);
				lab1.setVisibility(View.VISIBLE);
				break;
			case 5:

				// Starting the animation here keeps it on the UI thread, whichever caller built
				// it.
				lastContainer.startAnimation((Animation) msg.obj);
				break;
			case 6:
				
				// Sent by tapping the preview; shows the full, untruncated text.
				newsDialog.show();
				break;
			}
		}
	};

	/**
	 * The update Config is set before super.onCreate, and the layout is inflated before any
	 * findViewById, so the view lookups below depend on this order.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		 final String  UPDATE_SERVER = "https://www.app-host.example/secret/apk/";  
		    final String UPDATE_APKNAME = "secret.apk";  
		    final String  UPDATE_VERJSON = "ver.txt";  
		    final String  UPDATE_SAVENAME =  "secretapksamples.apk";  
		    setConfig(new Config(UPDATE_SERVER, UPDATE_APKNAME, UPDATE_VERJSON,  
		            UPDATE_SAVENAME));
		// 调用Update时，覆盖更新参数设置方法
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers with the application singleton, the same object whose exit() the quit dialog
		// later calls.
		MyApplication.getInstance().addActivity(this);
		// Passing this makes the activity the listener for every gesture the detector recognises.
		detector = new GestureDetector(this);
		lastContainer = (ViewGroup) this.findViewById(R.id.lastContainer);
		lab1 = (RelativeLayout) this.findViewById(R.id.lab1);
		lab2 = (RelativeLayout) this.findViewById(R.id.lab2);
		lab2News = (TextView) this.findViewById(R.id.lab2News);

		kind1 = (TextView) this.findViewById(R.id.kindTextView1);
		kind2 = (TextView) this.findViewById(R.id.kindTextView2);
		kind3 = (TextView) this.findViewById(R.id.kindTextView3);
		kind4 = (TextView) this.findViewById(R.id.kindTextView4);
		kind5 = (TextView) this.findViewById(R.id.kindTextView5);
		kind6 = (TextView) this.findViewById(R.id.kindTextView6);
		kind7 = (TextView) this.findViewById(R.id.kindTextView7);
		kind8 = (TextView) this.findViewById(R.id.kindTextView8);
		kind9 = (TextView) this.findViewById(R.id.kindTextView9);
		kind10 = (TextView) this.findViewById(R.id.kindTextView10);
		kind11 = (TextView) this.findViewById(R.id.kindTextView11);
		kind12 = (TextView) this.findViewById(R.id.kindTextView12);

		userdao = new UserDao(this);

		// Tiles 1 to 10 get the same translucent green, with colour alpha 0xE6 (230). Tiles 11 and
		// 12 keep their layout backgrounds.
		kind1.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind2.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind3.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind4.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind5.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind6.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind7.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind8.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind9.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));
		kind10.setBackgroundColor(Color.argb(0xE6, 0x66, 0xCC, 0x00));

		// setAlpha on the background drawable works on top of the colour's own alpha, so tiles 1
		// to 10 end up more transparent than 230 alone. These calls need every tile, and lab2, to
		// have a non-null background from the layout.
		kind1.getBackground().setAlpha(240);
		kind2.getBackground().setAlpha(240);
		kind3.getBackground().setAlpha(240);
		kind4.getBackground().setAlpha(240);
		kind5.getBackground().setAlpha(240);
		kind6.getBackground().setAlpha(240);
		kind7.getBackground().setAlpha(240);
		kind8.getBackground().setAlpha(240);
		kind9.getBackground().setAlpha(240);
		kind10.getBackground().setAlpha(240);
		kind11.getBackground().setAlpha(240);
		kind12.getBackground().setAlpha(215);
		lab2.getBackground().setAlpha(240);
		// Tile 1 always sends a fixed label. The other list tiles send their current text, which
		// is the layout text before the counts arrive and "name(count)" afterwards.
		kind1.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", "最新(50)");

				MainActivity.this.startActivity(i);

			}
		});
		kind2.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind2.getText());

				MainActivity.this.startActivity(i);

			}
		});
		kind3.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind3.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind4.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind4.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind5.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind5.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind6.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind6.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind7.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind7.getText());

				MainActivity.this.startActivity(i);

			}
		});
		kind8.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind8.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind9.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind9.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind10.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, ListActivity.class);
				i.putExtra("kind", kind10.getText());

				MainActivity.this.startActivity(i);
			}
		});
		kind11.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				// Submitting needs a logged-in user and a network. When offline, CheckNetworkState
				// has already shown its settings dialog, and a toast is added through message 2.
				// Without a login the user is sent to the login screen.
				if (userdao.isLogin()) {
					if(CheckNetworkState()){
					Intent i = new Intent(MainActivity.this, SubmitSecretActivity.class);
					i.putExtra("kinds", kindJsons);
					MainActivity.this.startActivity(i);
					// Build.VERSION.SDK is a string and is parsed to an int. The custom transition
					// is applied only on API level 5 or higher, right after startActivity.
					if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5)
						MainActivity.this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
					}else{
						Message msg = new Message();
						msg.what = 2;
						msg.obj = "抱歉,没连上网络,不能发表";
						h.sendMessage(msg);
					}
	
				} else {
					Toast.makeText(getApplicationContext(), "亲，你还未登录呢？", Toast.LENGTH_SHORT).show();
					Intent i = new Intent(MainActivity.this, LoginActivity.class);
					MainActivity.this.startActivity(i);
				}

			}
		});
		kind12.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				// Same login gate as submit, but with no network check. The SDK version is read
				// before startActivity so the transition can follow at once.
				if (userdao.isLogin()) {

					Intent i = new Intent(MainActivity.this, MySpaceActivity.class);

					int version = Integer
							.valueOf(android.os.Build.VERSION.SDK);
					MainActivity.this.startActivity(i);
					if (version >= 5)
						MainActivity.this
								.overridePendingTransition(
										R.anim.push_left_in,
										R.anim.push_left_out);

				} else {
					Toast.makeText(getApplicationContext(), "亲，你还未登录呢？", Toast.LENGTH_SHORT)
							.show();
					Intent i = new Intent(MainActivity.this, LoginActivity.class);
					MainActivity.this.startActivity(i);
				}

			}
		});

		// Posts message 6 rather than showing the dialog directly, so the dialog opens through the
		// same handler path as the other UI changes.
		lab2News.setOnClickListener(new ClickListenerConn() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 6;
				h.sendMessage(msg);
			}
		});
		
		// Both fetches start only when the check passes; otherwise the network dialog is shown and
		// the panel and tiles keep their layout content.
		if(CheckNetworkState()){
			// 后台线程获取最新秘密
			new Thread() {
				@Override
				public void run() {
					getLastSecrete();
				}
			}.start();
			// 后台线程获取分类及其数量
			new Thread() {
				@Override
				public void run() {
					try {
						// BasicResponseHandler returns the body only for a 2xx status and throws
						// otherwise. Any failure is caught and printed, so the tiles keep their
						// layout text and message 1 is never sent.
						HttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters,
								timeoutConnection);
						HttpConnectionParams.setSoTimeout(httpParameters,
								timeoutSocket);
						HttpClient httpclient = new DefaultHttpClient(httpParameters);
						HttpGet request = new HttpGet("http://www.app-host.example/secret/getKinds.php");
						final String response = httpclient.execute(request,
								new BasicResponseHandler());
		
						// With no charset in the response, the handler decodes the body as
						// ISO-8859-1. Encoding back to ISO-8859-1 recovers the original bytes, and
						// decoding those as UTF-8 restores multi-byte text.
						String temp = new String(response.getBytes("ISO-8859-1"),
								"UTF8");
						// Stored before message 1 is sent, so the submit screen receives the same
						// list the tiles were built from.
						kindJsons = temp;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = temp;
						h.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
			
			// The dialog is built after both threads start; the preview message that fills it
			// arrives only after a network round trip.
			newsDialog = new DialogView(this);
		}
		// Keeps the container's drawing cache during animations, which the repeated 3D flips use.
		lastContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		
		// Runs on every creation, after the views and userdao are ready, since the lock check
		// reads the stored password from userdao.
		checkLockScreen();
		
		// Initialised with the application context rather than the activity.
		MessageManager.getInstance().initialize(this.getApplicationContext());
		 	
	}

	/**
	 * Returns true only when there is an active network whose isAvailable() is true. Otherwise it
	 * shows a dialog and returns false at once, without waiting for the user's choice.
	 */
	public boolean CheckNetworkState() {
		
		
		boolean flag = false;
		 ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	     if (manager.getActiveNetworkInfo() != null) {  
	            flag = manager.getActiveNetworkInfo().isAvailable();  
	        }  
	        if (!flag) {  
	    CustomDialog.Builder builder = new CustomDialog.Builder(this);  
	    builder.setMessage(R.string.setnetwork);  
	    builder.setTitle(R.string.netstate);  
	    // On OK, connectivity is checked again for mobile and Wi-Fi: if either is connected or
	    // connecting the dialog just closes, otherwise the wireless settings screen opens.
	    builder.setPositiveButton(R.string.ok,  
	            new android.content.DialogInterface.OnClickListener() {  
	                @Override  
	                public void onClick(DialogInterface dialog, int which) {  
	                    dialog.dismiss();  
	                    //判断如果有网络，则取消  
	                    ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
	                    NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	// null on a WiFi-only device
	                    NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();  
	                    NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();  
	                    if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING  
	                        || wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {  
	                        return;  
	                    }  
	                    // 进入无线网络配置界面  
	                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));  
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
	    // Callers act on this value straight away; whatever the user does in the dialog changes
	    // nothing for the call that showed it.
	    return flag;
		
	}

	@Override
	public void onResume() {
		super.onResume(); 
		// The analytics resume and pause calls are paired with the lifecycle callbacks so each
		// visible session is counted once.
		MobclickAgent.onResume(this);
	}
		
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Blocking call, invoked from a background thread in onCreate. It strips "<p>" and turns
	 * "</p>" into a newline, so "<p>a</p><p>b</p>" becomes "a\nb\n". Failures are only printed, so
	 * message 0 is never sent and the panel never flips.
	 */
	public void getLastSecrete() {
		try {

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(
					"http://www.app-host.example/secret/getLastSecrets.php");
			final String response = httpclient.execute(request,
					new BasicResponseHandler());

			String temp = new String(response.getBytes("ISO-8859-1"), "UTF8");

			Message msg = new Message();
			msg.what = 0;
			msg.obj = temp.replace("<p>", "").replace("</p>","\n");
			h.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog appears only when a non-empty lock password is stored. It is created and shown
	 * first, then handed back to the builder along with the user store, a false update flag and
	 * the title.
	 */
	public void checkLockScreen() {

		if (userdao.getlockScreenPassword().equals("") == false) {
			LockScreenDialog.Builder builder = new LockScreenDialog.Builder(
					this);
			LockScreenDialog dialog = builder.create();
			dialog.show();
			builder.setDialog(dialog);
			builder.setUserDao(userdao);
			builder.setUpdatePasswordFlag(false);
			builder.setLockScreenTitle("输入密码");

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						
								
							
					}
					// Returning true consumes every key, including back, so the lock dialog cannot
					// be dismissed with hardware keys; the back branch does nothing extra.
					return true;
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Back opens the quit confirmation and menu opens settings, with the same API-level-gated
	 * transition as the tiles. Every key returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showAlertDialog();

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {

			Intent i = new Intent(MainActivity.this, SettingsActivity.class);

			MainActivity.this.startActivity(i);
			if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 5)
				MainActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);

		}

		return false;
	}

	/**
	 * Confirming stops the share SDK, passing the value of getContext(), and then calls the
	 * application-wide exit. Cancel only closes the dialog.
	 */
	public void showAlertDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ShareSDK.stopSDK(MainActivity.this.getContext());
						MyApplication.getInstance().exit();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Always returns null.
	 */
	private Context getContext() {
		return null;
	}

	/**
	 * First half of a flip: it turns the container from start to end degrees about its centre,
	 * with depth 200, over 500 ms, accelerating. Example: a 720x300 container pivots at (360,
	 * 150). The end listener swaps the faces and runs the second half, so a full flip takes about
	 * 1000 ms.
	 */
	private void applyRotation(float start, float end, final int viewId) {
		final float centerX = lastContainer.getWidth() / 2.0f;
		final float centerY = lastContainer.getHeight() / 2.0f;
		// 根据提供的参数构建一个3D动画效果
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 200.0f, true);
		rotation.setDuration(500);

		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Posting to the container defers the swap and second half until the current
				// animation callback returns.
				lastContainer.post(new Runnable() {
					public void run() {
						// viewId picks which face was showing: lab1 leads to message 3 and lab2 to
						// message 4. Any other id skips the swap but still plays the second half.
						if (viewId == R.id.lab1) {
							Message msg = new Message();
							msg.what = 3;
							h.sendMessage(msg);
						} else if (viewId == R.id.lab2) {
							Message msg = new Message();
							msg.what = 4;
							h.sendMessage(msg);
						}

						// Starts at -90 degrees so the newly visible face turns in from edge-on to
						// flat, decelerating over the same 500 ms.
						final Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, centerX,
								centerY, 200.0f, false);

						rotation.setDuration(500);
						rotation.setInterpolator(new DecelerateInterpolator());
						lastContainer.startAnimation(rotation);

					}
				});
			}
		});
		// The first half is handed to the handler as message 5 instead of being started directly.
		Message msg = new Message();
		msg.what = 5;
		msg.obj = rotation;
		h.sendMessage(msg);

	}

	/**
	 * Returning true marks the down event as handled, so a view driven through onTouch keeps
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only flings that move less than 100 px vertically count as horizontal. A negative
		// xDistance means a rightward swipe and a positive one a leftward swipe. Both branches are
		// empty, and the method always returns false.
		if (Math.abs(e1.getRawY() - e2.getRawY()) < 100) {
			final float xDistance = e1.getX() - e2.getX();

			if (xDistance< 0) {
				// 向右滑动
			} else if (xDistance > 0) {
				// 向左滑动
			}
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)

	{
		return detector.onTouchEvent(event);

	}

	/**
	 * Every event goes to the detector before normal dispatch, so gestures are seen even when a
	 * child view consumes the touch. The detector's result is ignored and dispatch continues as
	 * usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)

	{
		detector.onTouchEvent(ev);

		return super.dispatchTouchEvent(ev);
	}

}
