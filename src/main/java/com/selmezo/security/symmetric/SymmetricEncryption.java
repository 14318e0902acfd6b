/*
 * Encrypts data in the mirror image of SymmetricDecryption, using two static schemes that share
 * only the constant IV prefix arrays. encryptStringWithDEK decodes a Base64 AES key and IV and
 * puts gcmIvAuthTag and gcmIvAuthData in front of the IV. It then encrypts the String's
 * default-charset bytes with AES/GCM through JSAFE and returns Base64 text without newlines.
 * symEncryptBase64 passes its input to symEncrypt, which runs RC5 in CBC mode with PKCS5 padding,
 * keyed from the first eight key bytes with an eight-byte IV taken from the password, and then
 * Base64-encodes the result. decryptStringWithDEK and symDecrypt rebuild the key and IV the same
 * way, so they reverse these methods.
 */
package com.selmezo.security.symmetric;

import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SymmetricCipherInitException;
import com.selmezo.security.exception.SymmetricEncryptionException;
import com.selmezo.security.util.Base64;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Performs various symmetric key encryptions.
 * 
 * 
 * 
 */

public class SymmetricEncryption
{
    /**
     * AES GCM AAD TAG
     */

    private static final byte[] gcmIvAuthTag = { 12 };

    /**
     * Copied in this order ahead of the caller's IV; changing either array here without the same
     * change in SymmetricDecryption makes the resulting ciphertext fail to decrypt there.
     */
    private static final byte[] gcmIvAuthData = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Encrypts the string using the specified data encryption key and the iv
     * 
     * @param plainText
     *            String to encrypt
     * @param dataEncryptionKey
     *            data encryption key (B 64 Encoded)
     * @param iv
     *            initialization vector (Base64 encoded)
     * @return the Base64 encoded cipher text
     * @throws SymmetricEncryptionException
     */
    public static String encryptStringWithDEK(final String plainText, final String dataEncryptionKey,
            final String iv) throws SymmetricEncryptionException
    {
        JSAFE_SymmetricCipher encryptor = null;
        // Kept outside the try so the finally block can clear the key's data whether encryption
        // returns or throws.
        JSAFE_SecretKey aesEncryptionKey = null;
        try
        {
            // Both Base64 decodes happen first; a decoding failure reaches the
            // SecurityBaseException handler with no JSAFE object created, so the finally block
            // skips clearing.
            byte[] dataEncryptionKeyBytes = Base64.base64Decode(dataEncryptionKey);
            byte[] iVBytes = Base64.base64Decode(iv);

            aesEncryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            // AES takes one key component, the raw decoded bytes, and their length sets the key
            // size.
            byte[][] keyArray = { dataEncryptionKeyBytes };
            aesEncryptionKey.setKeyData(keyArray);
            encryptor = JSAFE_SymmetricCipher.getInstance("AES/GCM/NoPadding",
                    "Java");

            // build valid IV bytes
            byte[] iVBuffer = new byte[gcmIvAuthData.length + gcmIvAuthTag.length + iVBytes.length];

            // Example: an eight-byte decoded IV gives a 1 + 8 + 8 = 17-byte buffer, with
            // gcmIvAuthTag first, eight zeros next and the caller's IV from index 9;
            // SymmetricDecryption builds the identical buffer.
            System.arraycopy(gcmIvAuthTag, 0, iVBuffer, 0, gcmIvAuthTag.length);
            System.arraycopy(gcmIvAuthData, 0, iVBuffer, gcmIvAuthTag.length, gcmIvAuthData.length);
            System.arraycopy(iVBytes, 0, iVBuffer, gcmIvAuthTag.length + gcmIvAuthData.length, iVBytes.length);

            encryptor.setIV(iVBuffer, 0, iVBuffer.length);
            // plainText.getBytes() uses the platform default charset and is called three times
            // with the same result, so the buffer size fits the data passed to encryptUpdate; a
            // null plainText throws NullPointerException, which neither handler catches.
            byte[] ciphertext = new byte[encryptor.getOutputBufferSize(plainText.getBytes().length)];

            encryptor.encryptInit(aesEncryptionKey);
            int outputLenUpdate = encryptor.encryptUpdate(plainText.getBytes(), 0,
                    plainText.getBytes().length, ciphertext, 0);
            // encryptFinal writes any remaining output at offset outputLenUpdate, after the update
            // bytes, and the two counts together give the length copied out.
            int outputLenFinal = encryptor.encryptFinal(ciphertext, outputLenUpdate);
            int outputLenTotal = outputLenUpdate + outputLenFinal;
            byte[] finalCipherText = new byte[outputLenTotal];
            System.arraycopy(ciphertext, 0, finalCipherText, 0, outputLenTotal);

            // Encoded without line breaks, the form that decryptStringWithDEK Base64-decodes back.
            return Base64.base64EncodeStringNoNewline(finalCipherText);
        }
        catch (JSAFE_Exception e)
        {
            // JSAFE failures are wrapped with the original attached as cause; initCause returns
            // Throwable, hence the cast.
            throw (SymmetricEncryptionException) new SymmetricEncryptionException("failed to encrypt ... ").initCause(e);
        }
        catch (SecurityBaseException e)
        {
            // Base64 failures also keep the original exception as cause, unlike
            // decryptStringWithDEK, which keeps only the message.
            throw (SymmetricEncryptionException) new SymmetricEncryptionException("failed to encrypt ... ").initCause(e);
        }
        finally
        {
            if (aesEncryptionKey != null)
            {
                // Clears the AES key material on every exit path; the key is null only when the
                // failure came before getInstance returned.
                aesEncryptionKey.clearSensitiveData();
            }
        }
    }

