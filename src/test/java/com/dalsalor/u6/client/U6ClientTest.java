/*
 * Runs each public U6Client operation against one U6StandInServer, started on a free port for the
 * whole class, using clients built by U6ClientBuilderImpl. Clients made through client() are
 * collected and shut down after each test. Most results are checked by decoding the access token
 * and reading its subject, which the server sets from the grant: the client id for client
 * credentials, the username for user grants and "machine" for the machine grant.
 */
package com.dalsalor.u6.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.dalsalor.u6.client.http.JsonHttpClientException;
import com.dalsalor.u6.client.internal.JwtCodec;
import com.dalsalor.u6.client.internal.U6ClientBuilderImpl;
import com.google.common.base.Ticker;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import u6stub.U6StandInServer;

/**
 * Every job of {@link U6Client}, built by {@link U6ClientBuilderImpl}, against the stand-in U6 server.
 *
 */
class U6ClientTest {

	/**
	 * Must match the client the server is started with, which it checks in Basic authentication
	 * and in the form's client_id.
	 */
	private static final String CLIENT_ID = "test-client";
	private static final String CLIENT_SECRET = "test-secret";

	private static U6StandInServer server;
	private static String u6Uri;

	private final List<U6Client> clients = new ArrayList<>();

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port. Users are given as username:password:email, so
		// alice gets id 1 and bob gets id 2.
		server = U6StandInServer.start(0, CLIENT_ID, CLIENT_SECRET, "alice:alice-pw:alice@example.com", "bob:bob-pw:bob@example.com");
		u6Uri = "http://localhost:" + server.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@AfterEach
	void shutdownClients() {
		clients.forEach(U6Client::shutdown);
	}

	/**
	 * Sets both redirect URIs. A false flag in getLoginUri and exchangeAuthorizationCode picks the
	 * external one, as loginAndLogoutUris and exchangesAuthorizationCodes show.
	 */
	private static U6ClientBuilder builder() {
		return new U6ClientBuilderImpl()
				.u6Uri(u6Uri + "/")
				.clientId(CLIENT_ID)
				.clientSecret(CLIENT_SECRET)
				.redirectUri("http://app.internal/callback")
				.redirectUriExternal("https://app.example.com/callback");
	}

	private U6Client client(final U6ClientBuilder builder) {
		final U6Client client = builder.build();
		clients.add(client);
		return client;
	}

	private static String subject(final U6Client client, final TokenSet tokens) {
		return client.decodeJwt(tokens.getAccessToken(), false).getSubject();
	}

	/**
	 * Signed with a fresh key under id foreign-key, which is not in the server's JWKS, for
	 * audience CLIENT_ID and valid for 300 seconds. The issuer is the caller's choice.
	 */
	private static String foreignToken(final String issuer, final String subject) throws Exception {
		final RSAKeyProvider keys = JwtCodecTest.newKeys("foreign-key");
		final Instant now = Instant.now();
		return new JwtCodec().encode(keys, "jti-1", subject, CLIENT_ID, issuer, now, now.plusSeconds(300));
	}

	@Test
	void buildsAStartedClientFromSettings() {
		final U6Client client = client(builder().apiVersion("1.4").maxConnections(4).clientName("test"));
		final JsonWebToken jwt = client.decodeJwt(client.authorizeWithClientCredentials().getAccessToken(), false);
		assertEquals(CLIENT_ID, jwt.getSubject());
		assertEquals(u6Uri, jwt.getIssuer());
	}

	@Test
	void builderRefusesMissingUriAndCacheDurationsOutOfBounds() {
		assertThrows(IllegalArgumentException.class, () -> new U6ClientBuilderImpl().clientId(CLIENT_ID).build());
		// The token-set cache refuses 31 minutes and 59 seconds, and the exchange cache refuses 61
		// minutes.
		assertThrows(IllegalArgumentException.class, () -> builder().tokenSetCacheDuration(Duration.ofMinutes(31)));
		assertThrows(IllegalArgumentException.class, () -> builder().tokenSetCacheDuration(Duration.ofSeconds(59)));
		assertThrows(IllegalArgumentException.class, () -> builder().tokenExchangeCacheDuration(Duration.ofMinutes(61)));
	}

