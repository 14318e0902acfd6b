/*
 * Keeps certificates, CRLs and private/public key pairs in Vectors and serves them to a Cert-J
 * context through the DatabaseInterface methods of the inner Implementation class. The outer
 * provider holds only optional initial stores and an optional SCMPJavaContext. instantiate builds
 * an Implementation that either adopts those Vectors by reference or starts with empty ones.
 * Inserts store clones, and lookups and iterators hand back clones of stored elements. Key pairs
 * live in two parallel Vectors matched by index. When a lookup by issuer and serial number, or a
 * private-key lookup by certificate, finds nothing in memory and a context was given, the code
 * asks the context's identity fetcher, keyed by the serial number bytes turned into a String.
 */
package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.identity.Identity;
import com.rsa.certj.CertJUtils;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;

/**
 * Holds only the configuration that instantiate passes on; the live stores belong to
 * Implementation objects. A field stays null when its constructor argument was null or when a
 * constructor without stores was used.
 */
public class SCMPJavaMemoryDb extends com.rsa.certj.Provider
{

  /**
   * The certificate store provided in the constructor (if any).
   */
  private java.util.Vector certStoreProvided = null;

  /**
   * The CRL store provided in the constructor (if any).
   */
  private java.util.Vector crlStoreProvided = null;

  /**
  * The private key store provided in the constructor (if any).
  */
  private java.util.Vector privateKeyStoreProvided = null;

  /**
   * The public key store provided in the constructor (if any).
   */
  private java.util.Vector publicKeyStoreProvided = null;

  /**
   * Only the two-argument constructor sets this. The other constructors leave it null, and then
   * the fallback paths of selectCertificateByIssuerAndSerialNumber and
   * selectPrivateKeyByCertificate find nothing.
   */
  private SCMPJavaContext ctx = null;
  
  /**
   * Constructs an SCMPJavaMemoryDb.
   * 
   * @param name
   *          The name of this provider.
   */
  public SCMPJavaMemoryDb(String name) throws com.rsa.certj.InvalidParameterException
  {
    // Leaves every store and the context null, so instantiate gives an Implementation with empty
    // stores whose lookups never reach an identity fetcher.
    super(1, name);
  }

  /**
   * Constructs an SCMPJavaMemoryDb.
   * 
   * @param name
   *          The name of this provider.
   * @param ctx
   *          SCMPJavaContext object used to fetch identities.
   */
  public SCMPJavaMemoryDb(String name, SCMPJavaContext ctx) throws com.rsa.certj.InvalidParameterException
  {
    // Stores start empty here too; the context is what turns on the identity-fetcher fallbacks in
    // the two select methods that use it.
    super(1, name);

    this.ctx = ctx;
  }
  
  /**
   * Constructs an SCMPJavaMemoryDb instance backed by existing stores.
   * 
   * @param name
   *          The name of this provider.
   * @param certStore
   *          The initial certificate store; may be null.
   * @param crlStore
   *          The initial CRL store; may be null.
   * @param privateKeyStore
   *          The initial private key store; may be null.
   * @param publicKeyStore
   *          The initial public key store; may be null.
   * @exception com.rsa.certj.InvalidParameterException
   *              If the key stores do not match.
   */
  public SCMPJavaMemoryDb(String name, java.util.Vector certStore, java.util.Vector crlStore,
      java.util.Vector privateKeyStore, java.util.Vector publicKeyStore)
      throws com.rsa.certj.InvalidParameterException
  {
    super(1, name);

    // Because && binds tighter than ||, this throws when both key stores are given with different
    // sizes, or when exactly one of them is null. For example, sizes 3 and 2 throw, null and null
    // pass, and a 2-element private store with a null public store throws. The check protects the
    // index pairing of private and public keys that the key lookups rely on.
    if ((privateKeyStore != null) && (publicKeyStore != null) && (privateKeyStore.size() != publicKeyStore.size()) || ((privateKeyStore == null) != (publicKeyStore == null)))
    {
      throw new com.rsa.certj.InvalidParameterException(
          "SCMPJavaMemoryDb.SCMPJavaMemoryDb: privateKeys and publicKeys should have the same " + "number of elements.");
    }

    if (certStore != null)
    {
      // The caller's Vector is kept by reference, not copied, so the caller and every
      // Implementation built from this provider see the same elements.
      this.certStoreProvided = certStore;
    }

    if (crlStore != null)
    {
      this.crlStoreProvided = crlStore;
    }

    if (privateKeyStore != null)
    {
      // The public store is taken only together with the private store; the check above has
      // already made sure it is non-null and the same size.
      this.privateKeyStoreProvided = privateKeyStore;
      this.publicKeyStoreProvided = publicKeyStore;
    }
  }

