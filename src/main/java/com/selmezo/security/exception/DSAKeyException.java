/*
 * Checked exception for DSA key creation failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class DSAKeyException extends SecurityBaseException 
{
	public DSAKeyException( String message )
	{
		super( "DSA Key Creation : " + message );
	}		
}
