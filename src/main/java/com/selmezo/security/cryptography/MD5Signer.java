/*
 * HashSigner fixed to the MD5 digest, hex-encoded by default.
 */
package com.selmezo.security.cryptography;

public final class MD5Signer extends HashSigner {
	public MD5Signer() {
		this(new HexEncoder());
	}

	public MD5Signer(Encoder encoder) {
		super("MD5", encoder);
	}
}
