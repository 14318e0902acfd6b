/*
 * Lookup of a private key by a string identifier, failing with KeyProviderException.
 */
package com.selmezo.security.cryptography;

import java.security.PrivateKey;

public interface PrivateKeyProvider {
	PrivateKey getPrivateKey(String path) throws KeyProviderException;
}
