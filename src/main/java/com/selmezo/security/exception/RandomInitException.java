/*
 * Checked exception for random source setup failures, prefixing a fixed label to the message.
 */
package com.selmezo.security.exception;

public class RandomInitException extends SecurityBaseException 
{
	public RandomInitException( String message )
	{
		super( "Random Initialization : " + message );
	}
}
