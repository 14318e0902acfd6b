package com.selmezo.ics.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers for the client.
 */
public class FileUtils {
	/**
	 * Loads the bytes of the file with the given name.
	 * @param filename
	 * @throws IOException
	 */
	public static byte[] loadFileBytes(String filename) throws IOException {
		return Files.readAllBytes(Paths.get(filename));
	}
}
