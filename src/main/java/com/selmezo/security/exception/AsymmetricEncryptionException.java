/*
 * Checked exception for asymmetric encryption failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class AsymmetricEncryptionException extends SecurityBaseException 
{
	
	public AsymmetricEncryptionException( String message )
	{
		super( "Asymmetric Encryption : " + message );
	}			
	
}
