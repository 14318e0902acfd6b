package com.selmezo.ics.client.message;

public class RequestComposeException extends RequestMessageException {

	/**
	 * Constructor for RequestComposeException.
	 * 
	 * @param s			Detail message
	 * @param cause		Wrapped exception
	 */
	public RequestComposeException(String s, Throwable cause) {
		// The cause is set after construction, and initCause throws if a cause already exists.
		super(s);
		initCause(cause);
	}

	public RequestComposeException(String s) {
		super(s);
	}

}
