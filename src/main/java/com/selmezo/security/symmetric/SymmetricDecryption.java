/*
 * Decrypts data with two separate schemes held in static methods that share only two constant byte
 * arrays. decryptStringWithDEK takes a Base64 key, IV and ciphertext. It builds a GCM IV buffer by
 * putting the fixed gcmIvAuthTag and gcmIvAuthData bytes in front of the caller's IV, runs AES/GCM
 * through JSAFE and returns the plaintext as a String. symDecryptBase64 Base64-decodes its input
 * and hands it to symDecrypt, which runs RC5 in CBC mode with PKCS5 padding, with its IV taken
 * from the password and its key from the first eight key bytes. Each JSAFE cipher is driven in the
 * order setIV, key setup, decryptInit, decryptUpdate, decryptFinal.
 */
package com.selmezo.security.symmetric;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SymmetricCipherInitException;
import com.selmezo.security.exception.SymmetricDecryptionException;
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
 * performs various symmetric key decryptions.
 * 
 */
public class SymmetricDecryption
{
    /**
     * AES GCM AAD TAG
     */

    private static final byte[] gcmIvAuthTag = { 12 };

    /**
     * Both arrays are copied, gcmIvAuthTag first and then gcmIvAuthData, in front of the caller's
     * IV; they must match the same-named constants in SymmetricEncryption, otherwise the IV
     * differs from the one used to encrypt and GCM decryption fails.
     */
    private static final byte[] gcmIvAuthData = { 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * decrypts the cipher text using the specified data encryption key and iv
     * data
     * 
     * @param cipherText
     *            Cipher text (Base64 encoded)
     * @param dataEncryptionKey
     *            Data Encryption Key (B 64 Encoded)
     * @param iv
     *            IV data (Base64 encoded)
     * @return the decrypted plain text
     * @throws SymmetricDecryptionException
     */
    public static String decryptStringWithDEK(final String cipherText, final String dataEncryptionKey,
            final String iv) throws SymmetricDecryptionException
    {
        JSAFE_SymmetricCipher decryptor = null;
        // Held outside the try so the finally block can wipe the key material on every exit,
        // including failures after setKeyData.
        JSAFE_SecretKey aesDecryptionKey = null;
        try
        {
            // A Base64 decoding failure is caught by the SecurityBaseException handler below
            // before any cipher work has begun.
            byte[] dataEncryptionKeyBytes = Base64.base64Decode(dataEncryptionKey);
            byte[] cipherTextBytes = Base64.base64Decode(cipherText);
            aesDecryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            // setKeyData takes an array of key components; AES needs only one, the raw decoded
            // bytes, and their length (16, 24 or 32) sets the AES key size.
            byte[][] keyArray = { dataEncryptionKeyBytes };
            aesDecryptionKey.setKeyData(keyArray);
            byte[] iVBytes = Base64.base64Decode(iv);
            decryptor = JSAFE_SymmetricCipher.getInstance("AES/GCM/NoPadding",
                    "Java");
            // build valid IV bytes
            byte[] iVBuffer = new byte[gcmIvAuthData.length + gcmIvAuthTag.length + iVBytes.length];

            // Worked layout: with a 12-byte decoded IV the buffer is 1 + 8 + 12 = 21 bytes,
            // holding gcmIvAuthTag at index 0, the eight zero bytes of gcmIvAuthData at 1 to 8,
            // and the caller's IV from index 9.
            System.arraycopy(gcmIvAuthTag, 0, iVBuffer, 0, gcmIvAuthTag.length);
            System.arraycopy(gcmIvAuthData, 0, iVBuffer, gcmIvAuthTag.length, gcmIvAuthData.length);
            System.arraycopy(iVBytes, 0, iVBuffer, gcmIvAuthTag.length + gcmIvAuthData.length, iVBytes.length);

            // The IV is set before decryptInit, the same order encryptStringWithDEK uses, so both
            // sides build identical cipher parameters.
            decryptor.setIV(iVBuffer, 0, iVBuffer.length);

            // getOutputBufferSize sizes the working buffer from the ciphertext length; the buffer
            // can be larger than the real plaintext, which is why the written counts are summed
            // and copied out below.
            byte[] recoveredPlaintext = new byte[decryptor.getOutputBufferSize(cipherTextBytes.length)];
            decryptor.decryptInit(aesDecryptionKey);
            int outputLenUpdate = decryptor.decryptUpdate(cipherTextBytes, 0, cipherTextBytes.length,
                    recoveredPlaintext, 0);
            // decryptFinal writes after the bytes decryptUpdate produced, at offset
            // outputLenUpdate; any failure here, such as a GCM authentication mismatch, is handled
            // by the JSAFE_Exception catch.
            int outputLenFinal = decryptor.decryptFinal(recoveredPlaintext, outputLenUpdate);
            int outputLenTotal = outputLenUpdate + outputLenFinal;
            byte[] finalPlainText = new byte[outputLenTotal];
            // Example: update returning 16 and final returning 0 gives outputLenTotal 16, so
            // exactly those 16 bytes are copied and any spare capacity is dropped.
            System.arraycopy(recoveredPlaintext, 0, finalPlainText, 0, outputLenTotal);

            // The String is built with the platform default charset, matching the
            // plainText.getBytes() call in encryptStringWithDEK on the same platform.
            return new String(finalPlainText);
        }
        catch (JSAFE_Exception e)
        {
            // Any JSAFE failure is rethrown with the original kept as cause; initCause returns
            // Throwable, hence the cast.
            throw (SymmetricDecryptionException) new SymmetricDecryptionException("failed to decrypt ... ").initCause(e);
        }
        catch (SecurityBaseException e)
        {
            // Only the message of the caught Base64 or security failure is carried over; the
            // caught exception itself is not attached as cause.
            throw new SymmetricDecryptionException("failed to decrypt, " + e.getMessage());
        }
        finally
        {
            if (aesDecryptionKey != null)
            {
                // Wipes the key data held by the JSAFE key object whether decryption returned or
                // threw; the null check covers failures before getInstance returned.
                aesDecryptionKey.clearSensitiveData();
            }
        }
    }

    /**
     * This method is used to perform the actual decryption of a supplied
     * Base64-encoded String using an RC5 encryption scheme.
     * 
     * It will set the initialization vector for the RC5 cipher, instantiate a
     * key, and perform the decryption.
     * 
     * @param base64Input
     *            The string to be decrypted
     * @param key
     *            The encryption key
     * @param password
     *            The encryption initialization vector
     * @return The decrypted bytes
     * @throws SymmetricCipherInitException
     * @throws SymmetricDecryptionException
     * @throws Base64DecodingException
     */
    public static byte[] symDecryptBase64(String base64Input, byte[] key, String password)
            throws SymmetricCipherInitException, SymmetricDecryptionException, Base64InstantiationException,
            Base64DecodingException
    {

        // Decoding runs before any cipher work, so malformed Base64 fails with a Base64 exception
        // and never reaches symDecrypt.
        byte[] input = Base64.base64Decode(base64Input);
        return symDecrypt(input, key, password);
    }

    /**
     * 
     * @param input
     *            byte array of data to decrypt
     * @param key
     *            secret key
     * @param password
     *            password
     * @return decrypted data
     * @throws SymmetricCipherInitException
     * @throws SymmetricDecryptionException
     */
    public static byte[] symDecrypt(byte[] input, byte[] key, String password) throws SymmetricCipherInitException,
            SymmetricDecryptionException
    {
        // Initialize symmetric algorithm
        JSAFE_SecretKey secretKey = null;
        JSAFE_SymmetricCipher decryptor = null;
        // Note: hardcoding the decrypted buffer size is dangerous
        byte[] decryptedText = new byte[input.length];
        // The plaintext buffer has input.length bytes, because CBC with PKCS5 padding removes at
        // least one padding byte, so the output cannot exceed the ciphertext length;
        // decryptOutputLen adds up the bytes written by update and final.
        int decryptOutputLen = 0;

        try
        {
            // Either creation failure becomes a SymmetricCipherInitException after a level-2 debug
            // log, and the JSAFE exception is not attached.
            decryptor = JSAFE_SymmetricCipher.getInstance("RC5-0x10-32-12/CBC/PKCS5Padding",
                    "Java");
            secretKey = JSAFE_SecretKey.getInstance("RC5",
                    "Java");
        }
        catch (JSAFE_UnimplementedException JUE)
        {
            SecurityBaseException.debugLog(2,
                    " Unable to get instance of cipher object. " + "Unimplemented exception");
            throw new SymmetricCipherInitException(" Error instantiating random object. ");
        }
        catch (JSAFE_InvalidParameterException JIPE)
        {
            SecurityBaseException.debugLog(2,
                    " Unable to get instance of cipher object. " + "Invalid Parameter. ");
            throw new SymmetricCipherInitException(" Error instantiating random object. ");
        }

        try
        {
            // Arrays.copyOf fits the password's default-charset bytes to exactly eight: "abc"
            // gives a, b, c and five zero bytes, while a twelve-byte password keeps only its first
            // eight.
            decryptor.setIV(java.util.Arrays.copyOf(password.getBytes(), 8), 0, 8);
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
            // Only key bytes 0 to 7 are loaded as the RC5 key, so longer keys decrypt the same as
            // their first eight bytes; symEncrypt loads the same slice.
            secretKey.setSecretKeyData("Clear", key, 0, 8);
        }
        catch (JSAFE_InvalidKeyException JIKE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Key Exception");
            throw new SymmetricDecryptionException(" Error setting symmetric key. ", JIKE);
        }
        catch (JSAFE_UnimplementedException JUE)
        {
            SecurityBaseException.debugLog(2, " Unable to set symmetric key. "
                    + "Unimplemented exception");
            throw new SymmetricCipherInitException(" Error setting symmetric key. ");
        }

        // Initialize object for decryption
        try
        {
            // decryptInit binds the prepared IV and key; its failures become
            // SymmetricDecryptionException with the JSAFE exception kept as cause, unlike the
            // getInstance and setIV failures above.
            decryptor.decryptInit(secretKey);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "IV Exception");
            throw new SymmetricDecryptionException(" Error setting symmetric key. ", JIE);
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Use Exception");
            throw new SymmetricDecryptionException(" Error setting symmetric key. ", JIUE);
        }
        catch (JSAFE_InvalidKeyException JIKE)
        {
            SecurityBaseException.debugLog(2, " Unable to set  symmetric key. "
                    + "Invalid Key Exception");
            throw new SymmetricDecryptionException(" Error setting symmetric key. ", JIKE);
        }
        // Perform decryption
        try
        {
            // decryptUpdate can hold back the last block for padding removal, so its count may be
            // less than input.length; the final call below writes the rest.
            decryptOutputLen = decryptor.decryptUpdate(input, 0, input.length, decryptedText, 0);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "IV Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JIE);
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Invalid Use Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JIUE);
        }
        try
        {

            // decryptFinal writes from offset decryptOutputLen and strips the PKCS5 padding.
            // Example: 24 ciphertext bytes holding 20 data bytes plus 4 padding bytes end with
            // decryptOutputLen 20.
            decryptOutputLen += decryptor.decryptFinal(decryptedText, decryptOutputLen);
        }
        catch (JSAFE_PaddingException JPE)
        {
            SecurityBaseException.debugLog(2, " Unable to do a  encrypt final. "
                    + "Padding Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JPE);
        }
        catch (JSAFE_InputException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Input Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JIE);
        }
        catch (JSAFE_IVException JIE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "IV Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JIE);
        }
        catch (JSAFE_InvalidUseException JIUE)
        {
            SecurityBaseException.debugLog(2, " Unable to get  encrypted data. "
                    + "Invalid Use Exception");
            throw new SymmetricDecryptionException(" Error getting encrypted data. ", JIUE);
        }
        // trim the buffer to the actual decrypted length
        byte[] returnBytes = new byte[decryptOutputLen];
        // Copies only the decryptOutputLen valid bytes, dropping the unused tail of the
        // input-sized buffer.
        System.arraycopy(decryptedText, 0, returnBytes, 0, decryptOutputLen);

        return returnBytes;
    }
}
