/*
 * Declares a two-way conversion between byte arrays and strings.
 */
package com.selmezo.security.cryptography;

public interface Encoder {
	String encode(byte[] bytes);

	/**
	 * Input that cannot be decoded may raise SecurityException.
	 */
	byte[] decode(String bytes) throws SecurityException;
}
