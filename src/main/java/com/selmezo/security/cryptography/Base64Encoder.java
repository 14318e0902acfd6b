/*
 * Converts bytes to Base64 text and back through the project's Base64 utility. Decoding first
 * turns the text into bytes with the charset given at construction, UTF-8 by default, while
 * encoding builds the result String with the platform default charset.
 */
package com.selmezo.security.cryptography;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.util.Base64;

import java.io.UnsupportedEncodingException;

public final class Base64Encoder implements Encoder {
	String charset;

	public Base64Encoder() {
		this("UTF-8");
	}

	public Base64Encoder(String charset) {
		this.charset = charset;
	}

	@Override
	public String encode(byte[] bytes) {
		try {
			return new String(Base64.base64Encode(bytes));
		} catch (Base64InstantiationException e) {
			// Encoding failures are not thrown: the caller gets null, which Signer.signAndEncode
			// passes straight through.
			return null;
		} catch (Base64EncodingException e) {
			return null;
		}
	}

	@Override
	public byte[] decode(String encoded) throws SecurityException {
		try {
			// An unknown charset name and malformed Base64 both surface as SecurityException with
			// the cause attached.
			return Base64.base64Decode(encoded.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			throw new SecurityException("An UnsupportedEncodingException occurred.", e);
		} catch (Base64DecodingException e) {
			throw new SecurityException("An UnsupportedEncodingException occurred.", e);
		} catch (Base64InstantiationException e) {
			throw new SecurityException("An UnsupportedEncodingException occurred.", e);
		}
	}
}
