/*
 * Tests the cryptography types against one PKCS#12 key store for alias m1. The store is written
 * once per class, both to a temporary file and to the test class output directory, so FileKeyStore
 * and ClassPathKeyStore load the same key pair. The tests cover RSA round trips across the two
 * stores and block sizing with a separate 4096-bit key. They also cover lookup failures, SHA1-RSA
 * signatures, and hash digests encoded as hex or Base64.
 */
package com.selmezo.security.cryptography;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmezo.security.identity.CertificateRequest;
import com.selmezo.security.identity.CertificateRequestData;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.TestIdentities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptographyTest {
    private static File p12;
    /**
     * Maps each alias to the password of its private key entry; only m1 is listed, so any other
     * alias has no entry password.
     */
    private static Map<String, String> keyPasswords = Collections.singletonMap("m1", "secret");

    /** A PKCS#12 key store with the key "m1", in a file and on the test class path. */
    @BeforeClass
    public static void makeKeyStore() throws Exception {
        Identity m1 = TestIdentities.issue("m1", TestIdentities.makeCA("ca"));
        byte[] archive = Identity.exportIdentityAsPKCS12(new Identity[] { m1 }, "secret");
        p12 = File.createTempFile("m1-key", ".p12");
        Files.write(p12.toPath(), archive);
        // Resolves the root of the compiled test classes, so the same archive can be loaded as the
        // class path resource "/m1-test.p12".
        File classRoot = Paths.get(CryptographyTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toFile();
        Files.write(new File(classRoot, "m1-test.p12").toPath(), archive);
    }

    @Test
    public void asymmetricCipherRoundTripsWithFileAndClassPathKeys() throws Exception {
        // 300 'a' characters plus "end", 303 in all, so the round trips cover input much longer
        // than the short card string.
        String longText = new String(new char[300]).replace('\0', 'a') + "end";
        AsymmetricCipher fromFile = new AsymmetricCipher(new FileKeyStore("PKCS12", p12.getPath(), "secret", keyPasswords),
                "RSA/ECB/PKCS1Padding", "m1");
        AsymmetricCipher fromClassPath = new AsymmetricCipher(new ClassPathKeyStore("PKCS12", "/m1-test.p12", "secret", keyPasswords),
                "RSA/ECB/PKCS1Padding", "m1");

        // Encrypting with the file store and decrypting with the class path store shows both
        // stores hold the same key pair; this encode/decode pair carries the ciphertext as text.
        assertEquals("card=4111", fromClassPath.decodeAndDecript(fromFile.encryptAndEncode("card=4111")));
        // The same cross-store check, but on raw ciphertext bytes and through the two-argument
        // encrypt form.
        assertEquals(longText, fromFile.decrypt(fromClassPath.encrypt(longText, true)));
        assertEquals(longText, fromFile.decrypt(fromFile.encrypt(longText)));
    }

    @Test
    public void fourThousandNinetySixBitKeyEncryptsInItsOwnBlockSize() throws Exception {
        // A fresh 4096-bit key whose request is self-signed, so this store holds a key unlike
        // m1's.
        CertificateRequestData request = CertificateRequest.generateCertificateRequest("m4", 4096);
        byte[] key = request.getIdentity().getPrivateKey();
        Identity m4 = new Identity("m4", CertificateRequest.fulfillSelfSignedCertificateRequest(request.getCertificateRequest(), key).getCertificate(), key, null);
        File store = File.createTempFile("m4-key", ".p12");
        Files.write(store.toPath(), Identity.exportIdentityAsPKCS12(new Identity[] { m4 }, "secret"));
        AsymmetricCipher cipher = new AsymmetricCipher(new FileKeyStore("PKCS12", store.getPath(), "secret", Collections.singletonMap("m4", "secret")),
                "RSA/ECB/PKCS1Padding", "m4");

        String longText = new String(new char[250]).replace('\0', 'b') + "end";
        // 253 characters come out as three encrypted blocks of 512 bytes each, 512 being the
        // 4096-bit modulus length in bytes.
        assertEquals(3 * 512, cipher.encrypt(longText).length);
        assertEquals(longText, cipher.decrypt(cipher.encrypt(longText)));
    }

    @Test(expected = KeyProviderException.class)
    public void unknownAliasHasNoPublicKey() throws Exception {
        // m2 is not in the store, so getPublicKey throws KeyProviderException.
        new FileKeyStore("PKCS12", p12.getPath(), "secret", keyPasswords).getPublicKey("m2");
    }

    @Test(expected = SecurityException.class)
    public void missingClassPathKeyStoreIsRefused() throws Exception {
        // The class path store fails in its constructor when the resource is absent, before any
        // key is asked for.
        new ClassPathKeyStore("PKCS12", "/no-such.p12", "secret", keyPasswords);
    }

    @Test
    public void sha1RsaSignatureVerifiesOnlyWithTheSignersKey() throws Exception {
        SHA1RSASigner signer = new SHA1RSASigner(new FileKeyStore("PKCS12", p12.getPath(), "secret", keyPasswords), "m1");
        // Signs the UTF-8 bytes with m1's private key; verification with the same store must
        // accept only the exact text that was signed.
        String signature = signer.signAndEncode("amount=10.00", "UTF-8");
        assertTrue(signer.decodeAndVerify("amount=10.00", "UTF-8", signature));
        assertFalse(signer.decodeAndVerify("amount=99.00", "UTF-8", signature));
    }

    @Test
    public void hashSignersEncodeAsHexOrBase64() throws Exception {
        // Without an encoder, the MD5 signer gives lowercase hex; with Base64Encoder, the same 16
        // digest bytes come out as Base64.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", new MD5Signer().signAndEncode("abc", "UTF-8"));
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", new MD5Signer(new Base64Encoder()).generateBase64Signature("abc", "UTF-8"));
        HashSigner sha = new HashSigner("SHA-1");
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha.generateHexSignature("abc", "UTF-8"));
        // An uppercase hex signature still verifies, so the comparison ignores case; a changed
        // input fails.
        assertTrue(sha.decodeAndVerify("abc", "UTF-8", "A9993E364706816ABA3E25717850C26C9CD0D89D"));
        assertFalse(sha.decodeAndVerify("abd", "UTF-8", "a9993e364706816aba3e25717850c26c9cd0d89d"));
    }
}
