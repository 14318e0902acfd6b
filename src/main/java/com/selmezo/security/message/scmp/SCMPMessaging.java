package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.MimeContentException;
import com.selmezo.security.exception.MimeHeaderException;
import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.mime.MimeParser;
import com.selmezo.security.util.Base64;

/**
 * This class composes and decomposes SCMP protocol messages: signed, enveloped
 * and wrapped in inner and outer Mime formatting.
 */
public class SCMPMessaging {

    /**
    * Java string constants for the digest algorithm names
    */
    public static final String DIGEST_ALGORITHM_SHA1 = "SHA1";
    public static final String DIGEST_ALGORITHM_SHA2 = "SHA256";

    /**
    * Java string constant for the digest algorithm which will be used if it is not specified
    */
    public static final String DIGEST_ALGORITHM_DEFAULT = DIGEST_ALGORITHM_SHA1;

    private static String TIMETOLIVE = "120";
    private static String RETURNPATH = "returnpath.example";

    /**
     * Context for a messaging engine to use.
     */
    private SCMPContext ctx = null;

    /**
     * @param ctx the context to use.
     */
    public SCMPMessaging(SCMPContext ctx) {
        this.ctx = ctx;
    }

    /**
     * This creates an SCMP protocol message with the given body.  This
     * includes security envelopes and the proper Mime inner and outer formatting.
     * This defaults to using SHA1 as the digest algorithm (for the signature).
     *
     * @param input that is either an import body or a standard commerce message body.
     * @param senderID The senders ID
     * @param recipient an Identity representing he recipient of the message.
     * @param sender an Identity representing the sender of the message.
     * @param requestID The value to use in the SCMP-Request-ID header field
     * @return an SCMP protocol message containing the requested body.
     * @throws SCMPCybsIdNotFoundException
     * @throws SecuritySystemException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPCybsIdExpiredException
     */
    public byte[] composeSCMPMessage (byte[] input, String senderID, Identity recipient, Identity sender, String requestID) throws SCMPCybsIdNotFoundException, SecuritySystemException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException, SCMPCybsIdExpiredException {
        return composeSCMPMessage(input, senderID, recipient, sender, requestID, null);
    }

    /**
     * This creates an SCMP protocol message with the given body.  This
     * includes security envelopes and the proper Mime inner and outer formatting.
     * This defaults to using SHA1 as the digest algorithm (for the signature).
     *
     * @param input that is either an import body or a standard commerce message body.
     * @param senderID The senders ID
     * @param recipient an Identity representing he recipient of the message.
     * @param sender an Identity representing the sender of the message.
     * @param requestID The value to use in the SCMP-Request-ID header field
     * @param charset The value to use in the CHAR-SET header field
     * @return an SCMP protocol message containing the requested body.
     * @throws SCMPCybsIdNotFoundException
     * @throws SecuritySystemException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPCybsIdExpiredException
     */
    public byte[] composeSCMPMessage (byte[] input, String senderID, Identity recipient, Identity sender, String requestID, String charset) throws SCMPCybsIdNotFoundException, SecuritySystemException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException, SCMPCybsIdExpiredException {
        return composeSCMPMessage(input, senderID, recipient, sender, requestID, charset, DIGEST_ALGORITHM_DEFAULT);
    }

