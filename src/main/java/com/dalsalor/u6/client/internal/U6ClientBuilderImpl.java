/*
 * Collects U6 client settings through fluent setters that each return this builder, validating
 * some values as they are set. build then fills in defaults, creates and starts the JSON HTTP
 * client through the factory, and passes everything to U6ClientImpl. Only u6Uri is required. build
 * can be called more than once, and each call creates and starts a new HTTP client.
 */
package com.dalsalor.u6.client.internal;

import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Ticker;
import com.dalsalor.u6.client.U6Client;
import com.dalsalor.u6.client.U6ClientBuilder;
import com.dalsalor.u6.client.U6CredentialProvider;
import com.dalsalor.u6.client.http.JsonHttpClient;
import com.dalsalor.u6.client.http.JsonHttpClientFactory;
import com.dalsalor.u6.client.utils.AssertionUtils;
import com.dalsalor.u6.client.utils.ObjectUtils;

import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * Constructs {@link U6Client}
 *
 */
public class U6ClientBuilderImpl implements U6ClientBuilder {

    /**
     * Stored without a trailing slash; build fails if it is still unset or blank.
     */
    private String u6Uri;
    private String clientId;
    private String clientSecret;
    private String idpIdentifier;
    private String redirectUri;
    private String redirectUriExternal;
    /**
     * Null means build uses 50 connections per destination.
     */
    private Integer maxConnections;
    private JsonHttpClientFactory clientFactory = new JsonHttpClientFactory();
    private Clock clock;
    /**
     * Null falls back to 30 minutes in build; when set, its whole-minute value is checked against
     * 1 to 30.
     */
    private Duration tokenSetCacheDuration;
    /**
     * Null falls back to 55 minutes in build; when set, its whole-minute value is checked against
     * 1 to 60.
     */
    private Duration tokenExchangeCacheDuration;
    /**
     * Turns on both redirect following and trusting all certificates in the HTTP client.
     */
    private boolean devMode;
    private String apiVersion = "1.4";
    private RSAKeyProvider serverKeys;
    private Executor executor;
    /**
     * Null or non-positive values let the factory pick half the processors, at least one.
     */
    private Integer selectors;
    private Ticker ticker;

    public U6ClientBuilderImpl() {
    }

    @Override
    public U6ClientBuilder u6Uri(String u6Uri) {
        // Removes a single trailing slash: a/b/ becomes a/b, while a/b// keeps one slash as a/b/.
        if (u6Uri.endsWith("/")) {
            u6Uri = u6Uri.substring(0, u6Uri.length() - 1);
        }
        this.u6Uri = u6Uri;
        return this;
    }

    @Override
    public U6ClientBuilder clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    @Override
    public U6ClientBuilder clientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    @Override
    public U6ClientBuilder credentialProvider(U6CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
        return this;
    }

    @Override
    public U6ClientBuilder redirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    @Override
    public U6ClientBuilder redirectUriExternal(String redirectUri) {
        this.redirectUriExternal = redirectUri;
        return this;
    }

    @Override
    public U6ClientBuilder idpIdentifier(String idpIdentifier) {
        this.idpIdentifier = idpIdentifier;
        return this;
    }

    @Override
    public U6ClientBuilder maxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
        return this;
    }

    @Override
    public U6ClientBuilder clock(Clock clock) {
        this.clock = clock;
        return this;
    }

    @Override
    public U6ClientBuilder tokenSetCacheDuration(Duration tokenSetCacheDuration) {
        // toMinutes truncates, so 90 seconds counts as 1 minute and 59 seconds as 0, which fails
        // the check; the cast to int happens before validation.
        final int minutes = (int) tokenSetCacheDuration.toMinutes();
        AssertionUtils.between(minutes, 1, 30, "tokenSetCacheDuration in minutes");
        this.tokenSetCacheDuration = tokenSetCacheDuration;
        return this;
    }

    @Override
    public U6ClientBuilder tokenExchangeCacheDuration(Duration tokenExchangeCacheDuration) {
        final int minutes = (int) tokenExchangeCacheDuration.toMinutes();
        AssertionUtils.between(minutes, 1, 60, "tokenExchangeCacheDuration in minutes");
        this.tokenExchangeCacheDuration = tokenExchangeCacheDuration;
        return this;
    }

    @Override
    public U6ClientBuilder devMode(boolean devMode) {
        this.devMode = devMode;
        return this;
    }

    @Override
    public U6ClientBuilder apiVersion(String apiVersion) {
        this.apiVersion = AssertionUtils.notNullf(apiVersion, "apiVersion cannot be null");
        return this;
    }

    @Override
    public U6ClientBuilder executor(final Executor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public U6ClientBuilder selectors(final int selectors) {
        this.selectors = selectors;
        return this;
    }

    @Override
    public U6ClientBuilder clientName(String clientName) {
        this.clientName = clientName;
        return this;
    }

    /**
     * Not an interface override, so it is reachable only through this class type; null makes build
     * use Guava's system ticker.
     */
    public U6ClientBuilder ticker(final Ticker ticker) {
        this.ticker = ticker;
        return this;
    }
    
    private String clientName;
    private U6CredentialProvider credentialProvider;

    @Override
    public U6Client build() {
        AssertionUtils.notBlankf(this.u6Uri, "You must set the U6 server URI 'u6Uri'");
        final Integer maxConnectionSafe = ObjectUtils.nvl(maxConnections, 50);
        // devMode is passed twice, for followRedirects and for allowUntrustedCertificates, and no
        // cookie store is used.
        final JsonHttpClient client = clientFactory.createClient(
        		new ObjectMapper(),
        		maxConnectionSafe,
                devMode,
                devMode,
                null,
                executor,
                selectors,
                clientName);
        final Ticker theTicker = ObjectUtils.nvl(ticker, Ticker.systemTicker());
    	// Redirect URIs are parsed only when set; a malformed string makes URI.create throw
    	// IllegalArgumentException here.
    	final URI redirectUri = this.redirectUri == null ? null : URI.create(this.redirectUri);
    	final URI redirectUriExternal = this.redirectUriExternal == null ? null : URI.create(this.redirectUriExternal);
        final Duration tokenSetCacheDuration = ObjectUtils.nvl(this.tokenSetCacheDuration, () -> Duration.ofMinutes(30));
        final Duration tokenExchangeCacheDuration = ObjectUtils.nvl(this.tokenExchangeCacheDuration, () -> Duration.ofMinutes(55));
        // Values without defaults, such as clientId, clientSecret, clock, idpIdentifier,
        // serverKeys and credentialProvider, are passed on even when null.
        return new U6ClientImpl(URI.create(u6Uri), clientId, redirectUri, redirectUriExternal, idpIdentifier, clock,
                client, clientSecret, theTicker, tokenSetCacheDuration, apiVersion, tokenExchangeCacheDuration, serverKeys,
                credentialProvider);
    }

    /**
     * Package-private, so only code in this package can replace the factory used by build.
     */
    U6ClientBuilder clientFactory(JsonHttpClientFactory clientFactory) {
        this.clientFactory = clientFactory;
        return this;
    }

    public U6ClientBuilder serverKeys(RSAKeyProvider serverKeys) {
        this.serverKeys = serverKeys;
        return this;
    }

    public String getU6Uri() {
        return u6Uri;
    }
}
