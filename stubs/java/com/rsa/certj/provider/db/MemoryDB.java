/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.provider.db;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** A database provider that keeps certificates, and private keys by public key, in memory. */
public class MemoryDB extends Provider {
	public MemoryDB(String name) throws InvalidParameterException {
		super(1, name);
	}

	@Override
	public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
		try {
			return new Implementation(certJ, getName());
		} catch (InvalidParameterException e) {
			throw new ProviderManagementException(e.getMessage());
		}
	}

	private static final class Implementation extends ProviderImplementation implements DatabaseInterface {
		private final Vector<Certificate> certs = new Vector<Certificate>();
		private final Map<JSAFE_PublicKey, JSAFE_PrivateKey> keys = new LinkedHashMap<JSAFE_PublicKey, JSAFE_PrivateKey>();
		private int certPointer = 0;

		private Implementation(CertJ certJ, String name) throws InvalidParameterException {
			super(certJ, name);
		}

		public synchronized void insertCertificate(Certificate cert) throws DatabaseException {
			if (cert == null) throw new DatabaseException("MemoryDB.insertCertificate: cert is null.");
			if (!certs.contains(cert)) certs.addElement(cert);
		}

		public synchronized void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey privateKey) throws DatabaseException {
			try {
				keys.putIfAbsent(cert.getSubjectPublicKey(certJ.getDevice()), privateKey);
			} catch (CertificateException e) {
				throw new DatabaseException("MemoryDB.insertPrivateKeyByCertificate: " + e.getMessage());
			}
		}

		public synchronized int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber, Vector certList) {
			for (Certificate cert : certs) {
				X509Certificate x509 = (X509Certificate) cert;
				if (x509.getIssuerName().equals(issuerName) && Arrays.equals(x509.getSerialNumber(), serialNumber)) {
					if (!certList.contains(cert)) certList.addElement(cert);
					return 1;
				}
			}
			return 0;
		}

		public synchronized JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws DatabaseException {
			try {
				return keys.get(cert.getSubjectPublicKey(certJ.getDevice()));
			} catch (CertificateException e) {
				throw new DatabaseException("MemoryDB.selectPrivateKeyByCertificate: " + e.getMessage());
			}
		}

		public synchronized Certificate firstCertificate() {
			certPointer = 0;
			return nextCertificate();
		}

		public synchronized Certificate nextCertificate() {
			return certPointer < certs.size() ? certs.elementAt(certPointer++) : null;
		}
	}
}
