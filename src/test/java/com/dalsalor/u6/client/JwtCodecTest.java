/*
 * Tests that JwtCodec round-trips a signed JWT. newKeys makes an RSA provider, and encode signs a
 * token with an id, subject, audience, issuer, a one-minute lifetime and three extra claims.
 * peekIssuer then reads the issuer without a key, and decode checks the token with the same
 * provider and exposes its claims.
 */
package com.dalsalor.u6.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.dalsalor.u6.client.internal.JwtCodec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * {@link JwtCodec} signs a JWT with scalar and list claims and reads it back.
 *
 */
class JwtCodecTest {

	/** A new RSA key pair that signs with the given key id and verifies only that id. */
	static RSAKeyProvider newKeys(final String keyId) throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		final KeyPair keyPair = generator.generateKeyPair();
		return new RSAKeyProvider() {
			@Override
			public RSAPublicKey getPublicKeyById(final String id) {
				// Any other key id gives null, so a public key is found only for tokens whose
				// header names this key id.
				return keyId.equals(id) ? (RSAPublicKey) keyPair.getPublic() : null;
			}

			@Override
			public RSAPrivateKey getPrivateKey() {
				return (RSAPrivateKey) keyPair.getPrivate();
			}

			@Override
			public String getPrivateKeyId() {
				return keyId;
			}
		};
	}

	@Test
	void signsPeeksAndReadsBackScalarAndListClaims() throws Exception {
		final RSAKeyProvider keys = newKeys("codec-key");
		final JwtCodec codec = new JwtCodec();
		final Instant now = Instant.now();
		final String token = codec.encode(keys, "jti-7", "alice", "app", "http://issuer", now, now.plusSeconds(60),
				new Claim("role", "admin"), new Claim("groups", List.of("staff", "ops")), new Claim("nothing", (String) null));

		assertEquals("http://issuer", codec.peekIssuer(token));
		final JsonWebToken jwt = codec.decode(keys, token);
		assertEquals("alice", jwt.getSubject());
		assertEquals("jti-7", jwt.getId());
		// A single audience still comes back as a one-element list.
		assertEquals(List.of("app"), jwt.getAudience());
		assertEquals("admin", jwt.getClaimAsString("role"));
		// A scalar claim also reads as a list of its one value.
		assertEquals(List.of("admin"), jwt.getClaimAsList("role"));
		assertEquals(List.of("staff", "ops"), jwt.getClaimAsList("groups"));
		// A claim given a null value is left out of the token, so its name is absent when read
		// back.
		assertFalse(jwt.getClaimNames().contains("nothing"));
	}
}
