/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

import java.security.PublicKey;

/** An RSA public key. */
public class JSAFE_PublicKey implements Cloneable {
	private final PublicKey key;

	public JSAFE_PublicKey(PublicKey key) {
		this.key = key;
	}

	public PublicKey getKey() {
		return key;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JSAFE_PublicKey && key.equals(((JSAFE_PublicKey) other).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
