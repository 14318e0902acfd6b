/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.util.Vector;

/**
 * Enveloped data: the content encrypted with a fresh 3DES-EDE CBC key, that key encrypted with
 * RSA for each recipient. Reading decrypts with the key of a recipient found in the database.
 */
public class EnvelopedData extends WrappedContent {
	private final Vector<RecipientInfo> recipientInfos = new Vector<RecipientInfo>();

	public int getContentType() {
		return 3;
	}

	public void addRecipientInfo(RecipientInfo recipient) throws PKCS7Exception {
		if (recipient == null || recipient.serialNumber == null) throw new PKCS7Exception("The recipient has no issuer and serial number.");
		recipientInfos.addElement(recipient);
	}

	public void setEncryptionAlgorithm(String algorithm, int keyBits) throws PKCS7Exception {
		// The keyBits argument is not read in this stub, and any algorithm other than
		// 3DES_EDE/CBC/PKCS5Padding is refused.
		if (!"3DES_EDE/CBC/PKCS5Padding".equals(algorithm)) throw new PKCS7Exception("Content encryption not supported: " + algorithm);
	}

	protected byte[] encode() throws PKCS7Exception {
		try {
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			for (RecipientInfo recipient : recipientInfos) {
				X509Certificate cert = findCertificate(recipient.issuerName, recipient.serialNumber);
				if (cert == null) throw new PKCS7Exception("No certificate for the recipient.");
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert.toJava()));
			}
			return generator.generate(new CMSProcessableByteArray(content.getData()),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).build()).getEncoded();
		} catch (PKCS7Exception e) {
			throw e;
		} catch (Exception e) {
			throw new PKCS7Exception("Cannot envelope: " + e.getMessage());
		}
	}

	public void readFinal() throws PKCS7Exception {
		CMSEnvelopedData enveloped;
		try {
			enveloped = new CMSEnvelopedData(readContentInfo(input));
		} catch (Exception e) {
			throw new PKCS7Exception("Not enveloped data: " + e.getMessage());
		}
		byte[] data = null;
		for (RecipientInformation information : enveloped.getRecipientInfos().getRecipients()) {
			KeyTransRecipientId id = (KeyTransRecipientId) information.getRID();
			RecipientInfo recipient = new RecipientInfo();
			byte[] serial = id.getSerialNumber().toByteArray();
			recipient.setIssuerAndSerialNumber(X509Certificate.toName(id.getIssuer()), serial, 0, serial.length);
			recipientInfos.addElement(recipient);
			if (data != null) continue;
			X509Certificate cert = findCertificate(id.getIssuer(), id.getSerialNumber());
			JSAFE_PrivateKey key = cert == null ? null : findPrivateKey(cert);
			if (key == null) continue;
			try {
				data = information.getContent(new JceKeyTransEnvelopedRecipient(key.getKey()));
			} catch (Exception e) {
				throw new PKCS7Exception("Cannot decrypt the envelope: " + e.getMessage());
			}
		}
		if (data == null) throw new PKCS7Exception("No private key for any recipient of the envelope.");
		content = new Data();
		content.setContent(data, 0, data.length);
	}

	public Vector getRecipientInfos() {
		return recipientInfos;
	}
}
