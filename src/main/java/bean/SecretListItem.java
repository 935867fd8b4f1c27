/*
 * One row of the secret list as Gson fills it from the server's JSON. Field names such as
 * mobile_id must match the JSON keys exactly, and the class is read only through its getters.
 */
package bean;

/**
 * 秘密列表的一项，由 Gson 填充。
 */
public class SecretListItem {
	private int id;
	private String name;		//标题
	private String nickname;
	private String content;
	private String date;
	/**
	 * Stays 0 when the JSON has no count key, because Gson builds the object with the implicit
	 * no-argument constructor, which runs this initializer.
	 */
	private Integer count = 0;	//评论数
	private String email;
	private String mobile_id;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public Integer getCount() {
		return count;
	}

	public String getEmail() {
		return email;
	}

	public String getMobile_id() {
		return mobile_id;
	}
}
