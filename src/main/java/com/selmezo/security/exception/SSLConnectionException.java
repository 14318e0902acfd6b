/*
 * Checked exception for SSL connection failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SSLConnectionException extends SecurityBaseException 
{
	public SSLConnectionException( String message )
	{
		super( "SSL Connection : " + message );
	}			
	
}
