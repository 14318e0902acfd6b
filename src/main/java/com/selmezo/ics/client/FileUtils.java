package com.selmezo.ics.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers for the client.
 */
public class FileUtils {
    /**
     * Loads the bytes of the file with the given name.
     * @param filename
     * @throws java.io.FileNotFoundException if the file does not exist
     * @throws IOException
     */
    public static byte[] loadFileBytes(String filename) throws IOException {
        try (InputStream in = new FileInputStream(filename)) {
            return in.readAllBytes();
        }
    }
}
