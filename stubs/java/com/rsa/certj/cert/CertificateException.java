/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

public class CertificateException extends com.rsa.certj.CertJException {
	public CertificateException(String message) {
		super(message);
	}
}
