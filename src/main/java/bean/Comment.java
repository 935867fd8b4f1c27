/*
 * Holds one comment on a secret. Gson fills it by field name, or local code fills it through the
 * setters after posting. Only id and secretId have no getters, and secretId is an Integer, so it
 * may stay null.
 */
package bean;

/**
 * 秘密的一条评论，由 Gson 填充，或在本地提交后自己组装。
 */
public class Comment {
	private int id;
	private Integer secretId;
	private String username;
	private String content;
	private String date;

	public void setId(int id) {
		this.id = id;
	}

	public void setSecretId(Integer secretId) {
		this.secretId = secretId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
