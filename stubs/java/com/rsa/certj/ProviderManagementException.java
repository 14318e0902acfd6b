/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

public class ProviderManagementException extends CertJException {
	public ProviderManagementException(String message) {
		super(message);
	}
}
