/*
 * Identity-not-found exception. The Identity constructors quote id.toString() in a fixed sentence,
 * and a null id throws NullPointerException there. The String constructors pass the caller's text
 * unchanged. Each form has a variant that keeps a cause.
 */
package com.selmezo.security.exception;

import com.selmezo.security.identity.Identity;

public class IdentityNotFoundException extends IdentityException
{
	public IdentityNotFoundException( Identity id )
	{
		super( "Identity '" + id.toString() + "' cannot be found" ) ;
	}

  public IdentityNotFoundException( String msg )
  {
    super( msg ) ;
  }

  public IdentityNotFoundException( Identity id, Throwable nThrow )
  {
    super( "Identity '" + id.toString() + "' cannot be found", nThrow ) ;
  }

  public IdentityNotFoundException( String msg, Throwable nThrow )
  {
    super( msg, nThrow ) ;
  }
}
