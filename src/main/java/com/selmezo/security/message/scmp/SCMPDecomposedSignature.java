package com.selmezo.security.message.scmp;

import com.selmezo.security.identity.Identity;

/**
 * Base SCMP decomposed signature.
 * 
 */
public class SCMPDecomposedSignature {
    private Identity senderIdentity = null;

    private byte[] msg = null;

    private String digestAlgorithm;

    /**
     * Construct SCMPDecomposedSignature encapsulating the plain text message
     * and sender identity
     * 
     * @param msg
     *            Message
     * @param id
     *            Identity of sender
     */
    public SCMPDecomposedSignature(byte[] msg, Identity id) {
        // When no digest algorithm is given it stays null, and getDigestAlgorithm returns null
        // until setDigestAlgorithm is called.
        this(msg, id, null);
    }

    public SCMPDecomposedSignature(byte[] msg, Identity id,
            String digestAlgorithm) {
        // The message array is kept by reference, not copied. Null message or identity is
        // accepted.
        this.msg = msg;
        senderIdentity = id;
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Get message.
     * 
     * @return message
     */
    public byte[] getMessage() {
        return msg;
    }

    /**
     * Get sender Identity.
     * 
     * @return sender Identity
     */
    public Identity getSenderIdentity() {
        return senderIdentity;
    }

    /**
     * Get the digest algorithm used in the signed body part
     * 
     * @return signed body part digest algorithm
     */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Set the digest algorithm used in the signed body part.
     * 
     * @param digestAlgorithm
     *            signed body part digest algorithm.
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        // The value can be replaced after construction and is not checked against any list of
        // algorithms.
        this.digestAlgorithm = digestAlgorithm;
    }

}
