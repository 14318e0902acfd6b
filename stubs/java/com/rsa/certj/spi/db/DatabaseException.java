/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.spi.db;

public class DatabaseException extends com.rsa.certj.CertJException {
	public DatabaseException(String message) {
		super(message);
	}
}
