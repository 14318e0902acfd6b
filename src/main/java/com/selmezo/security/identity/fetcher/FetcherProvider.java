/*
 * Answers Cert-J certificate and private-key lookups first from what callers inserted, which is
 * kept in memory, and then from an identity fetcher asked by serial number. Each instantiate call
 * builds an Implementation with its own empty stores, and all of them share the one fetcher. A
 * fetched certificate is returned but not stored, while a fetched private key is stored on first
 * use. All store access is synchronized on the Implementation.
 */
package com.selmezo.security.identity.fetcher;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.identity.Identity;
import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.db.DatabaseException;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.util.Vector;

/**
 * Cert-J database provider that keeps inserted certificates and private keys in memory and,
 * where they have no match, answers lookups by serial number from an identity fetcher.
 */
public class FetcherProvider extends Provider
{
    private IdentityFetcher fetcher;

    public FetcherProvider(String name, IdentityFetcher fetcher) throws InvalidParameterException
    {
        super(1, name);
        if (fetcher == null)
        {
            throw new InvalidParameterException("FetcherProvider: fetcher should not be null.");
        }
        this.fetcher = fetcher;
    }

    public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException
    {
        try
        {
            // Every call gets a fresh Implementation, so inserted certificates and keys are not
            // shared between the objects this returns.
            return new Implementation(certJ, getName());
        }
        catch (InvalidParameterException e)
        {
            throw new ProviderManagementException("FetcherProvider.instantiate: " + e.getMessage());
        }
    }

    private final class Implementation extends ProviderImplementation implements DatabaseInterface
    {
        /**
         * Certificates given to insertCertificate, in insertion order and without equal
         * duplicates; firstCertificate and nextCertificate walk this list.
         */
        private Vector certStore = new Vector();

        /** Parallel lists: the private key at index i belongs to the public key at index i. */
        private Vector privateKeyStore = new Vector();

        private Vector publicKeyStore = new Vector();

        private int certPointer = 0;

        private Implementation(CertJ certJ, String name) throws InvalidParameterException
        {
            super(certJ, name);
        }

        /** The fetcher's identity for the serial number, or null. */
        private Identity fetch(byte[] serialNumber)
        {
            try
            {
                // The serial-number bytes become the fetcher's key by decoding them with the
                // platform default charset.
                return fetcher.getIdentity(new String(serialNumber));
            }
            catch (IdentityNotFoundException e)
            {
                // A missing identity counts as no match, which the select methods turn into 0 or
                // null rather than an error.
                return null;
            }
        }

        public synchronized void insertCertificate(Certificate cert) throws DatabaseException
        {
            if (cert == null)
            {
                throw new DatabaseException("FetcherProvider.insertCertificate: cert should not be null.");
            }
            // Duplicates by equals are dropped, so an enumeration lists each certificate once.
            if (!certStore.contains(cert))
            {
                certStore.addElement(cert);
            }
        }

        public synchronized void insertPrivateKeyByCertificate(Certificate cert, JSAFE_PrivateKey privateKey)
            throws DatabaseException
        {
            if (cert == null || privateKey == null)
            {
                throw new DatabaseException("FetcherProvider.insertPrivateKeyByCertificate: cert and key should not be null.");
            }
            try
            {
                JSAFE_PublicKey publicKey = cert.getSubjectPublicKey(certJ.getDevice());
                // Both lists grow together or not at all, which keeps index i paired; a second key
                // for a public key already stored is ignored and the first one stays.
                if (!publicKeyStore.contains(publicKey))
                {
                    privateKeyStore.addElement(privateKey);
                    publicKeyStore.addElement(publicKey);
                }
            }
            catch (CertificateException e)
            {
                throw new DatabaseException("FetcherProvider.insertPrivateKeyByCertificate: " + e.getMessage());
            }
        }

        public synchronized int selectCertificateByIssuerAndSerialNumber(X500Name issuerName, byte[] serialNumber,
            Vector certList) throws DatabaseException
        {
            // Inserted certificates are searched first, and only the first one with the same
            // issuer and serial is added, so the result is a count of 0 or 1.
            for (int i = 0; i < certStore.size(); i++)
            {
                X509Certificate testCert = (X509Certificate) certStore.elementAt(i);
                if (issuerName.equals(testCert.getIssuerName())
                    && java.util.Arrays.equals(serialNumber, testCert.getSerialNumber()))
                {
                    certList.addElement(testCert);
                    return 1;
                }
            }
            // The fetcher is asked only after a miss in memory, and only by serial, so the issuer
            // is not checked for fetched certificates.
            Identity id = fetch(serialNumber);
            if (id == null)
            {
                return 0;
            }
            try
            {
                // The parsed certificate is handed back without going into certStore, so a later
                // lookup of the same serial asks the fetcher again.
                certList.addElement(new X509Certificate(id.getCertificate(), 0, 0));
                return 1;
            }
            catch (CertificateException e)
            {
                throw new DatabaseException("FetcherProvider: unable to create X509Certificate " + e.getMessage());
            }
        }

        public synchronized JSAFE_PrivateKey selectPrivateKeyByCertificate(Certificate cert) throws DatabaseException
        {
            try
            {
                // Keys inserted earlier, or fetched earlier by this method, are found through the
                // certificate's public key.
                int index = publicKeyStore.indexOf(cert.getSubjectPublicKey(certJ.getDevice()));
                if (index >= 0)
                {
                    return (JSAFE_PrivateKey) privateKeyStore.elementAt(index);
                }
                Identity id = fetch(((X509Certificate) cert).getSerialNumber());
                // only key data longer than 64 bytes is loaded, as SCMPJavaMemoryDb does
                if (id == null || id.getPrivateKey() == null || id.getPrivateKey().length <= 64)
                {
                    return null;
                }
                JSAFE_PrivateKey key = JSAFE_PrivateKey.getInstance(id.getPrivateKey(), 0, certJ.getDevice());
                // The key is stored under the public key of the fetched certificate; the method's
                // synchronized lock is re-entrant, so this nested call does not block.
                insertPrivateKeyByCertificate(new X509Certificate(id.getCertificate(), 0, 0), key);
                return key;
            }
            catch (CertificateException e)
            {
                throw new DatabaseException("FetcherProvider.selectPrivateKeyByCertificate: " + e.getMessage());
            }
            catch (JSAFE_UnimplementedException e)
            {
                throw new DatabaseException("FetcherProvider.selectPrivateKeyByCertificate: " + e.getMessage());
            }
        }

        public synchronized Certificate firstCertificate()
        {
            certPointer = 0;
            return nextCertificate();
        }

        public synchronized Certificate nextCertificate()
        {
            // Returns the certificate at the cursor and then moves the cursor on, or null once
            // every inserted certificate has been returned; fetchable certificates are never
            // listed.
            return certPointer < certStore.size() ? (Certificate) certStore.elementAt(certPointer++) : null;
        }
    }
}
