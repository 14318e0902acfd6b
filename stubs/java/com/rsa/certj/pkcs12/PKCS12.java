/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs12;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;

/**
 * A PKCS#12 archive, written with the JDK's PKCS12 key store. A private key is stored
 * with the certificate whose public key it matches; other certificates are stored alone. Entries
 * are named by the certificate's common name.
 */
public class PKCS12 {
	/** Key encryption algorithms, first the default. */
	public static final String[] POSSIBLE_ENCRYPTION_ALGORITHMS = { "PBEWithHmacSHA256AndAES_256", "PBEWithSHA1AndDESede" };
	/** Integrity algorithms; the JDK's PKCS12 store takes its own (HmacPBESHA256). */
	public static final String[] POSSIBLE_DIGEST_ALGORITHMS = { "HmacPBESHA256" };

	private Certificate[] certs;
	private JSAFE_PrivateKey[] keys;

	/** For export: the certificates and their private keys; the other arguments are not used. */
	public PKCS12(CertJ certJ, Certificate[] certs, Object[] crls, JSAFE_PrivateKey[] keys, Object[] secretKeys,
			Object[] attributes, Object[] reserved) throws InvalidParameterException {
		if (certs == null) throw new InvalidParameterException("No certificates to export.");
		this.certs = certs;
		this.keys = keys != null ? keys : new JSAFE_PrivateKey[0];
	}

	/**
	 * For import: reads the archive into the database, each private key with its certificate (through
	 * the JDK's key store, which checks the password), and every certificate bag (through
	 * BouncyCastle's PKCS#12 classes, which also read the bags that have no key).
	 */
	public PKCS12(CertJ certJ, DatabaseService database, char[] password, InputStream in) throws PKCS12Exception {
		try {
			byte[] data = in.readAllBytes();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(data), password);
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias))
					database.insertPrivateKeyByCertificate(new X509Certificate(store.getCertificate(alias).getEncoded(), 0, 0),
							new JSAFE_PrivateKey((PrivateKey) store.getKey(alias, password)));
			}
			for (ContentInfo info : new PKCS12PfxPdu(data).getContentInfos()) {
				PKCS12SafeBagFactory bags = PKCSObjectIdentifiers.encryptedData.equals(info.getContentType())
						? new PKCS12SafeBagFactory(info, new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password))
						: new PKCS12SafeBagFactory(info);
				for (PKCS12SafeBag bag : bags.getSafeBags()) {
					if (bag.getBagValue() instanceof X509CertificateHolder)
						database.insertCertificate(new X509Certificate(((X509CertificateHolder) bag.getBagValue()).getEncoded(), 0, 0));
				}
			}
		} catch (Exception e) {
			throw new PKCS12Exception("Cannot read the PKCS#12 archive: " + e.getMessage());
		}
	}

	public void export(OutputStream out, char[] password, String encryptionAlgorithm, String digestAlgorithm,
			int iterations, int saltOption) throws PKCS12Exception {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			for (int i = 0; i < certs.length; i++) {
				java.security.cert.X509Certificate cert = ((X509Certificate) certs[i]).toJava();
				PrivateKey key = keyOf(cert);
				String alias = alias((X509Certificate) certs[i], i, store);
				if (key == null) {
					store.setCertificateEntry(alias, cert);
				} else {
					store.setEntry(alias, new KeyStore.PrivateKeyEntry(key, new java.security.cert.Certificate[] { cert }),
							new KeyStore.PasswordProtection(password, encryptionAlgorithm, null));
				}
			}
			store.store(out, password);
		} catch (Exception e) {
			throw new PKCS12Exception("Cannot write the PKCS#12 archive: " + e.getMessage());
		}
	}

	/** The subject's common name, or with the index added where that is taken or missing. */
	private static String alias(X509Certificate cert, int index, KeyStore store) throws Exception {
		AttributeValueAssertion cn = cert.getSubjectName().getAttribute(0);
		String alias = cn != null ? cn.getStringAttribute() : "cert";
		return store.containsAlias(alias) || cn == null ? alias + "-" + index : alias;
	}

	private PrivateKey keyOf(java.security.cert.X509Certificate cert) {
		for (int i = 0; i < keys.length; i++) {
			PrivateKey key = keys[i].getKey();
			if (key instanceof RSAPrivateCrtKey && cert.getPublicKey() instanceof RSAPublicKey
					&& ((RSAPrivateCrtKey) key).getModulus().equals(((RSAPublicKey) cert.getPublicKey()).getModulus()))
				return key;
		}
		return null;
	}
}
