/*
 * Key lookup failure within the security exception hierarchy.
 */
package com.selmezo.security.cryptography;

public class KeyProviderException extends SecurityException {
	public KeyProviderException(String message, Throwable cause) {
		super(message, cause);
	}

	public KeyProviderException(String message) {
		super(message);
	}

	public KeyProviderException(Throwable cause) {
		// For a KeyStoreException cause the message becomes "An exception of type
		// 'KeyStoreException' occurred."; a null cause throws NullPointerException.
		this(String.format("An exception of type '%s' occurred.", cause.getClass().getSimpleName()), cause);
	}
}
