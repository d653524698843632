/*
 * Declares the settings a U6Client is made from. Each setter returns a U6ClientBuilder so calls
 * can chain, and build() ends the chain with the client.
 */
package com.dalsalor.u6.client;

import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * Builder of {@link U6Client}
 *
 */
public interface U6ClientBuilder {

	U6ClientBuilder u6Uri(String u6Uri);

	U6ClientBuilder clientId(String clientId);

	U6ClientBuilder clientSecret(String clientSecret);

	U6ClientBuilder credentialProvider(U6CredentialProvider credentialProvider);

	U6ClientBuilder redirectUri(String redirectUri);

	U6ClientBuilder redirectUriExternal(String redirectUri);

	U6ClientBuilder idpIdentifier(String idpIdentifier);

	U6ClientBuilder maxConnections(Integer maxConnections);

	U6ClientBuilder clock(Clock clock);

	/**
	 * U6ClientBuilderImpl refuses 59 seconds and 31 minutes here with IllegalArgumentException and
	 * accepts 2 minutes, as U6ClientTest shows.
	 */
	U6ClientBuilder tokenSetCacheDuration(Duration tokenSetCacheDuration);

	U6ClientBuilder tokenExchangeCacheDuration(Duration tokenExchangeCacheDuration);

	U6ClientBuilder devMode(boolean devMode);

	U6ClientBuilder apiVersion(String apiVersion);

	U6ClientBuilder executor(Executor executor);

	U6ClientBuilder selectors(int selectors);

	U6ClientBuilder clientName(String clientName);

	/**
	 * Without a u6Uri, U6ClientBuilderImpl throws IllegalArgumentException here.
	 */
	U6Client build();
}
