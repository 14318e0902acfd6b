/*
 * Checked exception for digest validation failures; unlike its siblings, it adds no prefix to the
 * message.
 */
package com.selmezo.security.exception;

public class DigestValidationException extends SecurityBaseException
{
	public DigestValidationException( String message )
	{
		super( message );
	}
	
}
