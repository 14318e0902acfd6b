/*
 * Checked exception for Base64 encoding failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class Base64EncodingException extends SecurityBaseException 
{			
	
	public Base64EncodingException( String message )
	{
		super( "Base64 Encoding : " + message );
	}			
	
}
