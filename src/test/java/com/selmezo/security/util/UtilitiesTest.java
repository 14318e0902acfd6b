/*
 * Unit tests for the helper classes: SHA-1 digests, Base64 with and without line breaks, the
 * masking rules and how maskDataMap picks a rule by field name, the shipped symmetric key and
 * salt, and SimpleLogger's threshold and output format. Each test calls static or freshly built
 * helpers and compares exact strings, so any change to a masking, encoding or log format shows up
 * here.
 */
package com.selmezo.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selmezo.ics.client.util.SimpleLogger;
import com.selmezo.security.digest.SHA1Digest;
import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.symmetric.SymmetricKeyFileReaderUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class UtilitiesTest {
    @Test
    public void sha1DigestInHexAndBase64() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1Digest.composeSHA1HexDigest("abc"));
        // The 40 hex digits are 20 bytes. 20 bytes make 7 Base64 groups, which is 28 characters,
        // and since 20 mod 3 is 2 there is one '=' of padding.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", SHA1Digest.composeSHA1Base64Digest("abc"));
    }

    @Test
    public void base64WithAndWithoutLineBreaks() throws Exception {
        byte[] data = new byte[100];
        // Bytes 0 to 99 encode to 34 groups, which is 136 characters; the assertions below require
        // the line-breaking form to span more than one line.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        String lines = new String(Base64.base64Encode(data));
        String oneLine = new String(Base64.base64EncodeNoNewline(data));
        assertTrue(lines, lines.contains("\n"));
        assertEquals(-1, oneLine.indexOf('\n'));
        // Removing the breaks must give the one-line form, so the breaks are the only difference
        // between the two encodings.
        assertEquals(oneLine, lines.replace("\n", ""));
        // Comparing the Arrays.toString forms gives a readable message when the decoded bytes
        // differ.
        assertEquals(java.util.Arrays.toString(data), java.util.Arrays.toString(Base64.base64Decode(lines)));
        assertEquals("hello", Base64.base64DecodeString("aGVsbG8="));
        try {
            // '*' is outside the Base64 alphabet, so decoding must fail rather than skip the
            // character.
            Base64.base64Decode("a*b=");
            fail("malformed base64 was decoded");
        } catch (Base64DecodingException expected) {
        }
    }

    @Test
    public void maskingRules() {
        // The result does not depend on the characters: eight x's and then the length, 7 for
        // "visakey".
        assertEquals("xxxxxxxx_lengthOf_field_7", MaskingUtility.mask("visakey"));
        // A blank value comes back unchanged rather than being reported with a length.
        assertEquals("   ", MaskingUtility.mask("   "));
        // Letters are replaced one for one, while the space and the ')' are kept.
        assertEquals("xxxxx xx)", MaskingUtility.maskEachCharacter("Input ab)"));
        assertEquals("xxxxxxxx@mail.example", MaskingUtility.maskEmail("someuser@mail.example"));
        // "someuser" has 8 characters, so the first and last are kept and the 6 between are
        // masked; the domain is never masked.
        assertEquals("sxxxxxxr@mail.example", MaskingUtility.maskPartialEmail("someuser@mail.example"));
        // A two-character local part has no middle, so both characters are masked.
        assertEquals("xx@mail.example", MaskingUtility.maskPartialEmail("ab@mail.example"));
        // Of the 11 characters, only the last four are masked.
        assertEquals("555-010xxxx", MaskingUtility.maskPartialPhoneNumber("555-0101234"));
        // A value shorter than the four masked digits is returned unchanged.
        assertEquals("123", MaskingUtility.maskPartialPhoneNumber("123"));
        // Every word but the last is masked character for character, including the comma.
        assertEquals("xxxxxxxxx xxxxx Anytown", MaskingUtility.maskPartialAddress("AnyStreet Blvd, Anytown"));

        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("billingAddress", "AnyStreet Blvd, Anytown");
        fields.put("emailAddress", "someuser@mail.example");
        fields.put("homePhone", "555-0101234");
        fields.put("amount", "10.00");
        // The rule applied to each entry is chosen from its key; "amount" matches no rule.
        Map masked = MaskingUtility.maskDataMap(fields);
        assertEquals("xxxxxxxxx xxxxx Anytown", masked.get("billingAddress"));
        // "emailAddress" matches the address rule first
        assertEquals("xxxxxxxxxxxxxxexample", masked.get("emailAddress"));
        assertEquals("555-010xxxx", masked.get("homePhone"));
        assertEquals("10.00", masked.get("amount"));
        // For a HashMap the input map is left unchanged, so the masked values are in a separate
        // map.
        assertEquals("555-0101234", fields.get("homePhone"));
        TreeMap<String, Object> other = new TreeMap<String, Object>(fields);
        // A TreeMap comes back as the same instance, unlike the HashMap above, so callers cannot
        // count on getting a copy.
        assertTrue(other == MaskingUtility.maskDataMap(other));
    }

    @Test
    public void symmetricKeyAndSaltComeFromTheShippedSettings() throws Exception {
        // The key read from the settings must be exactly 24 bytes, and the salt must not be empty.
        assertEquals(24, SymmetricKeyFileReaderUtil.getKeyInBytes().length);
        assertTrue(SymmetricKeyFileReaderUtil.getSalt().length() > 0);
    }

    @Test
    public void simpleLoggerKeepsToItsThreshold() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writing to an in-memory stream lets the test read back exactly what was logged.
        SimpleLogger logger = new SimpleLogger(out);
        logger.setThreshold(SimpleLogger.INFO);
        logger.debug("hidden");
        logger.info("shown");
        logger.error("failed", new IllegalStateException("cause"));
        String text = out.toString();
        // Messages are written bare, each followed by the platform line separator, with no level
        // or time prefix in front of them.
        assertTrue(text, text.startsWith("shown" + System.lineSeparator() + "failed"));
        // The exception is written after its message, showing its class name and message.
        assertTrue(text, text.contains("IllegalStateException: cause"));
        assertEquals(-1, text.indexOf("hidden"));
    }
}
