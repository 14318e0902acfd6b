/*
 * Base of the reply exceptions; the two-argument constructor attaches the cause through initCause
 * after calling the message-only superclass constructor.
 */
package com.selmezo.ics.client.message;

import com.selmezo.ics.base.exception.ICSException;

/**
 * Base for reply exceptions.
 *
 */
public class ReplyMessageException extends ICSException {
    public ReplyMessageException(String s, Throwable cause) {
        super(s);
        initCause(cause);
    }

    public ReplyMessageException(String s) {
        super(s);
    }
}
