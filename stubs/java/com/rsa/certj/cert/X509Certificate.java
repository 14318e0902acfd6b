/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/**
 * An X.509 certificate: read from DER, or built field by field and signed. Version 2 means v3;
 * a self-signed v3 certificate gets basicConstraints CA.
 * The serial number is kept as the bytes of its INTEGER.
 */
public class X509Certificate extends Certificate implements Cloneable {
	private X509CertificateHolder holder;

	private int version = 0;
	private byte[] serialNumber;
	private Date notBefore;
	private Date notAfter;
	private X500Name issuerName;
	private X500Name subjectName;
	private PublicKey publicKey;

	public X509Certificate() {
	}

	public X509Certificate(byte[] data, int offset, int special) throws CertificateException {
		if (data == null) throw new CertificateException("No certificate data.");
		try {
			holder = new X509CertificateHolder(org.bouncycastle.asn1.x509.Certificate.getInstance(
					new org.bouncycastle.asn1.ASN1InputStream(new ByteArrayInputStream(data, offset, data.length - offset)).readObject()));
		} catch (Exception e) {
			throw new CertificateException("Cannot read the certificate: " + e.getMessage());
		}
	}

	public static X500Name toName(org.bouncycastle.asn1.x500.X500Name name) {
		try {
			return new X500Name(name);
		} catch (NameException e) {
			throw new IllegalStateException(e);
		}
	}

	static PublicKey toPublicKey(SubjectPublicKeyInfo info) throws CertificateException {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(info.getEncoded()));
		} catch (Exception e) {
			throw new CertificateException("Cannot read the public key: " + e.getMessage());
		}
	}

	static ContentSigner signer(String algorithm, JSAFE_PrivateKey key, SecureRandom random) throws CertificateException {
		try {
			String digest = algorithm.substring(0, algorithm.indexOf('/'));
			return new JcaContentSignerBuilder(digest + "withRSA").setSecureRandom(random).build(key.getKey());
		} catch (Exception e) {
			throw new CertificateException("Cannot sign with " + algorithm + ": " + e.getMessage());
		}
	}

	public X500Name getSubjectName() {
		return holder != null ? toName(holder.getSubject()) : subjectName;
	}

	public X500Name getIssuerName() {
		return holder != null ? toName(holder.getIssuer()) : issuerName;
	}

	public byte[] getSerialNumber() {
		return holder != null ? holder.getSerialNumber().toByteArray() : serialNumber;
	}

	public Date getEndDate() {
		return holder != null ? holder.getNotAfter() : notAfter;
	}

	public boolean checkValidityDate(Date date) {
		return holder != null && holder.isValidOn(date);
	}

	public byte[] getSubjectPublicKeyBER() {
		try {
			return holder.getSubjectPublicKeyInfo().getEncoded();
		} catch (java.io.IOException e) {
			return null;
		}
	}

	@Override
	public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
		if (holder == null) throw new CertificateException("The certificate is not signed yet.");
		return new JSAFE_PublicKey(toPublicKey(holder.getSubjectPublicKeyInfo()));
	}

	public X509V3Extensions getExtensions() {
		return holder != null && holder.getExtensions() != null ? new X509V3Extensions(holder.getExtensions()) : null;
	}

	/** Whether this certificate's signature verifies with the issuer's public key. */
	public boolean isSignedBy(X509Certificate issuer) {
		try {
			return holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer.getSubjectPublicKey("Java").getKey()));
		} catch (Exception e) {
			return false;
		}
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setSerialNumber(byte[] serial, int offset, int length) {
		serialNumber = Arrays.copyOfRange(serial, offset, offset + length);
	}

	public void setValidity(Date notBefore, Date notAfter) throws CertificateException {
		if (notBefore == null || notAfter == null || notAfter.before(notBefore))
			throw new CertificateException("Invalid validity period.");
		this.notBefore = notBefore;
		this.notAfter = notAfter;
	}

	public void setIssuerName(X500Name name) {
		issuerName = name;
	}

	public void setSubjectName(X500Name name) {
		subjectName = name;
	}

	public void setSubjectPublicKey(JSAFE_PublicKey key) {
		publicKey = key.getKey();
	}

	public void signCertificate(String algorithm, String device, JSAFE_PrivateKey key, SecureRandom random)
			throws CertificateException {
		if (serialNumber == null || issuerName == null || subjectName == null || publicKey == null || notAfter == null)
			throw new CertificateException("The certificate fields are not all set.");
		BigInteger serial = new BigInteger(serialNumber);
		SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
		ContentSigner signer = signer(algorithm, key, random);
		// Any nonzero version builds a v3 certificate in this stub, so 1, which X.509 encodes as
		// v2, also comes out as v3; only 0 gives v1.
		if (version == 0) {
			holder = new X509v1CertificateBuilder(issuerName.toASN1(), serial, notBefore, notAfter, subjectName.toASN1(), keyInfo).build(signer);
		} else {
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuerName.toASN1(), serial, notBefore, notAfter, subjectName.toASN1(), keyInfo);
			try {
				// a self-signed certificate is a root: marked as a CA, so that common tools accept what it issues
				if (issuerName.equals(subjectName)) builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			} catch (java.io.IOException e) {
				throw new CertificateException(e.getMessage());
			}
			holder = builder.build(signer);
		}
	}

	private byte[] encoding() throws CertificateException {
		if (holder == null) throw new CertificateException("The certificate is not signed yet.");
		try {
			return holder.getEncoded();
		} catch (java.io.IOException e) {
			throw new CertificateException(e.getMessage());
		}
	}

	public int getDERLen(int special) throws CertificateException {
		return encoding().length;
	}

	public void getDEREncoding(byte[] out, int offset, int special) throws CertificateException {
		byte[] der = encoding();
		System.arraycopy(der, 0, out, offset, der.length);
	}

	/** The JDK form of the certificate, for the PKCS#7 and PKCS#12 classes. */
	public java.security.cert.X509Certificate toJava() throws CertificateException {
		try {
			return new JcaX509CertificateConverter().getCertificate(holder);
		} catch (Exception e) {
			throw new CertificateException(e.getMessage());
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof X509Certificate && holder != null && holder.equals(((X509Certificate) other).holder);
	}

	@Override
	public int hashCode() {
		return holder != null ? holder.hashCode() : 0;
	}
}
