/*
 * Checked exception for certificate expiration problems; prepends a fixed label to the caller's
 * message.
 */
package com.selmezo.security.exception;

public class CertificateExpirationException extends SecurityBaseException 
{
	public CertificateExpirationException( String message )
	{
		super( "CertificateExpirationException Data : " + message );
	}	
}
