package com.dalsalor.u6.client;

/**
 * Client id and secret of a client registered at U6
 *
 */
public class U6Credential {

	private final String clientId;
	private final String clientSecret;

	public U6Credential(final String clientId, final String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