  /**
   * Instantiates the Implementation class.
   * 
   * @param certJ
   *          The context hosting the provider.
   * @return The Implementation instance.
   * @exception com.rsa.certj.ProviderManagementException
   *              If an error occurs.
   */
  public com.rsa.certj.ProviderImplementation instantiate(com.rsa.certj.CertJ certJ) throws com.rsa.certj.ProviderManagementException
  {
    try
    {
      // Each call builds a new Implementation. Provided stores are shared among all of them, while
      // default stores are new per instance.
      return new Implementation(certJ, super.getName());
    }
    catch (com.rsa.certj.InvalidParameterException e)
    {
      // instantiate declares only ProviderManagementException, so the parameter error is rewrapped
      // with its message kept.
      throw new com.rsa.certj.ProviderManagementException("SCMPJavaMemoryDb.instantiate: " + e.getMessage());
    }
  }

  /**
   * This class provides the implementation of the provider.
   */
  private final class Implementation extends com.rsa.certj.ProviderImplementation implements
      com.rsa.certj.spi.db.DatabaseInterface
  {

    /**
     * All four stores are set once in the constructor and never reassigned, so their Vector
     * objects can serve as the locks for their contents.
     */
    private java.util.Vector certStore;

    private java.util.Vector crlStore;

    /**
     * Element i of privateKeyStore belongs to element i of publicKeyStore. Every read or change of
     * either Vector in this class is done while holding the privateKeyStore lock.
     */
    private java.util.Vector privateKeyStore;

    private java.util.Vector publicKeyStore;

    /**
     * Iterator cursors: -1 means no iteration is in progress; otherwise the value is the index of
     * the next element to return. After construction each cursor is read and written only under
     * its matching iterator lock.
     */
    private int certPointer;

    private int crlPointer;

    private int keyPointer;
    
    /**
     * Iterator locks are separate from the store locks. Iterator methods take the iterator lock
     * first and the store lock second, and no method takes them in the other order.
     */
    private Object certIteratorLock = new Object();
    
    private Object crlIteratorLock = new Object();
    
    private Object keyIteratorLock = new Object();

    /**
     * Constructs an Implementation.
     * 
     * @param certJ
     *          The context hosting the provider.
     * @param name
     *          The name of the parent provider.
     */
    private Implementation(com.rsa.certj.CertJ certJ, String name) throws com.rsa.certj.InvalidParameterException
    {
      super(certJ, name);

      /* setup the certificate store */
      if (SCMPJavaMemoryDb.this.certStoreProvided == null)
      {
        // A missing store becomes an empty Vector owned by this Implementation alone.
        this.certStore = new java.util.Vector();
      }
      else
      {
        // The provided Vector is used directly, so inserts and deletes here change the caller's
        // Vector as well.
        this.certStore = SCMPJavaMemoryDb.this.certStoreProvided;
      }

      /* setup the crl store */
      if (SCMPJavaMemoryDb.this.crlStoreProvided == null)
      {
        this.crlStore = new java.util.Vector();
      }
      else
      {
        this.crlStore = SCMPJavaMemoryDb.this.crlStoreProvided;
      }

      /*
       * setup the private/public key store
       */
      if (SCMPJavaMemoryDb.this.privateKeyStoreProvided == null)
      {
        this.privateKeyStore = new java.util.Vector();
        this.publicKeyStore = new java.util.Vector();
      }
      else
      {
        this.privateKeyStore = SCMPJavaMemoryDb.this.privateKeyStoreProvided;
        this.publicKeyStore = SCMPJavaMemoryDb.this.publicKeyStoreProvided;
      }

      // All three iterators start unset, so the first hasMore or next call begins at index 0.
      this.certPointer = -1;
      this.crlPointer = -1;
      this.keyPointer = -1;
    }

    public void insertCertificate(com.rsa.certj.cert.Certificate cert) throws com.rsa.certj.spi.db.DatabaseException
    {
      if (cert == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDbProvider.insertCertificate: cert should not be null.");
      }

      // Doing the contains check and the add in one synchronized block stops two threads from both
      // adding equal certificates.
      synchronized (this.certStore)
      {
        // contains uses the certificate's equals, so if an equal certificate is already stored the
        // insert silently does nothing.
        if (!this.certStore.contains(cert))
        {
          try
          {
            // A clone is stored rather than the caller's object. The cast means only
            // X509Certificate objects can be inserted; any other Certificate type fails with a
            // ClassCastException.
            this.certStore.addElement((com.rsa.certj.cert.Certificate) ((com.rsa.certj.cert.X509Certificate) cert)
                .clone());
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.insertCertificate: Unable to clone the certificate(" + e.getMessage() + ").");
          }
        }
      }
    }

    public void insertCRL(com.rsa.certj.cert.CRL crl) throws com.rsa.certj.spi.db.DatabaseException
    {
      if (crl == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException("SCMPJavaMemoryDbProvider.insertCRL: crl should not be null.");
      }

      synchronized (this.crlStore)
      {
        // Same duplicate rule and cloning as insertCertificate; the CRL must be an X509CRL for the
        // clone cast.
        if (!this.crlStore.contains(crl))
        {
          try
          {
            this.crlStore.addElement((com.rsa.certj.cert.CRL) ((com.rsa.certj.cert.X509CRL) crl).clone());
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.insertCRL: Unable to clone the CRL(" + e.getMessage() + ").");
          }
        }
      }
    }

    public void insertPrivateKeyByCertificate(com.rsa.certj.cert.Certificate cert,
        com.rsa.jsafe.JSAFE_PrivateKey privateKey) throws com.rsa.certj.spi.db.DatabaseException
    {
      if (cert == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.insertPrivateKeyByCertificate: cert should not be null");
      }

      try
      {
        // The pair is indexed by the certificate's subject public key, read with the context's
        // device. A later selectPrivateKeyByCertificate with a certificate that holds an equal key
        // finds it.
        insertPrivateKeyByPublicKey(cert.getSubjectPublicKey(certJ.getDevice()), privateKey);
      }
      catch (com.rsa.certj.cert.CertificateException e)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.insertPrivateKeyByCertificate: " + e.getMessage());
      }
    }

