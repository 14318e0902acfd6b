/*
 * Wraps bytes in PKCS#7 envelopes and signatures, and unwraps them, using the RSA Cert-J classes
 * held by an SCMPJavaContext. Each compose method resolves an Identity through the context and
 * parses its certificate for issuer name and serial number. It then builds a Data content object,
 * places it inside an EnvelopedData or SignedData object, measures the DER length and writes the
 * encoding into an array of exactly that size. Each decompose method parses DER input into a fresh
 * object, pulls out the inner Data bytes, and maps the serial number of the first recipient or
 * signer back to an Identity through the context's identity fetcher. Every method casts its
 * SCMPContext to SCMPJavaContext, so callers must pass that subtype. Identity and toolkit failures
 * are translated into the SCMP and security exception types.
 */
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
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.Data;
import com.rsa.certj.pkcs7.EnvelopedData;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.RecipientInfo;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.pkcs7.SignerInfo;

/**
 * This class represents the hooks into the RSA Security Toolkit as a provider to
 * perform basic security functions.
 */
class SCMPJavaProvider implements SCMPProvider {
    private boolean debug = false;

    /**
     * This composes security envelope around input.
     *
     * @param cctx a context to use
     * @param input
     * @param receiverIdentity
     * @return a byte array to be inserted as the body of an MIME part.
     * @throws SecuritySystemException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPCybsIdNotFoundException
     */
    public byte[] composePKCS7Envelope (SCMPContext cctx, byte[] input, Identity receiverIdentity) throws SecuritySystemException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException, SCMPCybsIdNotFoundException {
        byte[] contentInfoEncoding = null;
        byte[] serialNumber = null;
        RecipientInfo recipientInfo = null;
        X500Name issuerName = null;
        EnvelopedData envelopedData = null;
        int contentInfoEncodingLen = 0;
        Data eData = null;
        X509Certificate you = null;

        // The cast throws ClassCastException for any other SCMPContext; certJ, certPathCtx and
        // DEVICENAME are read from this subtype.
        SCMPJavaContext jctx = (SCMPJavaContext)cctx;

        //get receiving party's certificate information
        try {
            // loadIdentity runs before the certificate bytes are read, and its not-found, expired
            // and invalid failures are translated by the catches below into merchant-side or
            // own-side SCMP exceptions.
            jctx.loadIdentity(receiverIdentity);
            you = new X509Certificate(receiverIdentity.getCertificate() , 0, 0);
        } catch (CertificateException CE) {
            // The side is chosen by substring of the identity name: a certificate parse failure
            // counts as own-side only when the name holds the longer marker, while the not-found
            // branch below uses the shorter marker. For example, a name holding only the shorter
            // marker yields SCMPMerchantIdNotFoundException here but SCMPCybsIdNotFoundException
            // in the not-found branch.
            if (receiverIdentity.name.indexOf("CyberSource_SJC_US")==-1) {
                throw new SCMPMerchantIdNotFoundException(CE.getMessage());
            }
            throw new SCMPCybsIdNotFoundException(CE.getMessage());
        } catch (IdentityNotFoundException INE) {
            if (receiverIdentity.name.indexOf("CyberSource")==-1) {
                throw new SCMPMerchantIdNotFoundException(INE.getMessage());
            }
            throw new SCMPCybsIdNotFoundException(INE.getMessage());
        } catch (IdentityExpiredException IE) {
            // In the envelope path every expired identity is reported as a merchant ID whatever
            // its name; the signature path splits this case by name.
            throw new SCMPMerchantIdExpiredException(IE.getMessage());
        }catch (IdentityInvalidException IIE) {
            // An invalid identity is tied to neither side and becomes a generic system failure
            // that keeps its cause.
            throw new SecuritySystemException(IIE.getMessage(), IIE);
        }
        // Issuer name and serial number together identify the recipient certificate in the
        // RecipientInfo; decomposePKCS7Envelope later looks up the identity by the serial number
        // alone.
        issuerName = you.getIssuerName();
        serialNumber = you.getSerialNumber();

        // Get data object and set data
        try {
            // The instance is cast to Data, and both decompose methods test for the same code 1
            // before casting content back to Data.
            eData = (Data) ContentInfo.getInstance(1, jctx.certJ, jctx.certPathCtx);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error instantiating data in envelope.", PE);
        }

        try {
            // The whole input array becomes the content; a null input fails here with
            // NullPointerException from input.length, which no catch handles.
            eData.setContent(input , 0, input.length);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting content data in envelope.", PE);
        }

        // Get envelope object and set critical credentials and data
        try {
            envelopedData = (EnvelopedData) ContentInfo.getInstance(3, jctx.certJ, jctx.certPathCtx);
            // The toolkit device name comes from the context rather than being fixed in this
            // class.
            envelopedData.setDevice(jctx.DEVICENAME);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error instantiating enveloped data in envelope.", PE);
        }

        try {
            envelopedData.setContentInfo(eData);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting content info data in envelope.", PE);
        }

        // Set the recipient info.
        recipientInfo = new RecipientInfo();
        try {
            // The full serial number array, from offset 0 through its length, goes into the
            // recipient entry.
            recipientInfo.setIssuerAndSerialNumber(issuerName, serialNumber, 0, serialNumber.length);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting Issuer and Serial number in envelope.", PE);
        }

        try {
            // RSA is the key transport algorithm for the recipient; the symmetric content cipher
            // is set separately below.
            recipientInfo.setEncryptionAlgorithm("RSA");
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting encryption algorithm in envelope.", PE);
        }

        try {
            envelopedData.addRecipientInfo(recipientInfo);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error adding recipient info in envelope", PE);
        }

        // Set the symmetric encryption algorithm
        try {
            // Triple DES in EDE mode with CBC and PKCS#5 padding; 168 is the effective key size of
            // three 56-bit DES keys.
            envelopedData.setEncryptionAlgorithm("3DES_EDE/CBC/PKCS5Padding", 168);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting symmetric algorithm in envelope", PE);
        }

        // Get the length of the envelope
        try {
            // The length is requested only after the recipient and cipher are configured, and the
            // result array is sized to exactly that many bytes for writeMessage to fill from
            // offset 0.
            contentInfoEncodingLen = envelopedData.getContentInfoDERLen();
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error getting enveloped message length in envelope.", PE);
        }

        contentInfoEncoding = new byte[contentInfoEncodingLen];

        try {
            envelopedData.writeMessage(contentInfoEncoding, 0);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error getting envelope data", PE);
        }

        // Raw DER bytes; the Base64 and MIME wrapping is done by the caller, as SCMPMessaging
        // does.
        return contentInfoEncoding;
    }

