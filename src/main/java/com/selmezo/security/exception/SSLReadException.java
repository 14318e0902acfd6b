/*
 * Checked exception for SSL read failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SSLReadException extends SecurityBaseException 
{
	public SSLReadException( String message )
	{
		super( "SSL Read : " + message );
	}			
	
}
