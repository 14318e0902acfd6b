package com.selmezo.security.file.validation;

import java.io.InputStream;
import java.util.Locale;

/**
 * Common contract for file checks, each reporting errors as message keys in a ValidationResponse.
 */
public interface FileValidator {

	public ValidationResponse validate(String filename, InputStream inputStream, Locale locale);
	
}
