package com.selmezo.ics.client.message;

/**
 * RequestConnectException thrown when a connection attempt cannot be
 * successfully established.
 * 
 */
public class RequestConnectException extends RequestMessageException {
    /**
     * Message only, so the underlying connection error is not chained as a cause.
     */
    public RequestConnectException(String s) {
        super(s);
    }
}
