package com.selmezo.security.message.scmp;

import com.selmezo.security.identity.Identity;

/**
 * Decomposed SCMP message.
 * 
 */
public class SCMPDecomposedMessage {
    /**
     * dSig and dEnv start null and are set only through the package-private setters.
     * getSenderIdentity, getMessage and getReceiverIdentity require the matching part to be set
     * first.
     */
    private SCMPDecomposedSignature dSig = null;

    private SCMPDecomposedEnvelope dEnv = null;

    private String requestIdString = null;

    private String charset = null;

    /**
     * Get sender Identity.
     * 
     * @return sender Identity
     */
    public Identity getSenderIdentity() {
        return dSig.getSenderIdentity();
    }

    /**
     * Get receiver Identity.
     * 
     * @return receiver Identity
     */
    public Identity getReceiverIdentity() {
        return dEnv.getReceiverIdentity();
    }

    /**
     * Get the SCMP message within this decomposed message
     * 
     * @return SCMP message
     */
    public byte[] getMessage() {
        // The message returned is the one from the signature part, not from the envelope part.
        // Callers get the content as it stood after signature decomposition.
        return dSig.getMessage();
    }

    /**
     * Set decomposed signature.
     * 
     * @param sig
     *            decomposed SCMP signature
     */
    void setDecomposedSignature(SCMPDecomposedSignature sig) {
        dSig = sig;
    }

    /**
     * Get decomposed signature
     * 
     * @return SCMP decomposed signature
     */
    public SCMPDecomposedSignature getDecomposedSignature() {
        return dSig;
    }

    /**
     * Set decomposed envelope.
     * 
     * @param env
     *            decomposed SCMP envelope
     */
    void setDecomposedEnvelope(SCMPDecomposedEnvelope env) {
        dEnv = env;
    }

    /**
     * Set the Request ID String
     * 
     * @param requestId
     *            request ID String
     */
    void setRequestIdString(String requestId) {
        requestIdString = requestId;
    }

    /**
     * Get request ID String
     * 
     * @return Request ID String
     */
    public String getRequestIdString() {
        return requestIdString;
    }

    /**
     * Set character set
     * 
     * @param cs
     *            Character set
     */
    public void setCharset(String cs) {
        // Unlike the other fields, the charset has a public setter, so callers outside the package
        // may change it after decomposition.
        charset = cs;
    }

    /**
     * Get character set
     * 
     * @return Character set
     */
    public String getCharset() {
        return charset;
    }
}
