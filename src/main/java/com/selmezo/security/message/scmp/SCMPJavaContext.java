package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SCMPCybsAuthExpiredException;
import com.selmezo.security.exception.SCMPCybsAuthNotFoundException;
import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.mime.MimeParser;
import com.selmezo.security.random.RandomSeed;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * SCMPJavaContext. A version of SCMPContext backed by the RSA Cert-J and
 * JSAFE libraries, using an in-memory certificate database.
 * 
 */
public class SCMPJavaContext extends SCMPContext implements
		SCMPContextInterface {
	/**
	 * Name given to the in-memory database provider created in the constructor.
	 */
	private static final String PROVIDER = "MemoryDB";

	/**
	 * Debug flag
	 */
	private boolean debug = false;

	/**
	 * SHA1 secure random object
	 */
	private JSAFE_SecureRandom random = null;

	/**
	 * Device name to use, default is Java
	 */
	protected static String DEVICENAME = "Java";

	/**
	 * DatabaseService used to store Identities in memory
	 */
	protected DatabaseService databaseService = null;

	/**
	 * Certj instance
	 */
	protected CertJ certJ = null;

	/**
	 * Certificate path context
	 */
	protected CertPathCtx certPathCtx = null;

	public SCMPJavaContext(IdentityFetcher fetcher, Identity authId,
			String host, int port)
			throws SecuritySystemException, SCMPCybsIdNotFoundException,
			SCMPCybsIdExpiredException, SCMPMerchantIdNotFoundException,
			SCMPMerchantIdExpiredException, SCMPCybsAuthNotFoundException,
			SCMPCybsAuthExpiredException
	{
		// The provider must go to super as the first statement. That super constructor does not
		// store the fetcher, so it is assigned here.
		super(new SCMPJavaProvider());
		identityFetcher = fetcher;

		Provider memProvider = null;
		Provider pathProvider = null;

		DefaultRandom randomProvider = null;

		// ///////////////////////////////////////////
		// instantiate the SHA1 random object with RNG
		// ///////////////////////////////////////////
		try {
			// Created before anything else, so a missing algorithm aborts construction before any
			// database or CertJ object exists. Uses the device name current at construction time.
			random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance(
					"SHA1Random", DEVICENAME);
		} catch (NoSuchAlgorithmException NSAE) {
			SecurityBaseException.stackTraceLog(NSAE);
			throw new SecuritySystemException(
					"Error instantiating RSA random object.");
		}

		// /////////////////////
		// instantiate memory DB
		// /////////////////////
		try {
			// The memory database receives this context, which is still being constructed at this
			// point.
			memProvider = new SCMPJavaMemoryDb(PROVIDER, this);
		} catch (InvalidParameterException IPE) {
			SecurityBaseException.stackTraceLog(IPE);
			throw new SecuritySystemException(
					"Error instantiating RSA Memory DB.");
		}

		// /////////////////////////
		// instantiate random object
		// /////////////////////////
		try {
			// Seeded from RandomSeed.getSeed(). An invalid seed parameter aborts construction.
			randomProvider = new DefaultRandom("DefaultRandom",
					RandomSeed.getSeed());

		} catch (InvalidParameterException IPE) {
			SecurityBaseException.stackTraceLog(IPE);
			throw new SecuritySystemException(
					"Error instantiating RSA random provider. ");
		}

		// ////////////////////////
		// instantiate cert path provider
		// ////////////////////////
		try {
			pathProvider = new X509V1CertPath("Certificate Path Provider");
		} catch (InvalidParameterException IPE) {
			SecurityBaseException.stackTraceLog(IPE);
			throw new SecuritySystemException(
					"Error instantiating path provider");
		}

		// Every step above throws on failure, so all three providers are non-null when handed to
		// CertJ.
		Provider[] providers = { memProvider, randomProvider, pathProvider };

		// ///////////////////
		// instantiate certj
		// ///////////////////
		try {
			certJ = new CertJ(providers);
		} catch (CertJException CJE) {
			SecurityBaseException.stackTraceLog(CJE);
			throw new SecuritySystemException("Error instantiating RSA certj.",
					CJE);
		}

		// ///////////////////
		// bind database service
		// ///////////////////
		try {
			// The bound database service is what loadIdentity writes into. It must be bound before
			// the trusted identity is loaded at the end of this constructor.
			databaseService = (DatabaseService) certJ
					.bindServices(CertJ.SPT_DATABASE);
		} catch (InvalidParameterException IPE) {
			SecurityBaseException.stackTraceLog(IPE);
			throw new SecuritySystemException(
					"Error binding RSA database service. ");
		} catch (ProviderManagementException PME) {
			SecurityBaseException.stackTraceLog(PME);
			throw new SecuritySystemException(
					"Error binding RSA database service. ");
		}

		// ///////////////////////////
		// Load trusted authorization
		// ///////////////////////////
		setTrustedIdentity(authId);
	}

	/**
	 * Update path with provided new certificate
	 * 
	 * @param authId
	 *            trusted certificate
	 */
	public void setTrustedIdentity(Identity authId)
			throws SecuritySystemException, SCMPMerchantIdNotFoundException,
			SCMPMerchantIdExpiredException {
		X509Certificate auth = null;

		// ////////////////////////////
		// load the authorization
		// ////////////////////////////
		try {
			// A null authId is accepted: nothing is loaded and the path context gets a single null
			// entry as its trusted certificate.
			if (authId != null) {
				loadIdentity(authId);
				// The trusted identity is inserted into the database by loadIdentity and also
				// parsed again here for the trust array.
				auth = new X509Certificate(authId.getCertificate(), 0, 0);
			}
		} catch (CertificateException CE) {
			// Parse and lookup failures of the trusted identity surface as merchant-ID exceptions.
			// An invalid identity becomes SecuritySystemException.
			throw new SCMPMerchantIdNotFoundException(CE.getMessage(), CE);
		} catch (IdentityNotFoundException INE) {
			throw new SCMPMerchantIdNotFoundException(INE.getMessage(), INE);
		} catch (IdentityExpiredException IEE) {
			// This exception is built from a message only, so the cause is attached with
			// initCause.
			SCMPMerchantIdExpiredException merchantExpiredException = new SCMPMerchantIdExpiredException(
					IEE.getMessage());
			merchantExpiredException.initCause(IEE);
			throw merchantExpiredException;
		} catch (IdentityInvalidException IIE) {
			throw new SecuritySystemException(IIE.getMessage(), IIE);
		}

		// ///////////////////////////
		// set up cert path context
		// ///////////////////////////
		Certificate[] certArray = new Certificate[1];

		certArray[0] = auth;

		// A new context is built on every call, so each call replaces the previous trusted
		// certificate instead of adding to it. The validation date is fixed at the moment of the
		// call.
		certPathCtx = new CertPathCtx(4,
				certArray, null, new Date(), databaseService);
	}

	/**
	 * Imports certificate and private key into RSA database service
	 * 
	 * @param id
	 *            identity to load
	 * @exception IdentityNotFoundException
	 *                Thrown if a valid Identity can not be constructed from the
	 *                data passed to the constructor, either because there is
	 *                only partial data and not enough to construct an identity,
	 *                or because the data is no longer available (for example,
	 *                the certificate is not found in the certstore at a
	 *                predetermined location, or the certificate corresponding to
	 *                the key could not be found)
	 * @exception IdentityExpiredException
	 *                Thrown when an expiration date shows the certificate is no
	 *                longer within its validity time frame.
	 * @exception IdentityInvalidException
	 *                Invalid Identity, could not load certificate.
	 * @exception SecuritySystemException
	 *                Unable to load certificate into CertJ context.
	 */
	public void loadIdentity(Identity id) throws IdentityNotFoundException,
			IdentityExpiredException, IdentityInvalidException,
			SecuritySystemException {
		X509Certificate cert = null;

		// ///////////////////////
		// Construct RSA certificate
		// ///////////////////////
		try {
			// The certificate is parsed before any insert, so an unparsable certificate leaves the
			// database unchanged and raises IdentityInvalidException.
			cert = new X509Certificate(id.getCertificate(), 0, 0);
		} catch (CertificateException CE) {
			SecurityBaseException.stackTraceLog(CE);
			SecurityBaseException.debugLog(2,
					"Unable to load X509 certificate.");
			throw new IdentityInvalidException(id, CE);
		}

		// ///////////////////////////
		// Load private key, if present and of a valid size
		// ///////////////////////////
		try {
			// A private key of 64 bytes or fewer, or a null one, is skipped without error; the
			// certificate is still inserted below.
			if (id.getPrivateKey() != null && id.getPrivateKey().length > 64) {
				JSAFE_PrivateKey pk = JSAFE_PrivateKey.getInstance(id
						.getPrivateKey(), 0, DEVICENAME);
				// The key is stored against the certificate before the certificate itself is
				// inserted.
				databaseService.insertPrivateKeyByCertificate(cert, pk);
			}

			// ///////////////////////////
			// ////// Load certificate 
			// ///////////////////////////
			databaseService.insertCertificate(cert);

		} catch (NoServiceException NSE) {
			// Database, service and key-creation failures are logged and all reported as
			// SecuritySystemException carrying the identity's toString().
			SecurityBaseException.stackTraceLog(NSE);
			throw new SecuritySystemException(
					"Error inserting identity into the RSA context, " + id.toString());
		} catch (DatabaseException DE) {
			SecurityBaseException.stackTraceLog(DE);
			throw new SecuritySystemException(
					"Error inserting identity into the RSA context, " + id.toString());
		} catch (JSAFE_UnimplementedException JUE) {
			SecurityBaseException.stackTraceLog(JUE);
			throw new SecuritySystemException(
					"Error inserting identity into the RSA context, " + id.toString());
		}


	}

	/**
	 * DEVICENAME is static, so this changes the device for every SCMPJavaContext in the JVM. It
	 * only affects random objects and keys created after the call.
	 */
	public void setDeviceName(String name) {
		DEVICENAME = name;
	}

	/**
	 * Sets the debug.
	 * 
	 * @param debug
	 *            The debug to set
	 */
	public void setDebug(boolean debug) {
		// Only the local flag changes; unlike the base class, the provider's debug setting is left
		// as it was.
		this.debug = debug;
	}

	public MimeParser getMimeParser() {
		// Same as the base class: a new parser is returned on each call.
		return new MimeParser();
	}

}
