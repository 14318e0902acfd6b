/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/** An RSA private key; its "RSAPrivateKeyBER" data is the PKCS#8 PrivateKeyInfo DER. */
public class JSAFE_PrivateKey implements Cloneable {
	private final PrivateKey key;

	public JSAFE_PrivateKey(PrivateKey key) {
		this.key = key;
	}

	public static JSAFE_PrivateKey getInstance(byte[] keyData, int offset, String device) throws JSAFE_UnimplementedException {
		try {
			byte[] der = java.util.Arrays.copyOfRange(keyData, offset, keyData.length);
			return new JSAFE_PrivateKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
		} catch (Exception e) {
			throw new JSAFE_UnimplementedException("Cannot read the RSA private key: " + e.getMessage());
		}
	}

	public PrivateKey getKey() {
		return key;
	}

	public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
		if (!"RSAPrivateKeyBER".equals(format)) {
			throw new JSAFE_UnimplementedException("Key data format not supported: " + format);
		}
		return new byte[][] { key.getEncoded() };
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JSAFE_PrivateKey && key.equals(((JSAFE_PrivateKey) other).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}
}
