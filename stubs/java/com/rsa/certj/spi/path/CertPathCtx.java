/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;

import java.util.Date;

/** What a path check needs: the trusted certificates, the time to check at (null: now) and the database. */
public class CertPathCtx {
	private final Certificate[] trustedCerts;
	private final Date validationTime;
	private final DatabaseService database;

	public CertPathCtx(int options, Certificate[] trustedCerts, byte[][] policies, Date validationTime, DatabaseService database) {
		this.trustedCerts = trustedCerts;
		this.validationTime = validationTime;
		this.database = database;
	}

	public Certificate[] getTrustedCerts() {
		return trustedCerts;
	}

	public Date getValidationTime() {
		return validationTime;
	}

	public DatabaseService getDatabase() {
		return database;
	}
}