    public void insertPrivateKeyByPublicKey(com.rsa.jsafe.JSAFE_PublicKey publicKey,
        com.rsa.jsafe.JSAFE_PrivateKey privateKey) throws com.rsa.certj.spi.db.DatabaseException
    {
      if ((publicKey == null) || (privateKey == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDbProvider.insertPrivateKeyByPublicKey: Neither publicKey nor privateKey should " + "be null.");
      }

      // Synchronizing on privateKeyStore also covers publicKeyStore, which is only touched under
      // this lock.
      synchronized (this.privateKeyStore)
      {
        // If the public key is already stored the call does nothing, so the first private key
        // inserted for a public key is the one kept, and inserts never create a second entry for
        // the same public key.
        if (!this.publicKeyStore.contains(publicKey))
        {
          try
          {
            // Both clones are appended inside the same block so they end up at the same index.
            this.privateKeyStore.addElement((com.rsa.jsafe.JSAFE_PrivateKey) privateKey.clone());
            this.publicKeyStore.addElement((com.rsa.jsafe.JSAFE_PublicKey) publicKey.clone());
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.insertPrivateKeyByPublicKey: Unable to clone a key(" + e.getMessage() + ").");
          }
        }
      }
    }

    public int selectCertificateByIssuerAndSerialNumber(com.rsa.certj.cert.X500Name issuerName, byte[] serialNumber,
        java.util.Vector certList) throws com.rsa.certj.spi.db.DatabaseException
    {
      if ((issuerName == null) || (serialNumber == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDbProvider.Neither issuerName nor serialNumber should be null.");
      }
      synchronized (this.certStore)
      {
        com.rsa.certj.cert.X509Certificate testCert;
        // Scans in insertion order and returns 1 at the first certificate whose issuer name and
        // serial bytes both match. At most one certificate is added even if the store holds
        // several matches.
        for (int i = 0; i < this.certStore.size(); i++)
        {
          try
          {
            testCert = (com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(i);
            if (issuerName.equals(testCert.getIssuerName())
                && CertJUtils.byteArraysEqual(serialNumber, testCert.getSerialNumber()))
            {
              // When an equal certificate is already in certList the add is skipped, but the match
              // is still reported as 1.
              if (!certList.contains(testCert))
              {
                certList.addElement((com.rsa.certj.cert.Certificate) testCert.clone());
              }
              return (1);
            }
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.selectCertificateByIssuerAndSerialNumber: " + "Unable to clone a certificate("
                    + e.getMessage() + ").");
          }
          catch (ClassCastException e)
          {
            // if the object type is not X509Certificate,
            // discard it
            continue;
          }
        }

        // Reached only when no stored certificate matched. The fallback looks up the identity by
        // serial number alone; the issuer name is not compared.
        Identity id = null;
        if (SCMPJavaMemoryDb.this.ctx == null)
        {
          return 0; // built without a context, there is no identity fetcher to ask
        }
        try
        {
          // new String decodes the serial bytes with the platform default charset, and the result
          // is the key passed to the identity fetcher.
          id = SCMPJavaMemoryDb.this.ctx.identityFetcher.getIdentity(new String(serialNumber));
        }
        catch (IdentityNotFoundException INFE)
        {
          // A missing identity is reported as no match rather than as an error.
          return 0;
        }        
        try
        {
          // Parses the identity's stored certificate bytes; a parse failure becomes a
          // DatabaseException below. The fetched certificate goes only into certList and is not
          // added to certStore, so each such lookup asks the fetcher again.
          com.rsa.certj.cert.X509Certificate merchantCert = new com.rsa.certj.cert.X509Certificate(id.getCertificate(), 0, 0);
          if (!certList.contains(merchantCert))
          {
            certList.addElement((com.rsa.certj.cert.Certificate) (merchantCert).clone());
          }
          // Returns 1 whether or not an equal certificate was already in certList.
          return 1;
        }
        catch (CloneNotSupportedException e)
        {
          throw new com.rsa.certj.spi.db.DatabaseException(
              "SCMPJavaMemoryDbProvider.selectCertificateByIssuerAndSerialNumber: " + "Unable to clone a certificate("
                  + e.getMessage() + ").");
        }
        catch (ClassCastException e)
        {
          return 0;
        }
        catch (com.rsa.certj.cert.CertificateException CE)
        {
          throw new com.rsa.certj.spi.db.DatabaseException((" Unable to create X509Certificate" + CE.getMessage()));
        }        
      }
    }

    public int selectCertificateBySubject(com.rsa.certj.cert.X500Name subjectName, java.util.Vector certList)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if (subjectName == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDbProvider.selectCertificateBySubject: subjectName should not be null.");
      }

      synchronized (this.certStore)
      {
        com.rsa.certj.cert.X509Certificate testCert;
        com.rsa.certj.cert.X500Name testName;
        int count = 0;

        // Unlike the issuer lookup, this walks the whole store and counts every subject match,
        // including those whose equal copy was already in certList. The count can therefore exceed
        // the number of elements added.
        for (int i = 0; i < this.certStore.size(); i++)
        {
          try
          {
            testCert = (com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(i);
            testName = testCert.getSubjectName();
            if (testName.equals(subjectName))
            {
              if (!certList.contains(testCert))
              {
                certList.addElement((com.rsa.certj.cert.Certificate) testCert.clone());
              }
              count += 1;
            }
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.selectCertificateByIssuerAndSerialNumber: " + "Unable to clone a certificate("
                    + e.getMessage() + ").");
          }
          catch (ClassCastException e)
          {
            // if the object type is not X509Certificate,
            // discard it
          }
        }

        return (count);
      }
    }

    public int selectCertificateByExtensions(com.rsa.certj.cert.X500Name baseName,
        com.rsa.certj.cert.X509V3Extensions extensions, java.util.Vector certList)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      // At least one criterion is required. A null baseName matches any subject, while extensions
      // is passed to compareExtensions as given.
      if ((baseName == null) && (extensions == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException("SCMPJavaMemoryDb.selectCertificateByExtensions: Either "
            + "baseName or extensions should have a non-null value.");
      }

      synchronized (this.certStore)
      {
        int count = 0;

        try
        {
          com.rsa.certj.cert.X509Certificate cert;
          com.rsa.certj.cert.X509V3Extensions theseExtensions;
          for (int i = 0; i < this.certStore.size(); i++)
          {
            cert = (com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(i);

            // select on basename first, if it is
            // non NULL.
            if ((baseName == null) || (cert.getSubjectName().contains(baseName)))
            {
              // now select on extensions
              theseExtensions = cert.getExtensions();
              // The subject is tested with X500Name.contains against baseName rather than with
              // equals, and only then are the extensions compared.
              if (CertJUtils.compareExtensions(extensions, theseExtensions))
              {
                if (!certList.contains(cert))
                {
                  certList.addElement((com.rsa.certj.cert.Certificate) cert.clone());
                }
                // As in selectCertificateBySubject, the count includes matches that were already
                // in certList.
                count += 1;
              }
            }
          }
        }
        catch (CloneNotSupportedException e)
        {
          // A clone failure ends the whole scan and discards the count; certificates already added
          // to certList stay there.
          throw new com.rsa.certj.spi.db.DatabaseException(
              "SCMPJavaMemoryDbProvider.selectCertificateByExtensions: Unable to " + "clone a certificate(" + e.getMessage()
                  + ").");
        }

        return (count);
      }
    }

    public boolean isCertificateIteratorSetup()
    {
      synchronized (this.certIteratorLock)
      {
        return (this.certPointer >= 0);
      }
    }

    public void setupCertificateIterator()
    {
      synchronized (this.certIteratorLock)
      {
        // Restarts at the first element; this does not check whether the store is empty.
        this.certPointer = 0;
      }
    }

    public com.rsa.certj.cert.Certificate firstCertificate() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.certIteratorLock)
      {    
        // firstCertificate always restarts, even in the middle of an iteration. Calling
        // setupCertificateIterator while holding certIteratorLock works because Java monitors are
        // reentrant.
        setupCertificateIterator();
  
        synchronized (this.certStore)
        {
          // An empty store leaves the iterator unset, so the next nextCertificate call starts
          // fresh at 0.
          if (this.certStore.size() == 0)
          {
            this.certPointer = -1;
            return null;
          }
  
          try
          {
            // Returns element 0 and moves the cursor to 1, so nextCertificate then yields the
            // second certificate. Every element must be an X509Certificate for this cast.
            return (com.rsa.certj.cert.Certificate) ((com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(this.certPointer++))
                .clone();
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDbProvider.firstCertificate: Unable to clone a certificate(" + e.getMessage() + ").");
          }
        }
      }
    }

    public com.rsa.certj.cert.Certificate nextCertificate() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.certIteratorLock)
      {
        // Calling next without first begins at index 0, so on a fresh iterator it behaves like
        // firstCertificate.
        if (!isCertificateIteratorSetup())
        {
          setupCertificateIterator();
        }
        synchronized (this.certStore)
        {
          // Past the end the cursor resets to -1. With 2 certificates: first returns the first,
          // next returns the second, the following next returns null, and the call after that
          // starts over with the first.
          if (this.certPointer >= this.certStore.size())
          {
            this.certPointer = -1;
            return null;
          }
            else
          {
            try
            {
              return (com.rsa.certj.cert.Certificate) ((com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(this.certPointer++))
                  .clone();
            }
            catch (CloneNotSupportedException e)
            {
              throw new com.rsa.certj.spi.db.DatabaseException(
                  "SCMPJavaMemoryDbProvider.nextCertificate: Unable to clone a certificate(" + e.getMessage() + ").");
            }
          }
        }
      }
    }

    public boolean hasMoreCertificates() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.certIteratorLock)
      {
        // Because an unset iterator is set up here, after next has returned null
        // hasMoreCertificates reports true again for a non-empty store.
        if (!isCertificateIteratorSetup())
        {
          setupCertificateIterator();
        }

        synchronized (this.certStore)
        {
          // The cursor is compared with the current size, so certificates inserted during an
          // iteration are still reached.
          return (this.certPointer < this.certStore.size());
        }
      }
    }

