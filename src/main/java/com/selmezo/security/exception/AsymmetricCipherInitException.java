/*
 * Checked exception for asymmetric cipher setup failures; prefixes the caller's message with a
 * fixed label.
 */
package com.selmezo.security.exception;

public class AsymmetricCipherInitException extends SecurityBaseException 
{
	public AsymmetricCipherInitException( String message )
	{
		super( "Asymmetric Cipher Initialization : " + message );
	}			
}
