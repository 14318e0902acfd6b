/*
 * Loads a KeyStore once at construction, reading it from a stream that each subclass supplies,
 * then serves private keys, certificates and public keys by alias. Per-alias passwords given to
 * the public constructors are kept as PasswordProtection objects and handed to KeyStore.getEntry
 * whenever an entry is read. Public keys come from the alias's certificate, not from the key
 * entry.
 */
package com.selmezo.security.cryptography;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The base class for key providers backed by a key store.
 */
public abstract class BackedKeyStore implements AsymmetricKeyProvider {
	/**
	 * Set once in the private constructor; every lookup after construction reads this store.
	 */
	private KeyStore keyStore;

	/**
	 * An alias missing from this map, or mapped to null, reaches getEntry with no protection
	 * parameter.
	 */
	private Map<String, KeyStore.PasswordProtection> passwords = new HashMap<String, KeyStore.PasswordProtection>();

	public BackedKeyStore(String keyStoreType, String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		// The store is loaded before the key passwords are copied; a null store password, or a
		// null key-password map in the loop below, throws NullPointerException.
		this(keyStoreType, keyStorePath, keyStorePassword.toCharArray());

		for (Map.Entry<String, String> entry : keyPasswords.entrySet()) {
			if (entry.getValue() != null) {
				passwords.put(entry.getKey(), new KeyStore.PasswordProtection(entry.getValue().toCharArray()));
			} else {
				passwords.put(entry.getKey(), null);
			}
		}
	}

	public BackedKeyStore(String keyStorePath, String keyStorePassword, Map<String, String> keyPasswords)
			throws SecurityException {
		this(KeyStore.getDefaultType(), keyStorePath, keyStorePassword, keyPasswords);
	}

	private BackedKeyStore(String keyStoreType, String keyStorePath, char[] keyStorePassword) throws SecurityException {
		InputStream inputStream = null;

		try {
			// getKeyStoreInputStream is called while the object is still being built, so an
			// override must not depend on fields of its own subclass.
			inputStream = getKeyStoreInputStream(keyStorePath);
			keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(inputStream, keyStorePassword);
		} catch (GeneralSecurityException e) {
			throw new SecurityException(e);
		} catch (IOException e) {
			throw new SecurityException(e);
		} finally {
			// The stream is closed on every path; a failure to close is only printed, so it never
			// replaces a load error or discards a loaded store.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public final PrivateKey getPrivateKey(String alias) throws KeyProviderException {
		// getEntry returns null for an unknown alias, and a certificate-only or secret-key entry
		// fails the type check below, so each of these ends in the exception.
		KeyStore.Entry entry = getKeyStoreEntry(alias);

		if (entry instanceof KeyStore.PrivateKeyEntry) {
			return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
		}

		throw new KeyProviderException("Unable to locate a Private key with alias '" + alias + "'.");
	}

	public final Certificate getCertificate(String alias) throws KeyProviderException {
		try {
			return keyStore.getCertificate(alias);
		} catch (KeyStoreException e) {
			throw new KeyProviderException(e);
		}
	}

	private KeyStore.Entry getKeyStoreEntry(String alias) throws KeyProviderException {
		try {
			return keyStore.getEntry(alias, passwords.get(alias));
		} catch (GeneralSecurityException e) {
			throw new KeyProviderException(e);
		}
	}

	protected abstract InputStream getKeyStoreInputStream(String keyStorePath) throws SecurityException;

	@Override
	public final PublicKey getPublicKey(String alias) throws KeyProviderException {
		// The public key is taken from the certificate stored under the alias.
		Certificate certificate = getCertificate(alias);
		// KeyStore.getCertificate returns null when no certificate exists for the alias.
		if (certificate == null) {
			throw new KeyProviderException("Unable to locate a certificate with alias '" + alias + "'.");
		}
		return certificate.getPublicKey();
	}
}
