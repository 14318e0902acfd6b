/*
 * Builds an SSLSocketFactory for TLSv1.2 connections from an optional client key store and an
 * optional trust store, both read as JKS files. createSSLSocketFactory loads each store that has a
 * filename, turns it into key or trust managers, and passes them to createSSLContext. Any store
 * left out falls back to the platform's default managers. Every failure along the way is reported
 * as one RequestConnectException.
 */
package com.selmezo.ics.client;

import com.selmezo.ics.client.message.RequestConnectException;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SSLManager {

    public SSLSocketFactory createSSLSocketFactory(String keyStoreFileName, String keyStorePassword,
                                                   String trustStoreFileName, String trustStorePassword) throws RequestConnectException {
        try {
            KeyManagerFactory keyManagerFactory = null;
            // With no key store file, no key managers are built and the context presents no client
            // certificate of its own.
            if (keyStoreFileName != null) {
                KeyStore keyStore = createKeyStore(keyStoreFileName, getChars(keyStorePassword));
                String algorithm = KeyManagerFactory.getDefaultAlgorithm();
                keyManagerFactory = KeyManagerFactory.getInstance(algorithm);
                // The key store password is used twice: once to load the file and again to recover
                // the private keys in it.
                keyManagerFactory.init(keyStore, getChars(keyStorePassword));
            }

            TrustManagerFactory trustManagerFactory = null;
            if (trustStoreFileName != null) {
                KeyStore trustStore = createKeyStore(trustStoreFileName, getChars(trustStorePassword));
                trustManagerFactory = createTrustManagerFactory(trustStore);
            }

            SSLContext ctx = createSSLContext(keyManagerFactory, trustManagerFactory);
            return ctx.getSocketFactory();
        } catch (Exception e) {
            // The original exception is kept as the cause. The cast is needed because initCause
            // returns Throwable.
            throw (RequestConnectException) new RequestConnectException("Failed to create SSLSocketFactory").initCause(e);
        }
    }

   /**
    * Sets the JVM-wide default hostname verifier on this one connection only.
    */
   public static void trustAllHostNames(HttpsURLConnection conn) {
  		HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  		conn.setHostnameVerifier(hostnameVerifier);
   }

    private char[] getChars(String string) {
        // A null password stays null. KeyStore.load then skips its integrity check instead of
        // failing.
        return string == null ? null : string.toCharArray();
    }

    private KeyStore createKeyStore(String keyStoreFileName, char[] passwd) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        // Only the JKS format is accepted, so a store in another format fails here and is wrapped
        // by the caller.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        FileInputStream keyStoreIn = new FileInputStream(keyStoreFileName);
        try {
            // The finally block closes the file even when loading throws, for example on a wrong
            // password.
            keyStore.load(keyStoreIn, passwd);
        } finally {
            keyStoreIn.close();
        }

        return keyStore;
    }

    private TrustManagerFactory createTrustManagerFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    private SSLContext createSSLContext(KeyManagerFactory keyManagerFactory, TrustManagerFactory trustManagerFactory) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        KeyManager[] keyManagers = keyManagerFactory == null ? null : keyManagerFactory.getKeyManagers();
        TrustManager[] trustManagers = trustManagerFactory == null ? null : trustManagerFactory.getTrustManagers();
        // Null key or trust managers make the context use the installed providers' defaults, and
        // the null SecureRandom picks the default source.
        ctx.init(keyManagers, trustManagers, null);
        return ctx;
    }

}
