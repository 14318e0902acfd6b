/*
 * Tests CertificateRequest: generating a PKCS#10 request with a new key pair, fulfilling it with a
 * CA identity or self-signing it, and refusing input that is not a request or whose signature does
 * not verify. Certificates are read back through the imported X509Certificate class, and once
 * through the JDK certificate factory to check the defaults.
 */
package com.selmezo.security.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmezo.security.exception.SecuritySystemException;

import com.rsa.certj.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class CertificateRequestTest {
    @Test
    public void fulfilsARequestWithTheAuthority() throws Exception {
        Identity ca = TestIdentities.makeCA("CyberSourceCertAuth");
        // Asks for a 2048-bit key and SHA-256 signing.
        CertificateRequestData request = CertificateRequest.generateCertificateRequest("m1", 2048,
                CertificateRequest.SIGNATURE_ALGORITHM_SHA256, "1234567890");
        // The authority signs with SHA-256 and the given serial, which the returned identity
        // reports back unchanged.
        Identity merchant = CertificateRequest.fulfillCertificateRequest(request.getCertificateRequest(), ca, 12,
                CertificateRequest.SIGNATURE_ALGORITHM_SHA256, "0000000000000000000042");

        assertEquals("m1", merchant.getName());
        assertEquals("0000000000000000000042", merchant.getSerialNumber());
        X509Certificate cert = new X509Certificate(merchant.getCertificate(), 0, 0);
        // The issued certificate names the authority's subject as its issuer.
        assertEquals(new X509Certificate(ca.getCertificate(), 0, 0).getSubjectName(), cert.getIssuerName());
        // the request's serial number attribute is replaced by the certificate's
        assertEquals("0000000000000000000042", cert.getSubjectName().getAttribute(14).getStringAttribute());
        assertTrue(cert.isSignedBy(new X509Certificate(ca.getCertificate(), 0, 0)));
        assertNotNull(request.getIdentity().getPrivateKey());
        // validate throws unless the issued certificate matches the private key kept from the
        // request.
        Identity.validate(new Identity("m1", merchant.getCertificate(), request.getIdentity().getPrivateKey(), null));
    }

    @Test
    public void selfSignedCertificateNamesItselfAsIssuer() throws Exception {
        Identity ca = TestIdentities.makeCA("ca");
        X509Certificate cert = new X509Certificate(ca.getCertificate(), 0, 0);
        assertEquals(cert.getSubjectName(), cert.getIssuerName());
        assertTrue(cert.isSignedBy(cert));
        // A serial of 22 characters, the same length as the explicit serial given above.
        assertEquals(22, ca.getSerialNumber().length());
    }

    @Test
    public void rejectsARequestThatIsNotPKCS10() throws Exception {
        Identity ca = TestIdentities.makeCA("ca");
        try {
            // Arbitrary bytes cannot be parsed as a request.
            CertificateRequest.fulfillCertificateRequest("not a request".getBytes(), ca);
            fail("a malformed request was fulfilled");
        } catch (SecuritySystemException expected) {
        }
        byte[] altered = CertificateRequest.generateCertificateRequest("m1", 2048).getCertificateRequest();
        // Replaces the character after the first "m1" in the DER bytes, so the signed subject
        // reads "m2" while the signature stays the same and no longer verifies.
        altered[new String(altered, "ISO-8859-1").indexOf("m1") + 1] = '2';
        try {
            CertificateRequest.fulfillCertificateRequest(altered, ca);
            fail("a request whose signature does not verify was fulfilled");
        } catch (SecuritySystemException expected) {
        }
    }

    @Test
    public void defaultsAreA2048BitKeyAndSHA256() throws Exception {
        Identity ca = TestIdentities.makeCA("ca");
        Identity merchant = CertificateRequest.fulfillCertificateRequest(
                CertificateRequest.generateCertificateRequest("m1").getCertificateRequest(), ca);
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(merchant.getCertificate()));
        assertEquals("SHA256withRSA", cert.getSigAlgName());
        assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
    }
}
