/*
 * Tests Identity, which holds a name, a DER certificate and an optional PKCS#8 private key. The
 * tests cover PKCS#12 export and import, including an archive built with the JDK KeyStore around a
 * certificate chain, and refusal of a wrong password. They also cover certificate path checks
 * against an authority, key validation, version-dependent expiry and the toString format. One CA
 * and one merchant identity are made once and shared by all tests. The test that changes a version
 * does so on a new Identity built from the merchant's certificate.
 */
package com.selmezo.security.identity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.SecuritySystemException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdentityTest {
    private static Identity ca;
    private static Identity merchant;

    @BeforeClass
    public static void makeIdentities() throws Exception {
        ca = TestIdentities.makeCA("CyberSourceCertAuth");
        merchant = TestIdentities.issue("m1", ca);
    }

    @Test
    public void pkcs12ExportImportKeepsCertificatesAndKeys() throws Exception {
        // The CA is exported without its private key, to check that an entry with only a
        // certificate comes back with a null key.
        Identity caCertOnly = new Identity(ca.getName(), ca.getCertificate());
        byte[] archive = Identity.exportIdentityAsPKCS12(new Identity[] { merchant, caCertOnly }, "secret");
        Identity[] imported = Identity.importIdentityAsPKCS12(archive, "secret");

        // Entries come back in export order: first the merchant with its key, then the CA's
        // certificate.
        assertEquals(2, imported.length);
        assertEquals("m1", imported[0].getName());
        assertArrayEquals(merchant.getCertificate(), imported[0].getCertificate());
        assertArrayEquals(merchant.getPrivateKey(), imported[0].getPrivateKey());
        assertArrayEquals(ca.getCertificate(), imported[1].getCertificate());
        assertNull(imported[1].getPrivateKey());

        // an archive made elsewhere: one key entry whose chain holds the merchant's certificate and its CA
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading from null initialises an empty store before entries are set.
        store.load(null, null);
        // A single key entry whose chain is the merchant's certificate followed by the CA's
        // certificate.
        store.setKeyEntry("key", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(merchant.getPrivateKey())),
                "secret".toCharArray(), new Certificate[] { x509.generateCertificate(new ByteArrayInputStream(merchant.getCertificate())),
                        x509.generateCertificate(new ByteArrayInputStream(ca.getCertificate())) });
        ByteArrayOutputStream chainArchive = new ByteArrayOutputStream();
        store.store(chainArchive, "secret".toCharArray());
        imported = Identity.importIdentityAsPKCS12(chainArchive.toByteArray(), "secret");

        // The chain is split into two identities: the first takes the key, and the CA certificate
        // becomes a certificate-only identity carrying the name the CA was made with.
        assertEquals(2, imported.length);
        assertArrayEquals(merchant.getCertificate(), imported[0].getCertificate());
        assertArrayEquals(merchant.getPrivateKey(), imported[0].getPrivateKey());
        assertEquals("CyberSourceCertAuth", imported[1].getName());
        assertNull(imported[1].getPrivateKey());
    }

    @Test
    public void pkcs12ImportWithWrongPasswordFails() throws Exception {
        byte[] archive = Identity.exportIdentityAsPKCS12(new Identity[] { merchant }, "secret");
        try {
            // A wrong password surfaces as SecuritySystemException.
            Identity.importIdentityAsPKCS12(archive, "wrong");
            fail("imported with a wrong password");
        } catch (SecuritySystemException expected) {
        }
    }

    @Test
    public void certificatePathIsCheckedAgainstTheAuthority() throws Exception {
        merchant.verifyCertificatePath(ca);
        // This CA has the same name but a different key, so the path check must fail even though
        // the names match.
        Identity other = TestIdentities.issue("m1", TestIdentities.makeCA("CyberSourceCertAuth"));
        try {
            other.verifyCertificatePath(ca);
            fail("a certificate from another authority passed");
        } catch (IdentityInvalidException expected) {
        }
    }

    @Test
    public void validateRejectsABrokenKey() throws Exception {
        Identity.validate(merchant);
        try {
            // 100 zero bytes in place of the private key must fail validation against the
            // certificate.
            Identity.validate(new Identity("m1", merchant.getCertificate(), new byte[100], null));
            fail("a broken key passed");
        } catch (IdentityInvalidException expected) {
        }
    }

    @Test
    public void expiryDependsOnVersion() throws Exception {
        Identity id = new Identity("m1", merchant.getCertificate());
        Date afterExpiry = new Date(id.getExpirationDate().getTime() + 1);
        // At exactly the expiration date the identity is not yet expired; one millisecond later it
        // is.
        assertFalse(id.isExpired(id.getExpirationDate()));
        assertTrue(id.isExpired(afterExpiry));
        // With version 1, the identity is not expired even after the date and counts as activated;
        // version 0 is not activated.
        id.setVersion(1);
        assertFalse(id.isExpired(afterExpiry));
        assertTrue(id.isActivatedVersion());
        id.setVersion(0);
        assertFalse(id.isActivatedVersion());
        // Version 3 is rejected: isExpired throws IdentityInvalidException.
        id.setVersion(3);
        try {
            id.isExpired(afterExpiry);
            fail("version 3 was accepted");
        } catch (IdentityInvalidException expected) {
        }
    }

    @Test
    public void toStringShowsNameSerialAndVersion() throws Exception {
        String text = new Identity("m1", merchant.getCertificate()).toString();
        assertTrue(text, text.startsWith("{m1,publickey="));
        assertTrue(text, text.contains(",serial=" + merchant.getSerialNumber() + ","));
        // An identity built from a certificate alone defaults to active=true and version=2.
        assertTrue(text, text.endsWith(",active=true,version=2 }"));
    }
}
