/*
 * Exposes a decoded token's raw string, its header fields and registered claims, with times as
 * Instant and audience as a list, plus any other claim by name as a string or a list.
 */
package com.dalsalor.u6.client;

import java.time.Instant;
import java.util.List;

/**
 * A decoded JSON Web Token
 *
 */
public interface JsonWebToken {

	String getToken();

	String getAlgorithm();

	String getType();

	String getContentType();

	String getKeyId();

	String getIssuer();

	String getSubject();

	List<String> getAudience();

	Instant getExpiresAt();

	Instant getNotBefore();

	Instant getIssuedAt();

	String getId();

	List<String> getClaimNames();

	String getClaimAsString(String name);

	List<String> getClaimAsList(String name);
}
