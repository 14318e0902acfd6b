package com.selmezo.security.file.validation;

import java.io.InputStream;
import java.util.Locale;

/**
 * Accepts every file: validate always returns a fresh response with no errors.
 */
public class FileScanningValidator implements FileValidator {

	public ValidationResponse validate(String filename, InputStream is, Locale locale) {
		return new ValidationResponse();
	}
}
