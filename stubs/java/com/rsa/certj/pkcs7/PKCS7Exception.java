/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends com.rsa.certj.CertJException {
	public PKCS7Exception(String message) {
		super(message);
	}
}