    /**
     * This composes a security signature around input.
     *
     * @param cctx a context to use
     * @param input
     * @param senderIdentity
     * @return a byte array to be inserted as the body of an MIME part.
     * @throws SecuritySystemException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     * @throws SCMPCybsIdNotFoundException
     * @throws SCMPCybsIdExpiredException
     */
    public byte[] composePKCS7Signature (SCMPContext cctx, byte[] input, Identity senderIdentity) throws SecuritySystemException, SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException {
        // Delegates with SCMPMessaging.DIGEST_ALGORITHM_DEFAULT, which is SHA1.
        return composePKCS7Signature(cctx, input, senderIdentity, SCMPMessaging.DIGEST_ALGORITHM_DEFAULT);
    }

    /**
     * This composes a security signature around input with the specified digest algorithm.
     *
     * @param cctx a context to use
     * @param input
     * @param senderIdentity
     * @param digestAlgorithm
     * @return a byte array to be inserted as the body of an MIME part.
     * @throws SecuritySystemException
     * @throws SCMPCybsIdNotFoundException
     * @throws SCMPCybsIdExpiredException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     */
    public byte[] composePKCS7Signature (SCMPContext cctx, byte[] input, Identity senderIdentity, String digestAlgorithm) throws SecuritySystemException, SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException {
        byte[] serialNumber = null;
        byte[] signedMsg = null;
        SignedData signedData = null;
        SignerInfo signer = null;
        X500Name issuerName = null;
        Data data = null;
        X509Certificate meCert = null;

        SCMPJavaContext jctx = (SCMPJavaContext)cctx;

        // get my signing parties certificate information
        try {
            // Identity resolution matches the envelope path, except that an expired identity is
            // split by name into merchant-expired or own-side-expired exceptions.
            jctx.loadIdentity(senderIdentity);
            meCert = new X509Certificate(senderIdentity.getCertificate() , 0, 0);
        } catch (CertificateException CE) {
            if (senderIdentity.name.indexOf("CyberSource_SJC_US")==-1) {
                throw new SCMPMerchantIdNotFoundException(CE.getMessage());
            }
            throw new SCMPCybsIdNotFoundException(CE.getMessage());
        } catch (IdentityNotFoundException INE) {
            if (senderIdentity.name.indexOf("CyberSource")==-1) {
                throw new SCMPMerchantIdNotFoundException(INE.getMessage());
            }
            throw new SCMPCybsIdNotFoundException(INE.getMessage());
        } catch (IdentityExpiredException IE) {
            // Expired names containing the shorter marker become SCMPCybsIdExpiredException, all
            // others SCMPMerchantIdExpiredException.
            if (senderIdentity.name.indexOf("CyberSource")==-1) {
                throw new SCMPMerchantIdExpiredException(IE.getMessage());
            }
            throw new SCMPCybsIdExpiredException(IE.getMessage());
        } catch (IdentityInvalidException IIE) {
            throw new SecuritySystemException(IIE.getMessage(), IIE);
        }

        // get data object and set data
        try {
            data = (Data) ContentInfo.getInstance(1, jctx.certJ, jctx.certPathCtx);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error instantiating data in signature.", PE);
        }

        try {
            data.setContent(input , 0, input.length);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting content data in signature.", PE);
        }

        // get signed object and set critical credentials and data
        try {
            signedData = (SignedData) ContentInfo.getInstance(2, jctx.certJ, jctx.certPathCtx);
            // SignedData takes its device name from the context, as the envelope does.
            signedData.setDevice(jctx.DEVICENAME);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error instantiating signed data in signature.", PE);
        }

        try {
            signedData.setContentInfo(data);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting content info data in signature.", PE);
        }

        // set the signer info.
        signer = new SignerInfo();
        try {
            // Issuer and serial are read from fresh parses of the sender certificate rather than
            // from meCert; a parse failure at this point becomes a SecuritySystemException, not
            // one of the ID-specific exceptions raised above.
            issuerName = (new X509Certificate(senderIdentity.getCertificate() , 0, 0)).getIssuerName();
            serialNumber = (new X509Certificate(senderIdentity.getCertificate() , 0, 0)).getSerialNumber();
        } catch (CertificateException CE) {
            SecurityBaseException.stackTraceLog(CE);
            throw new SecuritySystemException("Error setting Issuer name in signature.", CE);
        }

        try {
            signer.setIssuerAndSerialNumber(issuerName, serialNumber, 0, serialNumber.length);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting Issuer and Serial number in signature.", PE);
        }

        try {
            // RSA signs the digest; the digest algorithm name comes from the caller, so an
            // unsupported name surfaces as a SecuritySystemException at setDigestAlgorithm.
            signer.setEncryptionAlgorithm("RSA");
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting encryption algorithm in signature.", PE);
        }

        try {
            signer.setDigestAlgorithm(digestAlgorithm);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error setting digest algorithm in signature.", PE);
        }

        try {

            // A single signer is added, matching decomposePKCS7Signature, which reads only the
            // first signer entry.
            signedData.addSignerInfo(signer);

        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error adding signer info in signature.", PE);
        }

        // get the length of the message
        int signedMsgLen;

        try {
            // The length call and the write are each made under a lock on this provider, so
            // threads sharing one provider take turns on these toolkit calls; the lock is released
            // between the two, and signedData itself is local to the call.
            synchronized (this) {
                signedMsgLen = signedData.getContentInfoDERLen();
            }
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException(PE.toString() + " Error getting signed message length in signature.", PE);
        }

        // Sized to the DER length above, so writeMessage fills it exactly from offset 0.
        signedMsg = new byte[signedMsgLen];

        // setup the return signed object
        try {
            synchronized (this) {
                signedData.writeMessage(signedMsg, 0);
            }
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error getting signature data.", PE);
        }
        return signedMsg;
    }

