/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

public class JSAFE_Exception extends Exception {
	public JSAFE_Exception(String message) {
		super(message);
	}
}
