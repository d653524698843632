/*
 * Validates arguments by throwing IllegalArgumentException with a message that names the
 * parameter. notNull builds that message and delegates to notNullf, which returns its argument so
 * a check can wrap an assignment.
 */
package com.dalsalor.u6.client.utils;

import java.util.Arrays;

/**
 * Argument checks, each throwing {@link IllegalArgumentException} when it fails
 *
 */
public final class AssertionUtils {

	private AssertionUtils() {}

	public static <T> T notNull(final T value, final String name) {
		return notNullf(value, "Parameter '" + name + "' cannot be null");
	}

	public static <T> T notNullf(final T value, final String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}

	public static void notBlankf(final String value, final String message) {
		// Blank follows String.isBlank, so "  " fails as well as null and "".
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(message);
		}
	}

	@SafeVarargs
	public static <T> void in(final String name, final T value, final T... allowed) {
		// Matches by equals through List.contains, so a null value passes only if null is among
		// the allowed values.
		if (!Arrays.asList(allowed).contains(value)) {
			throw new IllegalArgumentException("Parameter '" + name + "' must be one of " + Arrays.toString(allowed) + " but was " + value);
		}
	}

	public static void between(final int value, final int min, final int max, final String name) {
		// Both bounds are inclusive: with min 1 and max 10, values 1 and 10 pass, while 0 and 11
		// throw.
		if (value < min || value > max) {
			throw new IllegalArgumentException("Parameter '" + name + "' must be between " + min + " and " + max + " but was " + value);
		}
	}
}