    /**
     * @param cctx a context to use
     * @param input
     * @return a decomposed security envelope
     * @throws SecuritySystemException
     * @throws SCMPEnvelopeNotValidException
     * @throws SCMPCybsIdNotFoundException
     * @throws SCMPCybsIdExpiredException
     */
    public SCMPDecomposedEnvelope decomposePKCS7Envelope (SCMPContext cctx, byte[] input) throws SecuritySystemException, SCMPEnvelopeNotValidException, SCMPCybsIdNotFoundException, SCMPCybsIdExpiredException {
        EnvelopedData envelopedData = null;
        byte[] contentData = null;
        
        SCMPJavaContext jctx = (SCMPJavaContext)cctx; 
        Identity receiverIdentity = null;
        // instantiate the envelope
        try {
            // A fresh enveloped object is created per call; failure to create it is a system
            // fault, while failures reading the input below are reported as an invalid envelope.
            envelopedData = (EnvelopedData)ContentInfo.getInstance(3, jctx.certJ, jctx.certPathCtx);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error getting instance of enveloped data.", PE);
        }
        // read the envelope
        try {
            // readInit and readFinal run in this order on the whole input array before the content
            // and recipients are read; a null input throws NullPointerException from input.length.
            envelopedData.readInit(input, 0, input.length);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SCMPEnvelopeNotValidException("Error reading enveloped data - " + PE.getMessage(), PE);
        }

        try {
            envelopedData.readFinal();
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SCMPEnvelopeNotValidException("Error reading enveloped data.", PE);
        }

        // get the message data from the envelope object
        ContentInfo content = envelopedData.getContent();
        // Only content of the Data type is extracted; for any other type contentData stays null
        // and the returned envelope carries a null message.
        if (content.getContentType() == 1) {
            contentData = ((Data)content).getData();            
        }

        //Get the identity from the certificate to send back with the decomposedSMCPMessage
        RecipientInfo recipient = (RecipientInfo)(envelopedData.getRecipientInfos()).firstElement();
        // Only the first recipient is consulted: its serial number bytes are turned into a String
        // with the platform default charset and used as the lookup key, so the fetcher's keys must
        // match that form.
        try {
          receiverIdentity = cctx.identityFetcher.getIdentity(new String(recipient.getSerialNumber()));  
        }catch ( IdentityNotFoundException ex) {
          throw new SCMPCybsIdNotFoundException(ex.getMessage());
        }
        
        return new SCMPDecomposedEnvelope(contentData, receiverIdentity);
    }

