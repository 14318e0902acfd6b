/*
 * Builds its message from the identity's toString, so a null identity raises NullPointerException
 * before this exception exists.
 */
package com.selmezo.security.exception;

import com.selmezo.security.identity.Identity;

public class IdentityExpiredException extends IdentityException
{
	public IdentityExpiredException( Identity id )
	{
		super( "Identity '" + id.toString() + "' has expired" ) ;
	}
}
