/*
 * Signing failure carrying its cause, within the security exception hierarchy.
 */
package com.selmezo.security.cryptography;

public class SignerException extends SecurityException{
	public SignerException(String message, Throwable cause) {
		super(message, cause);
	}
}
