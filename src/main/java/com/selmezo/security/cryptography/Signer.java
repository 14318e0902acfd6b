/*
 * Base for signers: public final methods turn text into bytes with a caller-chosen charset, call
 * the subclass's generateSignature or verifySignature, and use the Encoder given at construction
 * to turn signatures into text or back. Subclasses supply only the algorithm and those two
 * abstract operations, so every public path funnels into them. The deprecated helpers run only
 * when the encoder has the expected type.
 */
package com.selmezo.security.cryptography;

import java.io.UnsupportedEncodingException;

public abstract class Signer {
	protected String algorithm;
	/**
	 * Used only by the encode, decode and deprecated paths; the plain byte-array sign and verify
	 * methods work without it.
	 */
	private Encoder encoder;

	public Signer(String algorithm, Encoder encoder) {
		// The assertion only runs when assertions are enabled; otherwise a null algorithm is
		// stored as is.
		assert algorithm != null : "algorithm is null";

		this.algorithm = algorithm;
		this.encoder = encoder;
	}

	public final byte[] sign(String plainText, String charsetName) throws SignerException {
		return sign(getBytes(plainText, charsetName));
	}

	public final byte[] sign(byte[] bytes) throws SignerException {
		return generateSignature(bytes);
	}

	public final String signAndEncode(byte[] bytes) throws SignerException {
		return encoder.encode(sign(bytes));
	}

	public final String signAndEncode(String data, String charsetName) throws SignerException {
		return signAndEncode(getBytes(data, charsetName));
	}

	public final boolean decodeAndVerify(String plainText, String charset, String encodedSignature) throws SecurityException {
		// The signature text is decoded with the same encoder that signAndEncode uses, so signing
		// and verifying sides must agree on hex or Base64.
		return verify(plainText, charset, encoder.decode(encodedSignature));
	}

	public final boolean verify(String plainText, String charset, byte[] signature) throws SecurityException {
		return verify(getBytes(plainText, charset), signature);
	}

	public final boolean verify(byte[] bytes, byte[] signature) throws SecurityException {
		return verifySignature(bytes, signature);
	}

	@Deprecated
	public final String generateHexSignature(String data, String inputCharset) throws SignerException {
		return generateHexSignature(getBytes(data, inputCharset));
	}

	@Deprecated
	public final String generateHexSignature(byte[] data) throws SignerException {
		// An instanceof check on the configured encoder: a null encoder, or an encoder of an
		// unrelated class even if it produces hex, is rejected.
		if (encoder instanceof HexEncoder) {
			return signAndEncode(data);
		}
		throw new IllegalStateException("The signer is not configured to encode as Hex.");
	}

	@Deprecated
	public final String generateBase64Signature(String data, String inputCharset) throws SignerException {
		return generateBase64Signature(getBytes(data, inputCharset));
	}

	@Deprecated
	public final String generateBase64Signature(byte[] data) throws SignerException {
		if (encoder instanceof Base64Encoder) {
			return signAndEncode(data);
		}
		throw new IllegalStateException("The signer is not configured to encode as Base64.");
	}

	protected abstract byte[] generateSignature(byte[] data) throws SignerException;

	protected abstract boolean verifySignature(byte[] data, byte[] signature) throws SignerException;

	private byte[] getBytes(String data, String charset) throws SignerException {
		try {
			// String.getBytes looks up the charset by name; an unknown name becomes a
			// SignerException, and a null data string throws NullPointerException.
			return data.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new SignerException("The Charset is unsupported.", e);
		}
	}
}
