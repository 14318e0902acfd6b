/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends JSAFE_Exception {
	public JSAFE_InvalidUseException(String message) {
		super(message);
	}
}
