package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.mime.MimeParser;

/**
 * Defines SCMPContext methods
 * 
 */
public interface SCMPContextInterface {
    /**
     * Add Identity to SCMPContext.
     * 
     * @param sender
     *            Identity to add
     * @exception IdentityExpiredException
     *                Identity has expired exception
     * @exception IdentityInvalidException
     *                Invalid Identity exception
     * @exception IdentityNotFoundException
     *                Identity not found exception
     * @exception SecuritySystemException
     *                Unrecoverable security system failure occurred.
     */
    public void loadIdentity(Identity sender)
            throws IdentityExpiredException, IdentityInvalidException,
            IdentityNotFoundException, SecuritySystemException;

    /**
     * Compose PKCS7 envelope.
     * 
     * @param msg
     *            Message to envelope
     * @param receiver
     *            Identity of the recipient
     * @return byte array of the envelope
     * @exception SCMPMerchantIdNotFoundException
     *                Message recipient could not be found.
     * @exception SCMPMerchantIdExpiredException
     *                Message recipient has expired.
     * @exception SecuritySystemException
     *                Unrecoverable security system failure occurred.
     */
    public byte[] composePKCS7Envelope(byte[] msg, Identity receiver)
            throws SecuritySystemException, SCMPMerchantIdNotFoundException,
            SCMPMerchantIdExpiredException, SCMPCybsIdNotFoundException;

    /**
     * Compose PKCS7 signature.
     * 
     * @param msg
     *            Message to sign.
     * @return byte array of the signature
     * @exception SCMPCybsIdNotFoundException
     *                Message sender, the CyberSource Identity used to sign the
     *                message could not be found.
     * @exception SCMPCybsIdExpiredException
     *                Message sender, the CyberSource Identity used to sign the
     *                message has expired.
     * @exception SCMPMerchantIdExpiredException
     *                Message recipient has expired.
     * @exception SCMPMerchantIdNotFoundException
     *                Message recipient.
     * @exception SecuritySystemException
     *                Unrecoverable security system failure occurred.
     */
    public byte[] composePKCS7Signature(byte[] msg, Identity sender)
            throws SecuritySystemException, SCMPCybsIdNotFoundException,
            SCMPCybsIdExpiredException, SCMPMerchantIdExpiredException,
            SCMPMerchantIdNotFoundException;

    /**
     * Decomposes the PKCS7 enveloped SCMP message
     * 
     * @param msg
     *            PKCS7 enveloped message
     * @return the decomposed (de-enveloped) message
     * @exception SecuritySystemException
     *                Unrecoverable security system failure occurred.
     * @exception SCMPEnvelopeNotValidException
     *                The envelope was not valid.
     * @exception SCMPCybsIdNotFoundException
     *                CyberSource Identity could not be found.
     * @exception SCMPCybsIdExpiredException
     *                CyberSource Identity has expired.
     */
    public SCMPDecomposedEnvelope decomposePKCS7Envelope(byte[] msg)
            throws SecuritySystemException, SCMPEnvelopeNotValidException,
            SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException;

    /**
     * Decomposes the PKCS7 signed SCMP message
     * 
     * @param msg
     *            PKCS7 signed message
     * @return the decomposed message
     * @exception SecuritySystemException
     *                Unrecoverable security system failure occurred.
     * @exception SCMPSignatureNotValidException
     *                Signature missing or not valid.
     * @exception SCMPMerchantIdNotFoundException
     *                Merchant from which message was received could not be
     *                found.
     * @exception SCMPMerchantIdExpiredException
     *                Merchant from which message was received has expired.
     */
    public SCMPDecomposedSignature decomposePKCS7Signature(byte[] msg)
            throws SecuritySystemException, SCMPSignatureNotValidException,
            SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException;

    /**
     * Set Debug to the passed argument.
     * 
     * @param debug
     *            True to turn debugging on, false otherwise.
     */
    public void setDebug(boolean debug);

    /**
     * Get the mime parser associated with this context.
     */
    public MimeParser getMimeParser();
}
