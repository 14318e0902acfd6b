/*
 * Checked exception for SSL factory setup failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class SSLFactoryInstantiationException extends SecurityBaseException 
{
	public SSLFactoryInstantiationException( String message )
	{
		super( "SSL Factory Instantiation : " + message );
	}			
	
}
