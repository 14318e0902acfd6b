/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.math.BigInteger;
import java.util.Vector;

/**
 * A PKCS#7 content: 1 Data, 2 SignedData, 3 EnvelopedData. Signer and recipient certificates and
 * keys are found by issuer and serial number in the path context's database, or else the CertJ's.
 */
public abstract class ContentInfo {
	protected CertJ certJ;
	protected CertPathCtx pathCtx;

	public static ContentInfo getInstance(int type, CertJ certJ, CertPathCtx pathCtx) throws PKCS7Exception {
		ContentInfo content;
		switch (type) {
			case 1: content = new Data(); break;
			case 2: content = new SignedData(); break;
			case 3: content = new EnvelopedData(); break;
			default: throw new PKCS7Exception("Content type not supported: " + type);
		}
		content.certJ = certJ;
		content.pathCtx = pathCtx;
		return content;
	}

	public abstract int getContentType();

	/** The first DER object of the message; what follows it, such as padding, is not read. */
	static org.bouncycastle.asn1.cms.ContentInfo readContentInfo(byte[] message) throws java.io.IOException {
		return org.bouncycastle.asn1.cms.ContentInfo.getInstance(new org.bouncycastle.asn1.ASN1InputStream(message).readObject());
	}

	private DatabaseService database() throws Exception {
		if (pathCtx != null && pathCtx.getDatabase() != null) return pathCtx.getDatabase();
		return (DatabaseService) certJ.bindServices(1);
	}

	/** The certificate with this issuer and serial number, or null. */
	X509Certificate findCertificate(X500Name issuer, byte[] serial) throws PKCS7Exception {
		try {
			Vector certs = new Vector();
			if (database().selectCertificateByIssuerAndSerialNumber(issuer, serial, certs) == 0) return null;
			return (X509Certificate) certs.firstElement();
		} catch (Exception e) {
			throw new PKCS7Exception("Certificate lookup failed: " + e.getMessage());
		}
	}

	X509Certificate findCertificate(org.bouncycastle.asn1.x500.X500Name issuer, BigInteger serial) throws PKCS7Exception {
		return findCertificate(X509Certificate.toName(issuer), serial.toByteArray());
	}

	/** The private key of the certificate, or null. */
	JSAFE_PrivateKey findPrivateKey(Certificate cert) throws PKCS7Exception {
		try {
			return database().selectPrivateKeyByCertificate(cert);
		} catch (Exception e) {
			throw new PKCS7Exception("Private key lookup failed: " + e.getMessage());
		}
	}
}
