/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** A random source; the toolkit's algorithm names all give the JDK's strong default generator. */
public class JSAFE_SecureRandom extends SecureRandom {
	private static final long serialVersionUID = 1L;

	public static SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException {
		return new JSAFE_SecureRandom();
	}

	public void seed(byte[] seed) {
		setSeed(seed);
	}
}
