/*
 * A private letter row held as plain public fields. It is built empty for reading or with the
 * nine-argument constructor for writing. id is set only by direct assignment, never by a
 * constructor.
 */
package sqlite;

/**
 * 私信，对应表 privateLetter 的一行；DBManager 直接读写这些字段。
 */
public class PrivateLetter {
	public int id;
	public String username;		//发信人
	public String recipitent;	//收信人
	public String secretId;
	public String title;
	public String content;
	public String kind;
	/**
	 * Set by the constructor but has no getter, so readers use the field directly.
	 */
	public int isOnline;
	public int weight;			//0 未读，1 已读
	public String date;

	public PrivateLetter() {
	}

	/**
	 * Argument order follows the field order after id; secretId is a String here.
	 */
	public PrivateLetter(String username, String recipitent, String secretId,
			String title, String content, String kind, int isOnline,
			int weight, String date) {
		this.username = username;
		this.recipitent = recipitent;
		this.secretId = secretId;
		this.title = title;
		this.content = content;
		this.kind = kind;
		this.isOnline = isOnline;
		this.weight = weight;
		this.date = date;
	}

	public int getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getRecipitent() {
		return recipitent;
	}

	public String getSecretId() {
		return secretId;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getKind() {
		return kind;
	}

	public int getWeight() {
		return weight;
	}

	public String getDate() {
		return date;
	}
}
