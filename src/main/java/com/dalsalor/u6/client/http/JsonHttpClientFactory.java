/*
 * Builds a Jetty HttpClient from the caller's options, wraps it with an ObjectMapper in
 * JettyJsonHttpClientImpl and starts it before returning, so callers receive a client ready for
 * requests. SSL trust and the selector count go into a ClientConnector that httpClient uses for a
 * plain HTTP transport. Redirects, the connection limit, the cookie store, the executor and the
 * name are then set on the HttpClient itself, each optional one only when non-null.
 */
package com.dalsalor.u6.client.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsalor.u6.client.http.internal.JettyJsonHttpClientImpl;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpCookieStore;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ProcessorUtils;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Creates instances of {@link JsonHttpClient}
 *
 */
public class JsonHttpClientFactory {

	public JsonHttpClient createClient(
			final ObjectMapper jsonMapper,
			final int maxConnections,
			final boolean followRedirects,
			final boolean allowUntrustedCertificates,
			@Nullable final HttpCookieStore optionalCookieStore) {
		// Delegates with no executor, no selector count (so the half-of-processors default
		// applies) and no client name.
		return this.createClient(jsonMapper, maxConnections, followRedirects, allowUntrustedCertificates, optionalCookieStore, null, null, null);
	}

    public JsonHttpClient createClient(
            final ObjectMapper jsonMapper,
            final int maxConnections,
            final boolean followRedirects,
            final boolean allowUntrustedCertificates,
            @Nullable final HttpCookieStore optionalCookieStore,
            @Nullable final Executor executor,
            @Nullable final Integer selectors,
            final String clientName) {
        final HttpClient client = httpClient(allowUntrustedCertificates, selectors);
        client.setFollowRedirects(followRedirects);
        client.setMaxConnectionsPerDestination(maxConnections);
        if (null != optionalCookieStore) {
            client.setHttpCookieStore(optionalCookieStore);
        }
        if (null != executor) {
            client.setExecutor(executor);
        }
        if (null != clientName) {
            client.setName(clientName);
        }

        final JettyJsonHttpClientImpl jsonHttpClient = new JettyJsonHttpClientImpl(client, jsonMapper);
        // The client is started here, so callers use it straight away and later call shutdown() to
        // stop it.
        jsonHttpClient.start();
        return jsonHttpClient;
    }
    
    private HttpClient httpClient(
            final boolean allowUntrustedCertificates, final Integer selectors) {
        final SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        if (allowUntrustedCertificates) {
            // Trust-all is set only when requested; otherwise the SslContextFactory keeps its
            // default certificate checks.
            sslContextFactory.setTrustAll(true);
        }
        final ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSslContextFactory(sslContextFactory);
        clientConnector.setSelectors(selectors(selectors));
        return new HttpClient(new HttpClientTransportOverHTTP(clientConnector));
    }
    
    private static int selectors(final Integer selectors) {
        // A missing or non-positive count falls back to half the available processors, never less
        // than one: 8 processors give 4, and a single processor gives 0, which is raised to 1.
        return null == selectors || selectors <= 0 ? Math.max(1, ProcessorUtils.availableProcessors() / 2) : selectors;
    }
}
