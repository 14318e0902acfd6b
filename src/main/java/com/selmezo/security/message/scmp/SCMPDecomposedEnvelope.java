package com.selmezo.security.message.scmp;

import com.selmezo.security.identity.Identity;

/**
 * Base SCMP decomposed envelope.
 * 
 */

class SCMPDecomposedEnvelope {
    private Identity receiverIdentity = null;
    private byte[] envMsg = null;

    /**
     * Construct SCMPDecomposedEnvelope encapsulating the message and receiver
     * identity
     * 
     * @param msg
     *            Message
     * @param id
     *            Identity of receiver
     */
    SCMPDecomposedEnvelope(byte[] msg, Identity id) {
        // The array is kept by reference, not copied, so later changes by the caller show through
        // getMessage. Neither argument is checked for null.
        envMsg = msg;
        receiverIdentity = id;
    }

    /**
     * Get message.
     * 
     * @return message
     */
    byte[] getMessage() {
        return envMsg;
    }

    /**
     * Get receiver Identity.
     * 
     * @return receiver Identity
     */
    Identity getReceiverIdentity() {
        return receiverIdentity;
    }
}