    /**
     * This creates an SCMP protocol message with the given body.  This
     * includes security envelopes and the proper Mime inner and outer formatting.
     *
     * @param input that is either an import body or a standard commerce message body.
     * @param senderID the senders ID
     * @param recipient an Identity representing he recipient of the message.
     * @param sender an Identity representing the sender of the message.
     * @param requestID The value to use in the SCMP-Request-ID header field
     * @param charset The value to use in the CHAR-SET header field
     * @param digestAlgorithm The digest algorithm for the signature
     * @return an SCMP protocol message containing the requested body.
     * @throws SCMPCybsIdNotFoundException
     * @throws SecuritySystemException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPCybsIdExpiredException
     */
    public byte[] composeSCMPMessage (byte[] input, String senderID, Identity recipient, Identity sender, String requestID, String charset, String digestAlgorithm) throws SCMPCybsIdNotFoundException, SecuritySystemException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException, SCMPCybsIdExpiredException {
        byte[] signedMsg = null;
        byte[] envelopedMsg = null;
        byte[] outerMime = null;
        byte[] innerMime = null;

        MimeParser mimeParser = ctx.getMimeParser();

        SecurityBaseException.timeLog(2, "time before composePKCS7Signature");
        signedMsg = ctx.composePKCS7Signature(input, sender, digestAlgorithm);
        SecurityBaseException.timeLog(2, "time after composePKCS7Signature");

        // Compose the inner mime.
        try {
            mimeParser.setHeader("SCMP-Request-Type", "real");
            mimeParser.setHeader("SCMP-Request-Time-To-Live", TIMETOLIVE);
            mimeParser.setHeader("SCMP-Message-Type", "CyberSource Commerce Message/2.0");
            mimeParser.setHeader("SCMP-Request-Return-Path", RETURNPATH);
            mimeParser.setHeader("SCMP-Request-ID", requestID);
            mimeParser.setHeader("Content-Type", "application/pkcs7-mime");
            mimeParser.setHeader("Content-Transfer-Encoding", "base64");
            if (charset != null) {
                mimeParser.setHeader("CHAR-SET", charset);
            }
            innerMime = mimeParser.encode(Base64.encode(signedMsg));
        } catch (MimeContentException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding inner mime.");
        } catch (Base64EncodingException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding inner mime.");
        } catch (Base64InstantiationException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding inner mime.");
        }

        mimeParser.clearHeaders();

        SecurityBaseException.timeLog(2, "time before composePKCS7Envelope");
        envelopedMsg = ctx.composePKCS7Envelope(innerMime, recipient);
        SecurityBaseException.timeLog(2, "time after composePKCS7Envelope");

        // Compose the outer mime.
        try {
            mimeParser.setHeader("SCMP-Protocol-Version", "v2.0");
            mimeParser.setHeader("SCMP-Sender-Name", senderID);
            mimeParser.setHeader("content-type", "application/pkcs7-mime");
            mimeParser.setHeader("content-transfer-encoding", "base64");
            outerMime = mimeParser.encode(Base64.encode(envelopedMsg));
        } catch (MimeContentException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding outer mime.");
        } catch (Base64EncodingException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding outer mime.");
        } catch (Base64InstantiationException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error encoding outer mime.");
        }

        return outerMime;
    }

    /**
     * This decomposes an SCMP protocol message.  This removes the
     * security envelopes and the proper Mime inner and outer formatting.
     *
     * @param input a message that represents a valid SCMP protocol message in Mime format.
     * @return the decomposed SCMP message.
     * @throws SecuritySystemException
     * @throws SCMPCybsIdNotFoundException
     * @throws SCMPCybsIdExpiredException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPEnvelopeNotValidException an invalid envelope.
     * @throws SCMPSignatureNotValidException an invalid signature.
     */
    public SCMPDecomposedMessage decomposeSCMPMessage (byte[] input) throws SCMPCybsIdNotFoundException, SecuritySystemException, SCMPMerchantIdNotFoundException, SCMPEnvelopeNotValidException, SCMPSignatureNotValidException, SCMPCybsIdExpiredException, SCMPMerchantIdExpiredException {
        byte[] signedMsg = null;
        byte[] envelopedMsg = null;
        byte[] innerMime = null;
        SCMPDecomposedMessage dMsg = new SCMPDecomposedMessage();
        SCMPDecomposedSignature dSig = null;
        SCMPDecomposedEnvelope dEnv = null;
        String requestIdString = null;
        String charset = null;

        MimeParser mimeParser = ctx.getMimeParser();

        // Decode the whole mime to start
        try {
            envelopedMsg = mimeParser.decode(input);
        } catch (MimeContentException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error decoding outer mime.");
        }

        SecurityBaseException.timeLog(2, "time before decomposePKCS7Envelope");
        dEnv = ctx.decomposePKCS7Envelope(envelopedMsg);
        innerMime = dEnv.getMessage();
        dMsg.setDecomposedEnvelope(dEnv);
        SecurityBaseException.timeLog(2, "time after decomposePKCS7Envelope");

        // Decode the inner mime to get out the signed message.
        try {
            signedMsg = mimeParser.decode(innerMime);
            requestIdString = mimeParser.getHeader("SCMP-Request-ID");
            charset = mimeParser.getHeader("CHAR-SET");
        } catch (MimeContentException IE) {
            SecurityBaseException.stackTraceLog(IE);
            throw new SecuritySystemException("Error decoding inner mime.");
        } catch (MimeHeaderException MH) {
            SecurityBaseException.stackTraceLog(MH);
            throw new SecuritySystemException("Error decoding inner mime.");
        }

        SecurityBaseException.timeLog(2, "time before decomposePKCS7Signature");
        dSig = ctx.decomposePKCS7Signature(signedMsg);
        dMsg.setDecomposedSignature(dSig);
        SecurityBaseException.timeLog(2, "time after decomposePKCS7Signature");

        dMsg.setRequestIdString(requestIdString);
        dMsg.setCharset(charset);

        return dMsg;
    }
}
