/*
 * Implements the client for an OAuth-style authorization server. It builds login and logout URIs,
 * posts token requests for several grants, decodes JWTs, revokes tokens and looks up user info.
 * Every request goes through the shared JsonHttpClient, with paths resolved against serverUri. The
 * client id and secret are read from the credential provider on each call rather than stored here.
 * Two Guava loading caches sit in front of the token endpoint: one keyed by token set id, and one
 * keyed by foreign access tokens, which it exchanges for this server's tokens and decodes.
 * decodeJwt chooses between direct decoding and that exchange cache by the token's issuer.
 */
package com.dalsalor.u6.client.internal;

import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.net.UrlEscapers;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.dalsalor.u6.client.JsonWebToken;
import com.dalsalor.u6.client.OauthGrant;
import com.dalsalor.u6.client.TokenSet;
import com.dalsalor.u6.client.U6Client;
import com.dalsalor.u6.client.U6Credential;
import com.dalsalor.u6.client.U6CredentialProvider;
import com.dalsalor.u6.client.U6CredentialProviderImpl;
import com.dalsalor.u6.client.UserInfo;
import com.dalsalor.u6.client.http.JsonHttpClient;
import com.dalsalor.u6.client.http.JsonHttpClientException;
import com.dalsalor.u6.client.utils.AssertionUtils;
import com.dalsalor.u6.client.utils.AuthorizationHeader;
import com.dalsalor.u6.client.utils.IoUtils;
import com.dalsalor.u6.client.utils.ObjectUtils;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Package-private; every field is final and set once in the constructor.
 */
class U6ClientImpl implements U6Client {

  /**
   * Resolved against serverUri only when the constructor receives no key provider.
   */
  private static final String U6_WELL_KNOWN_JWKS_PATH = "/.well-known/jwks.json";

  private final JsonHttpClient restClient;

  private final URI serverUri;

  private final URI redirectUri;

  /**
   * Chosen instead of redirectUri when callers pass internal or isInternal as false.
   */
  private final URI redirectUriExternal;

  //identity provider identifier, passed to the login page when set
  private final String idpIdentifier;

  private final JwtCodec jwtCodec;

  /**
   * Token sets keyed by token set id, filled by the loader built in the constructor.
   */
  private final LoadingCache<String, TokenSet> tokenSetLoadingCache;

  private final String oauthTokenPath;

  private final String userInfoPath;

  private final String revokePath;

  /**
   * serverUri with one trailing slash removed, compared with a token's issuer in decodeJwt.
   */
  private final String issuer;

  private final RSAKeyProvider serverKeys;

  /**
   * Keyed by a foreign access token; the values are already-decoded tokens issued by this server.
   */
  private final LoadingCache<String, JsonWebToken> externalTokenExchangeCache;

  /**
   * Queried through getCredentials at each use rather than copied, so every request sees what the
   * provider returns at that moment.
   */
  private final U6CredentialProvider credentialProvider;