    public int selectCRLByIssuerAndTime(com.rsa.certj.cert.X500Name issuerName, java.util.Date time,
        java.util.Vector crlList) throws com.rsa.certj.spi.db.DatabaseException
    {
      if ((issuerName == null) || (time == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDbProvider.selectCRLByIssuerAndTime: Neither issuerName "
                + "nor time should be null.");
      }

      // bestTime starts at the epoch (0 ms), and a candidate must be strictly after it, so a CRL
      // whose thisUpdate is at or before the epoch is never chosen.
      java.util.Date bestTime = new java.util.Date(0L);
      com.rsa.certj.cert.X509CRL crl;
      com.rsa.certj.cert.X500Name testName;
      com.rsa.certj.cert.X509CRL bestCrl = null;

      synchronized (this.crlStore)
      {
        for (int i = 0; i < this.crlStore.size(); i++)
        {
          try
          {
            crl = (com.rsa.certj.cert.X509CRL) this.crlStore.elementAt(i);
            testName = crl.getIssuerName();
            if (issuerName.equals(testName))
            {
              java.util.Date lastUpdate = crl.getThisUpdate();
              // Picks the newest CRL issued no later than time. With thisUpdate values of 10, 20
              // and 30 ms and time = 25 ms, 10 is taken, then replaced by 20, and 30 is skipped
              // because it is after time. Since the test is strictly after bestTime, among equal
              // thisUpdate values the first in store order wins.
              if ((!lastUpdate.after(time)) && (lastUpdate.after(bestTime)))
              {
                bestTime = lastUpdate;
                bestCrl = crl;
              }
            }
          }
          catch (ClassCastException e)
          {
            // if the object type is not X509CRL, discard
            // it
            continue;
          }
        }

        // At most one CRL is returned, so the result is 0 or 1.
        if (bestCrl == null)
        {
          return 0;
        }
        else
        {
          // The result stays 1 even when an equal CRL was already in crlList.
          if (!crlList.contains(bestCrl))
          {
            try
            {
              crlList.addElement(((com.rsa.certj.cert.CRL) bestCrl.clone()));
            }
            catch (CloneNotSupportedException e)
            {
              throw new com.rsa.certj.spi.db.DatabaseException("SCMPJavaMemoryDbProvider.selectCRLByIssuerAndTime: "
                  + "Unable to clone a CRL(" + e.getMessage() + ").");
            }
          }
          return 1;
        }
      }
    }

