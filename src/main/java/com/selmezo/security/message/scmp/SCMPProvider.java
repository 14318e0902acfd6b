package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;

/**
 * SCMPProvider.java
 *
 * This interface defines the mechanism to provide a generic SCMP implentation class.
 *
 */
public interface SCMPProvider {

    /**
         * This method takes a message body and signs it,
         * and wraps it in a format compliant PKCS7 signature, and returns
         * the result.
         */

    public byte[] composePKCS7Signature(
        SCMPContext cctx, byte[] input, Identity id, String digestAlgorithm)
        throws
        SecuritySystemException,
        SCMPCybsIdNotFoundException,
        SCMPCybsIdExpiredException,
        SCMPMerchantIdNotFoundException,
        SCMPMerchantIdExpiredException;

    /**
         * This method takes a previously PKCS7-signed message,
         * and returns an object containing the result.
         */

    public SCMPDecomposedSignature decomposePKCS7Signature(SCMPContext cctx, byte[] input)
        throws
        SecuritySystemException,
        SCMPSignatureNotValidException,
        SCMPMerchantIdNotFoundException,
        SCMPMerchantIdExpiredException;

    /**
         * This method takes a PKCS7-enveloped message, and returns an object containing the
         * decoded result.
         */

    public SCMPDecomposedEnvelope decomposePKCS7Envelope(SCMPContext cctx, byte[] input)
        throws
        SecuritySystemException,
        SCMPEnvelopeNotValidException,
        SCMPCybsIdNotFoundException,
        SCMPCybsIdExpiredException;

    /**
           * This method takes a message and PKCS7 envelopes it, and returns
           * the results.
           */

    public byte[] composePKCS7Envelope(SCMPContext cctx, byte[] input, Identity id)
        throws
        SecuritySystemException,
        SCMPMerchantIdNotFoundException,
        SCMPMerchantIdExpiredException,
        SCMPCybsIdNotFoundException;

    public void setDebug(boolean isOn);
}
