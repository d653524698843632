/*
 * STAND-IN for the U6 sign-in server, not the real one: it serves only what the U6 client calls, for the tests
 * and the README's example on this machine. It has no login page and no sessions; it signs its tokens with an RSA
 * key pair made at start and keeps its refresh tokens in memory.
 */
package u6stub;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in U6 server: JWKS, token endpoint (all grants the client posts), userinfo and revoke, over HTTP on loopback.
 *
 */
public final class U6StandInServer {

	private static final Pattern TOKEN_PATH = Pattern.compile("/oauth/[^/]+/token");
	private static final Pattern USERINFO_PATH = Pattern.compile("/oauth/[^/]+/userinfo/(.+)");
	private static final String KEY_ID = "u6-stand-in-key";

	private final ObjectMapper json = new ObjectMapper();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final List<String[]> users;
	private final RSAPublicKey publicKey;
	private final Algorithm algorithm;

	private U6StandInServer(final int port, final String clientId, final String clientSecret, final List<String[]> users) throws Exception {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.users = users;
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		this.publicKey = (RSAPublicKey) keyPair.getPublic();
		this.algorithm = Algorithm.RSA256(publicKey, (RSAPrivateKey) keyPair.getPrivate());
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
	}

	/**
	 * @param users each as username:password:email; their ids are 1, 2, ... in this order
	 */
	public static U6StandInServer start(final int port, final String clientId, final String clientSecret, final String... users) throws Exception {
		return new U6StandInServer(port, clientId, clientSecret, Arrays.stream(users).map(user -> user.split(":", 3)).toList());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		try (exchange) {
			final String path = exchange.getRequestURI().getPath();
			final Matcher userInfo = USERINFO_PATH.matcher(path);
			if (path.equals("/.well-known/jwks.json")) {
				send(exchange, 200, jwks());
			} else if (path.equals("/oauth/revoke")) {
				refreshTokens.remove(form(exchange).getOrDefault("token", ""));
				exchange.sendResponseHeaders(204, -1);
			} else if (TOKEN_PATH.matcher(path).matches()) {
				token(exchange, form(exchange));
			} else if (userInfo.matches()) {
				userInfo(exchange, userInfo.group(1));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}
	}

	private void token(final HttpExchange exchange, final Map<String, String> form) throws IOException {
		final String grant = form.getOrDefault("grant_type", "");
		final String formClientId = form.get("client_id");
		final boolean basicRequired = grant.equals("client_credentials") || grant.equals("password");
		if (basicRequired && !basicClientMatches(exchange) || formClientId != null && !formClientId.equals(clientId)) {
			error(exchange, 401, "invalid_client");
			return;
		}
		final String subject;
		switch (grant) {
			case "client_credentials" -> subject = clientId;
			case "password" -> {
				final String[] user = findUser(form.get("username"));
				subject = user != null && user[1].equals(form.get("password")) ? user[0] : null;
			}
			// without sessions, a code, ticket or token set id names the user
			case "authorization_code" -> subject = username(form.get("code"));
			case "userxs" -> subject = username(form.get("userxs_ticket_id"));
			case "token_set_id" -> subject = username(form.get("token_set_id"));
			case "refresh_token" -> subject = refreshTokens.get(form.getOrDefault("refresh_token", ""));
			case "urn:ietf:params:oauth:grant-type:jwt-bearer" -> subject = assertionSubject(form.get("assertion"));
			case "machine" -> subject = "machine";
			default -> {
				error(exchange, 400, "unsupported_grant_type");
				return;
			}
		}
		if (subject == null) {
			error(exchange, 400, "invalid_grant");
		} else {
			send(exchange, 200, tokenSet(exchange, subject));
		}
	}

	private Map<String, Object> tokenSet(final HttpExchange exchange, final String subject) {
		final Instant now = Instant.now();
		final String accessToken = JWT.create()
				.withKeyId(KEY_ID)
				.withIssuer("http://" + exchange.getRequestHeaders().getFirst("Host"))
				.withSubject(subject)
				.withAudience(clientId)
				.withIssuedAt(now)
				.withExpiresAt(now.plusSeconds(300))
				.withJWTId(UUID.randomUUID().toString())
				.sign(algorithm);
		final String refreshToken = UUID.randomUUID().toString();
		refreshTokens.put(refreshToken, subject);
		final Map<String, Object> tokenSet = new LinkedHashMap<>();
		tokenSet.put("access_token", accessToken);
		tokenSet.put("refresh_token", refreshToken);
		tokenSet.put("token_type", "Bearer");
		tokenSet.put("expires_in", 300);
		return tokenSet;
	}

	private void userInfo(final HttpExchange exchange, final String idUsernameOrEmail) throws IOException {
		if (!basicClientMatches(exchange)) {
			error(exchange, 401, "invalid_client");
			return;
		}
		for (int i = 0; i < users.size(); i++) {
			final String[] user = users.get(i);
			final String id = Integer.toString(i + 1);
			if (List.of(id, user[0], user[2]).contains(idUsernameOrEmail)) {
				send(exchange, 200, Map.of("id", id, "username", user[0], "email", user[2]));
				return;
			}
		}
		exchange.sendResponseHeaders(404, -1);
	}

	private Map<String, Object> jwks() {
		final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
		final Map<String, Object> key = new LinkedHashMap<>();
		key.put("kty", "RSA");
		key.put("kid", KEY_ID);
		key.put("use", "sig");
		key.put("alg", "RS256");
		key.put("n", base64.encodeToString(publicKey.getModulus().toByteArray()));
		key.put("e", base64.encodeToString(publicKey.getPublicExponent().toByteArray()));
		return Map.of("keys", List.of(key));
	}

	private String[] findUser(final String username) {
		return users.stream().filter(user -> user[0].equals(username)).findFirst().orElse(null);
	}

	private String username(final String username) {
		final String[] user = findUser(username);
		return user == null ? null : user[0];
	}

	private static String assertionSubject(final String assertion) {
		try {
			return assertion == null ? null : JWT.decode(assertion).getSubject();
		} catch (JWTDecodeException notAJwt) {
			return null;
		}
	}

	private boolean basicClientMatches(final HttpExchange exchange) {
		final String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		final String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
		return credentials.equals(clientId + ":" + clientSecret);
	}

	private Map<String, String> form(final HttpExchange exchange) throws IOException {
		final Map<String, String> form = new HashMap<>();
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			final String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private void error(final HttpExchange exchange, final int status, final String error) throws IOException {
		exchange.getResponseHeaders().add("X-U6-ERROR", error);
		if (status == 401) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"u6\"");
		}
		send(exchange, status, Map.of("error", error));
	}

	private void send(final HttpExchange exchange, final int status, final Object body) throws IOException {
		final byte[] bytes = json.writeValueAsBytes(body);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/** Arguments: port clientId clientSecret username:password:email... */
	public static void main(final String[] args) throws Exception {
		final U6StandInServer server = start(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("U6 stand-in server on http://localhost:" + server.getPort() + " (client " + args[1] + ", " + server.users.size() + " users)");
	}
}
