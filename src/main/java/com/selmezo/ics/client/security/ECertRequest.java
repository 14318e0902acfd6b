package com.selmezo.ics.client.security;

import com.selmezo.security.random.RandomSeed;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.PKCS10CertRequest;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X500Name;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Encapsulates the request to CertServer to generate a client certificate for the
 * given merchant id.
 *
 */
public class ECertRequest {
	/**
	 * privateKey and requestDER stay null until the merchant id constructor has run.
	 */
	private byte[] privateKey;
	private byte[] requestDER;      // DER encoding of the CertRequest object
	private String merchantId;

	/**
	 * This leaves every field null. ECertApp uses it only as a placeholder until processRequest
	 * builds the real request.
	 */
	public ECertRequest() {}

	/**
	 * Constructs a ECertRequest object.  Generates the RSA keypair and
	 * generates a PKCS#10 certificate request.  The private key and
	 * PKCS#10 request data are placed in the class attributes "privateKey" and
	 * "requestDER".
	 * @param merchantId Merchant id to use to create request
	 * @throws ECertException An exception occurred generating the key pair or the PKCS#10
	 * certificate request
	 */
	public ECertRequest(String merchantId) throws ECertException {
		setMerchantId(merchantId);

		JSAFE_KeyPair keyPair;
		/**
		* Create a random object
		*/
		try {
			JSAFE_SecureRandom random =
				(JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

			/**
			* Seed the SHA1 random Number Generator
			*/
			random.seed(RandomSeed.getSeed());

			keyPair = JSAFE_KeyPair.getInstance("RSA", "Java");

			// The key pair uses a 2048-bit modulus and a public exponent of 65537.
			int[] keyPairParameters = new int[] {2048, 65537};

			keyPair.generateInit(null, keyPairParameters, random);

			keyPair.generate();

			byte[][] privateKeyDER = keyPair.getPrivateKey().getKeyData("RSAPrivateKeyBER");
			// Only the first element of the returned key data is kept. If that element is null,
			// the private key stays null.
			if (privateKeyDER[0] != null)
				setPrivateKey(privateKeyDER[0]);
		} catch (JSAFE_Exception e) {
			throw new ECertException("Can't generate certificate.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ECertException("Certificate generation failed.", e);
		}

		try {
		/**
		 * Create a Subject Name
		 */
		X500Name subjectName = new X500Name();

		/**
		 * Create an Relative Distinguished name
		 */
		RDN rdn = new RDN();

		/**
		 * Add the Country Name
		 */
		rdn.addNameAVA(new AttributeValueAssertion(1,
				AttributeValueAssertion.COUNTRY_NAME_OID,
				4864,
				"US"));

		/**
		 * Add the Relative Distinguished Name to the Subject Name
		 */
		subjectName.addRDN(rdn);

		/**
		 * Create an Relative Distinguished name
		 */
		rdn = new RDN();

		/**
		 * Add the Common Name
		 */
		rdn.addNameAVA(new AttributeValueAssertion(0,
				AttributeValueAssertion.COMMON_NAME_OID,
				5120,
				merchantId));

		/**
		 * Add the Relative Distinguished Name to the Subject Name
		 */
		subjectName.addRDN(rdn);

		// The subject is built in the order country, common name, organization. Both the common
		// name and the organization are the merchant id.
		rdn = new RDN();
		/**
		 * Add the Organization Name
		 */
		rdn.addNameAVA(new AttributeValueAssertion(4,
				AttributeValueAssertion.ORGANIZATION_NAME_OID,
				5120,
				merchantId));

		/**
		 * Add the Relative Distinguished Name to the Subject Name
		 */
		subjectName.addRDN(rdn);

		/**
		 * Create a Certificate Request
		 */
		PKCS10CertRequest certRequest = new PKCS10CertRequest();

		/**
		 * Set the Subject Name
		 */
		certRequest.setSubjectName(subjectName);

		/**
		 * Set the Version
		 */
		certRequest.setVersion(0);

		/**
		 * Set the Public Key
		 */
		certRequest.setSubjectPublicKey(keyPair.getPublicKey());

		/**
		 * Create a secure random number generator
		 */
		SecureRandom random =
			JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

		/**
		 * Sign the Certificate Request with the private key
		 */
		certRequest.signCertRequest("SHA256/RSA/PKCS1Block01Pad", "Java",
				keyPair.getPrivateKey(), random);

		/**
		 * Get the DER encoding for the certificate request
		 */
		byte[] certRequestDER = new byte[certRequest.getDERLen(0)];
		// The buffer is sized by getDERLen(0), so the encoding fills it exactly.
		certRequest.getDEREncoding(certRequestDER, 0, 0);

		/**
		 * Clear the sensitive key data
		 */
		keyPair.clearSensitiveData();

		// The key pair is cleared only after signing and encoding, because both steps use it.
		setRequestDER(certRequestDER);

		} catch (NameException e) {
			throw new ECertException("Name exception", e);
		} catch (CertificateException e) {
			throw new ECertException("CertificateException", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ECertException("NoSuchAlgorithmException", e);
		}
	}

	void setPrivateKey(byte[] privateKey) { this.privateKey = privateKey; }
	public byte[] getPrivateKey()       { return privateKey; }
	
	void setRequestDER(byte[] requestDER) { this.requestDER = requestDER; }
	public byte[] getRequestDER()       { return requestDER; }
	
	void setMerchantId(String merchantId) { this.merchantId = merchantId; }
	public String getMerchantId()       { return merchantId; }
}