	@Test
	void loginAndLogoutUris() {
		final U6Client client = client(builder().idpIdentifier("corp-idp"));
		// A null redirect falls back to the internal URI. State "a b&c" is form-encoded to
		// a+b%26c, the idp identifier and login hint follow, and @ becomes %40.
		final URI login = client.getLoginUri(OauthGrant.AUTHORIZATION_CODE, "a b&c", null, "alice@example.com");
		assertEquals(u6Uri + "/login?client_id=test-client&response_type=code&redirect_uri=http%3A%2F%2Fapp.internal%2Fcallback"
				+ "&state=a+b%26c&identifier=corp-idp&login_hint=alice%40example.com", login.toString());
		// The implicit grant asks for response_type=token, and false selects the external redirect
		// URI.
		final URI external = client.getLoginUri(OauthGrant.IMPLICIT, null, false);
		assertTrue(external.getRawQuery().contains("response_type=token&redirect_uri=https%3A%2F%2Fapp.example.com%2Fcallback"), external.toString());
		// An explicit redirect URI replaces the configured one.
		final URI explicit = client.getLoginUri(OauthGrant.AUTHORIZATION_CODE, "s", "http://other/cb");
		assertTrue(explicit.getRawQuery().contains("redirect_uri=http%3A%2F%2Fother%2Fcb&state=s"), explicit.toString());
		assertEquals(URI.create(u6Uri + "/logout?client_id=test-client"), client.getLogoutUri());
	}

	@Test
	void loginUriRefusesOtherGrantsAndMissingRedirect() {
		final U6Client client = client(builder());
		// JWT_BEARER is refused as a login grant.
		assertThrows(IllegalArgumentException.class, () -> client.getLoginUri(OauthGrant.JWT_BEARER));
		final U6Client noRedirect = client(new U6ClientBuilderImpl().u6Uri(u6Uri).clientId(CLIENT_ID));
		assertThrows(IllegalArgumentException.class, () -> noRedirect.getLoginUri(OauthGrant.AUTHORIZATION_CODE));
	}

	@Test
	void exchangesAuthorizationCodes() {
		final U6Client client = client(builder());
		// The server treats a code as the username, so the token's subject equals the code.
		assertEquals("alice", subject(client, client.exchangeAuthorizationCode("alice")));
		assertEquals("bob", subject(client, client.exchangeAuthorizationCode("bob", false)));
		assertEquals("alice", subject(client, client.exchangeAuthorizationCode("alice", "http://other/cb", true)));
		final JsonHttpClientException otherClient = assertThrows(JsonHttpClientException.class,
				() -> client.exchangeAuthorizationCode("alice", "http://other/cb", false, "unknown-client"));
		assertEquals("invalid_client", otherClient.getMessage());
		final U6Client noExternal = client(new U6ClientBuilderImpl().u6Uri(u6Uri).clientId(CLIENT_ID).redirectUri("http://app/cb"));
		// False asks for the external redirect URI, which this builder never set.
		assertThrows(IllegalArgumentException.class, () -> noExternal.exchangeAuthorizationCode("alice", false));
	}

	@Test
	void refreshesUntilTheRefreshTokenIsRevoked() {
		final U6Client client = client(builder());
		final TokenSet tokens = client.authorizeWithResourceOwnerCredentials("bob", "bob-pw");
		// The same refresh token works repeatedly because the server keeps it until it is revoked.
		assertEquals("bob", subject(client, client.refreshToken(tokens.getRefreshToken())));
		assertEquals("bob", subject(client, client.refreshToken(CLIENT_ID, tokens.getRefreshToken())));
		client.revoke(tokens.getRefreshToken(), "refresh_token");
		final JsonHttpClientException revoked = assertThrows(JsonHttpClientException.class, () -> client.refreshToken(tokens.getRefreshToken()));
		// After revocation the server no longer knows the token and answers 400 invalid_grant.
		assertEquals(400, revoked.getResponseCode());
		assertEquals("invalid_grant", revoked.getMessage());
	}

	@Test
	void clientCredentialsGrantAndWrongSecret() {
		final U6Client client = client(builder());
		assertEquals(CLIENT_ID, subject(client, client.authorizeWithClientCredentials(CLIENT_ID, CLIENT_SECRET)));
		final JsonHttpClientException wrong = assertThrows(JsonHttpClientException.class,
				() -> client.authorizeWithClientCredentials(CLIENT_ID, "wrong-secret"));
		assertEquals(401, wrong.getResponseCode());
		assertEquals("invalid_client", wrong.getMessage());
	}

	@Test
	void resourceOwnerPasswordGrant() {
		final U6Client client = client(builder());
		assertEquals("alice", subject(client, client.authorizeWithResourceOwnerCredentials("alice", "alice-pw")));
		// A wrong password gives a 400 invalid_grant from the server, but only the exception type
		// is checked.
		assertThrows(JsonHttpClientException.class, () -> client.authorizeWithResourceOwnerCredentials("alice", "bob-pw"));
	}