  /**
   * serverUri is the only argument checked for null here. A null clock, credential provider or key
   * provider is replaced by a default.
   */
  U6ClientImpl(final URI serverUri, final String clientId, final URI redirectUri, final URI redirectUriExternal, final String idpIdentifier,
               @Nullable final Clock clock, final JsonHttpClient restClient, final String clientSecret,
               final Ticker ticker, final Duration tokenSetCacheDuration,
               final String apiVersion, final Duration tokenExchangeCacheDuration,
               @Nullable final RSAKeyProvider optionalServerKeys,
               final U6CredentialProvider u6CredentialProvider) {

    this.serverUri = AssertionUtils.notNull(serverUri, "serverUri");
    this.redirectUri = redirectUri;
    this.redirectUriExternal = redirectUriExternal;
    this.idpIdentifier = idpIdentifier;
    this.restClient = restClient;

    final Clock effectiveClock = ObjectUtils.nvl(clock, Clock.systemUTC());

    this.jwtCodec = new JwtCodec(effectiveClock);

    // apiVersion is spliced in verbatim, so "v2" gives "/oauth/v2/token". The revoke path carries
    // no version.
    this.oauthTokenPath = "/oauth/" + apiVersion + "/token";
    this.userInfoPath = "/oauth/" + apiVersion + "/userinfo";
    this.revokePath = "/oauth/revoke";

    //create credentials provider with given credentials if none provided
    this.credentialProvider = Objects.requireNonNullElseGet(u6CredentialProvider,
        () -> new U6CredentialProviderImpl(new U6Credential(clientId, clientSecret)));

    this.issuer = serverUri.toString().replaceAll("/$", "");

    // A 10-minute duration gives entries that live 9 minutes. One minute gives zero, so entries
    // expire at once. Anything shorter is negative, which Guava's expireAfterWrite rejects with
    // IllegalArgumentException.
    final Duration cachedTokenSetExpiresAfter = tokenSetCacheDuration.minusMinutes(1); //should expire at least 1 minute before actual expiration
    // Holds at most 50,000 entries. Expiry is measured with the injected ticker, not the system
    // clock.
    this.tokenSetLoadingCache = CacheBuilder.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(cachedTokenSetExpiresAfter)
            .ticker(ticker)
            .build(new CacheLoader<>() {

              @Override
              public TokenSet load(@Nonnull final String tokenSetId) {
                final URI target = serverUri.resolve(oauthTokenPath);
                return restClient.post(
                        target,
                        null,
                        TokenSet.class,
                        "grant_type", "token_set_id",
                        "token_set_id", tokenSetId,
                        "client_id", credentialProvider.getCredentials().getClientId());
              }

            });

    // Without supplied keys, a provider is built from the server's JWKS document with a 12-hour
    // duration.
    if (optionalServerKeys == null) {
      this.serverKeys = KeyProviders.createRsaKeyProvider(serverUri.resolve(U6_WELL_KNOWN_JWKS_PATH), Duration.of(12, ChronoUnit.HOURS));
    } else {
      this.serverKeys = optionalServerKeys;
    }

    final Duration cachedTokenExchangeExpiresAfter = tokenExchangeCacheDuration.minusMinutes(1); //should expire at least 1 minute before actual expiration
    this.externalTokenExchangeCache = CacheBuilder.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(cachedTokenExchangeExpiresAfter)
            .ticker(ticker)
            .build(new CacheLoader<>() {

              @Override
              public JsonWebToken load(@Nonnull final String accessToken) {
                final URI target = serverUri.resolve(oauthTokenPath);
                final TokenSet tokens = restClient.post(
                        target,
                        null,
                        TokenSet.class,
                        "grant_type", OauthGrant.JWT_BEARER.getName(),
                        "assertion", accessToken,
                        "client_id", credentialProvider.getCredentials().getClientId());

                final String exchangedAccessToken = tokens.getAccessToken();
                // The cached value is the decoded token, so its cache lifetime follows
                // tokenExchangeCacheDuration, not the token's own expiry claim.
                return jwtCodec.decode(serverKeys, exchangedAccessToken);
              }

            });

  }

  @Override
  public URI getLoginUri(final OauthGrant grant) {
    return getLoginUri(grant, null);
  }

  @Override
  public URI getLoginUri(final OauthGrant grant, @Nullable final String state) {
    // Uses the default redirectUri.
    return getLoginUri(grant, state, null, redirectUri);
  }

  @Override
  public URI getLoginUri(final OauthGrant grant, @Nullable final String state, final boolean internal) {
    // internal selects redirectUri; otherwise redirectUriExternal is used, which may be null and
    // then fails the check in the private builder.
    return getLoginUri(grant, state, null, internal ? redirectUri : redirectUriExternal);
  }

  @Override
  public URI getLoginUri(final OauthGrant grant, @Nullable final String state, final String redirectUri) {
    // URI.create throws IllegalArgumentException for a malformed string and NullPointerException
    // for null.
    return getLoginUri(grant, state, null, URI.create(redirectUri));
  }

