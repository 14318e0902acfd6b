/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;

/** A PKCS#10 certificate request: read from DER, or built and signed. */
public class PKCS10CertRequest {
	private PKCS10CertificationRequest request;
	private X500Name subjectName;
	private PublicKey publicKey;

	public PKCS10CertRequest() {
	}

	public PKCS10CertRequest(byte[] data, int offset, int special) throws CertificateException {
		try {
			request = new PKCS10CertificationRequest(Arrays.copyOfRange(data, offset, data.length));
		} catch (Exception e) {
			throw new CertificateException("Cannot read the certificate request: " + e.getMessage());
		}
	}

	public void setSubjectName(X500Name name) {
		subjectName = name;
	}

	/** Only version 0 exists. */
	public void setVersion(int version) {
	}

	public void setSubjectPublicKey(JSAFE_PublicKey key) {
		publicKey = key.getKey();
	}

	/**
	 * The device argument is ignored here too, and signing always goes through JCE and
	 * BouncyCastle, unlike the toolkit, where the device picks the signing implementation.
	 */
	public void signCertRequest(String algorithm, String device, JSAFE_PrivateKey key, SecureRandom random)
			throws CertificateException {
		if (subjectName == null || publicKey == null) throw new CertificateException("Subject name and public key are required.");
		request = new PKCS10CertificationRequestBuilder(subjectName.toASN1(),
				SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())).build(X509Certificate.signer(algorithm, key, random));
	}

	public X500Name getSubjectName() {
		return request != null ? X509Certificate.toName(request.getSubject()) : subjectName;
	}

	/**
	 * The device argument is ignored in this stub, and the key is always built through JCE, unlike
	 * the toolkit, where the device string picks the cryptographic implementation that holds the
	 * key.
	 */
	public JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException {
		if (request == null) throw new CertificateException("The request is not signed yet.");
		return new JSAFE_PublicKey(X509Certificate.toPublicKey(request.getSubjectPublicKeyInfo()));
	}

	/** Whether the request's signature verifies with the public key that the request carries. */
	public boolean verifySignature() throws CertificateException {
		if (request == null) throw new CertificateException("The request is not signed yet.");
		try {
			return request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo()));
		} catch (Exception e) {
			throw new CertificateException("Cannot verify the certificate request: " + e.getMessage());
		}
	}

	private byte[] encoding() throws CertificateException {
		if (request == null) throw new CertificateException("The request is not signed yet.");
		try {
			return request.getEncoded();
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
}
