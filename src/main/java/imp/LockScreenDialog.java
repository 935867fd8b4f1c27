/*
 * Presents a full-screen four-digit PIN pad as a Dialog built by the nested Builder. One of two
 * modes is chosen by setUpdatePasswordFlag: setting a new PIN typed twice, or checking input
 * against the PIN UserDao returns. Every button goes to clickBtn or undo, which update the typed
 * digits and the count currentSort and post messages to a Handler that lights or dims four tip
 * dots, shows toasts and sets the title. Before use the caller must supply a UserDao and pass the
 * dialog to setDialog, because closing uses that field and not the instance create returns.
 */
package imp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalveren.Secret.R;

public class LockScreenDialog extends Dialog{
	
	public LockScreenDialog(Context context, int theme) {
		super(context, theme);
	}

	public LockScreenDialog(Context context) {
		super(context);
	}
	
	public static class Builder
	{
		Context context;
     	private Button btn_1;
     	private Button btn_2;
     	private Button btn_3;
     	private Button btn_4;
     	private Button btn_5;
     	private Button btn_6;
     	private Button btn_7;
     	private Button btn_8;
     	private Button btn_9;
     	private Button btn_0;
     	private Button btn_undo;
     	private String tiptext = "";
     	private String password = "";
     	/**
     	 * Holds the confirmation entry in set mode, while password holds the first entry in set
     	 * mode and the only entry in check mode.
     	 */
     	private String password_sure = "";
     	/**
     	 * True while the first of the two set-mode entries is being typed.
     	 */
     	private Boolean password_first = true;
     	private  Boolean updatePasswordFlag = false;
     	/**
     	 * Digits typed in the current entry, 0 to 4; after an increment it also names the dot to
     	 * light, 1 meaning tip_1.
     	 */
     	private Integer currentSort = 0;
     	TextView titleTextView;
     	
    	TextView tip_1;
     	TextView tip_2;
     	TextView tip_3;
     	TextView tip_4;
     	
     	UserDao userdao;
     
     	int offsetX = 0;
		int offsetY = 0;
		Toast toast;
		/**
		 * Assigned only by setDialog, never by create, and closeDialog dereferences it.
		 */
		DialogInterface dialog;

		View.OnClickListener click;
		
		public Builder(Context context) {
			this.context = context;
		}
		/**
		 * Inflates lock_screen into a Transparent-styled dialog, caches the title, dots and
		 * buttons in fields, and routes all eleven buttons to one listener keyed on view id.
		 */
		public LockScreenDialog create(){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);  
			final LockScreenDialog dialog = new LockScreenDialog(context, R.style.Transparent);
			
			View layout = inflater.inflate(R.layout.lock_screen, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			/**
			 * 提示圆点tip_1到tip_4，依次点亮
			 */
			titleTextView = (TextView)layout.findViewById(R.id.lockScreen_tit);
		 
			tip_1 = (TextView)layout.findViewById(R.id.tip_1);
		 	tip_2 = (TextView)layout.findViewById(R.id.tip_2);
			tip_3 = (TextView)layout.findViewById(R.id.tip_3);
			tip_4 = (TextView)layout.findViewById(R.id.tip_4);
			
			btn_0 = (Button)layout.findViewById(R.id.btn_0);
			btn_1 = (Button)layout.findViewById(R.id.btn_1);
			btn_2 = (Button)layout.findViewById(R.id.btn_2);
			btn_3= (Button)layout.findViewById(R.id.btn_3);
			btn_4 = (Button)layout.findViewById(R.id.btn_4);
			btn_5 = (Button)layout.findViewById(R.id.btn_5);
			btn_6 = (Button)layout.findViewById(R.id.btn_6);
			btn_7 = (Button)layout.findViewById(R.id.btn_7);
			btn_8 = (Button)layout.findViewById(R.id.btn_8);
			btn_9 = (Button)layout.findViewById(R.id.btn_9);
			btn_undo = (Button)layout.findViewById(R.id.btn_undo);
			

			 click  = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					switch(v.getId())
					{
					case R.id.btn_1:
						clickBtn("1");
						break;
					case R.id.btn_2:
						clickBtn("2");
						break;
					case R.id.btn_3:
						clickBtn("3");
						break;
					case R.id.btn_4:
						clickBtn("4");
						break;
					case R.id.btn_5:
						clickBtn("5");
						break;
					case R.id.btn_6:
						clickBtn("6");
						break;
					case R.id.btn_7:
						clickBtn("7");
						break;
					case R.id.btn_8:
						clickBtn("8");
						break;
					case R.id.btn_9:
						clickBtn("9");
						break;
					case R.id.btn_0:
						clickBtn("0");
						break;
					case R.id.btn_undo:
						undo();
						break;
					}
				}
			};
			
		
			btn_0.setOnClickListener(click);
			btn_1.setOnClickListener(click);
			btn_2.setOnClickListener(click);
			btn_3.setOnClickListener(click);
			btn_4.setOnClickListener(click);
			btn_5.setOnClickListener(click);
			btn_6.setOnClickListener(click);
			btn_7.setOnClickListener(click);
			btn_8.setOnClickListener(click);
			btn_9.setOnClickListener(click);
			btn_undo.setOnClickListener(click);
			 
