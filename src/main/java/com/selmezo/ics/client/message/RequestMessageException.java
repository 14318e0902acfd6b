package com.selmezo.ics.client.message;

import com.selmezo.ics.base.exception.ICSException;

/**
 * Base class for request exceptions
 * 
 */
public class RequestMessageException extends ICSException {
	/**
	 * Constructor for RequestMessageException.
	 * 
	 * @param s			Detail message
	 * @param cause		Wrapped exception
	 */
	public RequestMessageException(String s, Throwable cause) {
		// The message is set by the single-argument constructor, and the cause is then attached
		// once with initCause.
		this(s);
		initCause(cause);
	}

	public RequestMessageException(String s) {
		super(s);
	}
}
