/*
 * Parent exception for identity errors. It passes the message, and optionally a cause, straight to
 * SecurityBaseException without any prefix.
 */
package com.selmezo.security.exception;

public class IdentityException extends SecurityBaseException
{
	public IdentityException( String nMsg )
	{
		super( nMsg ) ;
	}

  public IdentityException( String nMsg, Throwable nThrow )
  {
    super( nMsg, nThrow ) ;
  }
}
