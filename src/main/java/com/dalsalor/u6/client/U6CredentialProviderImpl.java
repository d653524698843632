/*
 * Returns the one U6Credential given at construction on every call; the field is final, so the
 * same credential is always supplied.
 */
package com.dalsalor.u6.client;

/**
 * Provider of one fixed {@link U6Credential}
 *
 */
public class U6CredentialProviderImpl implements U6CredentialProvider {

	private final U6Credential credential;

	public U6CredentialProviderImpl(final U6Credential credential) {
		this.credential = credential;
	}

	@Override
	public U6Credential getCredentials() {
		return credential;
	}
}
