/*
 * Carries the token endpoint's JSON answer. Jackson fills the private fields through their
 * snake_case JsonProperty names because there are no setters, and the getters only read them.
 */
package com.dalsalor.u6.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token set answered by the U6 token endpoint
 *
 */
public class TokenSet {

	@JsonProperty("access_token")
	private String accessToken;

	@JsonProperty("refresh_token")
	private String refreshToken;

	@JsonProperty("id_token")
	private String idToken;

	@JsonProperty("token_type")
	private String tokenType;

	/**
	 * A boxed Long, so an answer without expires_in leaves it null rather than zero.
	 */
	@JsonProperty("expires_in")
	private Long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}
}
