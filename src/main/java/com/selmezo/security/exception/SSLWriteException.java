/*
 * Checked exception for SSL write failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SSLWriteException extends SecurityBaseException 
{
	public SSLWriteException( String message )
	{
		super( "SSL Write : " + message );
	}
}