			 dialog.setContentView(layout);
			return dialog;
		}
		
		public void setDialog(DialogInterface d)
		{
			dialog = d;
		}
		
		public void closeDialog()
		{
			dialog.dismiss();
		}
		
		public void setLockScreenTitle(String title)
		{
			Message msg = new Message();
			msg.obj = title;
			msg.what = 4;
			h.sendMessage(msg);	
		}
		
		public void setUserDao(UserDao u)
		{
			userdao = u;
		}
		
		public void setUpdatePasswordFlag(Boolean flag)
		{
			updatePasswordFlag = flag;
		}
		
		/**
		 * Example: pressing 1,2,3,4 fills password with "1234", then prompts for re-entry and
		 * clears the dots; pressing 1,2,3,4 again matches, saves through userdao and closes, while
		 * 1,2,3,5 shows the mismatch toast and resets both strings so entry restarts from the
		 * first pass.
		 */
		public void addLockPassword(String value)
		{
			  // Presses after the fourth digit are ignored until the count is reset; after a
			  // successful save it stays at 4.
			  if(currentSort<4)
			  {
				  currentSort++;
				  Message msg = new Message();
				  msg.obj = currentSort;
				  msg.what = 1;
				  h.sendMessage(msg);
				  
				if(password_first)
				{
					  password = password+value;
					  if(currentSort>=4)
					  {
						  Message msg1 = new Message();
						  msg1.obj = "请再次输入密码";
						  msg1.what = 0;
						  h.sendMessageDelayed(msg1, 100);
						  currentSort = 0;
						  password_first = false;
						  Message message = new Message();
						  // The reset is delayed 100 ms while the fourth dot is lit at once, so
						  // that dot is seen briefly before all four clear.
						  message.what = 3;
						  h.sendMessageDelayed(message, 100);
					  }
				}else {
					password_sure = password_sure+value;
					if(currentSort>=4)
					{
						if(password.equals(password_sure))
						{
							Message message = new Message();
							message.what = 0;
							message.obj = "密码设置成功!";
							h.sendMessageDelayed(message, 10);
							//保存锁屏密码
							userdao.addLockScreenPassword(password);
							closeDialog();
							
						}else {
							Message message = new Message();
							message.what = 0;
							message.obj = "对不起，两次密码不一致";
							h.sendMessageDelayed(message, 100);
							currentSort = 0;
							password = "";
							password_sure = "";
							password_first = true;
							Message message1 = new Message();
							message1.what = 3;
							h.sendMessageDelayed(message1, 100);
						}
					}
				}	
			  }
		}
		
		/**
		 * Check mode: on the fourth digit the entry is compared with the stored value; a mismatch
		 * shows an error toast and clears the count and entry at once, and the dots after 50 ms,
		 * so typing starts again.
		 */
		public void openAppPassword(String value)
		{
			if(currentSort<4)
			{
				currentSort++;
				Message msg = new Message();
				msg.obj = currentSort;
				msg.what = 1;
				h.sendMessage(msg);
				
				password = password+value;
				
				if(currentSort>=4)
				{
					String stored = userdao.getlockScreenPassword();
					// a PIN set before it was kept as a digest is still read as it was stored
					if(UserDao.digest(password).equals(stored) || password.equals(stored))
					{
						closeDialog();
					}else {
						Message msg1 = new Message();
						msg1.obj = "密码错误,请再次输入!";
						msg1.what = 0;
						h.sendMessageDelayed(msg1, 50);
						currentSort = 0;
						password = "";
						Message message = new Message();
						message.what = 3;
						h.sendMessageDelayed(message, 50);
					}
				}
			}
		}
		
		/**
		 * The flag is read on every press, so changing it mid-entry switches which method and
		 * string take the next digit.
		 */
		public void clickBtn(String value)
		{
			if(updatePasswordFlag)addLockPassword(value);
			else openAppPassword(value);
		}
		
		/**
		 * The dot to dim is sent before the decrement, so it is the last lit one; for example,
		 * with "12" typed, tip_2 dims, the count drops to 1 and the entry becomes "1". At count 0
		 * the message carries "0", which matches no dot, and the count is clamped back to 0 with
		 * the strings untouched.
		 */
		public void undo()
		{
			/**
			 * 取消当前tip选中，
			 * 同时删除最后一位
			 */
			 Message msg = new Message();
			 msg.obj = currentSort;
			 msg.what = 2;
			 h.sendMessage(msg);
			 currentSort--;
			 if(currentSort<0)currentSort=0; else {
				 if(updatePasswordFlag)
				 {
					 if(password_first)
					 {
						 Integer len = password.length();
						 password = password.substring(0,len-1);
						
					 }else {
						 Integer len = password_sure.length();
						 password_sure = password_sure.substring(0, len-1);
					 }
				 }else {
					 Integer len = password.length();
					 password = password.substring(0,len-1);
				 }
			 }
			
			
		}
		
		 /**
		  * Bound to the thread that created the Builder. Codes: 0 shows obj as a centred toast, 1
		  * lights the dot numbered by obj, 2 dims it, 3 dims all four, 4 sets the title; for 1 and
		  * 2, obj is compared through toString, so a value outside 1 to 4 changes nothing.
		  */
		 private Handler h = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 0:
						  tiptext = msg.obj.toString();
						  toast = Toast.makeText(context, tiptext,
								   Toast.LENGTH_SHORT);
								   toast.setGravity(Gravity.CENTER,
								   offsetX, offsetY);
								   toast.show();
						break;
					case 1:
						tiptext = msg.obj.toString();
						if(tiptext.equals("1"))
						{
							tip_1.setBackgroundResource(R.drawable.check_box_c_password);
						}else if(tiptext.equals("2"))
						{
							tip_2.setBackgroundResource(R.drawable.check_box_c_password);
						}else if(tiptext.equals("3"))
						{
							tip_3.setBackgroundResource(R.drawable.check_box_c_password);
						}else if(tiptext.equals("4"))
						{
							tip_4.setBackgroundResource(R.drawable.check_box_c_password);
						}
						
						break;
						
					case 2:
						tiptext = msg.obj.toString();
						if(tiptext.equals("1"))
						{
							tip_1.setBackgroundResource(R.drawable.check_box_un_password);
						}else if(tiptext.equals("2"))
						{
							tip_2.setBackgroundResource(R.drawable.check_box_un_password);
						}else if(tiptext.equals("3"))
						{
							tip_3.setBackgroundResource(R.drawable.check_box_un_password);
						}else if(tiptext.equals("4"))
						{
							tip_4.setBackgroundResource(R.drawable.check_box_un_password);
						}
						break;
						
					case 3://初始化
						tip_1.setBackgroundResource(R.drawable.check_box_un_password);
						tip_2.setBackgroundResource(R.drawable.check_box_un_password);
						tip_3.setBackgroundResource(R.drawable.check_box_un_password);
						tip_4.setBackgroundResource(R.drawable.check_box_un_password);
					break;
						
					case 4://设置标题
						String title = msg.obj.toString();
						titleTextView.setText(title);
					break;
				}
			}
		};
		
	}
	
}
