package com.selmezo.ics.client.message;

/**
 * Reply read exception occurs when conditions on the client library hinder receipt of the reply data.
 * Subclass of ReplyMessageException.
 * 
 */
public class ReplyReadException extends ReplyMessageException {
    public ReplyReadException(String s, Throwable cause) {
        // The parent attaches the cause through initCause after setting the message.
        super(s, cause);
    }

    public ReplyReadException(String s) {
        super(s);
    }
}
