package com.selmezo.ics.base.exception;

/**
 * An internationalization exception, built either from one of the
 * predefined ICSI18NMessages or from a plain message string.
 *
 */

public class ICSI18NException extends RuntimeException 
{
    public static final String ETIMEOUT = "ETIMEOUT";

    /**
     * Only the message text is kept; the message number is not carried into the exception.
     */
    public ICSI18NException(ICSI18NMessages msg)
    {
	    super(msg.getMessage());
    }
    public ICSI18NException(String msg)
    {
	    super(msg);
    }

}
