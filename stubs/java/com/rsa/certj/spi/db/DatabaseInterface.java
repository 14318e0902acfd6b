/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.spi.db;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.Vector;

/** What a database provider's implementation offers to the DatabaseService. */
public interface DatabaseInterface {
	void insertCertificate(Certificate cert) throws DatabaseException;

	void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey privateKey) throws DatabaseException;

	/** Adds the matching certificate to certList; returns how many matched. */
	int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector certList) throws DatabaseException;

	JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws DatabaseException;

	Certificate firstCertificate() throws DatabaseException;

	/** The next certificate after firstCertificate, or null at the end. */
	Certificate nextCertificate() throws DatabaseException;
}