  @Override
  public URI getLoginUri(final OauthGrant grant, @Nullable final String state, @Nullable final String redirectUri, @Nullable final String loginHint) {
    // A null redirectUri string falls back to the configured redirectUri instead of failing.
    return getLoginUri(grant, state, loginHint, redirectUri != null ? URI.create(redirectUri) : this.redirectUri);
  }

  /**
   * Asserts that the client id and redirect URI are present and that grant is IMPLICIT or
   * AUTHORIZATION_CODE, before any text is built.
   */
  private URI getLoginUri(
          final OauthGrant grant,
          @Nullable final String state,
          @Nullable final String loginHint,
          final URI redirectUri) {

    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notNullf(redirectUri, "Property 'redirectUri' must be set for this grant");
    AssertionUtils.in("grant", grant, OauthGrant.IMPLICIT, OauthGrant.AUTHORIZATION_CODE);

    final String clientUri = redirectUri.toString();
    final String responseType = getResponseType(grant);

    final StringBuilder path = new StringBuilder("/login")
            .append("?client_id=").append(credentialProvider.getCredentials().getClientId())
            .append("&response_type=").append(responseType)
            .append("&redirect_uri=").append(IoUtils.urlEncode(clientUri));

    if (state != null) {
      path.append("&state=").append(IoUtils.urlEncode(state));
    }
    if (idpIdentifier != null) {
      path.append("&identifier=").append(idpIdentifier);
    }
    if (loginHint != null) {
      path.append("&login_hint=").append(IoUtils.urlEncode(loginHint));
    }

    // The leading "/" makes resolve drop any path in serverUri, so the result is
    // "<scheme>://<host>/login?...".
    return serverUri.resolve(path.toString());
  }

  @Override
  public URI getLogoutUri() {
    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set.");

    // Only client_id is sent, and it is not encoded.
    final StringBuilder path = new StringBuilder("/logout")
            .append("?client_id=").append(credentialProvider.getCredentials().getClientId());

    return serverUri.resolve(path.toString());
  }

  @Override
  public TokenSet exchangeAuthorizationCode(final String code) {
    // Always uses the default redirectUri and does not ask for a session.
    return exchangeAuthorizationCode(code, redirectUri, false, credentialProvider.getCredentials().getClientId());
  }

  @Override
  public TokenSet exchangeAuthorizationCode(final String code, final boolean isInternal) {
    return exchangeAuthorizationCode(code, isInternal ? redirectUri : redirectUriExternal, false, credentialProvider.getCredentials().getClientId());
  }

  @Override
  public TokenSet exchangeAuthorizationCode(final String code, final String redirectUri) {
    return exchangeAuthorizationCode(code, redirectUri, false);
  }

  @Override
  public TokenSet exchangeAuthorizationCode(final String code, final String redirectUri, final boolean openUserXsSession) {
    return exchangeAuthorizationCode(code, redirectUri, openUserXsSession, credentialProvider.getCredentials().getClientId());
  }

  @Override
  public TokenSet exchangeAuthorizationCode(final String code, final String redirectUri, final boolean openUserXsSession, final String clientId) {
    return exchangeAuthorizationCode(code, URI.create(redirectUri), openUserXsSession, clientId);
  }

  /**
   * Sends open_userxs_session as the text "true" or "false". No Authorization header is sent; the
   * client is identified only by client_id.
   */
  private TokenSet exchangeAuthorizationCode(final String code, final URI redirectUri, final boolean openUserXsSession, final String clientId) {
    AssertionUtils.notNullf(clientId, "Property 'clientId' must be set for this grant");
    AssertionUtils.notNullf(redirectUri, "Property 'redirectUri' must be set for this grant");

    final URI target = serverUri.resolve(oauthTokenPath);
    return restClient.post(
            target,
            null,
            TokenSet.class,
            "grant_type", "authorization_code",
            "client_id", clientId,
            "code", code,
            "redirect_uri", redirectUri.toString(),
            "open_userxs_session", Boolean.toString(openUserXsSession));
  }

  @Override
  public TokenSet refreshToken(final String refreshToken) {
    // The configured client id is checked for null in the overload below.
    return refreshToken(credentialProvider.getCredentials().getClientId(), refreshToken);
  }

