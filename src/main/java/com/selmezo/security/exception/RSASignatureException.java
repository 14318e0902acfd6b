/*
 * Checked exception for RSA signature failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class RSASignatureException extends SecurityBaseException 
{
	public RSASignatureException( String message )
	{
		super( "RSA Signature : " + message );
	}	
}
