/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.util.List;
import java.util.Vector;

/** The database service over the database providers of one CertJ: writes go to each, reads take the first answer. */
public class DatabaseService {
	private final List<DatabaseInterface> databases;
	private int iteratorIndex = 0;

	DatabaseService(List<DatabaseInterface> databases) {
		this.databases = databases;
	}

	private void checkService() throws NoServiceException {
		if (databases.isEmpty()) throw new NoServiceException("No database provider.");
	}

	public void insertCertificate(Certificate cert) throws NoServiceException, DatabaseException {
		checkService();
		for (DatabaseInterface db : databases) db.insertCertificate(cert);
	}

	public void insertCertificates(Certificate[] certs) throws NoServiceException, DatabaseException {
		for (int i = 0; i < certs.length; i++) insertCertificate(certs[i]);
	}

	public void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey key) throws NoServiceException, DatabaseException {
		checkService();
		for (DatabaseInterface db : databases) db.insertPrivateKeyByCertificate(cert, key);
	}

	public int selectCertificateByIssuerAndSerialNumber(X500Name issuer, byte[] serial, Vector certList)
			throws NoServiceException, DatabaseException {
		checkService();
		for (DatabaseInterface db : databases) {
			int count = db.selectCertificateByIssuerAndSerialNumber(issuer, serial, certList);
			if (count > 0) return count;
		}
		return 0;
	}

	public JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws NoServiceException, DatabaseException {
		checkService();
		for (DatabaseInterface db : databases) {
			JSAFE_PrivateKey key = db.selectPrivateKeyByCertificate(cert);
			if (key != null) return key;
		}
		return null;
	}

	public Certificate firstCertificate() throws NoServiceException, DatabaseException {
		checkService();
		iteratorIndex = 0;
		Certificate cert = databases.get(0).firstCertificate();
		return cert != null ? cert : nextCertificate();
	}

	public Certificate nextCertificate() throws NoServiceException, DatabaseException {
		checkService();
		while (iteratorIndex < databases.size()) {
			Certificate cert = databases.get(iteratorIndex).nextCertificate();
			if (cert != null) return cert;
			iteratorIndex++;
			if (iteratorIndex < databases.size()) {
				cert = databases.get(iteratorIndex).firstCertificate();
				if (cert != null) return cert;
			}
		}
		return null;
	}
}
