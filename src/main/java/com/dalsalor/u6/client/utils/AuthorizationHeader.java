/*
 * Builds an HTTP Basic Authorization value from a client id and secret. The constructor is
 * private, so instances come only from fromClientCredentials.
 */
package com.dalsalor.u6.client.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Authorization header built from client credentials
 *
 */
public final class AuthorizationHeader {

	private final String clientId;
	private final String clientSecret;

	private AuthorizationHeader(final String clientId, final String clientSecret) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public static AuthorizationHeader fromClientCredentials(final String clientId, final String clientSecret) {
		return new AuthorizationHeader(clientId, clientSecret);
	}

	public String getBasicHeader() {
		// The id and secret are joined by a colon, and the UTF-8 bytes are Base64-encoded. For
		// example, id a and secret b give "Basic YTpi".
		final String credentials = clientId + ":" + clientSecret;
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
