/*
 * Checked exception for symmetric encryption failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SymmetricEncryptionException extends SecurityBaseException 
{
	public SymmetricEncryptionException( String message )
	{
		super( "Symmetric Encryption : " + message );
	}			
}
