/*
 * Checked exception for bad symmetric key data. Both constructors prepend the same fixed label,
 * and the second also keeps the underlying cause.
 */
package com.selmezo.security.exception;

public class SymmetricKeyDataException extends SecurityBaseException 
{
	public SymmetricKeyDataException( String message )
	{
		super( "Symmetric Key Data : " + message );
	}			

  public SymmetricKeyDataException( String message, Throwable throwable )
  {
    super( "Symmetric Key Data : " + message, throwable );
  }			
}
