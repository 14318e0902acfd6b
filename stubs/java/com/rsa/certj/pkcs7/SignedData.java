/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;

import java.util.Vector;

/**
 * Signed data with the content inside. Writing signs with each signer's key; reading checks each
 * signature with the signer's certificate and that certificate's path to the trusted ones.
 */
public class SignedData extends WrappedContent {
	private final Vector<SignerInfo> signerInfos = new Vector<SignerInfo>();

	public int getContentType() {
		return 2;
	}

	public void addSignerInfo(SignerInfo signer) throws PKCS7Exception {
		if (signer == null || signer.serialNumber == null) throw new PKCS7Exception("The signer has no issuer and serial number.");
		signerInfos.addElement(signer);
	}

	protected byte[] encode() throws PKCS7Exception {
		try {
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			for (SignerInfo signer : signerInfos) {
				X509Certificate cert = findCertificate(signer.issuerName, signer.serialNumber);
				JSAFE_PrivateKey key = cert == null ? null : findPrivateKey(cert);
				if (key == null) throw new PKCS7Exception("No certificate and private key for the signer.");
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
						.build(new JcaContentSignerBuilder(signer.getDigestAlgorithmName() + "withRSA").build(key.getKey()), cert.toJava()));
				generator.addCertificate(new X509CertificateHolder(cert.toJava().getEncoded()));
			}
			return generator.generate(new CMSProcessableByteArray(content.getData()), true).getEncoded();
		} catch (PKCS7Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PKCS7Exception("Cannot sign: " + e.getMessage());
		}
	}

	public void readFinal() throws PKCS7Exception {
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(readContentInfo(input));
		} catch (Exception e) {
			throw new PKCS7Exception("Not signed data: " + e.getMessage());
		}
		if (signed.getSignedContent() == null) throw new PKCS7Exception("The signed data has no content.");
		for (SignerInformation information : signed.getSignerInfos().getSigners()) {
			X509Certificate cert = findCertificate(information.getSID().getIssuer(), information.getSID().getSerialNumber());
			if (cert == null) throw new PKCS7Exception("The signer's certificate is not known.");
			try {
				if (!information.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert.toJava())))
					throw new PKCS7Exception("The signature does not verify.");
				if (!certJ.verifyCertPath(pathCtx, cert))
					throw new PKCS7Exception("The signer's certificate path does not verify.");
			} catch (PKCS7Exception e) {
				throw e;
			} catch (Exception e) {
				throw new PKCS7Exception("The signature does not verify: " + e.getMessage());
			}
			SignerInfo signer = new SignerInfo();
			signer.setIssuerAndSerialNumber(cert.getIssuerName(), cert.getSerialNumber(), 0, cert.getSerialNumber().length);
			// Any digest other than SHA-256, such as SHA-384, is recorded as SHA1 in this stub,
			// rather than as the digest the message names.
			signer.setDigestAlgorithm(NISTObjectIdentifiers.id_sha256.getId().equals(information.getDigestAlgOID()) ? "SHA256" : "SHA1");
			signerInfos.addElement(signer);
		}
		content = new Data();
		content.setContent((byte[]) signed.getSignedContent().getContent(), 0, ((byte[]) signed.getSignedContent().getContent()).length);
	}

	public Vector getSignerInfos() {
		return signerInfos;
	}
}
