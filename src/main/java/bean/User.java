/*
 * Read-only user record parsed from the login response. Gson matches JSON keys to these field
 * names, so getui_id must keep its underscore.
 */
package bean;

/**
 * 登录返回的用户信息，由 Gson 按字段名填充。
 */
public class User {
	private int id;
	private String email;
	private String nickname;
	private String password;
	private String getui_id;	//个推 clientid

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getNickname() {
		return nickname;
	}

	public String getPassword() {
		return password;
	}

	public String getGetui_id() {
		return getui_id;
	}
}
