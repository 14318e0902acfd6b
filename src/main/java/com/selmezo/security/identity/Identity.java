package com.selmezo.security.identity;

import com.selmezo.security.SecurityContext;
import com.selmezo.security.SecurityContextJava;
import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.fetcher.memory.MemoryIdentityFetcher;
import com.selmezo.security.random.RandomSeed;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.certj.pkcs12.PKCS12Exception;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds a certificate's DER bytes and an optional private key. The serial, expiry and public key
 * are read from the certificate on first use and then cached; a later setCertificate does not
 * refresh them.
 */
public class Identity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The merchant name, taken from the first attribute of the certificate's subject name.
     */
    public String name = null;

    /**
     * The merchant certificate's serial number.
     */
    protected String serialNumber = null;

    /**
     * The merchant certificate's expiration date.
     */
    protected Date expirationDate = null;

    /** The merchant certificate. */
    protected byte[] cert = null;

    /** The merchant private key. */
    protected byte[] privateKey = null;

    /**
     * The merchant public key.
     * */
    protected byte[] publicKey = null;

    /** whether this merchant is active */
    protected boolean active = true;

    /** This is the version number of the certificate*/
    private int version = 2;

    /**
     * Constructor for an empty identity.
     */
    public Identity() {
    }

    /**
     * Constructor
     *
     * @param cert
     *            the der bits of this merchants certificate
     * @param pvt
     *            this merchants private key
     */
    public Identity(byte[] cert, byte[] pvt) {
        this.cert = cert;
        this.privateKey = pvt;

        if (cert != null) {
            try {
                // Parses the DER bytes from offset 0. Each accessor parses the certificate again,
                // because no parsed object is kept.
                X509Certificate x509 = new X509Certificate(cert, 0, 0);
                X500Name xName = x509.getSubjectName();
                AttributeValueAssertion ava = xName.getAttribute(0);
                // If the subject has no first attribute, the name stays null.
                if (ava != null) {
                    name = ava.getStringAttribute();
                }
            } catch (CertificateException CE) {
                // A certificate that cannot be parsed yields an empty name rather than null, so
                // callers can tell the two cases apart.
                name = "";
            } catch (NameException ne) {
                name = "";
            }
        }

        // These run after cert is assigned because each getter reads cert. A parse failure leaves
        // the field null, so the next call retries.
        serialNumber = getSerialNumber();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /**
     * Constructor
     *
     * @param name
     *            the name of this merchant
     * @param cert
     *            the der bits of this merchants certificate
     */
    public Identity(String name, byte[] cert) {
        this.name = name;
        this.cert = cert;

        serialNumber = getSerialNumber();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /**
     * Constructor
     *
     * @param name
     *            the name of this merchant
     * @param cert
     *            the der bits of this merchants certificate
     * @param privateKey
     *            this merchants private key
     * @param password
     *            not used
     */
    public Identity(String name, byte[] cert, byte[] privateKey, String password) {
        this.name = name;
        this.cert = cert;
        this.privateKey = privateKey;

        serialNumber = getSerialNumber();
        expirationDate = getExpirationDate();
        publicKey = getPublicKey();
    }

    /** @returns the name of this merchant */
    public String getName() {
        return name;
    }

    /** Sets the name of this merchant
     * @param n*/
    public void setName(String n) {
        name = n;
    }

    /** Whether this identity is active. */
    public boolean isActive() {
        return active;
    }

    /**
     * the active state of the identity
     *
     * @param flag
     *            : true if active, false if not
     */
    public void setActive(boolean flag) {
        active = flag;
    }

    /**
     * Sets the serial number of this merchant's certificate
     *
     * @param n
     */
    public void setSerialNumber(String n) {
        serialNumber = n;
    }

    /**
     * @returns this merchants certificate public key
     */
    public byte[] getPublicKey() {

        // Caches only on success. If the certificate cannot be parsed, null is returned and
        // nothing is stored.
        if (publicKey == null && cert != null) {
            X509Certificate x509;
            try {
                x509 = new X509Certificate(cert, 0, 0);
                publicKey = x509.getSubjectPublicKeyBER();
            } catch (CertificateException CE) {
                return null;
            }
        }

        return publicKey;
    }

    /**
     * sets this Identity's public key
     *
     * @param k
     *            BER encoded data
     */
    public void setPublicKey(byte[] k) {
        publicKey = k;
    }

    /**
     * @returns this merchants private key
     */
    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Sets a new private key. No checks are done so be careful with this method; the password is ignored.
     *
     * @param k
     *            the private key
     */
    public void setPrivateKey(byte[] k, String password) {
        privateKey = k;
    }

    /**
     * Gets the X.509 Certificate
     */
    public byte[] getCertificate() {
        return cert;
    }

    /**
     * @param c
     */
    public void setCertificate(byte[] c) {
        cert = c;
    }

    /**
     * gets the serial number of this merchants certificate
     *
     * @return the serial number
     */
    public String getSerialNumber() {

        if (serialNumber == null && cert != null) {
            X509Certificate x509;
            try {
                x509 = new X509Certificate(cert, 0, 0);
                serialNumber = new String(x509.getSerialNumber());
            } catch (CertificateException CE) {
                // The "n/a" placeholder is returned but not stored, so each call reparses the
                // certificate.
                return "n/a";
            }
        }

        return serialNumber;
    }

    /**
     * Gets the expiration date of the certificate
     *
     * @return the date the certificate expires
     */
    public Date getExpirationDate() {

        if (expirationDate == null && cert != null) {
            X509Certificate x509;
            try {
                x509 = new X509Certificate(cert, 0, 0);
                expirationDate = x509.getEndDate();
            } catch (CertificateException CE) {
                // On a parse failure the current time is returned and not stored, so isExpired
                // compares "now" with a moment just before it.
                return new Date();
            }
        }

        return expirationDate;
    }

    /**
     * Sets the expiration date for this identity
     */
    public void setExpirationDate(Date expireDate) {
        expirationDate = expireDate;
    }

    /**
     * Checks the date for validity against the certificate
     *
     * @param currentDate
     *            the date to check
     */
    public boolean checkValidityDate(Date currentDate) {
        try {
            // Always parses cert afresh and ignores the cached expirationDate, so
            // setExpirationDate has no effect here.
            X509Certificate x509 = new X509Certificate(cert, 0, 0);
            return x509.checkValidityDate(currentDate);
        } catch (CertificateException CE) {
            return false;
        }
    }

    public String getIssuerName() {
        try {
            X509Certificate x509 = new X509Certificate(cert, 0, 0);
            return x509.getIssuerName().toString();
        } catch (CertificateException CE) {
            return "n/a";
        }
    }

	@Override
	public String toString()
	{
		String expireStr = null;
		int certLen = 0;
		int publicKeyLen = 0;
		int privateKeyLen = 0;
		if(cert != null)
		{
			certLen = cert.length;
		}
		// Side effect: calling toString caches the serial number.
		serialNumber = getSerialNumber();
		Date date = getExpirationDate();
		if(date != null)
		{
			// The expiry is shown in Pacific time with a numeric offset, which changes with
			// daylight saving (for example -0800 versus -0700).
			final TimeZone usPacificTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			formatter.setTimeZone(usPacificTimeZone);
			expireStr = formatter.format(date);
		}
		// Reads the field directly, so an identity built empty and then given a certificate
		// reports publickey=0 until getPublicKey is called.
		if(publicKey != null)
		{	publicKeyLen = publicKey.length;	}
		if(privateKey != null)
		{	privateKeyLen = privateKey.length;	}
		return	"{"
		+ getName()
		+ ",publickey="
		+ publicKeyLen
		+ ",privatekey="
		+ privateKeyLen
		+ ",cert="
		+ certLen
		+ ",serial="
		+ serialNumber
		+ ",expiration="
		+ expireStr
		+ ",active="
		+ active
		+ ",version="
		+ version
		+ " }";
	}

    /**
     * Writes out the Identities passed to it in PKCS#12 format.
     *
     * @param identities
     *            The list of identities to write out.
     * @param password
     *            The password to encrypt the PKCS#12 archive.
     * @return Identities in PKCS#12 format.
     * @throws SecuritySystemException
     * @throws IdentityInvalidException
     */
    public static byte[] exportIdentityAsPKCS12(Identity[] identities, String password)
            throws SecuritySystemException, IdentityInvalidException {
        // A fresh CertJ with its own random provider is built on each call. Failures while setting
        // it up become SecuritySystemException.
        CertJ certJ = null;
        DefaultRandom randomProvider = null;

        try {
        	randomProvider = new DefaultRandom("DefaultRandom", RandomSeed.getSeed());
        } catch (InvalidParameterException IPE) {
        	SecurityBaseException.stackTraceLog(IPE);
            throw new SecuritySystemException("Error instantiating RSA random provider. ",IPE);
        }

        /* Create a Provider array */
        Provider[] providers = {randomProvider};

        /* Create CertJ */
        try {
            certJ = new CertJ(providers);
        } catch (CertJException CJE) {
        	SecurityBaseException.stackTraceLog(CJE);
            throw new SecuritySystemException("Error instantiating RSA certj.",CJE);
        }

        try {
            // Every identity contributes its certificate, but only identities with a private key
            // contribute a key. Certificates and keys are therefore not paired by index.
            Certificate[] certArray = new Certificate[identities.length];
            JSAFE_PrivateKey[] keyList = new JSAFE_PrivateKey[identities.length];
            int keyCount = 0;
            for (int pos = 0; pos < identities.length; pos++) {
                certArray[pos] = new X509Certificate(identities[pos].getCertificate(), 0, 0);
                if(identities[pos].getPrivateKey()!=null){
                	keyList[keyCount] = JSAFE_PrivateKey.getInstance(identities[pos].getPrivateKey(),0, certJ.getDevice());
                	keyCount++;
                }
            }
            // keyList may have unused trailing slots, so it is trimmed to exactly keyCount entries
            // before it is passed to PKCS12.
            JSAFE_PrivateKey[] keyArray = new JSAFE_PrivateKey[keyCount];
            System.arraycopy(keyList, 0, keyArray, 0, keyCount);
            PKCS12 p12Obj = new PKCS12(certJ, certArray, null,
            		keyArray, null, null, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A null password throws NullPointerException here.
            p12Obj.export(bos, password.toCharArray(),
                    PKCS12.POSSIBLE_ENCRYPTION_ALGORITHMS[0],
                    PKCS12.POSSIBLE_DIGEST_ALGORITHMS[0], 2048, 1);
            return bos.toByteArray();
        } catch (PKCS12Exception p12e) {
            throw new SecuritySystemException(p12e.getMessage(), p12e);
        } catch (InvalidParameterException ipe) {
            throw new SecuritySystemException(ipe.getMessage(), ipe);
        } catch (JSAFE_UnimplementedException jue) {
            throw new SecuritySystemException(jue.getMessage(), jue);
        } catch (CertificateException ce) {
            throw new SecuritySystemException(ce.getMessage(), ce);
        }
    }

    /**
     * Reads identities from the specified PKCS#12 encoded keystore data. PKCS#12 files are password encrypted.
     *
     * @param pkcs12Data
     *            The keystore data. This value is not validated.
     * @param password
     *            The password of the PKCS#12 archive.
     * @return the identities found in the archive
     * @throws SecuritySystemException
     * @throws IdentityInvalidException
     */
    public static Identity[] importIdentityAsPKCS12(byte[] pkcs12Data,
            String password) throws SecuritySystemException,
            IdentityInvalidException {
        try {
            // Uses the shared "Java" security context to obtain the CertJ instance, unlike export
            // and validate, which build their own.
            SecurityContextJava ctx = (SecurityContextJava) SecurityContext.getInstance(SecurityContext.JAVACTX);
            CertJ certJ = ctx.createCertJ();

            Vector<Identity> idVect = new Vector<Identity>();

            // read pkcs file to our local certificate database
            DatabaseService dbService = (DatabaseService) certJ.bindServices(CertJ.SPT_DATABASE);

            ByteArrayInputStream bais = new ByteArrayInputStream(pkcs12Data);

            // The PKCS12 object is discarded. Constructing it fills dbService with the archive's
            // certificates and keys, and the loop below reads them from there.
            new PKCS12(certJ, dbService, password.toCharArray(), bais);

            // build an identity from each certificate in the db and its private key, if any
            Certificate cert = dbService.firstCertificate();

            while (cert != null) {

                // Every stored certificate is assumed to be X.509. Any other type causes a
                // ClassCastException, which is wrapped below like every other failure.
                X509Certificate x509 = (X509Certificate)cert;
                X500Name name = x509.getSubjectName();
                AttributeValueAssertion ava = name.getAttribute(0);
                String merchantId = null;

                if (ava != null)
                    merchantId = ava.getStringAttribute();

                // Copies the certificate's DER encoding into a buffer of exactly its length.
                byte certificateData[] = new byte[x509.getDERLen(0)];
                x509.getDEREncoding(certificateData, 0, 0);

                JSAFE_PrivateKey pKey = dbService
                        .selectPrivateKeyByCertificate(cert);
                Identity id;
                // A certificate without a matching private key still becomes an identity, just
                // with a null key.
                if (pKey == null) {
                    id = new Identity(merchantId, certificateData);
                } else {
                    id = new Identity(merchantId, certificateData, pKey
                            .getKeyData("RSAPrivateKeyBER")[0], null);
                }
                idVect.addElement(id);
                cert = dbService.nextCertificate();
            }

            // An archive with no certificates yields a zero-length array, not null.
            Identity[] ids = new Identity[idVect.size()];
            for (int pos = 0; pos < idVect.size(); pos++) {
                ids[pos] = idVect.elementAt(pos);
            }
            return ids;
        } catch (Exception e) {
            throw new SecuritySystemException(e.getMessage(), e);
        }
    }

    /**
     * Sets the version of the certificate
     * @param version
     */
    public void setVersion(int version){
        this.version = version;
    }

    /**
     * Returns the version of the certificate
     * @return int (version of the certificate)
     */
    public int getVersion(){
        return version;
    }

    /**
     * Determines whether or not the identity has expired.
     * @param now The current date.
     * @return true if the identity has expired, else false.
     * @throws IdentityInvalidException if the identity is invalid.
     */
    public boolean isExpired(Date now) throws IdentityInvalidException {
        // an identity without an expiration date never expires
    	if(getExpirationDate() == null) return false;

        // A missing expiration date is checked first, so even an invalid version reports not
        // expired in that case. The default version 2 means expiry is enforced.
        switch(getVersion()) {
            case 0:
            case 1:
                // versions 0 and 1 never expire
                return false;
            case 2:
                // Strictly after: at the exact expiration instant the identity is not yet expired.
                // A null now throws here.
                return now.after(getExpirationDate());
            default:
                // Any version other than 0, 1 or 2, negative values included, is rejected.
                throw new IdentityInvalidException(this, new Exception("Certificate " + getSerialNumber() + " for merchant " + getName() + " has an invalid version: " + getVersion()));
        }
    }
    /**
     * Returns true if the certificate version is an activated version false otherwise
     * @return boolean
     */
    public boolean isActivatedVersion(){
        // Only version 0 counts as not activated; every other value, including ones isExpired
        // rejects, counts as activated.
        if(getVersion() == 0) return false;
        else return true;
    }

    /**
     * validate checks whether the certificate in identity can be read by the RSA layer
     * and whether the private key is valid
     *
     * @param identity
     * @throws IdentityInvalidException
     */
    public static void validate(Identity identity)
            throws SecuritySystemException, IdentityInvalidException {
        // Create random provider */
        CertJ certJ = null;
        try {

            // Setup failures are reported as SecuritySystemException, kept separate from problems
            // with the identity itself.
            DefaultRandom randomProvider = new DefaultRandom("DefaultRandom", RandomSeed.getSeed());
            Provider[] providers = { randomProvider };
            certJ = new CertJ(providers);
        } catch (Exception e) {
            throw new SecuritySystemException("failed to validate identity", e);
        }
        try {
            // Only checks that the certificate and key can be loaded. The certificate's dates are
            // not checked, and an identity without a private key passes on its certificate alone.
            new X509Certificate(identity.getCertificate(), 0, 0);
            if(identity.getPrivateKey()!=null){

                JSAFE_PrivateKey.getInstance(identity.getPrivateKey(),0,
                            certJ.getDevice());
            }
        } catch (Exception e) {
            // Any load failure is reported against the identity with the original cause attached.
            throw new IdentityInvalidException(identity, e);
        }
    }

    /**
     * Verifies this identity's certificate chain against the given certificate authority.
     * @param certAuth
     * @throws IdentityInvalidException
     */
    public void verifyCertificatePath(Identity certAuth) throws IdentityInvalidException {
        try {
            // This identity is passed as both the first and second fetcher argument, with certAuth
            // as the third, so verification can see only these identities.
            MemoryIdentityFetcher fetcher = new MemoryIdentityFetcher(this, this, certAuth);
            SecurityContextJava ctx = (SecurityContextJava) SecurityContext.getInstance(SecurityContext.JAVACTX, fetcher, certAuth);
            ctx.verifyIdentity(this);
        } catch (SecuritySystemException e) {
            // All four failure kinds produce the same message, and the caught exception is not
            // attached as the cause.
            throw new IdentityInvalidException(this, new Exception("Certificate " + getSerialNumber() + " for merchant " + getName() + " has an invalid certificate chain"));
        } catch (IdentityNotFoundException e) {
            throw new IdentityInvalidException(this, new Exception("Certificate " + getSerialNumber() + " for merchant " + getName() + " has an invalid certificate chain"));
        } catch (IdentityExpiredException e) {
            throw new IdentityInvalidException(this, new Exception("Certificate " + getSerialNumber() + " for merchant " + getName() + " has an invalid certificate chain"));
        } catch (CertificateException e) {
            throw new IdentityInvalidException(this, new Exception("Certificate " + getSerialNumber() + " for merchant " + getName() + " has an invalid certificate chain"));
        }
    }

}
