/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs12;

public class PKCS12Exception extends com.rsa.certj.CertJException {
	public PKCS12Exception(String message) {
		super(message);
	}
}
