/*
 * Checked exception for SSL server setup failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class SSLServerInstantiationException extends SecurityBaseException 
{
	public SSLServerInstantiationException( String message )
	{
		super( "SSL Server Instantiation : " + message );
	}			
	
}
