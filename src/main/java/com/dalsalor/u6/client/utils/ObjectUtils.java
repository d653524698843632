/*
 * Returns a value, or a fallback when the value is null. The Supplier overload calls the supplier
 * only when it is needed.
 */
package com.dalsalor.u6.client.utils;

import java.util.function.Supplier;

/**
 * Object helpers
 *
 */
public final class ObjectUtils {

	private ObjectUtils() {}

	public static <T> T nvl(final T value, final T fallback) {
		return value != null ? value : fallback;
	}

	public static <T> T nvl(final T value, final Supplier<T> fallback) {
		return value != null ? value : fallback.get();
	}
}
