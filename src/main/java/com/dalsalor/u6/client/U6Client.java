/*
 * Declares what a sign-in client offers: login and logout URIs, token sets obtained through
 * several grants (authorization code, refresh token, bearer token, client credentials, token-set
 * id, ticket id, resource owner password, machine), JWT decoding, token revocation and user
 * look-up. Overloads of one operation differ only in which extra arguments the caller supplies.
 */
package com.dalsalor.u6.client;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Client of the U6 sign-in server: login and logout URIs, token sets by the OAuth grants, token verification,
 * revocation and user look-up.
 *
 */
public interface U6Client {

	URI getLoginUri(OauthGrant grant);

	URI getLoginUri(OauthGrant grant, @Nullable String state);

	URI getLoginUri(OauthGrant grant, @Nullable String state, boolean internal);

	URI getLoginUri(OauthGrant grant, @Nullable String state, String redirectUri);

	/**
	 * In the longest form, state, redirect URI and login hint may each be null.
	 */
	URI getLoginUri(OauthGrant grant, @Nullable String state, @Nullable String redirectUri, @Nullable String loginHint);

	URI getLogoutUri();

	TokenSet exchangeAuthorizationCode(String code);

	TokenSet exchangeAuthorizationCode(String code, boolean isInternal);

	TokenSet exchangeAuthorizationCode(String code, String redirectUri);

	TokenSet exchangeAuthorizationCode(String code, String redirectUri, boolean openUserXsSession);

	TokenSet exchangeAuthorizationCode(String code, String redirectUri, boolean openUserXsSession, String clientId);

	TokenSet refreshToken(String refreshToken);

	TokenSet refreshToken(String clientId, String refreshToken);

	TokenSet authorizeWithBearerToken(String accessToken);

	/**
	 * The no-argument form takes no credentials of its own, while the overload accepts an explicit
	 * id and secret.
	 */
	TokenSet authorizeWithClientCredentials();

	TokenSet authorizeWithClientCredentials(String clientId, String clientSecret);

	TokenSet authorizeWithTokenSetId(String tokenSetId);

	TokenSet authorizeWithUserXsTicketId(String userXsTicketId);

	TokenSet authorizeWithResourceOwnerCredentials(String username, String password);

	TokenSet authorizeAsMachine();

	JsonWebToken decodeJwt(String token, boolean ignoreExpiration);

	void revoke(String token, String tokenTypeHint);

	/**
	 * Marked Nullable, so callers must check the result before use.
	 */
	@Nullable
	UserInfo getUserInfo(String idUsernameOrEmail);

	void shutdown();

	U6CredentialProvider getU6CredentialProvider();
}
