/*
 * Signs by computing a plain message digest of the bytes with the named algorithm, encoded as hex
 * unless another Encoder is given.
 */
package com.selmezo.security.cryptography;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class HashSigner extends Signer {
	public HashSigner(String algorithm) {
		this(algorithm, new HexEncoder());
	}

	public HashSigner(String algorithm, Encoder encoder) {
		super(algorithm, encoder);
	}

	@Override
	protected final byte[] generateSignature(byte[] bytes) throws SignerException {
		try {
			// The algorithm name is only checked here, so a bad name fails on each sign or verify
			// call, not at construction.
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(bytes);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			throw new SignerException("The algorithm supplied is invalid.", e);
		}
	}

	@Override
	protected boolean verifySignature(byte[] bytes, byte[] signature) throws SignerException {
		// Verification recomputes the digest and compares the arrays; a signature of the wrong
		// length, for example 20 bytes against a 16-byte MD5 digest, simply yields false.
		return Arrays.equals(generateSignature(bytes), signature);
	}
}
