/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

public class NameException extends com.rsa.certj.CertJException {
	public NameException(String message) {
		super(message);
	}
}
