/*
 * Parse-failure exception for messages, carrying a numeric id and text through ICSException.
 */
package com.selmezo.ics.base.message;

import com.selmezo.ics.base.exception.ICSException;

/**
 *  Exception for a ICSMessage.
 */
public class ICSMessageParseException extends ICSException
{
    public ICSMessageParseException(int id, String errorMessage){
        super(id, errorMessage);
    }

}
