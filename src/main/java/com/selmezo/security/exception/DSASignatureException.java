/*
 * Checked exception for DSA signature failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class DSASignatureException extends SecurityBaseException 
{
	public DSASignatureException( String message )
	{
		super( "DSA Signature : " + message );
	}	
	
}
