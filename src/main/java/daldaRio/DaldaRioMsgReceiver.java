/*
 * Receives push broadcasts and picks a branch from the integer "action" extra. For payload
 * messages it parses a comma-separated key:value string into local fields. A payload with msgtype
 * 1 opens ContentActity with those fields. With msgtype 2 it stores a private letter through
 * DBManager and, unless the privateLetterTransimission key was present, also opens
 * ListLetterActivity. A client-id broadcast copies the id into static fields of several activities
 * and into clientID here, which the msgtype 2 path later sends as userId; other actions are only
 * logged.
 */
package daldaRio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalveren.Secret.ContentActity;
import com.dalveren.Secret.LetterDialogActivity;
import com.dalveren.Secret.ListLetterActivity;
import com.dalveren.Secret.MainActivity;
import com.dalveren.Secret.MySpaceActivity;
import com.dalveren.Secret.RegisterActivity;
import com.dalveren.Secret.SplashActivity;
import com.dalveren.Secret.SubmitSecretActivity;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sqlite.DBManager;
import sqlite.PrivateLetter;

public class DaldaRioMsgReceiver extends BroadcastReceiver {

	// SDK参数，由个推平台分配
	public static String clientID = "";
	/**
	 * Recreated on every onReceive call; addPrivateLetter reads it, so it only works after
	 * onReceive has set it.
	 */
	private DBManager mgr;
	private String appkey = "YOUR_APP_KEY";
	private String appsecret = "YOUR_APP_SECRET";
	private String appid = "YOUR_APP_ID";
	private String MASTERSECRET = "YOUR_MASTER_SECRET";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		mgr = new DBManager(context);
		// A missing "action" extra reads as 0 and falls through to default, which does nothing.
		Log.d("DaldaRioDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				String data = new String(payload);

				Log.i("DaldaRioDemo", "Got Payload透传数据:" + data);

				// 这里透传数据拆分数据
				String[] arrayDatas = data.split(",");
				// Example: "msgtype:2,id:7,title:Hi" gives three parts, and each is split on its
				// first colon only, so a value may contain colons but never a comma.
				Integer len = arrayDatas.length;
				Integer id = 0;
				String kind = "";
				Integer msgtype = 0;
				String ids[] = new String[1];
				String name = "";
				String nickname = "";
				Integer count = 0;
				String email = "";
				String date = "";
				String content = "";
				String mobile_id = "";
				String privateLetter = "";
				String username ="";
				String recipitent = "";
				String title = "";
				Integer privateLetterTransimission = 0;

				// Keys are matched independently, so a repeated key overwrites the earlier value
				// and unknown keys are ignored; msgtype, id and count go through Integer.valueOf,
				// which throws NumberFormatException on non-numeric text.
				for (Integer i = 0; i < len; i++) {
					String[] nodeDatas = arrayDatas[i].split(":", 2);
					if (nodeDatas[0].equals("msgtype"))
						msgtype = Integer.valueOf(nodeDatas[1]);
					if (nodeDatas[0].equals("id"))
						id = Integer.valueOf(nodeDatas[1]);
					if (nodeDatas[0].equals("kind"))
						kind = nodeDatas[1];
					if (nodeDatas[0].equals("ids"))
						ids[0] = nodeDatas[1];
					if (nodeDatas[0].equals("name"))
						name = nodeDatas[1];
					if (nodeDatas[0].equals("nickname"))
						nickname = nodeDatas[1];
					if (nodeDatas[0].equals("count"))
						count = Integer.valueOf(nodeDatas[1]);
					if (nodeDatas[0].equals("email"))
						email = nodeDatas[1];
					if (nodeDatas[0].equals("content"))
						content = nodeDatas[1];
					if (nodeDatas[0].equals("mobile_id"))
						mobile_id = nodeDatas[1];
					if (nodeDatas[0].equals("content"))
						URLDecoder.decode(nodeDatas[1]);
					// privateLetter, title and date values are kept URL-decoded, while the other
					// values listed are kept as received.
					if (nodeDatas[0].equals("privateLetter"))privateLetter = URLDecoder.decode(nodeDatas[1]);
					if(nodeDatas[0].equals("username"))username = nodeDatas[1];
					if(nodeDatas[0].equals("recipitent"))recipitent = nodeDatas[1];
					if(nodeDatas[0].equals("title"))title = URLDecoder.decode(nodeDatas[1]);
					if(nodeDatas[0].equals("date"))
					{
						date = URLDecoder.decode(nodeDatas[1]);
						// A date key with an empty value is replaced by the current local time in
						// yyyy-MM-dd HH:mm:ss; with no date key at all, date stays empty, and that
						// empty string is what addPrivateLetter stores and matches on.
						if(date.equals("")||date=="")
						{
							SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
							date=df.format(new Date());
						}

					}
					// Only the key's presence matters: any value, even "0", sets the flag to 1,
					// and then the msgtype 2 path stores the letter without opening the list.
					if(nodeDatas[0].equals("privateLetterTransimission")||nodeDatas[0]=="privateLetterTransimission")privateLetterTransimission = 1;
				}
				
				if(msgtype==1||msgtype.equals(1))
				{
					//跳转降临处理
					Intent intent1 = new Intent(context,ContentActity.class);
			         intent1.putExtra("id", id); 
			         intent1.putExtra("count", count);
			         intent1.putExtra("nickname", nickname);
			         intent1.putExtra("name", name);
			         intent1.putExtra("email", email);
			         intent1.putExtra("date", date);
			         intent1.putExtra("content", content);
			         intent1.putExtra("mobile_id", mobile_id);
			         intent1.putExtra("kind", kind);
			         intent1.putExtra("from", "message");
			         // This flag is required to start an activity from a non-Activity context such
			         // as this receiver's.
			         intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			         context.startActivity(intent1);
				}
				if(msgtype==2||msgtype.equals(2))
				{
					if(privateLetterTransimission.equals(0)||privateLetterTransimission==0)
					{
						Log.i("透传私信类型","点击通知栏跳到私信页面");

					// The letter is stored before the list opens, with isOnline and weight both
					// fixed at 0 and the numeric id passed as secretId text.
					addPrivateLetter(username,recipitent, String.valueOf(id),title,privateLetter, kind, 0,0,date);
			         
			       Intent intent1 = new Intent(context,ListLetterActivity.class);
			         intent1.putExtra("kind", "fromMessage"); 
			         intent1.putExtra("userId", clientID);
			         intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			         context.startActivity(intent1);
					}else {
						Log.i("透传私信类型","直接透传的");
						addPrivateLetter(username,recipitent, String.valueOf(id),title,privateLetter, kind, 0,0,date);
					}
				}

			}

			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			ContentActity.clientID = cid;
			SubmitSecretActivity.clientId=cid;
			MySpaceActivity.clientId = cid;
			// The id reaches ContentActity, SubmitSecretActivity and MySpaceActivity first; a
			// failure in SplashActivity.resetGetuiID is caught and printed so clientID and the
			// remaining holders are still assigned.
			try {
				SplashActivity.resetGetuiID(cid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			clientID = cid;
			MainActivity.clientId = cid;
			LetterDialogActivity.clientId=cid;
			RegisterActivity.clientId=cid;

			break;

		case 10004:

			String cell = bundle.getString("cell");

			Log.d("DaldaRioDemo", "BIND_CELL_STATUS:" + cell);

			break;
		case 10006:
			// This local appid hides the appid field only within this case.
			String appid = bundle.getString("appid");
			String taskid = bundle.getString("taskid");
			String actionid = bundle.getString("actionid");
			String result = bundle.getString("result");
			long timestamp = bundle.getLong("timestamp");
			Log.d("DaldaRioDemo", "appid:" + appid);
			Log.d("DaldaRioDemo", "taskid:" + taskid);
			Log.d("DaldaRioDemo", "actionid:" + actionid);
			Log.d("DaldaRioDemo", "result:" + result);
			Log.d("DaldaRioDemo", "timestamp:" + timestamp);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Looks up a letter matching username, recipitent, content and date, and only when none is
	 * found wraps a new PrivateLetter in a one-element list for mgr.add, so the same letter pushed
	 * twice is stored once; secretId, title, kind, isOnline and weight take no part in the match.
	 */
	public void addPrivateLetter(String username,String recipitent,String secretId,String title,String content,String kind,int isOnline,int weight,String date)
	{
		//检测个人数据库 是否有这个私信没有插入更新
		List<PrivateLetter> arr = mgr.getTheLetter(username, recipitent, content,date);
		if(arr.size()<=0)//促使系统只要更新最新私信。不重复更新以前的
		{
			ArrayList<PrivateLetter> arr2 = new ArrayList<PrivateLetter>();
			PrivateLetter p = new PrivateLetter(username, recipitent, secretId, title, content, kind, isOnline, weight,date);
			arr2.add(p);
			Log.i("插入本地数据", username+":"+recipitent+":"+secretId+":"+title+":"+content+":"+kind+":"+isOnline+":"+weight+":"+date);
			mgr.add(arr2);
		}
	}

}
