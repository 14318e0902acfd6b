package com.selmezo.ics.client.message;

/**
 * Reply decryption exception occurs when conditions on the client library hinder decryption. This may indicate key mismatch with the server. Subclass of ReplyMessageException.
 * 
 */
public class ReplyDecryptionException extends ReplyMessageException {
    /**
     * Carries a message only, with no way to attach a cause.
     */
    public ReplyDecryptionException(String s) {
        super(s);
    }
}
