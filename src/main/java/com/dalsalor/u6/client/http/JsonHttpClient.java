/*
 * Contract for a client that sends HTTP requests and maps JSON responses to a requested class;
 * string parameters go with GET or form POST, and the other overloads send a value as JSON.
 */
package com.dalsalor.u6.client.http;

import java.net.URI;

import javax.annotation.Nullable;

public interface JsonHttpClient {


	<T> T get(URI uri, @Nullable String authHeader, Class<T> resultClass, String... paramKeyValuePairs);

	<T> T post(URI uri, @Nullable String authHeader, Class<T> resultClass, String... paramKeyValuePairs);

	<R, T> R post(URI uri, @Nullable String authHeader, Class<R> resultClass, T value);

	<R, T> R put(URI uri, @Nullable String authHeader, Class<R> resultClass, T value);

	<R, T> R patch(URI uri, @Nullable String authHeader, Class<R> resultClass, T value);

	void start();

	void shutdown();
}
