/*
 * Exposes the SCMPProvider operations as native methods, so composing and decomposing PKCS7
 * envelopes and signatures runs in the shared library that SCMPNativeContext loads in its
 * constructor; any call made before that library is loaded fails with an UnsatisfiedLinkError.
 */
package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;

class SCMPNativeProvider implements SCMPProvider {
 
    /**
     * Declares a narrower throws list than the interface: SCMPCybsIdNotFoundException is left out,
     * so callers see only system and merchant-id failures.
     */
    public native byte[] composePKCS7Envelope
        (SCMPContext cctx, byte[] input, Identity id)
        throws
        SecuritySystemException,
        SCMPMerchantIdNotFoundException,
        SCMPMerchantIdExpiredException;
        
    /**
     * Declares only the system and Cybs-id exceptions, dropping the merchant-id ones the interface
     * allows.
     */
    public native byte[] composePKCS7Signature
        (SCMPContext cctx, byte[] input, Identity id, String digestAlgorithm)
        throws
        SecuritySystemException,
        SCMPCybsIdNotFoundException,
        SCMPCybsIdExpiredException;
    
    public native SCMPDecomposedEnvelope decomposePKCS7Envelope
        (SCMPContext cctx, byte[] input)
        throws
        SecuritySystemException,
        SCMPEnvelopeNotValidException,
        SCMPCybsIdNotFoundException,
        SCMPCybsIdExpiredException;
    
    public native SCMPDecomposedSignature decomposePKCS7Signature
        (SCMPContext cctx, byte[] input)
        throws
        SecuritySystemException,
        SCMPSignatureNotValidException,
        SCMPMerchantIdNotFoundException,
        SCMPMerchantIdExpiredException;

    /**
     * Debug output is switched in the native layer, not in Java state.
     */
    public native void setDebug(boolean isOn);
}
