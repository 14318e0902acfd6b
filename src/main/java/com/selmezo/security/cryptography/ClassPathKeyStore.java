/*
 * Key store backed by a class path resource instead of the file system; both constructors only
 * pass their arguments to BackedKeyStore, which loads the store through getKeyStoreInputStream.
 */
package com.selmezo.security.cryptography;

import java.io.InputStream;
import java.util.Map;

public class ClassPathKeyStore extends BackedKeyStore {
	public ClassPathKeyStore(String keyStoreType, String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		super(keyStoreType, keyStorePath, keyStorePassword, keyPasswords);
	}

	public ClassPathKeyStore(String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		super(keyStorePath, keyStorePassword, keyPasswords);
	}

	protected final InputStream getKeyStoreInputStream(String fileName) throws SecurityException {
		// Class.getResourceAsStream resolves a name without a leading slash relative to the
		// package of the runtime class, and returns null when nothing is found, which becomes the
		// exception below.
		InputStream inputStream = this.getClass().getResourceAsStream(fileName);

		if (inputStream != null) {
			return inputStream;
		}

		throw new SecurityException("No ClassPath resource can be found at '" + fileName + "'.");
	}
}
