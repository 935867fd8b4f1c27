/*
 * A single private chat message for the chat list. msgType picks which side ChatMsgViewAdapter
 * draws it on. A new message counts as received until setMsgType(false) marks it as sent by the
 * user.
 */
package imp;

/**
 * 聊天界面的一条私信。
 */
public class ChatMsgEntity {
	private String name;
	private String date;
	private String message;
	private boolean msgType = true;	//true 收到的消息，false 自己发的

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}
}
