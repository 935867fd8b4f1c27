/*
 * Adapts a list of ChatMsgEntity to a chat ListView, inflating a left-aligned row for received
 * messages and a right-aligned row for sent ones. The caller's list is held by reference, so the
 * adapter always reads its current contents.
 */
package imp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalveren.Secret.R;

import java.util.List;

/**
 * 私信聊天列表：收到的消息靠左，自己发的靠右。
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private static final int TYPE_COM_MSG = 0;	//收到的消息
	private static final int TYPE_TO_MSG = 1;	//发出的消息

	private List<ChatMsgEntity> coll;
	private LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Reporting two view types makes the ListView hand back only rows of the same side.
		// getView relies on this, because it chooses the layout only when convertView is null.
		return coll.get(position).getMsgType() ? TYPE_COM_MSG : TYPE_TO_MSG;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType returns, here 0 and 1.
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = coll.get(position);
		ViewHolder viewHolder;
		// A recycled row carries its ViewHolder in its tag, so the three findViewById lookups
		// happen only once per inflated row.
		if (convertView == null) {
			if (entity.getMsgType()) {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_left, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chatting_item_msg_text_right, parent, false);
			}
			viewHolder = new ViewHolder();
			viewHolder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.tvUserName.setText(entity.getName());
		viewHolder.tvContent.setText(entity.getMessage());
		return convertView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvUserName;
		public TextView tvContent;
	}
}
