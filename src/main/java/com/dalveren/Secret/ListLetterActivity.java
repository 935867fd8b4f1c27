/*
 * Shows the logged-in user's private letters in a pull-to-refresh list, built from the latest
 * letter of each conversation plus the letters the user sent, all read through DBManager. Every
 * change to the views goes through the Handler h, so query, deletion and refresh all end by
 * posting a message code. That code shows a toast, switches between the empty view and the "no
 * letters" tip, or runs query again. A long press saves the row's letter id in longClickItemId
 * before the context menu opens, and the menu's single entry passes that id to removeUserLetters.
 * The adapter reads the privateLetters field directly, so query must replace that list before it
 * sets a new adapter.
 */
package com.dalveren.Secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imp.LockScreenDialog;
import imp.MyApplication;
import imp.PullDownUpListView;
import imp.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sqlite.DBManager;
import sqlite.PrivateLetter;

public class ListLetterActivity extends Activity implements PullDownUpListView.OnRefreshOrLoadListener,AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener{
	
	private RelativeLayout emptyView;
	private RelativeLayout loadWrapTips;
	
	private TextView tips;
	private PullDownUpListView listview;
	/**
	 * Rows shown by MyAdapter, rebuilt on every query call and indexed by list position in
	 * getView.
	 */
	private List<PrivateLetter> privateLetters;
	private DBManager mgr;
	
	private String appkey = "";
	private String appsecret = "";
	private String appid = "";
	private String MASTERSECRET = "";
	
	private RelativeLayout backBt;
	private RelativeLayout addSecretBt;
	
	View.OnClickListener click;
	Toast toast;
	
	public UserDao dao;//用户数据库
	
	String tiptext = "";
	/**
	 * Letter id of the last long-pressed row, taken from the row view's id, which getView set to
	 * the letter's id; read when the remove menu item is chosen.
	 */
	int longClickItemId = 0;
	
	/**
	 * Offsets for the bottom-gravity toast of message code 0; with both at zero the toast stays at
	 * the default bottom position.
	 */
	int offsetX = 0;
	int offsetY = 0;
	
