package com.selmezo.ics.client.message;

public class RequestEncryptionException extends RequestMessageException {

	/**
	 * 
	 * @param s 			Detail message
	 * @param throwable		Wrapped exception
	 */
	public RequestEncryptionException(String s, Throwable throwable) {
		// The parent constructor attaches the throwable as the cause through initCause, after the
		// message.
		super(s, throwable);
	}

	/**
	 * Constructs an RequestEncryptionException with the specified detail message.
	 * 
	 * @param s 			Detail message
	 */
	public RequestEncryptionException(String s) {
		super(s);
	}

}
