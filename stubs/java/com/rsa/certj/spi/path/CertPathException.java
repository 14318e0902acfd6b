/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.spi.path;

public class CertPathException extends com.rsa.certj.CertJException {
	public CertPathException(String message) {
		super(message);
	}
}
