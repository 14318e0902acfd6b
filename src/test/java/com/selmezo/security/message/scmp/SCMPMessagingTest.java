/*
 * Round-trip tests for SCMP messaging. One CA and three identities it issued are made once, and
 * each test builds per-party contexts whose identity fetcher knows the local party, one peer
 * certificate and the CA. A message signed by alice and enveloped for bob must reach bob with its
 * bytes, sender, digest and request id intact. A changed signed body, an envelope opened by the
 * wrong recipient and a signer from a different CA with the same name must each raise the matching
 * exception. One test also checks that MIME base64 encoding and decoding undo each other exactly.
 */
package com.selmezo.security.message.scmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.TestIdentities;
import com.selmezo.security.identity.fetcher.memory.MemoryIdentityFetcher;
import com.selmezo.security.mime.MimeParser;
import com.selmezo.security.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

public class SCMPMessagingTest {
    private static Identity ca;
    private static Identity alice;
    private static Identity bob;
    private static Identity carol;

    /**
     * Runs once for the whole class, so every test shares the same CA and the same three key
     * pairs, all issued by that CA.
     */
    @BeforeClass
    public static void makeIdentities() throws Exception {
        ca = TestIdentities.makeCA("CyberSourceCertAuth");
        alice = TestIdentities.issue("alice", ca);
        bob = TestIdentities.issue("bob", ca);
        carol = TestIdentities.issue("carol", ca);
    }

    /**
     * The fetcher is given the local party, the peer and the CA, and the CA is also passed as the
     * trust anchor that signatures are checked against.
     */
    private static SCMPContext context(Identity me, Identity you) throws Exception {
        return SCMPContext.getInstance("Java", new MemoryIdentityFetcher(me, you, ca), ca, null, 0);
    }

    /**
     * Keeps only the name and certificate, so the peer appears as it would to a real
     * correspondent, without a private key.
     */
    private static Identity certificateOnly(Identity id) {
        return new Identity(id.getName(), id.getCertificate());
    }

    /**
     * Alice signs with her full identity and envelopes the message for bob's certificate; "42" is
     * the request id that the first test expects back.
     */
    private static byte[] compose(byte[] text) throws Exception {
        return new SCMPMessaging(context(alice, certificateOnly(bob)))
                .composeSCMPMessage(text, "alice", certificateOnly(bob), alice, "42", "UTF-8", "SHA256");
    }

    @Test
    public void recipientGetsTheTextAndTheSender() throws Exception {
        // A two-line body. The check below is byte-exact, so the newline must survive signing,
        // enveloping and MIME encoding.
        byte[] text = "ics_applications=ics_auth\nmerchant_id=alice".getBytes("UTF-8");
        // Bob's context has to open the envelope with bob's key and verify alice's signature
        // against her certificate.
        SCMPDecomposedMessage message = new SCMPMessaging(context(bob, certificateOnly(alice)))
                .decomposeSCMPMessage(compose(text));

        assertArrayEquals(text, message.getDecomposedSignature().getMessage());
        // The recovered sender is matched to alice by certificate serial number, not by object
        // identity.
        assertEquals(alice.getSerialNumber(), message.getDecomposedSignature().getSenderIdentity().getSerialNumber());
        assertEquals("SHA256", message.getDecomposedSignature().getDigestAlgorithm());
        assertEquals("42", message.getRequestIdString());
    }

    @Test
    public void mimeBodyDecodesToExactlyTheEncodedBytes() throws Exception {
        byte[] body = new byte[1000];
        // The fixed seed 7 gives the same 1000 bytes on every run, so a failure can be reproduced.
        new java.util.Random(7).nextBytes(body);
        MimeParser parser = new MimeParser();
        parser.setHeader("Content-Transfer-Encoding", "base64");
        // Decoding uses a fresh parser with no header set, so the encoded text alone must be
        // enough to get back the raw bytes, undoing both the MIME step and the base64 step.
        assertArrayEquals(body, new MimeParser().decode(parser.encode(Base64.base64Encode(body))));
    }

    @Test
    public void changedSignedContentIsRefused() throws Exception {
        SCMPContext bobContext = context(bob, certificateOnly(alice));
        byte[] signed = bobContext.composePKCS7Signature("pay 1.00".getBytes(), bob, "SHA1");
        // ISO-8859-1 maps each byte to exactly one char, so the index found in the string is also
        // the byte offset in the DER.
        String der = new String(signed, "ISO-8859-1");
        int at = der.indexOf("pay 1.00");
        // Offset 4 within "pay 1.00" is the '1', so the content becomes "pay 9.00" at the same
        // length. The DER still parses, and only the signature check can catch the change.
        signed[at + 4] = '9';
        try {
            context(alice, certificateOnly(bob)).decomposePKCS7Signature(signed);
            fail("a changed message was accepted");
        } catch (SCMPSignatureNotValidException expected) {
        }
    }

    @Test
    public void envelopeForSomeoneElseIsRefused() throws Exception {
        try {
            new SCMPMessaging(context(carol, certificateOnly(alice))).decomposeSCMPMessage(compose("x".getBytes()));
            fail("carol opened bob's envelope");
        } catch (SCMPEnvelopeNotValidException expected) {
        }
    }

    @Test
    public void signerFromAnotherAuthorityIsRefused() throws Exception {
        // Mallory's CA has the same name as the trusted one but a different key, so a check that
        // only compares issuer names would wrongly accept her.
        Identity mallory = TestIdentities.issue("mallory", TestIdentities.makeCA("CyberSourceCertAuth"));
        SCMPContext malloryContext = SCMPContext.getInstance("Java", new MemoryIdentityFetcher(mallory, bob, ca), ca, null, 0);
        byte[] signed = malloryContext.composePKCS7Signature("x".getBytes(), mallory, "SHA1");
        try {
            // Bob is handed mallory's certificate as the peer, and her signature is valid for it.
            // The refusal therefore has to come from her chain not leading to the trusted ca.
            context(bob, certificateOnly(mallory)).decomposePKCS7Signature(signed);
            fail("a signer from another authority was accepted");
        } catch (SCMPSignatureNotValidException expected) {
        }
    }
}
