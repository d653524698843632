package com.dalsalor.u6.client.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map helpers
 *
 */
public final class MapUtils {

	private MapUtils() {}

	/**
	 * @param keyValuePairs key, value, key, value, ...
	 * @return the pairs as a map, in their order
	 */
	public static Map<String, String> buildMap(final String... keyValuePairs) {
		final Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return map;
	}
}
