package com.dalsalor.u6.client;

/**
 * Supplies the client credentials, read on every call of {@link U6Client}
 *
 */
public interface U6CredentialProvider {

	U6Credential getCredentials();
}
