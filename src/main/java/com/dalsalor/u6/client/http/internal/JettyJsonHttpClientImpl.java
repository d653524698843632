/*
 * Implements the JSON HTTP client on a shared Jetty HttpClient. Each public verb method only
 * creates a Jetty request with the right method and hands it to exec. exec attaches parameters,
 * the JSON body and the Authorization header, sends the request and turns the response into a
 * typed result or a JsonHttpClientException. The Jetty client must be started before requests are
 * sent.
 */
package com.dalsalor.u6.client.http.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsalor.u6.client.http.JsonHttpClient;
import com.dalsalor.u6.client.http.JsonHttpClientException;
import com.dalsalor.u6.client.utils.ExceptionUtils;
import com.dalsalor.u6.client.utils.MapUtils;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nullable;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.FormRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.util.Fields;

/**
 * Implementation of <code>JsonHttpClient</code> based on Jetty NIO / HTTPS client 
 *
 */
public class JettyJsonHttpClientImpl implements JsonHttpClient {

	private final HttpClient httpClient;
	private final ObjectMapper jsonMapper;

    public JettyJsonHttpClientImpl(final HttpClient httpClient, final ObjectMapper jsonMapper) {
        this.httpClient = httpClient;
        this.jsonMapper = jsonMapper;
    }

    @Override
    public void start() {
        ExceptionUtils.unchecked(httpClient::start);
    }
    
    @Override
    public void shutdown() {
        ExceptionUtils.swallow(httpClient::stop);
	}

	@Override
	public <T> T get(final URI uri, @Nullable final String authHeader, final Class<T> resultClass, final String... paramKeyValuePairs) {
	    final Request request = httpClient.newRequest(uri);
		// No body is passed, and Jetty's newRequest defaults to GET, so any parameters end up in
		// the query string.
		return this.exec(request, authHeader, null, resultClass, paramKeyValuePairs);
	}

	@Override
	public <T> T post(final URI uri, @Nullable final String authHeader, final Class<T> resultClass, final String... paramKeyValuePairs) {
        final Request request = httpClient.POST(uri);
        // Parameters of a POST are sent as a form-encoded body rather than in the URL.
        return this.exec(request, authHeader, null, resultClass, paramKeyValuePairs);
	}

	@Override
	public <R, T> R post(final URI uri, @Nullable final String authHeader, final Class<R> resultClass, final T value) {
		final Request request = httpClient.POST(uri);
		return this.exec(request, authHeader, value, resultClass);
	}

	@Override
	public <R, T> R put(final URI uri, @Nullable final String authHeader, final Class<R> resultClass, final T value) {
		final Request request = httpClient.newRequest(uri).method(HttpMethod.PUT);
		return this.exec(request, authHeader, value, resultClass);
	}

	@Override
	public <R, T> R patch(final URI uri, @Nullable final String authHeader, final Class<R> resultClass, final T value) {
		final Request request = httpClient.newRequest(uri).method("PATCH");
		return this.exec(request, authHeader, value, resultClass);
	}

	private <R, T> R exec(
	        final Request request,
	        @Nullable final String authHeader,
            @Nullable final T body,
            final Class<R> resultClass, final String... paramKeyValuePairs) {

    	final Map<String,String> params = MapUtils.buildMap(paramKeyValuePairs);
		if (!params.isEmpty()) {
			// GET requests carry parameters in the query string; every other method sends them as
			// form content.
			if ("GET".equals(request.getMethod())) {
                params.forEach(request::param);
			} else {
			    final Fields fields = new Fields();
			    params.forEach(fields::add);
			    request.body(new FormRequestContent(fields));
			}
		}

        // Only the value overloads pass a body, and they pass no parameters, so these public
        // methods never set form content and JSON content on the same request.
        if (null != body) {
            final String s = ExceptionUtils.uncheckedR(() -> jsonMapper.writeValueAsString(body));
            request.body(new StringRequestContent(MimeTypes.Type.APPLICATION_JSON.asString(), s, MimeTypes.Type.APPLICATION_JSON.getCharset()));
        }

        if (authHeader != null) {
            request.headers(headers -> headers.put("Authorization", authHeader));
        }

        // send blocks until the whole response has arrived and is buffered.
        final ContentResponse response = ExceptionUtils.uncheckedR(request::send);
		final int responseCode = response.getStatus();
        if (204 == responseCode) {
        	//special case of no content returned
			return null;
		}
		// Only 200 counts as success; any other status, including 201 or 202, raises
		// JsonHttpClientException carrying the status code.
		if (200 != responseCode) {
            final HttpFields headers = response.getHeaders();
            // A server-provided X-U6-ERROR header takes precedence; without it the message is
            // reason plus body, e.g. reason Not Found and body missing give Not Found:missing, and
            // a null body leaves just the reason.
            String error = headers == null ? null : headers.get("X-U6-ERROR");
			if (error == null) {
				final String content = response.getContentAsString();
				final String reason = response.getReason();
                error = content == null ? reason : reason + ":" + content;
            }
            throw new JsonHttpClientException(responseCode, error);
        }
		// String results skip JSON parsing and return the raw body text, which the unchecked cast
		// allows since R is String here.
		if (resultClass == String.class) {
			return (R) response.getContentAsString();
		}
        final byte[] json = response.getContent();
        return ExceptionUtils.uncheckedR(() -> jsonMapper.readValue(json, resultClass));
	}

}