    public boolean isCRLIteratorSetup()
    {
      synchronized (this.crlIteratorLock)
      {
        return (this.crlPointer >= 0);
      }
    }

    public void setupCRLIterator()
    {
      synchronized (this.crlIteratorLock)
      {
        this.crlPointer = 0;
      }
    }

    public com.rsa.certj.cert.CRL firstCRL() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.crlIteratorLock)
      {
        // Same cursor rules as firstCertificate, applied to the CRL store; every element must be
        // an X509CRL for the clone cast.
        setupCRLIterator();

        synchronized (this.crlStore)
        {
          if (this.crlStore.size() == 0)
          {
            this.crlPointer = -1;
            return null;
          }
  
          try
          {
            return (com.rsa.certj.cert.CRL) ((com.rsa.certj.cert.X509CRL) this.crlStore.elementAt(this.crlPointer++)).clone();
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException("SCMPJavaMemoryDbProvider.firstCRL: Unable to " + "clone a CRL("
                + e.getMessage() + ").");
          }
        }
      }
    }

    public com.rsa.certj.cert.CRL nextCRL() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.crlIteratorLock)
      {
        // Same cursor rules as nextCertificate, including starting over at index 0 after having
        // returned null.
        if (!isCRLIteratorSetup())
        {
          setupCRLIterator();
        }
        synchronized (this.crlStore)
        {
          if (this.crlPointer >= this.crlStore.size())
          {
            this.crlPointer = -1;
            return null;
          }
            else
          {
            try
            {
              return (com.rsa.certj.cert.CRL) ((com.rsa.certj.cert.X509CRL) this.crlStore.elementAt(this.crlPointer++)).clone();
            }
            catch (CloneNotSupportedException e)
            {
              throw new com.rsa.certj.spi.db.DatabaseException(
                  "SCMPJavaMemoryDbProvider.nextCRL: Unable to clone a CRL(" + e.getMessage() + ").");
            }
          }
        }
      }
    }

    public boolean hasMoreCRLs() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.crlIteratorLock)
      {
        // Same as hasMoreCertificates, including setting up an unset iterator.
        if (!isCRLIteratorSetup())
        {
          setupCRLIterator();
        }
  
        synchronized (this.crlStore)
        {
          return (this.crlPointer < this.crlStore.size());
        }
      }
    }

    public com.rsa.jsafe.JSAFE_PrivateKey selectPrivateKeyByCertificate(com.rsa.certj.cert.Certificate cert)
        throws com.rsa.certj.spi.db.DatabaseException
    {
    	com.rsa.jsafe.JSAFE_PrivateKey key = null;
    	Identity id = null;

      if (cert == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.selectPrivateKeyByCertificate: cert " + "should not be null.");
      }

      try
      {
        // lookup in cache first
        key = selectPrivateKeyByPublicKey(cert.getSubjectPublicKey(certJ.getDevice()));

        // A stored key for the certificate's subject public key is returned as the clone made by
        // selectPrivateKeyByPublicKey, without asking the identity fetcher.
        if (key != null)
        {
          return key;
        }
        
        if (SCMPJavaMemoryDb.this.ctx == null)
        {
          return null; // built without a context, there is no identity fetcher to ask
        }
        try 
        {
          // The identity is looked up by the certificate's serial number decoded into a String,
          // the same key used by selectCertificateByIssuerAndSerialNumber. The certificate must be
          // an X509Certificate for this cast.
          id = SCMPJavaMemoryDb.this.ctx.identityFetcher.getIdentity(
            new String(((com.rsa.certj.cert.X509Certificate)cert).getSerialNumber()));
        }
        catch (IdentityNotFoundException INFE)
        {
          // A missing identity means no key rather than an error.
          return null;
        }
        try
        {
          if (id.getPrivateKey().length > 64) // only key data longer than 64 bytes is loaded
          {  
            // The key bytes are parsed with the context's device. The pair is then stored under
            // the public key of the identity's own certificate, not that of cert, so a later call
            // finds it in memory only when both certificates hold an equal public key.
            key = JSAFE_PrivateKey.getInstance(id.getPrivateKey(),0,certJ.getDevice());
            X509Certificate x509Cert = new X509Certificate(id.getCertificate(), 0, 0);
            insertPrivateKeyByCertificate(x509Cert, key);
            // The caller gets the parsed key object itself, while the store holds the clone made
            // by insertPrivateKeyByPublicKey.
            return key;
          }
          return null; // private key not found    
        }
        catch (com.rsa.jsafe.JSAFE_UnimplementedException e)
        {
          throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb.selectPrivateKeyByCertificate: Unable to clone a certificate(" + e.getMessage() + ").");
        }
        catch (ClassCastException e)
        {
          return key;
        }  
        catch (CertificateException CE)
        {
            // This catch handles parsing the identity's certificate. insertPrivateKeyByCertificate
            // wraps its own certificate errors before they get here.
            throw new com.rsa.certj.spi.db.DatabaseException(("Unable to create X509Certificate" + CE.getMessage()));
       } 
      }
      catch (com.rsa.certj.cert.CertificateException e)
      {
        // Only reached when reading the subject public key of cert fails; the same exception type
        // inside the fallback is handled by the inner catch.
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.selectPrivateKeyByCertificate: " + e.getMessage());
      }
    }

    public com.rsa.jsafe.JSAFE_PrivateKey selectPrivateKeyByPublicKey(com.rsa.jsafe.JSAFE_PublicKey publicKey)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if (publicKey == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.selectPrivateKeyByPublicKey: publicKey "
                + "should not be null.");
      }

      synchronized (this.privateKeyStore)
      {
        // Linear scan using JSAFE_PublicKey.equals; the matching index selects the private key
        // from the parallel store.
        for (int i = 0; i < this.publicKeyStore.size(); i++)
        {
          if (publicKey.equals(this.publicKeyStore.elementAt(i)))
          {
            try
            {
              // Returns a clone rather than the stored element.
              return (com.rsa.jsafe.JSAFE_PrivateKey) ((com.rsa.jsafe.JSAFE_PrivateKey) this.privateKeyStore
                  .elementAt(i)).clone();
            }
            catch (CloneNotSupportedException e)
            {
              throw new com.rsa.certj.spi.db.DatabaseException(
                  "SCMPJavaMemoryDb$Implementation.selectPrivateKeyByPublicKey" + "Unable to clone a private key(" + ").");
            }
          }
        }

        // No match returns null rather than throwing, which lets selectPrivateKeyByCertificate go
        // on to its fallback.
        return null;
      }
    }

    public boolean isPrivateKeyIteratorSetup()
    {
      synchronized (this.keyIteratorLock)
      {
        return (this.keyPointer >= 0);
      }
    }

    public void setupPrivateKeyIterator()
    {
      synchronized (this.keyIteratorLock)
      {
        this.keyPointer = 0;
      }
    }

    public com.rsa.jsafe.JSAFE_PrivateKey firstPrivateKey() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.keyIteratorLock)
      {
        // Same cursor rules as firstCertificate, applied to privateKeyStore. The public keys are
        // not walked, so a key returned here carries no link to its public key.
        setupPrivateKeyIterator();
  
        synchronized (this.privateKeyStore)
        {
          if (this.privateKeyStore.size() == 0)
          {
            this.keyPointer = -1;
            return null;
          }
  
          try
          {
            return (com.rsa.jsafe.JSAFE_PrivateKey) ((com.rsa.jsafe.JSAFE_PrivateKey) this.privateKeyStore
                .elementAt(this.keyPointer++)).clone();
          }
          catch (CloneNotSupportedException e)
          {
            throw new com.rsa.certj.spi.db.DatabaseException(
                "SCMPJavaMemoryDb$Implementation.firstPrivateKey: Unable to " + "clone a private key(" + e.getMessage() + ").");
          }
        }
      }
    }

    public com.rsa.jsafe.JSAFE_PrivateKey nextPrivateKey() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.keyIteratorLock)
      {
        // Same cursor rules as nextCertificate, over privateKeyStore only.
        if (!isPrivateKeyIteratorSetup())
        {
          setupPrivateKeyIterator();
        }
  
        synchronized (this.privateKeyStore)
        {
          if (this.keyPointer >= this.privateKeyStore.size())
          {
            this.keyPointer = -1;
            return null;
          }
            else
          {
            try
            {
              return (com.rsa.jsafe.JSAFE_PrivateKey) ((com.rsa.jsafe.JSAFE_PrivateKey) this.privateKeyStore
                  .elementAt(this.keyPointer++)).clone();
            }
            catch (CloneNotSupportedException e)
            {
              throw new com.rsa.certj.spi.db.DatabaseException(
                  "SCMPJavaMemoryDb$Implementation.nextPrivateKey: Unable to " + "clone a private key(" + e.getMessage() + ").");
            }
          }
        }
      }
    }

    public boolean hasMorePrivateKeys() throws com.rsa.certj.spi.db.DatabaseException
    {
      synchronized (this.keyIteratorLock)
      {
        // Same as hasMoreCertificates, including setting up an unset iterator.
        if (!isPrivateKeyIteratorSetup())
        {
          setupPrivateKeyIterator();
        }
  
        synchronized (this.privateKeyStore)
        {
          return (this.keyPointer < this.privateKeyStore.size());
        }
      }
    }

    public void deleteCertificate(com.rsa.certj.cert.X500Name issuerName, byte[] serialNumber)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if ((issuerName == null) || (serialNumber == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.deleteCertificate: Neither issuerName "
                + "nor serialNumber should be null.");
      }

      // Holding the certStore lock keeps inserts and lookups out while indexes shift.
      synchronized (this.certStore)
      {
        com.rsa.certj.cert.X509Certificate testCert;
        for (int i = 0; i < this.certStore.size(); i++)
        {
          try
          {
            testCert = (com.rsa.certj.cert.X509Certificate) this.certStore.elementAt(i);

            if (issuerName.equals(testCert.getIssuerName())
                && CertJUtils.byteArraysEqual(serialNumber, testCert.getSerialNumber()))
            {
              // Removes every match, not just the first. The i-- makes the next pass test the
              // element that moved into slot i: with matches at 0 and 1, removing 0 shifts the
              // second match to 0, i drops to -1 and then returns to 0, and that element is
              // removed too.
              this.certStore.removeElementAt(i--);
            }
          }
          catch (ClassCastException e)
          {
            // ignore non X509 certificates
          }
        }
      }
    }

    public void deleteCRL(com.rsa.certj.cert.X500Name issuerName, java.util.Date lastUpdate)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if ((issuerName == null) || (lastUpdate == null))
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.deleteCRL: Neither issuerName nor "
                + "lastUpdate should be null.");
      }

      synchronized (this.crlStore)
      {
        com.rsa.certj.cert.X509CRL crl;
        for (int i = 0; i < this.crlStore.size(); i++)
        {
          try
          {
            crl = (com.rsa.certj.cert.X509CRL) this.crlStore.elementAt(i);

            // A CRL is removed only when its thisUpdate equals lastUpdate exactly, since
            // Date.equals compares milliseconds. The same i-- step keeps neighbouring matches from
            // being skipped.
            if (issuerName.equals(crl.getIssuerName()) && crl.getThisUpdate().equals(lastUpdate))
            {
              this.crlStore.removeElementAt(i--);
            }
          }
          catch (ClassCastException e)
          {
            // ignore non X509 CRLs
          }
        }
      }
    }

    public void deletePrivateKeyByCertificate(com.rsa.certj.cert.Certificate cert)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if (cert == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.deletePrivateKeyByCertificate: cert should " + "not be null.");
      }

      try
      {
        // Resolves the certificate to its subject public key, so the pair is found the same way
        // insertPrivateKeyByCertificate stored it.
        deletePrivateKeyByPublicKey(cert.getSubjectPublicKey(certJ.getDevice()));
      }
      catch (com.rsa.certj.cert.CertificateException e)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.deletePrivateKeyByCertificate: " + e.getMessage());
      }
    }

    public void deletePrivateKeyByPublicKey(com.rsa.jsafe.JSAFE_PublicKey publicKey)
        throws com.rsa.certj.spi.db.DatabaseException
    {
      if (publicKey == null)
      {
        throw new com.rsa.certj.spi.db.DatabaseException(
            "SCMPJavaMemoryDb$Implementation.deletePrivateKeyByPublicKey: "
                + "publickKey should not be null.");
      }

      synchronized (this.privateKeyStore)
      {
        // The loop is bounded by the privateKeyStore size but tests publicKeyStore; the two are
        // kept the same length by inserting and removing in pairs.
        for (int i = 0; i < this.privateKeyStore.size(); i++)
        {
          if (publicKey.equals(this.publicKeyStore.elementAt(i)))
          {
            // Both entries at i are removed, so later pairs keep matching indexes. Only the first
            // match is removed: insertPrivateKeyByPublicKey never adds a public key that is
            // already present, but provided stores are taken as given.
            this.privateKeyStore.removeElementAt(i);
            this.publicKeyStore.removeElementAt(i);
            return;
          }
        }
      }
    }

    public String toString()
    {
      // Uses the name given to instantiate, which is the parent provider's name.
      return "In-memory database provider named: " + super.getName();
    }
  }
}