  @Override
  public TokenSet refreshToken(final String clientId, final String refreshToken) {
    AssertionUtils.notNullf(clientId, "Property 'clientId' must be set for this grant");

    final URI target = serverUri.resolve(oauthTokenPath);
    return restClient.post(
            target,
            null,
            TokenSet.class,
            "grant_type", "refresh_token",
            "refresh_token", refreshToken,
            "client_id", clientId);
  }

  @Override
  public TokenSet authorizeWithBearerToken(final String accessToken) {
    // Checks for blank values here, where most other grants check only for null.
    AssertionUtils.notBlankf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notBlankf(accessToken, "Parameter 'accessToken' cannot be blank");
    final URI target = serverUri.resolve(oauthTokenPath);
    // Sends the same request as the exchange-cache loader but returns the token set uncached and
    // undecoded.
    return restClient.post(
            target,
            null,
            TokenSet.class,
            "grant_type", OauthGrant.JWT_BEARER.getName(),
            "assertion", accessToken,
            "client_id", credentialProvider.getCredentials().getClientId());
  }

  @Override
  public TokenSet authorizeWithClientCredentials() {

    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientSecret(), "Property 'clientSecret' must be set for this grant");

    // The provider is queried again after the checks, so the values passed on are fresh reads, not
    // the ones just checked.
    return authorizeWithClientCredentials(credentialProvider.getCredentials().getClientId(), credentialProvider.getCredentials().getClientSecret());
  }

  @Override
  public TokenSet authorizeWithClientCredentials(final String clientId, final String clientSecret) {

    AssertionUtils.notNull(clientId, "clientId");
    AssertionUtils.notNull(clientSecret, "clientSecret");

    final URI target = serverUri.resolve(oauthTokenPath);
    final AuthorizationHeader authHeader = AuthorizationHeader.fromClientCredentials(clientId, clientSecret);
    // Credentials travel only in the Basic header; the body holds no client_id, and the scope is
    // fixed to openid.
    return restClient.post(
            target,
            authHeader.getBasicHeader(),
            TokenSet.class,
            "grant_type", "client_credentials",
            "scope", "openid");
  }

  @Override
  public TokenSet authorizeWithTokenSetId(final String tokenSetId) {

    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notBlankf(tokenSetId, "Parameter 'tokenSetId' cannot be blank");

    try {
      // getUnchecked wraps loader failures in UncheckedExecutionException. Guava does not cache a
      // failed load, so the next call for the same id tries the server again.
      return tokenSetLoadingCache.getUnchecked(tokenSetId);
    } catch (UncheckedExecutionException unchecked) {
      final Throwable cause = unchecked.getCause();
      // Unwrapping lets callers catch a JsonHttpClientException or other runtime failure directly.
      // A checked cause stays wrapped.
      if (cause instanceof RuntimeException) { //do not throw UncheckedExecutionException to api user, since its not an actual cause
        throw (RuntimeException) cause;
      }
      throw unchecked;
    }
  }

  @Override
  public TokenSet authorizeWithUserXsTicketId(final String userXsTicketId) {

    AssertionUtils.notNullf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notBlankf(userXsTicketId, "Parameter 'userXsTicketId' cannot be blank");

    final URI target = serverUri.resolve(oauthTokenPath);
    // Uncached: each call posts a userxs grant with the ticket id and client_id.
    return restClient.post(
            target,
            null,
            TokenSet.class,
            "grant_type", "userxs",
            "userxs_ticket_id", userXsTicketId,
            "client_id", credentialProvider.getCredentials().getClientId());
  }

  @Override
  public TokenSet authorizeWithResourceOwnerCredentials(final String username, final String password) {

    AssertionUtils.notBlankf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this grant");
    AssertionUtils.notBlankf(credentialProvider.getCredentials().getClientSecret(), "Property 'clientSecret' must be set for this grant");

    AssertionUtils.notBlankf(username, "Parameter 'username' cannot be blank");
    AssertionUtils.notBlankf(password, "Parameter 'password' cannot be blank");

    // Password grant: client credentials go in the Basic header, and the user's name and password
    // go in the body.
    final AuthorizationHeader authHeader = AuthorizationHeader.fromClientCredentials(credentialProvider.getCredentials().getClientId(), credentialProvider.getCredentials().getClientSecret());
    final URI target = serverUri.resolve(oauthTokenPath);
    return restClient.post(
            target,
            authHeader.getBasicHeader(),
            TokenSet.class,
            "grant_type", "password",
            "username", username,
            "password", password);
  }

  @Override
  public TokenSet authorizeAsMachine() {
    // Sends only the grant type, with no client id, secret or header.
    final URI target = serverUri.resolve(oauthTokenPath);
    return restClient.post(
            target,
            null,
            TokenSet.class,
            "grant_type", "machine");
  }

  /**
   * Decodes tokens of this server directly; tokens of other issuers are exchanged first.
   */
  @Override
  public JsonWebToken decodeJwt(final String token, final boolean ignoreExpiration) {
    // peekIssuer only reads the iss claim; the token's signature is checked later by decode or by
    // the exchange.
    final String issuer = jwtCodec.peekIssuer(token);
    final JsonWebToken jwt;

    if (this.issuer.startsWith(issuer)) {
      jwt = jwtCodec.decode(serverKeys, token, ignoreExpiration);
    } else {
      // This path ignores ignoreExpiration. Loader failures surface as
      // UncheckedExecutionException, because nothing here unwraps them.
      jwt = this.externalTokenExchangeCache.getUnchecked(token);
    }

    return jwt;
  }

  @Override
  public void revoke(final String token, final String tokenTypeHint) {

    // Unversioned path, no Authorization header and no response type; the server's reply is not
    // returned.
    final URI target = serverUri.resolve(revokePath);
    restClient.post(
            target,
            null,
            null,
            "token", token,
            "token_type_hint", tokenTypeHint);
  }

  @Override
  @Nullable
  public UserInfo getUserInfo(final String idUsernameOrEmail) {
    AssertionUtils.notBlankf(credentialProvider.getCredentials().getClientId(), "Property 'clientId' must be set for this action");
    AssertionUtils.notBlankf(credentialProvider.getCredentials().getClientSecret(), "Property 'clientSecret' must be set for this action");

    final AuthorizationHeader authHeader = AuthorizationHeader.fromClientCredentials(credentialProvider.getCredentials().getClientId(), credentialProvider.getCredentials().getClientSecret());
    // A path-segment escaper encodes "/", "?" and "#", so the value stays one segment, but it
    // leaves dots untouched.
    final String segment = UrlEscapers.urlPathSegmentEscaper().escape(idUsernameOrEmail);
    // "." or ".." on their own would be dot-segments that URI.resolve normalizes away; turning
    // them into "%2E" or "%2E%2E" keeps them as literal values.
    final URI target = serverUri.resolve(userInfoPath + "/" + (segment.matches("\\.{1,2}") ? segment.replace(".", "%2E") : segment));
    try {
      return restClient.get(target, authHeader.getBasicHeader(), UserInfo.class);
    } catch (JsonHttpClientException jsonEx) {
      // A 404 means no such user and becomes null. Any other failure status is rethrown.
      if (jsonEx.getResponseCode() == 404) {
        return null;
      }
      throw jsonEx;
    }
  }


  @Override
  public void shutdown() {
    // Only the HTTP client is shut down; both caches keep their entries.
    restClient.shutdown();
  }

  @Override
  public U6CredentialProvider getU6CredentialProvider() {
    return credentialProvider;
  }

  /**
   * Package-private mapping to the response_type query value. It returns null for a null grant and
   * for any grant other than the two handled, which getLoginUri rejects before calling it.
   */
  String getResponseType(final OauthGrant grant) {

    if (grant == null) {
      return null;
    }

    switch (grant) {
      case AUTHORIZATION_CODE:
        return "code";
      case IMPLICIT:
        return "token";
      default:
        return null;
    }
  }

}
