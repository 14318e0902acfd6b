/*
 * Validates an upload's file name without reading its content. The name must be non-blank, and its
 * trimmed length may not exceed maxFileLength. The whole name must then match ALLOWED_PATTERN: a
 * run of letters, digits, dots, hyphens, underscores, spaces or characters from U+0100 to U+FFEF,
 * followed by optional ".ext" groups of ASCII letters and digits. Each failure adds
 * error.filename.invalid and returns at once. Characters from U+0080 to U+00FF are outside the
 * class, so "café.txt" is rejected.
 */
package com.selmezo.security.file.validation;

import java.io.InputStream;
import java.util.Locale;

import org.apache.log4j.Logger;

public class FilenameValidator implements FileValidator {

	private static final int ALLOWED_MAX_FILENAME_LENGTH = 255;
	private static final String ALPHA = "a-zA-Z";
	private static final String NUMERIC = "0-9";
	private static final String ALLOWED_SPL_CHARS = ".\\-_";
	private static final String ALL_NON_ASCII_CHARSET =  "\\u0100-\\uFFEF";
	private static final String SPACE = " ";
	private static final String ALLOWED_CHARSET_NAME = String.format("[%s%s%s%s%s]",ALPHA,NUMERIC,ALLOWED_SPL_CHARS,ALL_NON_ASCII_CHARSET,SPACE);
	private static final String ALLOWED_CHARSET_EXTENSION = String.format("[%s%s]",ALPHA,NUMERIC);
    private final String ALLOWED_PATTERN;
	private static final Logger logger = Logger.getLogger(FilenameValidator.class);
	private int maxFileLength;
 
	/**
	 * 
	 * @param maxFileLength max allowed file length
	 */
	public FilenameValidator(int maxFileLength) {
		// Values of zero or less, or of 255 or more, fall back to 255; for example, 300 becomes
		// 255 and 100 stays 100.
		this.maxFileLength = (maxFileLength > 0 && maxFileLength < ALLOWED_MAX_FILENAME_LENGTH ) ? maxFileLength : ALLOWED_MAX_FILENAME_LENGTH;
		ALLOWED_PATTERN = String.format("(%s+(\\.%s)*)",ALLOWED_CHARSET_NAME,ALLOWED_CHARSET_EXTENSION);
	}
	
	/**
	 * Uses default 255 as the max allowed length.
	 */
	public FilenameValidator() {
		this(ALLOWED_MAX_FILENAME_LENGTH);
	}
	
	public ValidationResponse validate(String filename, InputStream is,Locale locale) {
		logger.debug(String.format("Validating for filename=[%s]", filename));
		ValidationResponse response = new ValidationResponse();
				
		if (filename == null || filename.trim().length() == 0) {
			response.addError("error.filename.invalid");
			logger.debug("Filename is empty");
			return response;
		}
		// More than allowed characters
		if (filename.trim().length() > getMaxFileLength()) {
			response.addError("error.filename.invalid");
			logger.debug("Filename length exceed allowed length of "+getMaxFileLength());
			return response;
		}
				
		// Filename does not match allowed pattern
		if (!filename.matches(ALLOWED_PATTERN)) {
			response.addError("error.filename.invalid");
			logger.debug(String.format("Filename %s is not in allowed pattern", filename));
			return response;
		}
		
		logger.debug(String.format("Validating for filename [%s] SUCCESS", filename));
		return response;
	}
	
	public int getMaxFileLength() {
		return this.maxFileLength;
	}
}
