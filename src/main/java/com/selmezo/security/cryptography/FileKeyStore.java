/*
 * Key store backed by a file system path; both constructors hand their arguments to
 * BackedKeyStore, which calls getKeyStoreInputStream once during construction and closes the
 * stream after loading.
 */
package com.selmezo.security.cryptography;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class FileKeyStore extends BackedKeyStore {
	public FileKeyStore(String keyStoreType, String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		super(keyStoreType, keyStorePath, keyStorePassword, keyPasswords);
	}

	public FileKeyStore(String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		super(keyStorePath, keyStorePassword, keyPasswords);
	}

	protected final InputStream getKeyStoreInputStream(String fileName) throws SecurityException {
		try {
			// A relative path is resolved against the process working directory; a missing or
			// unreadable file becomes a SecurityException.
			return new FileInputStream(fileName);
		} catch (FileNotFoundException e) {
			throw new SecurityException("Unable to load the KeyStore from '" + fileName + "'.", e);
		}
	}
}
