/*
 * Checked exception for Base64 decoding failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class Base64DecodingException extends SecurityBaseException 
{			
	
	public Base64DecodingException( String message )
	{
		super( "Base64 Decoding : " + message );
	}			
	
}
