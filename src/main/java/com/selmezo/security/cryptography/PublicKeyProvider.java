/*
 * Lookup of a public key by a string identifier, failing with KeyProviderException.
 */
package com.selmezo.security.cryptography;

import java.security.PublicKey;

public interface PublicKeyProvider {
	PublicKey getPublicKey(String path) throws KeyProviderException;
}
