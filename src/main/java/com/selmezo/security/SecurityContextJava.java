package com.selmezo.security;

import com.selmezo.security.asymmetric.signature.FailedAuthenticationException;
import com.selmezo.security.asymmetric.signature.InvalidSecurityException;
import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.FetcherProvider;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.random.RandomSeed;
import com.selmezo.security.random.SecureRandom;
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
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Context class for the RSA cert j security services.
 * 
 */
public class SecurityContextJava extends SecurityContext implements
        SecurityContextInterface
{

    private static final String PROVIDER = "MemoryDB";

    /**
     * The source for the designated identity.
     */
    public IdentityFetcher identityFetcher = null;

    /**
     * The provider for pulling private key information.
     */
    private DatabaseService databaseService = null;

    /**
     * The context.
     */
    public CertJ certJ = null;

    /**
     * The cert path context.
     */
    public CertPathCtx certPathCtx = null;

    /**
     * The random object.
     */
    public JSAFE_SecureRandom random = null;

    /**
     * The authoritive identities used to verify existing certificates.
     */
    private Identity[] trustedIdentities;

    /**
     * Basic flat constructor with no validation of identities.
     * 
     * @throws IdentityInvalidException
     * @throws IdentityNotFoundException
     * @throws SecuritySystemException
     */
    public SecurityContextJava() throws IdentityExpiredException,
            IdentityInvalidException, IdentityNotFoundException,
            SecuritySystemException
    {
        super();

        // The random source is obtained before CertJ is built, and this CertJ uses an in-memory
        // database. databaseService and certPathCtx stay null on this path; only the two-argument
        // constructor sets them.
        random = SecureRandom.getJSAFE_SecureRandom();
        
        certJ = createCertJ();
    }

    /**
     * Initialize a fully verified security context.
     * 
     * @param fetcher
     *            The source of identities during CertJ initialization and any
     *            verification operations.
     * @param authority
     *            The parent of the identity that will be stored in the this
     *            security context for local cryptography operations.
     * @throws IdentityExpiredException
     * @throws IdentityInvalidException
     * @throws IdentityNotFoundException
     * @throws SecuritySystemException
     */
    public SecurityContextJava(final IdentityFetcher fetcher,
            Identity authority) throws IdentityExpiredException,
            IdentityInvalidException, IdentityNotFoundException,
            SecuritySystemException
    {
        // this() builds a first CertJ with an in-memory database, and the next lines replace it
        // with one backed by the fetcher.
        this();
        identityFetcher = fetcher;
        certJ = createCertJ(fetcher);

        // Order matters: the database service must be bound before the path context that uses it,
        // and the trusted identities must be set before their certificates are read.
        initDatabaseService(certJ);

        setTrustedIdentities(new Identity[] { authority });
        initCertPathCtx(databaseService, createCertificateArray(getTrustedIdentities()));

        // Loaded last because it needs certJ, certPathCtx and databaseService. The authority is
        // checked against a path context whose only trust anchor is its own certificate.
        loadIdentity(authority);
    }

    private void initDatabaseService(CertJ certJ) throws SecuritySystemException
    {
        try
        {
            databaseService = (DatabaseService) certJ
                    .bindServices(CertJ.SPT_DATABASE);
        }
        catch (InvalidParameterException e)
        {
            // Both binding failures log the stack trace and surface as the same
            // SecuritySystemException.
            SecurityBaseException.stackTraceLog(e);
            throw new SecuritySystemException(
                    "Error binding RSA database service. ");
        }
        catch (ProviderManagementException e)
        {
            SecurityBaseException.stackTraceLog(e);
            throw new SecuritySystemException(
                    "Error binding RSA database service. ");
        }
    }

    private void initCertPathCtx(DatabaseService databaseService,
            Certificate[] trustedCerts)
    {
        // Passes 4 where createCertPathCtx passes 6. Unlike that method, it does not insert the
        // trusted certificates into the database.
        certPathCtx = new CertPathCtx(4,
                trustedCerts, (byte[][]) null, null, databaseService);
    }

    /**
     * Insert an identity, performing the verification and validation on the
     * chain. In the process, the identity will be attempted to be popped into
     * the RSA database.
     * 
     * @param id
     *            identity to load for both verification and validation
     *            operations.
     * @throws SecuritySystemException
     *             A system exception occurred.
     * @throws IdentityInvalidException
     *             Unable to valid the identity.
     * @throws IdentityExpiredException
     *             Identity no longer valid.
     * @throws IdentityNotFoundException
     *             No certificate data.
     */
    public void loadIdentity(Identity id) throws IdentityNotFoundException,
            IdentityExpiredException, IdentityInvalidException,
            SecuritySystemException
    {
        X509Certificate cert = null;
        try
        {
            // A certificate that does not parse is logged and rejected as invalid.
            cert = new X509Certificate(id.getCertificate(), 0, 0);
        }
        catch (CertificateException CE)
        {
            SecurityBaseException.stackTraceLog(CE);
            SecurityBaseException.debugLog(2,
                    "Unable to load X509 certificate.");
            throw new IdentityInvalidException(id);
        }

        // verify
        try
        {
            // A false result and each of the three verification exceptions all become
            // IdentityInvalidException, so callers cannot tell a rejected chain from a missing
            // service.
            if (!certJ.verifyCertPath(certPathCtx, cert))
                throw new IdentityInvalidException(id);
        }
        catch (CertPathException cpe)
        {
            throw new IdentityInvalidException(id);
        }
        catch (NoServiceException nse)
        {
            throw new IdentityInvalidException(id);
        }
        catch (InvalidParameterException ipe)
        {
            throw new IdentityInvalidException(id);
        }

        // add it.
        try
        {
            // A private key is stored only when it is present and longer than 64 bytes; otherwise
            // the identity is loaded as a certificate only. The key goes in before the
            // certificate.
            if (id.getPrivateKey() != null && id.getPrivateKey().length > 64)
            {
                JSAFE_PrivateKey pk = JSAFE_PrivateKey.getInstance(id.getPrivateKey(), 0, JAVACTX);
                databaseService.insertPrivateKeyByCertificate(cert, pk);
            }
            databaseService.insertCertificate(cert);
        }
        catch (NoServiceException NSE)
        {
            // All three kinds of storage failure become a SecuritySystemException naming the
            // identity.
            SecurityBaseException.stackTraceLog(NSE);
            throw new SecuritySystemException(
                    "Error inserting identity into the RSA context, " + id.toString());
        }
        catch (DatabaseException DE)
        {
            SecurityBaseException.stackTraceLog(DE);
            throw new SecuritySystemException(
                    "Error inserting identity into the RSA context, " + id.toString());
        }
        catch (JSAFE_UnimplementedException JUE)
        {
            SecurityBaseException.stackTraceLog(JUE);
            throw new SecuritySystemException(
                    "Error inserting identity into the RSA context, " + id.toString());
        }
    }

    /**
     * Insert the identity set that verifies any identity inserted into the
     * context. <i>WARNING::May only be done during instantiation of the security
     * context!</i>
     * 
     * @param authority
     *            The set of identities used to verify the provided identity.
     * @throws SecuritySystemException
     *             A system exception occurred
     */
    private void setTrustedIdentities(Identity[] authority)
            throws SecuritySystemException
    {
        // The array is kept as passed, not copied, so later changes to its elements change what
        // createCertPathCtx trusts.
        trustedIdentities = authority;
    }

    /**
     * Gets the list of "trusted" identities
     */
    public Identity[] getTrustedIdentities()
    {
        // Returns the stored array itself, not a copy.
        return trustedIdentities;
    }

    /**
     * Create certificate arrays of the identities.
     */
    private X509Certificate[] createCertificateArray(Identity[] ids)
            throws SecuritySystemException
    {
        try
        {
            // A null array yields an empty certificate array. A null element throws
            // NullPointerException.
            if (ids == null)
                ids = new Identity[0];

            X509Certificate[] certs = new X509Certificate[ids.length];
            // Certificates keep the order of the identities.
            for (int i = 0; i < ids.length; i++)
                certs[i] = new X509Certificate(ids[i].getCertificate(), 0, 0);

            return certs;
        }
        catch (CertificateException e)
        {
            // Only the message of the parse failure is kept.
            throw new SecuritySystemException(e.getMessage());
        }
    }

    public CertJ createCertJ() throws SecuritySystemException {
        // Without a fetcher, the CertJ gets an in-memory database provider.
        return createCertJ(null);
    }

    /**
     * Creates a new instance of CertJ with the proper providers, using the
     * fetcher as the private DB.
     */
    public CertJ createCertJ(IdentityFetcher fetcher)
            throws SecuritySystemException
    {
        // create provider
        DefaultRandom rand = null;
        CertJ newCertJ = null;
        try
        {
            // Providers are added in this order: the seeded random source first, then exactly one
            // database provider, then the path provider.
            rand = new DefaultRandom("Default Random Provider", RandomSeed.getSeed());
            newCertJ = new CertJ(new Provider[] { rand });
        }
        catch (CertJException e)
        {
            throw new SecuritySystemException("Failed to create CertJ instance: "
                                              + e.getMessage(), e);
        }

        // With a fetcher, identities come from it instead of from an in-memory database.
        if (fetcher != null)
        {
            try
            {
                newCertJ.addProvider(new FetcherProvider(PROVIDER, fetcher));
            }
            catch (InvalidParameterException IPE)
            {
                SecurityBaseException.stackTraceLog(IPE);
                throw new SecuritySystemException("Error instantiating RSA Memory DB.");
            }
            catch (ProviderManagementException PME)
            {
                SecurityBaseException.stackTraceLog(PME);
                throw new SecuritySystemException("Error instantiating RSA certj.");
            }
        }
        else
        {
            MemoryDB memDb;
            try
            {
                memDb = new MemoryDB("MemoryDB Provider");
                newCertJ.addProvider(memDb);
            }
            catch (ProviderManagementException e)
            {
                throw new SecuritySystemException(
                        "failed to add new memory db provider: " + e.getMessage());
            }
            catch (InvalidParameterException e)
            {
                throw new SecuritySystemException(
                        "failed to create new memory db provider: "
                                + e.getMessage());
            }
        }

        // create a certificate path provider
        try
        {
            // Added whichever database provider was chosen above.
            X509V1CertPath certpathprovider = new X509V1CertPath(
                    "Certificate Path Provider");
            newCertJ.addProvider(certpathprovider);
        }
        catch (ProviderManagementException e)
        {
            throw new SecuritySystemException(
                    "failed to add new certificate path provider: "
                            + e.getMessage());
        }
        catch (InvalidParameterException e)
        {
            throw new SecuritySystemException(
                    "failed to create new certificate path provider: "
                            + e.getMessage());
        }

        return newCertJ;
    }

    /**
     * Creates a new instance of CertPathCtx with the proper providers
     */
    public CertPathCtx createCertPathCtx(CertJ aCertJ)
            throws SecuritySystemException
    {
        // Builds a separate path context on the given CertJ. It binds its own database service,
        // inserts the trusted certificates into it, and leaves the fields of this object
        // unchanged.
        DatabaseService dbService = null;
        Certificate[] trustedCerts = createCertificateArray(getTrustedIdentities());
        // store trusted certs in certPathCtx
        try
        {
            dbService = (DatabaseService) aCertJ.bindServices(CertJ.SPT_DATABASE);
        }
        catch (InvalidParameterException e)
        {
            throw new SecuritySystemException("Failed to create database service: "
                                              + e.getMessage());
        }
        catch (ProviderManagementException e)
        {
            throw new SecuritySystemException(
                    "Failed to bind database service: " + e.getMessage());
        }
        try
        {
            // A null trusted list gives an empty array, so nothing is inserted.
            dbService.insertCertificates(trustedCerts);
        }
        catch (NoServiceException e)
        {
            throw new SecuritySystemException("No RSA database service: "
                                              + e.getMessage());
        }
        catch (DatabaseException e)
        {
            throw new SecuritySystemException(
                    "Failed to add cert to RSA database: " + e.getMessage());
        }

        return new CertPathCtx(
                6, trustedCerts,
                (byte[][]) null, null, dbService);
    }

    /**
     * Verifies an identity against a known list of trusted identities.
     * 
     * @param id
     *            Identity to be verified.
     * @throws FailedAuthenticationException
     *             Thrown on certificate validation failure.
     */
    public void verifyIdentity(Identity id)
            throws FailedAuthenticationException, InvalidSecurityException,
            CertificateException
    {
        // A null identity fails authentication rather than throwing NullPointerException.
        if (id == null)
        {
            throw new FailedAuthenticationException("Certificate failed verification.");
        }

        try
        {
            final Certificate cert = new X509Certificate(id.getCertificate(),
                    0, 0);

            // Checked against the certPathCtx built at construction. Unlike loadIdentity, nothing
            // is inserted into the database.
            if (!certJ.verifyCertPath(certPathCtx, cert))
            {
                throw new FailedAuthenticationException(
                        "Certificate path failed verification.");
            }
        }
        catch (CertPathException e)
        {
            // A rejected chain is an authentication failure, while service or parameter problems
            // become InvalidSecurityException, so callers can tell a bad certificate from a broken
            // context. A certificate that does not parse propagates as CertificateException.
            throw new FailedAuthenticationException(
                    "Invalid certificate chain: " + e.getMessage());
        }
        catch (NoServiceException e)
        {
            throw new InvalidSecurityException("No service provider: "
                                               + e.getMessage());
        }
        catch (InvalidParameterException e)
        {
            throw new InvalidSecurityException(
                    "Invalid parameter in security call: "
                            + e.getMessage());
        }
    }
}
