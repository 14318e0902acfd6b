/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;

/** RSA key pair generation; the parameters are the modulus size in bits and the public exponent. */
public class JSAFE_KeyPair {
	private KeyPairGenerator generator;
	private KeyPair keyPair;

	public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_UnimplementedException {
		if (!"RSA".equals(algorithm)) {
			throw new JSAFE_UnimplementedException("Key pair algorithm not supported: " + algorithm);
		}
		return new JSAFE_KeyPair();
	}

	public void generateInit(Object parameters, int[] keyParameters, SecureRandom random) throws JSAFE_InvalidParameterException {
		try {
			generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(new RSAKeyGenParameterSpec(keyParameters[0], BigInteger.valueOf(keyParameters[1])), random);
		} catch (Exception e) {
			throw new JSAFE_InvalidParameterException("Invalid RSA key parameters: " + e.getMessage());
		}
	}

	public void generate() throws JSAFE_InvalidUseException {
		if (generator == null) {
			throw new JSAFE_InvalidUseException("generateInit was not called.");
		}
		keyPair = generator.generateKeyPair();
	}

	public JSAFE_PublicKey getPublicKey() {
		return new JSAFE_PublicKey(keyPair.getPublic());
	}

	public JSAFE_PrivateKey getPrivateKey() {
		return new JSAFE_PrivateKey(keyPair.getPrivate());
	}

	public void clearSensitiveData() {
		keyPair = null;
		generator = null;
	}
}