    /**
     * <p>
     * This method is used to perform the actual encryption of the supplied input data. This method will feed the data
     * through an encryption routine, returning a Base-64 encoded version of the encrypted data.
     * </p>
     * 
     * @param input
     *            The data to be encrypted
     * @param key
     *            The encryption key
     * @param password
     *            The encryption initialization vector
     * @return the Base-64 encoded encrypted data
     * @throws SymmetricCipherInitException
     * @throws SymmetricEncryptionException
     */
    public static String symEncryptBase64(byte[] input, byte[] key, String password) throws SymmetricCipherInitException,
            SymmetricEncryptionException, Base64InstantiationException, Base64EncodingException
    {
        byte[] output = symEncrypt(input, key, password);
        // The encoded Base64 bytes are turned into a String with the default charset; Base64
        // output is ASCII, so any ASCII-compatible default gives the same text.
        return new String(Base64.base64EncodeNoNewline(output));
    }

    /**
     * Encrypts the specified input data.  
     * 
     * @param input
     *            byte array of data to encrypt
     * @param key
     *            secret key
     * @param password
     *            password
     * @return encrypted data
     * @throws SymmetricCipherInitException
     * @throws SymmetricEncryptionException
     */
    public static byte[] symEncrypt(byte[] input, byte[] key, String password) throws SymmetricCipherInitException,
            SymmetricEncryptionException
    {
        // Initialize symmetric algorithm
        JSAFE_SecretKey secretKey = null;
        JSAFE_SymmetricCipher encryptor = null;
        byte[] encryptedText = null;
        int encryptOutputLen = 0;

        try
        {
            // Either creation failure becomes a SymmetricCipherInitException after a level-2 debug
            // log, without the JSAFE cause.
            encryptor = JSAFE_SymmetricCipher.getInstance("RC5-0x10-32-12/CBC/PKCS5Padding",
                    "Java");
            secretKey = JSAFE_SecretKey.getInstance("RC5",
                    "Java");
        }
        catch (JSAFE_UnimplementedException JUE)
        {
            SecurityBaseException.debugLog(2,
                    " Unable to get instance of cipher object. " + "Unimplemented exception");
            throw new SymmetricCipherInitException(" Error instantiating cipher object. ");
        }
        catch (JSAFE_InvalidParameterException JIPE)
        {
            SecurityBaseException.debugLog(2,
                    " Unable to get instance of cipher object. " + "Invalid Parameter. ");
            throw new SymmetricCipherInitException(" Error instantiating random object. ");
        }
        try
        {
            // Same IV rule as symDecrypt: the password's default-charset bytes are cut or
            // zero-padded to eight, so passwords sharing their first eight bytes give the same IV.
            encryptor.setIV(java.util.Arrays.copyOf(password.getBytes(), 8), 0, 8);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException
                    .debugLog(2, " Unable to set IV for cipher object. ");
            throw new SymmetricCipherInitException(" Error setting IV data. ");
        }
        // Setting symmetric key

        try
        {
            // Only the first eight key bytes form the RC5 key, matching symDecrypt; from here on
            // JSAFE failures become SymmetricEncryptionException with no cause attached.
            secretKey.setSecretKeyData("Clear", key, 0, 8);
        }
        catch (JSAFE_InvalidKeyException JIKE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Key Exception");
            throw new SymmetricEncryptionException(" Error setting symmetric key. ");
        }
        catch (JSAFE_UnimplementedException JUE)
        {
            SecurityBaseException.debugLog(2, " Unable to set symmetric key. "
                    + "Unimplemented exception");
            throw new SymmetricCipherInitException(" Error setting symmetric key. ");
        }
        // Initializing encryption object

        try
        {
            // Runs after setIV and key setup, the same order symDecrypt uses when it recreates
            // this CBC state from the same password and key.
            encryptor.encryptInit(secretKey);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "IV Exception");
            throw new SymmetricEncryptionException(" Error setting symmetric key. ");
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Use Exception");
            throw new SymmetricEncryptionException(" Error setting symmetric key. ");
        }
        catch (JSAFE_InvalidKeyException JIKE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Key Exception");
            throw new SymmetricEncryptionException(" Error setting symmetric key. ");
        }
        // Perform encryption
        encryptedText = new byte[encryptor.getOutputBufferSize(input.length)];
        try
        {
            // The buffer is sized by getOutputBufferSize for input.length, leaving room for the
            // padding that PKCS5 adds in encryptFinal; encryptUpdate can hold back a partial
            // block.
            encryptOutputLen = encryptor.encryptUpdate(input, 0, input.length, encryptedText, 0);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "IV Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Invalid Use Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        try
        {
            // encryptFinal pads and writes from offset encryptOutputLen. Example: with eight-byte
            // blocks, 20 input bytes pad to 24, and 16 input bytes gain a full padding block, so
            // both end with encryptOutputLen 24.
            encryptOutputLen += encryptor.encryptFinal(encryptedText, encryptOutputLen);
        }
        catch (JSAFE_PaddingException JPE)
        {
            SecurityBaseException.debugLog(2, " Unable to do a  encrypt final. "
                    + "Padding Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        catch (JSAFE_InputException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Input Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "IV Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Invalid Use Exception");
            throw new SymmetricEncryptionException(" Error getting encrypted data. ");
        }
        // Base64.subArray receives the buffer and encryptOutputLen, the number of bytes encryption
        // actually wrote, not the buffer's full capacity.
        return Base64.subArray(encryptedText, encryptOutputLen);
    }
}
