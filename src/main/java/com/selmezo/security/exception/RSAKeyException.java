/*
 * Checked exception for RSA key creation failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class RSAKeyException extends SecurityBaseException 
{
	public RSAKeyException( String message )
	{
		super( "RSA Key Creation : " + message );
	}		
}
