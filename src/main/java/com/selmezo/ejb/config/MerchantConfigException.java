package com.selmezo.ejb.config;

/**
 * A merchant configuration could not be read or written.
 */
public class MerchantConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MerchantConfigException(String message)
    {
        super(message);
    }
}
