/*
 * Checked exception for certificate signature problems; prepends a fixed label to the caller's
 * message.
 */
package com.selmezo.security.exception;

public class CertificateSignatureException extends SecurityBaseException 
{
	public CertificateSignatureException( String message )
	{
		super( "CertificateSignatureException Data : " + message );
	}	
}
