package com.selmezo.ics.client.message;

/**
 * RequestSendException indicates a problem during sending an ICS request
 * 
 */
public class RequestSendException extends RequestMessageException {
	/**
	 * Constructor for RequestSendException
	 */
	public RequestSendException(String s) {
		// Message only, with no cause attached by this constructor.
		super(s);
	}
}
