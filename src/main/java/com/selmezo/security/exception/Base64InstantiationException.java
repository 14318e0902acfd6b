/*
 * Checked exception for Base64 setup failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class Base64InstantiationException extends SecurityBaseException 
{	
	public Base64InstantiationException( String message )
	{
		super( "Base64 Instantion : " + message );
	}			
	
}
