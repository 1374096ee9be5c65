/*
 * Holds one account's id and auth strings, filled either from database columns or from authorize
 * redirect values. Whether the account is bound depends on the token alone. SINA and TENCENT are
 * the _id values of the two table rows.
 */
package com.galrebex.data;

/**
 * 一个微博帐号（新浪或腾讯）的授权信息，对应 weibo 表中的一行。
 * token 为空表示该帐号未绑定。
 */
public class Weibo {

	public static final int SINA = 1;
	public static final int TENCENT = 2;

	private int id;
	private String token;
	private String expires_in;
	private String refresh_token;
	private String openid;

	public boolean isBound() {
		// A token made only of spaces counts as unbound, as do null and "".
		return token != null && token.trim().length() > 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExpires_in() {
		return expires_in;
	}

	public void setExpires_in(String expires_in) {
		this.expires_in = expires_in;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public void setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}
}
