/*
 * Checks JsonHttpClient, made by JsonHttpClientFactory, against a JDK HttpServer on a loopback
 * port that the class starts once. The /echo context answers with the request's method, raw query,
 * body and Authorization header as JSON, so the tests can see how get, post, put and patch encode
 * their arguments. /empty, /u6-error and /fail pin down how the client handles a 204 reply, an
 * error named in the X-U6-ERROR header and a plain server error.
 */
package com.dalsalor.u6.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * {@link JsonHttpClient} made by {@link JsonHttpClientFactory} against a JDK server that echoes the request.
 *
 */
class JsonHttpClientTest {

	private static HttpServer server;
	private static JsonHttpClient client;
	private static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 picks a free port on loopback, and backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", JsonHttpClientTest::echo);
		server.createContext("/empty", exchange -> reply(exchange, 204, null));
		server.createContext("/u6-error", exchange -> {
			exchange.getResponseHeaders().add("X-U6-ERROR", "invalid_request");
			reply(exchange, 400, "{}");
		});
		server.createContext("/fail", exchange -> reply(exchange, 500, "boom"));
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		client = new JsonHttpClientFactory().createClient(new ObjectMapper(), 4, false, false, null);
	}

	@AfterAll
	static void stop() {
		client.shutdown();
		server.stop(0);
	}

	private static void echo(final HttpExchange exchange) throws IOException {
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// String.valueOf turns a missing header or query into the text null, because Map.of
		// rejects null values.
		final String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		final Map<String, String> echoed = Map.of("method", exchange.getRequestMethod(), "query", String.valueOf(exchange.getRequestURI().getQuery()),
				"body", body, "auth", auth);
		reply(exchange, 200, new ObjectMapper().writeValueAsString(echoed));
	}

	private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
		// Closing the exchange ends the response, whatever the status.
		try (exchange) {
			final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// Length -1 tells the JDK server there is no body, which a 204 needs, and writing the
			// empty array then adds nothing.
			exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		}
	}

	@Test
	void sendsQueryFormAndJsonBodies() {
		final URI echo = URI.create(base + "/echo");
		// For get, the trailing pairs become the query, with the space encoded as +.
		final Map<?, ?> get = client.get(echo, "Bearer t", Map.class, "q", "a b", "n", "1");
		assertEquals(Map.of("method", "GET", "query", "q=a+b&n=1", "body", "", "auth", "Bearer t"), get);
		// Pairs given to post go out as a form body, with & escaped as %26.
		final Map<?, ?> form = client.post(echo, null, Map.class, "grant_type", "password", "username", "a&b");
		assertEquals("grant_type=password&username=a%26b", form.get("body"));
		// A map argument is written as a JSON body instead.
		assertEquals("{\"n\":1}", client.post(echo, null, Map.class, Map.of("n", 1)).get("body"));
		final Map<?, ?> put = client.put(echo, null, Map.class, Map.of("n", 2));
		assertEquals("PUT", put.get("method"));
		assertEquals("{\"n\":2}", put.get("body"));
		final Map<?, ?> patch = client.patch(echo, null, Map.class, Map.of("n", 3));
		assertEquals("PATCH", patch.get("method"));
		assertEquals("{\"n\":3}", patch.get("body"));
		// Asking for String.class returns the raw body text.
		assertTrue(client.get(echo, null, String.class).startsWith("{"));
	}

	@Test
	void noContentGivesNullAndErrorsCarryStatusAndText() {
		// A 204 without a body yields null, not an exception.
		assertNull(client.post(URI.create(base + "/empty"), null, Map.class, "k", "v"));
		final JsonHttpClientException u6Error = assertThrows(JsonHttpClientException.class,
				() -> client.get(URI.create(base + "/u6-error"), null, Map.class));
		assertEquals(400, u6Error.getResponseCode());
		// The X-U6-ERROR header becomes the message, and the body is not used.
		assertEquals("invalid_request", u6Error.getMessage());
		final JsonHttpClientException plain = assertThrows(JsonHttpClientException.class,
				() -> client.get(URI.create(base + "/fail"), null, Map.class));
		assertEquals(500, plain.getResponseCode());
		// Without that header, the message is the reason phrase, a colon and the body.
		assertEquals("Internal Server Error:boom", plain.getMessage());
	}
}
