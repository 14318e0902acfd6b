/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.cert.X500Name;

import java.util.Arrays;

/** The issuer name and serial number that name a signer's or a recipient's certificate. */
abstract class IssuerAndSerial {
	X500Name issuerName;
	byte[] serialNumber;

	public void setIssuerAndSerialNumber(X500Name issuer, byte[] serial, int offset, int length) throws PKCS7Exception {
		if (issuer == null || serial == null) throw new PKCS7Exception("Issuer and serial number are required.");
		issuerName = issuer;
		serialNumber = Arrays.copyOfRange(serial, offset, offset + length);
	}

	public void setEncryptionAlgorithm(String algorithm) throws PKCS7Exception {
		if (!"RSA".equals(algorithm)) throw new PKCS7Exception("Encryption algorithm not supported: " + algorithm);
	}

	public byte[] getSerialNumber() {
		return serialNumber;
	}
}
