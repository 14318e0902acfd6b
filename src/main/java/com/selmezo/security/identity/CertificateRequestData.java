/*
 * Pairs the bytes of a certificate request with a new Identity that holds only the matching
 * private key; that Identity has no certificate, so its name, serial number and expiration date
 * stay null.
 */
package com.selmezo.security.identity;

import java.io.Serializable;

/**
 * This represents the data produced when an identity is requested.
 */
public class CertificateRequestData implements Serializable
{
    private byte[] certificateRequest = null;
    private Identity newIdentity = null;

    public CertificateRequestData(byte[] request, byte[] privateKeyData) {
        newIdentity = new Identity();
        // A null password is passed; setPrivateKey ignores it.
        newIdentity.setPrivateKey(privateKeyData, null);
        certificateRequest = request;
    }

    public byte[] getCertificateRequest() {
        return certificateRequest;
    }

    public Identity getIdentity() {
        return newIdentity;
    }
}
