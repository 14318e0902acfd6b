/*
 * Identity-invalid exception whose message quotes the identity's toString. The second constructor
 * also keeps the underlying cause. A null identity fails with NullPointerException while the
 * message is being built.
 */
package com.selmezo.security.exception;

import com.selmezo.security.identity.Identity;

public class IdentityInvalidException extends IdentityException
{
	public IdentityInvalidException( Identity id )
	{
		super( "Identity '" + id.toString() + "' is invalid" ) ;
	}

  public IdentityInvalidException( Identity id, Throwable nThrow )
  {
    super( "Identity '" + id.toString() + "' is invalid", nThrow )  ;
  }
}
