/*
 * Adapts lambdas that may throw checked exceptions. unchecked runs through uncheckedR by returning
 * null, uncheckedR rethrows runtime exceptions as they are and wraps any other Exception, and
 * swallow discards any Exception.
 */
package com.dalsalor.u6.client.utils;

/**
 * Runs code that may throw checked exceptions, rethrowing them unchecked or swallowing them
 *
 */
public final class ExceptionUtils {

	private ExceptionUtils() {}

	@FunctionalInterface
	public interface RunnableWithError {
		void run() throws Exception;
	}

	@FunctionalInterface
	public interface SupplierWithError<T> {
		T get() throws Exception;
	}

	public static void unchecked(final RunnableWithError runnable) {
		uncheckedR(() -> {
			runnable.run();
			return null;
		});
	}

	public static <T> T uncheckedR(final SupplierWithError<T> supplier) {
		try {
			return supplier.get();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void swallow(final RunnableWithError runnable) {
		try {
			runnable.run();
		} catch (Exception ignored) {
			// swallowed on purpose
		}
	}
}
