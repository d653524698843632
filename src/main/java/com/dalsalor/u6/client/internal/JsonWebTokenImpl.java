/*
 * Adapts an auth0 DecodedJWT to the JsonWebToken interface, forwarding most getters unchanged and
 * converting the library's Date values to Instant. Instances are made only through from, and the
 * wrapped reference is fixed at construction.
 */
package com.dalsalor.u6.client.internal;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.dalsalor.u6.client.JsonWebToken;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link JsonWebToken} wrapping {@link DecodedJWT} from AUTH0.
 *
 */
public class JsonWebTokenImpl implements JsonWebToken {

	private final DecodedJWT jwt;

	private JsonWebTokenImpl(DecodedJWT jwt) {
		this.jwt = jwt;
	}

	public static JsonWebTokenImpl from(DecodedJWT jwt) {
		return new JsonWebTokenImpl(jwt);
	}

	@Override
	public String getToken() {
		return this.jwt.getToken();
	}

	@Override
	public String getAlgorithm() {
		return this.jwt.getAlgorithm();
	}

	@Override
	public String getType() {
		return this.jwt.getType();
	}

	@Override
	public String getContentType() {
		return this.jwt.getContentType();
	}

	@Override
	public String getKeyId() {
		return this.jwt.getKeyId();
	}

	@Override
	public String getIssuer() {
		return this.jwt.getIssuer();
	}

	@Override
	public String getSubject() {
		return this.jwt.getSubject();
	}

	@Override
	public List<String> getAudience() {
		return this.jwt.getAudience();
	}

	@Override
	public Instant getExpiresAt() {
		final Date date = this.jwt.getExpiresAt();
		// Absent dates yield null rather than throwing, and the same null check is repeated for
		// notBefore and issuedAt.
		return date == null ? null : date.toInstant();
	}

	@Override
	public Instant getNotBefore() {
		final Date date = this.jwt.getNotBefore();
		return date == null ? null : date.toInstant();
	}

	@Override
	public Instant getIssuedAt() {
		final Date date = this.jwt.getIssuedAt();
		return date == null ? null : date.toInstant();
	}

	@Override
	public String getId() {
		return this.jwt.getId();
	}

	@Override
    public List<String> getClaimNames() {
        // Copies the claim names into a new list, so changes to the returned list leave the
        // decoded token untouched.
        return new ArrayList<>(jwt.getClaims().keySet());
    }

    @Override
	public String getClaimAsString(String name) {
        final Claim claim = jwt.getClaim(name);
        return claim == null ? null : claim.asString();
    }

	@Override
	public List<String> getClaimAsList(String name) {
        final Claim claim = jwt.getClaim(name);
        // Missing or JSON-null claims give null rather than an empty list.
        if (null == claim || claim.isNull()) return null;
        final List<String> list = claim.asList(String.class);
        // When the claim is not a string array, asList yields null and the claim is tried as a
        // single string instead: a claim [a, b] returns that list, while a claim a returns the
        // one-element list [a].
        if (null != list) return list;
        final String s = claim.asString();
        return null == s ? null : Collections.singletonList(s);
	}

	@Override
	public String toString() {
		// The output includes the full encoded token, not just its metadata.
		return "JsonWebTokenImpl{" +
				"id='" + this.getId() + '\'' +
				", keyId='" + this.getKeyId() + '\'' +
				", type='" + this.getType() + '\'' +
				", algorithm='" + this.getAlgorithm() + '\'' +
				", subject='" + this.getSubject() + '\'' +
				", issuer='" + this.getIssuer() + '\'' +
				", audience=" + this.getAudience() +
				", issuedAt=" + this.getIssuedAt() +
				", notBefore=" + this.getNotBefore() +
				", expiresAt=" + this.getExpiresAt() +
				", claims='" + this.getClaimNames() + '\'' +
				", token='" + this.getToken() + '\'' +
				'}';
	}
}
