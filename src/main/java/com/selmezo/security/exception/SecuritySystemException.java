/*
 * Checked exception for general security failures. Every message gets a fixed label prepended, and
 * the second constructor also keeps the cause.
 */
package com.selmezo.security.exception;

public class SecuritySystemException extends SecurityBaseException 
{
	public SecuritySystemException( String message )
	{
		super( "Security Data : " + message );
	}

  public SecuritySystemException( String nExMsg, Throwable throwable )
  {
    super ( "Security Data : " + nExMsg, throwable ) ;
  }
}
