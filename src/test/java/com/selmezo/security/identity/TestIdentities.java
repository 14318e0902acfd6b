package com.selmezo.security.identity;

/**
 * Test helper: makes certificate authorities and identities through CertificateRequest.
 */
public class TestIdentities {
    /** A self-signed authority with its private key. */
    public static Identity makeCA(String name) throws Exception {
        CertificateRequestData request = CertificateRequest.generateCertificateRequest(name, 2048);
        byte[] key = request.getIdentity().getPrivateKey();
        Identity cert = CertificateRequest.fulfillSelfSignedCertificateRequest(request.getCertificateRequest(), key);
        return new Identity(name, cert.getCertificate(), key, null);
    }

    /** An identity with its private key, its certificate issued by the authority. */
    public static Identity issue(String name, Identity ca) throws Exception {
        CertificateRequestData request = CertificateRequest.generateCertificateRequest(name, 2048);
        Identity cert = CertificateRequest.fulfillCertificateRequest(request.getCertificateRequest(), ca);
        return new Identity(name, cert.getCertificate(), request.getIdentity().getPrivateKey(), null);
    }
}
