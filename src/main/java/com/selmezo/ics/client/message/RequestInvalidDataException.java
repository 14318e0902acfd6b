package com.selmezo.ics.client.message;

/**
 * RequestInvalidDataException indicates that part of an ICS request is invalid
 * 
 */
public class RequestInvalidDataException extends RequestMessageException {
	/**
	 * Stays null when built with the message-only constructor, so getFieldName can return null.
	 */
	private String fieldname = null;

	/**
	 * Constructor for RequestInvalidDataException.
	 */
	public RequestInvalidDataException(String s) {
		super(s);
	}

	public RequestInvalidDataException(String fieldname, String s) {
		super(s);
		this.fieldname = fieldname;
	}

	/**
	 * Returns the fieldname.
	 * 
	 * @return String
	 */
	public String getFieldName() {
		return fieldname;
	}

}