    /**
     * @param cctx a context to use
     * @param input
     * @return a decomposed security signature
     * @throws SecuritySystemException
     * @throws SCMPSignatureNotValidException
     * @throws SCMPMerchantIdNotFoundException
     * @throws SCMPMerchantIdExpiredException
     */
    public SCMPDecomposedSignature decomposePKCS7Signature (SCMPContext cctx, byte[] input) throws SecuritySystemException, SCMPSignatureNotValidException, SCMPMerchantIdNotFoundException, SCMPMerchantIdExpiredException {
        SignedData signedData = null;
        byte[] plainContentData = null;
        SCMPJavaContext jctx = (SCMPJavaContext)cctx;
        Identity senderIdentity = null;
        // instantiate the signed data object
        try {
            // Failure to create the object is a system fault; parse failures below become
            // SCMPSignatureNotValidException, and the readInit one carries the toolkit message.
            signedData = (SignedData)ContentInfo.getInstance(2, jctx.certJ, jctx.certPathCtx);
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SecuritySystemException("Error getting instance of signed data.", PE);
        }
        // read the signed data
        try {
            // Only readInit runs under the lock on this provider; readFinal runs outside it.
            synchronized (this) {
                signedData.readInit(input, 0, input.length);

            }
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SCMPSignatureNotValidException("Error reading signature data - " + PE.getMessage(), PE);
        }
        try {
            signedData.readFinal();
        } catch (PKCS7Exception PE) {
            SecurityBaseException.stackTraceLog(PE);
            throw new SCMPSignatureNotValidException("Error reading signature data.", PE);
        }

        // get the message data from the signed data object
        ContentInfo plainContent = signedData.getContent();
        // As with envelopes, content that is not of the Data type leaves plainContentData null.
        if (plainContent.getContentType() == 1) {
            plainContentData = ((Data)plainContent).getData();
        }

        //Get the identity from the certificate to send back with the decomposedSMCPMessage
        SignerInfo signer = (SignerInfo)(signedData.getSignerInfos()).firstElement();
        // The first signer's serial number, decoded with the platform default charset, is the
        // sender lookup key; a miss becomes SCMPMerchantIdNotFoundException with the cause kept.
        try {
          senderIdentity = cctx.identityFetcher.getIdentity(new String(signer.getSerialNumber()));  
        }catch ( IdentityNotFoundException ex) {
          throw new SCMPMerchantIdNotFoundException(ex.getMessage(),ex);
        }

        //get digest algorithm from the signer info and pass it on to the decomposed signature object
        SCMPDecomposedSignature scmpDecomposedSignature = new SCMPDecomposedSignature(plainContentData, senderIdentity);
        try {
          // The signer's digest algorithm name is copied onto the result; any exception here is
          // printed and swallowed, and the decomposed signature is still returned.
          scmpDecomposedSignature.setDigestAlgorithm(signer.getDigestAlgorithmName());
        }catch(Exception e) {
          e.printStackTrace();
        }
        return scmpDecomposedSignature;
    }

    public void setDebug(boolean flag){
        debug = flag;
    }

}
