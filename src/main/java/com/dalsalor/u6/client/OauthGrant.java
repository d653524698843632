package com.dalsalor.u6.client;

/**
 * OAuth grants named by the client, with their names on the wire
 *
 */
public enum OauthGrant {

	IMPLICIT("implicit"),
	AUTHORIZATION_CODE("authorization_code"),
	JWT_BEARER("urn:ietf:params:oauth:grant-type:jwt-bearer");

	private final String name;

	OauthGrant(final String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
