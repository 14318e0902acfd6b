/*
 * Checked exception for SCMP content setup failures; the caller's message gets a fixed label
 * prepended.
 */
package com.selmezo.security.exception;

public class SCMPContentInstantiationException extends SecurityBaseException 
{
	public SCMPContentInstantiationException( String message )
	{
		super( "SCMP Content Instantiation : " + message );
	}			
}
