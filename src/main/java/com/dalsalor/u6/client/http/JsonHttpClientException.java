package com.dalsalor.u6.client.http;

/**
 * Thrown by {@link JsonHttpClient} when the server answers with an error status
 *
 */
public class JsonHttpClientException extends RuntimeException {

	private final int responseCode;

	public JsonHttpClientException(final int responseCode, final String message) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}
}
