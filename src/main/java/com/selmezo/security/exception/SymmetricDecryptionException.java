/*
 * Checked exception for symmetric decryption failures. Both constructors prepend the same fixed
 * label, and the second also keeps the underlying cause.
 */
package com.selmezo.security.exception;

public class SymmetricDecryptionException extends SecurityBaseException 
{

	public SymmetricDecryptionException( String message )
	{
		super( "Symmetric Decryption : " + message );
	}			

  public SymmetricDecryptionException( String message, Throwable throwable )
  {
    super( "Symmetric Decryption : " + message, throwable );
  }			

}
