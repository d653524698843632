/*
 * Walks once through the main U6Client calls against the server and credentials given as
 * arguments, printing each result. It prints the login and logout URIs, a client-credentials
 * token, a password token for the user in args[3] and args[4], the refresh of that token, the
 * user's details, and finally the revocation of the refreshed refresh token. The finally block
 * shuts the client down even when a call throws.
 */
package com.dalsalor.u6.client.example;

import com.dalsalor.u6.client.JsonWebToken;
import com.dalsalor.u6.client.OauthGrant;
import com.dalsalor.u6.client.TokenSet;
import com.dalsalor.u6.client.U6Client;
import com.dalsalor.u6.client.UserInfo;
import com.dalsalor.u6.client.internal.U6ClientBuilderImpl;

/**
 * Short example of the U6 client: arguments u6Uri clientId clientSecret username password redirectUri.
 *
 */
public class U6ClientExample {

	public static void main(final String[] args) {
		// Reads all six arguments, so fewer than six throws ArrayIndexOutOfBoundsException before
		// a client is built.
		final U6Client client = new U6ClientBuilderImpl()
				.u6Uri(args[0])
				.clientId(args[1])
				.clientSecret(args[2])
				.redirectUri(args[5])
				.build();
		try {
			System.out.println("login URI:  " + client.getLoginUri(OauthGrant.AUTHORIZATION_CODE, "example-state"));
			System.out.println("logout URI: " + client.getLogoutUri());

			final TokenSet clientTokens = client.authorizeWithClientCredentials();
			System.out.println("client credentials token subject: " + client.decodeJwt(clientTokens.getAccessToken(), false).getSubject());

			final TokenSet userTokens = client.authorizeWithResourceOwnerCredentials(args[3], args[4]);
			final JsonWebToken jwt = client.decodeJwt(userTokens.getAccessToken(), false);
			System.out.println("password token subject: " + jwt.getSubject() + ", expires at " + jwt.getExpiresAt());

			final TokenSet refreshed = client.refreshToken(userTokens.getRefreshToken());
			System.out.println("refreshed token subject: " + client.decodeJwt(refreshed.getAccessToken(), false).getSubject());

			final UserInfo user = client.getUserInfo(args[3]);
			System.out.println("user: id " + user.getId() + ", username " + user.getUsername() + ", email " + user.getEmail());

			// Revokes the refresh token from the refresh answer, not the first one.
			client.revoke(refreshed.getRefreshToken(), "refresh_token");
			System.out.println("refresh token revoked");
		} finally {
			client.shutdown();
			System.out.println("client shut down");
		}
	}
}
