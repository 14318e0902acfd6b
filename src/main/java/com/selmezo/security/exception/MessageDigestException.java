/*
 * Checked exception for message digest failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class MessageDigestException extends SecurityBaseException{
	
	public MessageDigestException( String message )
	{
		super( "Message Digest : " + message );
	}
}
