/*
 * Percent-encodes a value in UTF-8 using form encoding, where a space becomes + rather than %20.
 */
package com.dalsalor.u6.client.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * IO helpers
 *
 */
public final class IoUtils {

	private IoUtils() {}

	public static String urlEncode(final String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
