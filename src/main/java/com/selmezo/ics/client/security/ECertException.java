package com.selmezo.ics.client.security;

import com.selmezo.ics.client.ChainableException;

/**
 * Represents a generic exception class for uncategorized technical exceptions.
 * May contain a chain of exceptions.
 * 
 */
public class ECertException extends ChainableException
{
	/**
	 * Constructs a ECertException with the given message string.
	 * 
	 */
	public ECertException(String msg)
	{
		super(msg);
	}

	/**
	 * Constructs a ECertException with the given message string and cause.
	 * 
	 */
	public ECertException(String msg, Throwable e)
	{
		// The cause is kept so that main can print it as a "Caused by" line.
		super(msg, e);
	}
}
