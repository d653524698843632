/*
 * Builds verification-only RSA key providers that look up public keys by key id from a JWKS
 * endpoint through a cache. The private-key methods throw UnsupportedOperationException, so the
 * result cannot sign tokens.
 */
package com.dalsalor.u6.client.internal;

import com.auth0.jwk.GuavaCachedJwkProvider;
import com.auth0.jwk.UrlJwkProvider;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.dalsalor.u6.client.utils.ExceptionUtils;

import java.net.URI;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Service to provide RSA public keys for given key ids, backed by a cached JWK provider.
 *
 */
public interface KeyProviders {

    static RSAKeyProvider createRsaKeyProvider(final GuavaCachedJwkProvider cachedJwkProvider) {
        return new RSAKeyProvider() {
            @Override
            public RSAPublicKey getPublicKeyById(String keyId) {
                return ExceptionUtils.uncheckedR(() -> (RSAPublicKey) cachedJwkProvider.get(keyId).getPublicKey());
            }

            @Override
            public RSAPrivateKey getPrivateKey() {
                // Any attempt to sign with this provider fails here, as only verification is
                // supported.
                throw new UnsupportedOperationException();
            }

            @Override
            public String getPrivateKeyId() {
                throw new UnsupportedOperationException();
            }
        };
    }

    static RSAKeyProvider createRsaKeyProvider(final URI jwksUri, Duration publicKeyCacheDuration) {
        final UrlJwkProvider jwkProvider = ExceptionUtils.uncheckedR(() -> new UrlJwkProvider(jwksUri.toURL()));
        final long cacheDurationMs = publicKeyCacheDuration.toMillis();
        // Caches at most 100 keys, each kept for the given duration in milliseconds; toMillis
        // truncates, so a duration under one millisecond becomes 0.
        final GuavaCachedJwkProvider cachedJwkProvider = new GuavaCachedJwkProvider(jwkProvider, 100, cacheDurationMs, TimeUnit.MILLISECONDS);
        return createRsaKeyProvider(cachedJwkProvider);
    }
}
