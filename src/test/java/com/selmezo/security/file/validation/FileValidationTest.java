/*
 * Tests the upload validators. FilenameValidator checks a name against its allowed characters and
 * a maximum length. ContentTypeValidator checks that a stream has an allowed extension and content
 * that matches that extension, looking inside zip archives up to a set depth. Each failure is
 * reported as a list of message keys, not as an exception.
 */
package com.selmezo.security.file.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FileValidationTest {
    /**
     * Wraps the bytes in a stream; every test leaves the third validate argument null.
     */
    private static ValidationResponse check(ContentTypeValidator validator, String name, byte[] content) {
        return validator.validate(name, new ByteArrayInputStream(content), null);
    }

    /**
     * Each call makes a new validator whose allowed list holds only the given extensions.
     */
    private static ContentTypeValidator allowing(String... types) {
        ContentTypeValidator validator = new ContentTypeValidator();
        validator.setAllowedTypes(Arrays.asList(types));
        return validator;
    }

    @Test
    public void filenameRules() {
        // A limit of 20 characters, counting the extension.
        FilenameValidator validator = new FilenameValidator(20);
        // Spaces, hyphens, underscores, digits and dots are allowed, and so are the CJK characters
        // in the next name.
        assertTrue(validator.validate("rep 2024-01_v2.pdf", null, null).isValidationSuccess());
        assertTrue(validator.validate("\u5831\u544a.txt", null, null).isValidationSuccess());
        // Each bad name yields exactly one error key. They are an empty name, a path with ../ and
        // slashes, a semicolon, accented Latin letters, and a 25-character name, which is over the
        // 20-character limit.
        for (String bad : new String[] { "", "../etc/passwd", "a;b.txt", "r\u00e9sum\u00e9.txt", "abcdefghijklmnopqrstu.txt" }) {
            assertEquals(bad, Collections.singletonList("error.filename.invalid"), validator.validate(bad, null, null).getValidationErrors());
        }
        // A limit of 0 falls back to 255.
        assertEquals(255, new FilenameValidator(0).getMaxFileLength());
    }

    @Test
    public void contentMustMatchTheExtension() throws Exception {
        assertTrue(check(allowing("pdf"), "a.pdf", "%PDF-1.4".getBytes()).isValidationSuccess());
        // pdf is allowed, but content not starting like a PDF gives the filetype error.
        assertEquals(Collections.singletonList("error.filetype.invalid"), check(allowing("pdf"), "a.pdf", "MZ..".getBytes()).getValidationErrors());
        // PDF-like content under a disallowed extension also gives the filetype error.
        assertEquals(Collections.singletonList("error.filetype.invalid"), check(allowing("pdf"), "a.exe", "%PDF".getBytes()).getValidationErrors());
        // A name with no extension gives the filename error, not the filetype one.
        assertEquals(Collections.singletonList("error.filename.invalid"), check(allowing("pdf"), "noext", "%PDF".getBytes()).getValidationErrors());
        // Non-ASCII UTF-8 text in a csv still counts as text.
        assertTrue(check(allowing("csv"), "a.csv", "id,name\n1,Zoë\n".getBytes("UTF-8")).isValidationSuccess());
        // 200 zero bytes are treated as binary, so a .txt name is refused for this content.
        byte[] binary = new byte[200];
        ContentTypeValidator text = allowing("txt");
        assertEquals(Collections.singletonList("error.filetype.invalid"), check(text, "a.txt", binary).getValidationErrors());
        assertTrue(check(text, "b.txt", "a text file\n".getBytes()).isValidationSuccess());
    }

    @Test
    public void zipEntriesAreCheckedUpToTheAllowedDepth() throws Exception {
        byte[] inner = zip("inner.pdf", "%PDF-1.4".getBytes());
        assertTrue(check(allowing("zip", "pdf"), "a.zip", inner).isValidationSuccess());
        assertEquals(Collections.singletonList("error.filetype.invalid"),
                check(allowing("zip", "pdf"), "a.zip", zip("bad.pdf", "MZ".getBytes())).getValidationErrors());
        byte[] nested = zip("inner.zip", inner);
        // At the default depth a zip inside a zip is refused, even though the inner archive and
        // its PDF are valid.
        assertEquals(Collections.singletonList("error.filetype.invalid"), check(allowing("zip", "pdf"), "a.zip", nested).getValidationErrors());
        ContentTypeValidator oneLevel = allowing("zip", "pdf");
        // Allowing one nested level lets the inner archive be opened and its PDF checked.
        oneLevel.setAllowedZipRecursionLevels(1);
        assertTrue(check(oneLevel, "a.zip", nested).isValidationSuccess());
    }

    /**
     * Builds an in-memory zip with one entry; closing the stream in try-with-resources writes the
     * archive's trailing directory before the bytes are taken.
     */
    private static byte[] zip(String name, byte[] content) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(content);
        }
        return zip.toByteArray();
    }
}
