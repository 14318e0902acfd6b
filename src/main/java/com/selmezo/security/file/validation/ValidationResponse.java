package com.selmezo.security.file.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects error message keys; validation succeeds only while the list is empty.
 */
public class ValidationResponse {

	List<String> validationErrors = new ArrayList<String>();

	public boolean isValidationSuccess() {
		return validationErrors.isEmpty();
	}

	/**
	 * Returns the live list, so changes to it change this response.
	 */
	public List<String> getValidationErrors() {
		return validationErrors;
	}

	public void addError(String error) {
		validationErrors.add(error);
	}
	
	public void clearErrors() {
		validationErrors.clear();
	}
}
