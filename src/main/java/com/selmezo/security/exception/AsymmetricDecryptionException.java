/*
 * Checked exception for asymmetric decryption failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class AsymmetricDecryptionException extends SecurityBaseException 
{

	public AsymmetricDecryptionException( String message )
	{
		super( "Asymmetric Decryption : " + message );
	}			
	
}