	/**
     *Handler
     */
	private Handler h = new Handler(){
    	// The activity creates this handler as a field, so it is bound to the main looper and
    	// every case runs on the UI thread. Code 0 toasts msg.obj, 1 hides the empty view because
    	// rows exist, 2 replaces it with the "no letters" tip, 3 reloads and ends a pull-down
    	// refresh, and 5 reloads after a deletion.
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		
        switch(msg.what){
            case 0:
        	    // Uses the application context because code 0 is also posted just before exit()
        	    // finishes this activity.
        	    toast = Toast.makeText(getApplicationContext(), msg.obj.toString(),Toast.LENGTH_SHORT);
        	    toast.setGravity(Gravity.BOTTOM,offsetX,offsetY);
			    toast.show();
				break;		
			case 1:
				emptyView.setVisibility(View.GONE);
				break;
			case 2:
				emptyView.setVisibility(View.GONE);
				loadWrapTips.setVisibility(View.VISIBLE);
				tips.setText("暂无私信");
				break;
			case 3:
				// Re-querying installs the new adapter before the list is told the refresh is
				// finished.
				query(listview);
				listview.onFinishRefresh();
				break;
			case 5:
				query(listview);
				break;
			}
    		
    	}
    };
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_privateletter);
        
        MyApplication.getInstance().addActivity(this);
        
        // Opened before the login check, so onDestroy can call closeDB even when onCreate returns
        // early.
        mgr = new DBManager(this);
        
    	
    	//==========================================================取得用户Id，如果未登录则退出
         dao = new UserDao(ListLetterActivity.this);
        // Without a login, a toast is queued, exit() clears the user data and opens MainActivity,
        // and the return skips all view setup, so none of the view fields below are assigned.
        if(!dao.isLogin()){
      	  Message message=new Message();
          message.what=0;
          message.obj="亲，你还未登陆呢，不能看私信哟！";
          h.sendMessage(message); 
          exit();
          return;
        }
    
        
        emptyView = (RelativeLayout)findViewById(R.id.emptyPrivateLetter);
        loadWrapTips = (RelativeLayout)findViewById(R.id.loadFialedWrap_privateLetters);
        backBt = (RelativeLayout)findViewById(R.id.back);
        addSecretBt = (RelativeLayout)findViewById(R.id.addSecret);
        tips = (TextView)findViewById(R.id.loadtips);
        listview = (PullDownUpListView)findViewById(R.id.privateLetter_list);
        
        
    	//给按钮注册事件
        click = new View.OnClickListener(){
			@SuppressWarnings("unused")
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.back:
					finish();
					break;
				case R.id.addSecret:
					 //判断网络是否连接
			    	  if(CheckNetworkState()){
			    	  //======================直接跳转******************************//
			    	  
				       	Intent intent = new Intent(ListLetterActivity.this,SubmitSecretActivity.class);
					    intent.putExtra("kinds", "");//参数传递
					    startActivity(intent);
					    // overridePendingTransition exists only from API level 5, so the SDK
					    // string is parsed as an integer and checked first.
					    if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue()>= 5){
					    overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);//加入动画效果
					    }
				      //================================================================//
	    	       }else{
	    	    	  Message message=new Message();
	    		      message.what=0;
	    		      message.obj="抱歉,没连上网络,不能发表";
	    		      h.sendMessage(message); 
			       }
				       	
					break;
				default:
					break;
				}
			}
		};
		backBt.setOnClickListener(click);
		addSecretBt.setOnClickListener(click);
        
        // The list shows emptyView by itself whenever the adapter has no rows.
        listview.setEmptyView(emptyView);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);
        listview.setOnRefreshOrLoadListener(this);
        // Pull-up loading is switched off, and onLoad only finishes any load that still fires.
        listview.setPullUpToLoadEnable(false);
        
        // Builds the long-press menu: the header is the row's title text, and item id 0 is the
        // remove action handled in onContextItemSelected.
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			    TextView deleteTitle= (TextView)info.targetView.findViewById(R.id.title);
			    menu.setHeaderTitle(deleteTitle.getText().toString());
			    menu.add(0,0,0,"移除与此人的私信");
			}
		     
		 });
        
        //显示私信
        query(listview);
        // The starting intent must carry extras with a "kind" string; only the value "fromMessage"
        // triggers the lock-screen check.
        if(getIntent().getExtras().getString("kind").equals("fromMessage")){
        	checkLockScreen();
        }
        
    }
    
    
    
    /*
   	 *退出应用程序
   	 */
   		public void exit(){
   			//========================================================================调用删除数据库方法进行删除数据库
   					dao.clearDatabase();
   			//=======================================================================跳转到系统封面
   							Intent intent = new Intent(ListLetterActivity.this,MainActivity.class);
   							// Runs after dao.clearDatabase(), so MainActivity starts after the
   							// stored login data has been removed.
   							startActivity(intent);
   			//=======================================================================结束
   							finish();
   		}
   		
   		
   	/**
   	   * 锁屏密码验证
   	   */ 
      public void checkLockScreen(){
      	  //设置了密码，所以显示密码解锁界面================================
      	  if(!dao.getlockScreenPassword().equals("")){
      		   //自定义对话框=============================================
      		    final LockScreenDialog.Builder builder = new LockScreenDialog.Builder(ListLetterActivity.this);
      			// Only reached when a lock password is stored. The dialog is created and shown
      			// first, and the builder then gets that dialog, the UserDao and a title, with the
      			// update-password flag off.
      			final LockScreenDialog dialog = builder.create();
      			dialog.show();
      			builder.setDialog(dialog);
      			builder.setUserDao(dao); 
      			builder.setUpdatePasswordFlag(false);
      			builder.setLockScreenTitle("输入密码");
      			//禁止监听后退按钮===============================
          		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() { 
          			// Returns true for every key, so the dialog consumes back and all other keys
          			// and cannot be dismissed with back; the repeat-count test does not change the
          			// result.
          			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
          				if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
          					return true;
          				}
          				return true;
          			} 
          		}); 
              //===========================================
      			
      	  }

      }
   		
   		
   		
     /*
      *显示数据库里的私信
      */
     public void query(View view){
    	 // Starts from the latest letter of each conversation, then appends the user's own sent
    	 // letters for the current nickname, so those rows always come after the latest-letter
    	 // rows.
    	 privateLetters = mgr.queryLastPrivates();
    	 List<PrivateLetter> privateLetterOnlyMySend = mgr.queryUserSendOnlyOne(dao.getnickname());
         Integer onMySendLen = privateLetterOnlyMySend.size();
         for(Integer i=0;i<onMySendLen;i++){
        	 privateLetters.add(privateLetterOnlyMySend.get(i));
         }
    	 ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
         for (PrivateLetter privateLetter : privateLetters) {
 			HashMap<String, String> map = new HashMap<String, String>();
 			
 			map.put("title", privateLetter.title);
 			map.put("content", privateLetter.username.concat(privateLetter.content));
 			
 			list.add(map);
         }
         
         // A new adapter on each call makes the list read the freshly built privateLetters.
         MyAdapter adapter = new MyAdapter(this);
         listview.setAdapter(adapter);
         
         // The row count picks the code: three letters give code 1, which hides the empty view,
         // and none gives code 2, which shows the "no letters" tip.
         Message message=new Message();
         if(list.size()>0){
      	  message.what=1;
         }else{
			  message.what=2;
         }
	     h.sendMessage(message);
     }
     
     
     
     /*
      *移除与该私信对方用户的私信
      */
     public void removeUserLetters(int userLastLetterId){
    	 // queryTheUsername returns two names for the letter with this id; the branches below
    	 // compare them with each other and with the logged-in nickname.
    	 String[]username=mgr.queryTheUsername(String.valueOf(userLastLetterId));
    	 
    	 boolean isDeleteOk = false;
    	 // If both names are the same, that user's self letters are deleted. If the second name is
    	 // empty, only this one letter is deleted by id. If the first name is the current user,
    	 // letters are deleted by the second name, and otherwise by the first. Example: ["me",
    	 // "bob"] with nickname "me" deletes the letters by "bob".
    	 if(username[0].equals(username[1])){
      		 isDeleteOk = mgr.deleteSelfLetter(username[0]);
      	 }else if(username[1].equals("")){
      		 isDeleteOk = mgr.deleteById(String.valueOf(userLastLetterId));
      	 }else if(username[0].equals(dao.getnickname())){
      		 isDeleteOk = mgr.deleteLettersByUsername(username[1]);
      	 }else{
      		 isDeleteOk = mgr.deleteLettersByUsername(username[0]);
      	 }
    	 
    	 // Only a reported success posts code 5, which runs query again to redraw the list.
    	 if(isDeleteOk){
    		 Message message=new Message();
             message.what=5;
    		 h.sendMessage(message);
    	 }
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
   
    
   
    
    /**
     * Wraps the cursor so that getString on the "id" column returns the row's date as an int, a
     * comma and the id; for example, date 20 and id 7 give "20,7". Other columns pass through
     * unchanged. startManagingCursor ties the cursor's lifecycle to this activity.
     */
    public void queryTheCursor(View view){
        Cursor cursor = mgr.queryTheCursor();
        startManagingCursor(cursor);
        @SuppressWarnings("unused")
		CursorWrapper cursorWrapper = new CursorWrapper(cursor){
			public String getString(int columnIndex){
				//id字段前拼接上date字段的值
				if(getColumnName(columnIndex).equals("id")){
					int date = getInt(getColumnIndex("date"));
					return date + "," + super.getString(columnIndex);
				}else{
					return super.getString(columnIndex);
				}
			}
		};
		
    }
    
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DBManager opened in onCreate, which exists on every path because it is
        // created before the login check.
        mgr.closeDB();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The first back press finishes the screen; the menu key opens SettingsActivity with a
    	// left slide on API level 5 and later.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		finish();
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			//设置事件推送=====================================================
			  Intent intent = new Intent(ListLetterActivity.this,SettingsActivity.class);
			  startActivity(intent);   
			  if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue()>= 5){
		        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);//加入动画效果
			  }
		}
		return false;
	} 
    
    
     /**
      * Holds a row's TextViews in the row view's tag, so recycled rows skip the findViewById
      * lookups.
      */
     static class ViewHolder {  
         public TextView nickname;  
         public TextView title;  
         public TextView content;
         public TextView isNew;  
         public TextView date;
     }  
     
     
    public class MyAdapter extends BaseAdapter {  
    	  
          private LayoutInflater mInflater=null;  
          private MyAdapter(Context context){  
               //根据context上下文加载布局
        	   mInflater=LayoutInflater.from(context);  
          }  
          @Override  
          //在此方法中定义Item的数量  
          public int getCount() {  
            // Size of privateLetters, the same list that getView indexes into.
            return privateLetters.size();
          }  
      
          @Override  
          //定义Adapter与Item绑定的对象，可通过getItem得到  
          public Object getItem(int position) {  
            // The position serves as both item and item id; click handlers take the letter id from
            // the row view's id instead.
            return position;  
          }  
      
          @Override  
          //定义Item的Id，可通过getItemId得到  
          public long getItemId(int position) {  
            return position;  
          }  
          
          //定义Item的布局与视图，可通过getView得到Item的布局及视图  
          public View getView(final int position, View convertView, ViewGroup parent) {  
    		   ViewHolder holder;  
              
    		  // A new row inflates listletter_item and fills a ViewHolder, and a recycled row
    		  // reuses its holder. Both branches set the view id to the letter's id, because
    		  // onItemClick and onItemLongClick read the letter from view.getId().
    		  if (convertView == null) {  
    		         holder=new ViewHolder();    
    		           
    		         convertView = mInflater.inflate(R.layout.listletter_item, null);  
    		         holder.nickname = (TextView)convertView.findViewById(R.id.nickname);  
    		         holder.title = (TextView) convertView.findViewById(R.id.title);
    		         holder.date = (TextView)convertView.findViewById(R.id.date);
    		         holder.content = (TextView)convertView.findViewById(R.id.content);
    		         holder.isNew = (TextView)convertView.findViewById(R.id.isNew);
    		               
    		         convertView.setId(privateLetters.get(position).getId());   
    		         convertView.setTag(holder);  
    		           
    		     }else {  
    	             convertView.setId(privateLetters.get(position).getId()); 			 
    		         holder = (ViewHolder)convertView.getTag();  
    		     }  
    		      
              // Name label: a username longer than 20 characters shows the guest label, one equal
              // to the logged-in nickname shows "我的", and any other is shown as is, each followed
              // by "回复：". Example: nickname "amy" with username "amy" shows "我的回复：".
              holder.nickname.setText((privateLetters.get(position).getUsername().length()>20? "游客":privateLetters.get(position).getUsername().equals(dao.getnickname())?"我的":privateLetters.get(position).getUsername())+"回复：");
    		  holder.title.setText("[源自]"+privateLetters.get(position).getTitle());  
    		  holder.date.setText(privateLetters.get(position).getDate());
    		  holder.content.setText(privateLetters.get(position).getContent());
    		  //判断信件是否读过
    		  if(privateLetters.get(position).getWeight()==1){
    			  holder.isNew.setText("[已读]");
    			  holder.isNew.setTextColor(Color.rgb(163, 168, 173));
    		  }else{
    			  holder.isNew.setText("[未读]");
    			  holder.isNew.setTextColor(Color.rgb(241, 90, 35));
    		  }
			
              return convertView;  
          }  
        }

	@Override
	public boolean onItemLongClick(AdapterView<?> adpter, View view, int position,
			long id) {
		// Runs before the context menu is built; returning false lets the list go on to show the
		// menu, and the remove action then uses this saved id.
		longClickItemId = view.getId();
		return false;
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		((ListView) adapter).setTag(view);
 	    // Puts the clicked row on the list's tag, then opens LetterDialogActivity with the row's
 	    // letter id as the string extra "id".
 	    int item_id = view.getId();
 	    //跳转详情页======================================
	       	Intent intent = new Intent(ListLetterActivity.this,LetterDialogActivity.class);
		    intent.putExtra("id", String.valueOf(item_id));//参数传递
		    startActivity(intent);
	    //=========================================
	}


	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		 //获得扩展菜单的位置=====================
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Item 0 is the remove entry added by the context-menu listener; the letter id comes from
        // longClickItemId, which was saved at the long press.
        switch(item.getItemId())
        {
           case 0:
        	   //点击事件
        	   removeUserLetters(this.longClickItemId);
        	   
	           return true;
        	   
	       default:
			   return super.onContextItemSelected(item);
           
           
        }
	}


	
	
	@Override
	public void onRefresh() {
		Message message=new Message();
		message.what=3;
	    // Posts code 3 after 600 ms; the handler then runs query again and ends the refresh on the
	    // UI thread.
	    h.sendMessageDelayed(message, 600); 
	}


	
	@Override
	public void onLoad() {
		// Pull-up loading is disabled in onCreate, so a load is finished at once with nothing
		// added.
		listview.onFinishLoad(); 
	}

}