	@Test
	void bearerTokenGrantRefusesABlankToken() throws Exception {
		final U6Client client = client(builder());
		// The server reads only the assertion's subject, so a token from another issuer and key is
		// accepted.
		assertEquals("carol", subject(client, client.authorizeWithBearerToken(foreignToken("http://other-issuer", "carol"))));
		// A blank assertion is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> client.authorizeWithBearerToken(" "));
	}

	@Test
	void tokenSetIdIsCachedUntilTheCacheDurationLessAMinute() {
		// A Ticker over this array lets the test move the cache's time by hand instead of
		// sleeping.
		final long[] nanos = {0};
		final Ticker ticker = new Ticker() {
			@Override
			public long read() {
				return nanos[0];
			}
		};
		final U6Client client = client(new U6ClientBuilderImpl().ticker(ticker).u6Uri(u6Uri).clientId(CLIENT_ID)
				.tokenSetCacheDuration(Duration.ofMinutes(2)));
		final TokenSet first = client.authorizeWithTokenSetId("bob");
		assertEquals("bob", subject(client, first));
		assertSame(first, client.authorizeWithTokenSetId("bob"));
		nanos[0] += Duration.ofSeconds(61).toNanos();
		assertNotSame(first, client.authorizeWithTokenSetId("bob"));
	}

	@Test
	void userXsTicketAndMachineGrants() {
		final U6Client client = client(builder());
		assertEquals("alice", subject(client, client.authorizeWithUserXsTicketId("alice")));
		assertEquals("machine", subject(client, client.authorizeAsMachine()));
	}

	@Test
	void decodeHonoursTheBuildersClockUnlessExpirationIsIgnored() {
		final String token = client(builder()).authorizeWithResourceOwnerCredentials("alice", "alice-pw").getAccessToken();
		// The server's tokens last 300 seconds, so a clock 11 minutes ahead sees this token as
		// expired.
		final U6Client later = client(builder().clock(Clock.offset(Clock.systemUTC(), Duration.ofMinutes(11))));
		assertThrows(IllegalArgumentException.class, () -> later.decodeJwt(token, false));
		assertEquals("alice", later.decodeJwt(token, true).getSubject());
	}

	@Test
	void decodeRefusesAnotherKeyAndExchangesAnotherIssuersToken() throws Exception {
		final U6Client client = client(builder());
		// This token has the same issuer as the server but is signed with a foreign key, so
		// decoding must fail.
		final String forged = foreignToken(u6Uri, "alice");
		assertThrows(RuntimeException.class, () -> client.decodeJwt(forged, false));
		final String foreign = foreignToken("http://other-issuer", "carol");
		// A token from another issuer is exchanged at the server. The result keeps the subject but
		// carries the server's issuer, and a second decode returns the cached instance.
		final JsonWebToken exchanged = client.decodeJwt(foreign, false);
		assertEquals("carol", exchanged.getSubject());
		assertEquals(u6Uri, exchanged.getIssuer());
		assertSame(exchanged, client.decodeJwt(foreign, false));
	}

	@Test
	void looksUsersUp() {
		final U6Client client = client(builder());
		assertEquals("bob@example.com", client.getUserInfo("bob").getEmail());
		assertEquals("alice", client.getUserInfo("alice@example.com").getUsername());
		// An unknown user gives null rather than an exception, and the server answers 404.
		assertNull(client.getUserInfo("nobody"));
		assertNull(client.getUserInfo("no body"));
	}

	@Test
	void ownCredentialProviderIsReadOnEveryCall() {
		final AtomicReference<U6Credential> credential = new AtomicReference<>(new U6Credential(CLIENT_ID, CLIENT_SECRET));
		// The reference lets the test rotate the secret after the client is built.
		final U6CredentialProvider provider = credential::get;
		final U6Client client = client(new U6ClientBuilderImpl().u6Uri(u6Uri).credentialProvider(provider));
		assertSame(provider, client.getU6CredentialProvider());
		assertEquals(CLIENT_ID, subject(client, client.authorizeWithClientCredentials()));
		credential.set(new U6Credential(CLIENT_ID, "rotated-away"));
		// The next call reads the rotated secret, and the server refuses it.
		assertThrows(JsonHttpClientException.class, client::authorizeWithClientCredentials);
	}

	@Test
	void shutdownStopsTheHttpClient() {
		// Built without client() so the after-each hook does not shut it down a second time.
		final U6Client client = builder().build();
		client.shutdown();
		assertThrows(RuntimeException.class, client::authorizeAsMachine);
	}
}
