/*
 * Checked exception for SSL content setup failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class SSLContentInstantiationException extends SecurityBaseException 
{
	public SSLContentInstantiationException( String message )
	{
		super( "SSL Content Instantiation : " + message );
	}			
	
}
