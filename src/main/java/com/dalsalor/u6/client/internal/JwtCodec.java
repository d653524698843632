package com.dalsalor.u6.client.internal;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.auth0.jwt.interfaces.Verification;
import com.dalsalor.u6.client.Claim;
import com.dalsalor.u6.client.JsonWebToken;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Service to encode/decode JSON Web Tokens. Internally it uses auth0 implementation of JWT.
 *
 */
public class JwtCodec {

	//accept tokens with max 5 min invalid by clock
	private static final int DEFAULT_LEEWAY_SECONDS = 5 * 60;

	/**
	 * This clock is what the verifier checks expiry and not-before against; supply a fixed clock
	 * to verify at a chosen instant.
	 */
	private Clock clock = Clock.systemUTC();

	public JwtCodec() {}

	public JwtCodec(Clock clock) {
		this.clock = clock;
	}

	/**
	 * Decode and verify the JWT using U6 public keys
	 * @param keyProvider to provide the public key of U6
	 * @param jwt encoded JWT
	 * @return the decoded JWT data
	 */
	public JsonWebToken decode(final RSAKeyProvider keyProvider, final String jwt) {
		return decode(keyProvider, jwt, false);
	}

	/**
	 * Get the issuer of JWT without any verification
	 * @param jwt encoded JWT
	 * @return the issuer
	 */
	public String peekIssuer(@Nonnull String jwt) {
		// This parses without checking the signature or time claims. Malformed input throws.
		return JWT.decode(jwt).getIssuer();
	}

	/**
	 * Decode and verify the JWT using U6 public keys
	 * @param keyProvider to provide the public key of U6
	 * @param jwt encoded JWT
	 * @param acceptExpired do not throw exception if token is expired
	 * @return the decoded JWT data
	 */
	public JsonWebToken decode(final RSAKeyProvider keyProvider, final String jwt, boolean acceptExpired) {
		// Only RS256 is accepted, and the public key is looked up by the token's key id.
		final Verification verification = JWT.require(Algorithm.RSA256(keyProvider));
		try {
			// acceptExpired widens the leeway to one year (31,536,000 s), so a token expired
			// longer than that still fails. The same leeway also relaxes the not-before and
			// issued-at checks.
			final int leeway = acceptExpired ? 365 * 24 * 60 * 60 : DEFAULT_LEEWAY_SECONDS;
			verification.acceptLeeway(leeway);
			// The cast reaches build(Clock), which the Verification interface lacks. It holds for
			// verifications created by JWT.require.
			final DecodedJWT decodedJWT = ((JWTVerifier.BaseVerification) verification).build(clock).verify(jwt);
			return JsonWebTokenImpl.from(decodedJWT);
		} catch (TokenExpiredException tee) {
			// Only expiry is mapped to IllegalArgumentException; signature and format failures
			// propagate as auth0 exceptions.
			throw new IllegalArgumentException("Token expired", tee);
		}
	}

	/**
	 * Encode JWT with given properties and claims, signing using the given key provider
	 * @param keyProvider to provide the signing key
	 * @param id JWT ID
	 * @param subject JWT subject
	 * @param audience JWT audience
	 * @param issuer JWT issuer
	 * @param issuedAt JWT issued at
	 * @param expiresAt JWT expiration
	 * @param claims any claims
	 * @return the encoded JWT
	 */
	public String encode(final RSAKeyProvider keyProvider, final String id, final String subject, final String audience, final String issuer,
                       final Instant issuedAt, final Instant expiresAt, final Claim... claims) {
		final JWTCreator.Builder jwt = JWT.create();
		jwt.withSubject(subject);
		jwt.withAudience(audience);
		jwt.withIssuer(issuer);
		jwt.withJWTId(id);
		// issuedAt and expiresAt must be non-null, because Date.from throws NullPointerException
		// otherwise.
		jwt.withIssuedAt(Date.from(issuedAt));
		jwt.withExpiresAt(Date.from(expiresAt));
		if (claims != null) {
			for (Claim claim : claims) {
				// Null or null-valued claims are skipped instead of being written as JSON null.
				if (claim == null || claim.isNull()) continue;
				if (claim.isScalar()) {
					jwt.withClaim(claim.getName(), claim.getValue());
				} else {
					final List<String> list = claim.getValues();
					// Multi-valued claims are written as string arrays.
					final String[] array = list.toArray(new String[0]);
					jwt.withArrayClaim(claim.getName(), array);
				}
			}
		}
		return jwt.sign(Algorithm.RSA256(keyProvider));
	}
}
