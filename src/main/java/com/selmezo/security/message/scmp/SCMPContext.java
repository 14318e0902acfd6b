package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SCMPCybsAuthExpiredException;
import com.selmezo.security.exception.SCMPCybsAuthNotFoundException;
import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPEnvelopeNotValidException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SCMPSignatureNotValidException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.mime.MimeParser;

/**
 * SCMP Context. Provides services for enveloping, signing, de-enveloping and
 * verifying SCMP messages through an {@link SCMPProvider}.
 * 
 */
public class SCMPContext implements SCMPContextInterface {

    /**
     * Every compose, decompose and setDebug call delegates to this provider. The fetcher
     * constructor leaves it null, so a subclass using that constructor must supply one before any
     * of those calls.
     */
    public SCMPProvider provider = null;

    public IdentityFetcher identityFetcher = null;

    /**
     * Use the null context.
     */
    public static final String NULLCTX = "Null";

    /**
     * Use the Java context.
     */
    public static final String JAVACTX = "Java";

    /**
     * Use the native context.
     */
    public static final String NATIVECTX = "Native";

    /**
     * Get an instance of the SCMPContext for the requested context type.
     * 
     * @param type
     *            The context type, one of NULLCTX, JAVACTX or NATIVECTX
     *            (case-insensitive).
     * @param fetcher
     *            The identity Fetch to utilize for retrieving SCMP Identities
     * @param auth
     *            The Trusted Cybersource Identity
     * @param host
     *            host passed on to the context
     * @param port
     *            port passed on to the context
     * @exception SecuritySystemException
     *                Thrown when the requested context type is not supported
     *                or the context could not be initialized.
     */
    public static SCMPContext getInstance(String type,
            IdentityFetcher fetcher, Identity auth, String host,
            int port) throws SecuritySystemException,
            SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException,
            SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException,
            SCMPCybsAuthNotFoundException, SCMPCybsAuthExpiredException {
        // The type name is matched case-insensitively, so "java" and "JAVA" both select the Java
        // context. Type must not be null. Any other name raises SecuritySystemException.
        if (type.equalsIgnoreCase(JAVACTX))
            return new SCMPJavaContext(fetcher, auth, host,
                    port);
        else if (type.equalsIgnoreCase(NULLCTX))
            return new SCMPNullContext(fetcher, auth, host,
                    port);
        else if (type.equalsIgnoreCase(NATIVECTX))
            return new SCMPNativeContext(fetcher, auth, host,
                    port);
        else
            throw new SecuritySystemException(
                    "requested context not supported, " + type);
    }

    /**
     * Only the fetcher is stored here. Host, port and auth are ignored at this level and provider
     * stays null.
     */
    protected SCMPContext(IdentityFetcher fetcher, Identity auth,
            String host, int port)
            throws SecuritySystemException, SCMPCybsIdNotFoundException,
            SCMPCybsIdExpiredException, SCMPMerchantIdNotFoundException,
            SCMPMerchantIdExpiredException, SCMPCybsAuthNotFoundException,
            SCMPCybsAuthExpiredException {
        identityFetcher = fetcher;
    }

    /**
     * For subclasses that bring their own provider. identityFetcher stays null here, so the
     * subclass must set it itself.
     */
    protected SCMPContext(SCMPProvider provider) {
        this.provider = provider;
    }

    /**
     * Does nothing in the base class. Subclasses that keep identities in a store override it.
     */
    public void loadIdentity(Identity id) throws IdentityExpiredException,
            IdentityInvalidException, IdentityNotFoundException,
            SecuritySystemException {
    }

    public byte[] composePKCS7Envelope(byte[] msg, Identity sender)
            throws SecuritySystemException, SCMPMerchantIdNotFoundException,
            SCMPMerchantIdExpiredException, SCMPCybsIdNotFoundException {
        // The context passes itself to the provider on every call, so one provider works with
        // whichever context calls it.
        return provider.composePKCS7Envelope(this, msg, sender);
    }

    public byte[] composePKCS7Signature(byte[] msg, Identity id)
            throws SecuritySystemException, SCMPCybsIdNotFoundException,
            SCMPCybsIdExpiredException, SCMPMerchantIdExpiredException,
            SCMPMerchantIdNotFoundException {
        // The two-argument form always signs with "SHA1". Callers needing another digest use the
        // three-argument overload.
        return composePKCS7Signature(msg, id, SCMPMessaging.DIGEST_ALGORITHM_SHA1);
    }

    public byte[] composePKCS7Signature(byte[] msg, Identity id,
            String digestAlgorithm) throws SecuritySystemException,
            SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException,
            SCMPMerchantIdExpiredException, SCMPMerchantIdNotFoundException {
        return provider.composePKCS7Signature(this, msg, id, digestAlgorithm);
    }

    public SCMPDecomposedEnvelope decomposePKCS7Envelope(byte[] msg)
            throws SecuritySystemException, SCMPEnvelopeNotValidException,
            SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException {
        return provider.decomposePKCS7Envelope(this, msg);
    }

    public SCMPDecomposedSignature decomposePKCS7Signature(byte[] msg)
            throws SecuritySystemException, SCMPSignatureNotValidException,
            SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException {
        return provider.decomposePKCS7Signature(this, msg);
    }

    /**
     * Sets the debug flag on the provider.
     * 
     * @param debug
     */
    public void setDebug(boolean debug) {
        // Forwards the flag to the provider. SCMPJavaContext overrides this and keeps the flag
        // locally, so there the provider is not told.
        provider.setDebug(debug);
    }

    public MimeParser getMimeParser() {
        // Returns a new parser on every call; nothing is cached or shared between callers.
        return new MimeParser();
    }
}
