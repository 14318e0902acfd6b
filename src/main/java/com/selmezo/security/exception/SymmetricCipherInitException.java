/*
 * Checked exception for symmetric cipher setup failures; prepends a fixed label to the caller's
 * message.
 */
package com.selmezo.security.exception;

public class SymmetricCipherInitException extends SecurityBaseException 
{
	public SymmetricCipherInitException( String message )
	{
		super( "Symmetric Cipher Initialization : " + message );
	}			
}
