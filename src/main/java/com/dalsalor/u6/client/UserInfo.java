package com.dalsalor.u6.client;

/**
 * A user as answered by the U6 userinfo endpoint
 *
 */
public class UserInfo {

	private String id;
	private String username;
	private String email;

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}
}
