package com.selmezo.security.cryptography;

import java.io.UnsupportedEncodingException;

public abstract class ICipher {
	protected String algorithm;

	private Encoder encoder;

	public ICipher(String algorithm, Encoder encoder) {
		assert algorithm != null : "algorithm is null";

		this.algorithm = algorithm;
		this.encoder = encoder;
	}

	public abstract byte[] encrypt(String plainText) throws SecurityException;
	
	/**
	 * when Boolean is true, encrypt method will use allowed max block size to
	 *  encrypt the data.
	 * To use default plain text block size keep the Boolean as false.
	 * 
	 * @param plainText
	 * @param useAllowedMaxBlockSize
	 * @return encrypted byte[]
	 * @throws SecurityException
	 */
	public abstract byte[] encrypt(String plainText, boolean useAllowedMaxBlockSize) throws SecurityException;

	public String encryptAndEncode(String originalText) throws SecurityException {
		return encoder.encode(encrypt(originalText));
	}

	/**
	 * when Boolean is true, encrypt method will use allowed max block size to
	 *  encrypt the data.
	 * To use default plain text block size keep the Boolean as false.
	 * @param originalText
	 * @param useAllowedMaxBlockSize
	 * @return String
	 * @throws SecurityException
	 */
	public String encryptAndEncode(String originalText, boolean useAllowedMaxBlockSize) throws SecurityException {
		return encoder.encode(encrypt(originalText, useAllowedMaxBlockSize));
	}

	
	public abstract String decrypt(byte[] cipherText) throws SecurityException;

	public String decodeAndDecript(String encodedCipherText) throws SecurityException {
		return decrypt(encoder.decode(encodedCipherText));
	}

	@SuppressWarnings("unused")
	private byte[] getBytes(String data, String charset) throws SecurityException {
		try {
			return data.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new SignerException("The Charset is unsupported.", e);
		}
	}
}
