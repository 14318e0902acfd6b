/*
 * Checked exception for SSL setup failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SSLInstantiationException extends SecurityBaseException 
{
	public SSLInstantiationException( String message )
	{
		super( "SSL Instantiation : " + message );
	}			
	
}
