/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

/** A signer of signed data: RSA with a SHA1 or SHA256 digest. */
public class SignerInfo extends IssuerAndSerial {
	private String digestAlgorithm = "SHA1";

	public void setDigestAlgorithm(String algorithm) throws PKCS7Exception {
		if (!"SHA1".equals(algorithm) && !"SHA256".equals(algorithm))
			throw new PKCS7Exception("Digest algorithm not supported: " + algorithm);
		digestAlgorithm = algorithm;
	}

	public String getDigestAlgorithmName() {
		return digestAlgorithm;
	}
}
