/*
 * Subclasses MimeParser only to replace read, which decode calls on the body stream.
 */
package com.selmezo.security.mime;

import com.selmezo.security.exception.MimeContentException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NullMimeParser extends MimeParser {

    /**
     * Overridden read method. Reads the whole stream without any checks.
     *
     */
    public byte[] read(InputStream in) throws IOException, MimeContentException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int b;

        // Copies one byte at a time until -1, the end of the stream; an empty stream gives an
        // empty array.
        while (-1 != (b = in.read())) {
            baos.write(b);
        }

        return baos.toByteArray();
    }


}
