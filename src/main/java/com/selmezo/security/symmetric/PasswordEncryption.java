/*
 * Encrypts bytes under a password with a JSAFE PBE RC2 CBC cipher whose 8-byte salt comes from the
 * password's SHA-1 digest, the same derivation PasswordDecryption uses. encrypt sizes the output
 * with getOutputBufferSize, runs encryptUpdate and then encryptFinal into that buffer, clears the
 * key material and returns only the bytes written. encryptBase64 turns a String into bytes with
 * the default charset and base64-encodes the ciphertext into text. Library exceptions are logged
 * and rethrown as SymmetricCipherInitException or SymmetricEncryptionException with fixed
 * messages.
 */
package com.selmezo.security.symmetric;

import com.selmezo.security.digest.SHA1Digest;
import com.selmezo.security.exception.MessageDigestException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SymmetricCipherInitException;
import com.selmezo.security.exception.SymmetricEncryptionException;
import com.selmezo.security.util.Base64;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.PrintWriter;

/**
 * 
 * This class encrypts a piece of data with a password, optionally
 * base64 encoding the result.
 *  
**/

public class PasswordEncryption {
    public static byte [] encrypt(byte [] input,String password) throws 
        SymmetricCipherInitException, SymmetricEncryptionException	{
	
		JSAFE_SecretKey	secretKey = null;
		JSAFE_SymmetricCipher encryptor = null;
		byte [] encryptedText = null;
        int encryptOutputLen = 0;
        byte [] salt = null;

        // This must be the same algorithm string as in PasswordDecryption.decrypt, or decrypt
        // derives a different cipher and cannot read the output.
        try	{ encryptor = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/RC2/CBC/PKCS12PBE-5-128","Java");}
		catch (JSAFE_UnimplementedException JUE) {if(SecurityBaseException.DEBUG>=3) JUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                              // Stack traces reach the security debug file only
                                                              // when DEBUG is 3 or more; the exception thrown
                                                              // carries neither the cause nor the library's
                                                              // message.
                                                              SecurityBaseException.debugLog(2," Unable to get instance of cipher object. Unimplemented exception");
                                                              throw new SymmetricCipherInitException(" Error instantiating cipher object. ");}
		catch (JSAFE_InvalidParameterException JIPE) {if(SecurityBaseException.DEBUG>=3) JIPE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                              SecurityBaseException.debugLog(2," Unable to get instance of cipher object. Invalid Parameter. ");
                                                              throw new SymmetricCipherInitException(" Error instantiating random object. ");}

		// Computing the salt from the password means nothing beyond the password is needed later
		// to rebuild it for decryption.
		try {salt = SHA1Digest.composeSHA1BinaryDigest(password);}
        catch (MessageDigestException MDE) {if(SecurityBaseException.DEBUG>=3) MDE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                    SecurityBaseException.debugLog(2," Unable to get digest");
                                                    throw new SymmetricCipherInitException(" Error getting digest. ");}

		// Takes bytes 0 to 7 of the digest, the same slice that decrypt passes to setSalt, so both
		// sides derive the same key.
		encryptor.setSalt(salt,0,8);

		secretKey = encryptor.getBlankKey();
		// The whole password, all password.length() characters, goes into the key object that
		// encryptInit uses together with the salt.
		secretKey.setPassword( password.toCharArray(), 0, password.length());

		// Must follow setSalt and setPassword, because the cipher is initialised with the key
		// built from them.
		try	{encryptor.encryptInit( secretKey);}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. IV Exception");
                                              throw new SymmetricEncryptionException(" Error setting symmetric key. ");}
		catch (JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. Invalid Use Exception");
                                              throw new SymmetricEncryptionException(" Error setting symmetric key. ");}
		catch (JSAFE_InvalidKeyException JIKE) {if(SecurityBaseException.DEBUG>=3) JIKE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. Invalid Key Exception");
                                              throw new SymmetricEncryptionException(" Error setting symmetric key. ");}

		// getOutputBufferSize(input.length) leaves room for the padding added at the end; for
		// example, 10 input bytes end up as two 8-byte RC2 blocks, 16 bytes of ciphertext.
		encryptedText = new byte[encryptor.getOutputBufferSize(input.length)];

		// encryptUpdate may write only whole blocks and keep the remainder, so for 10 input bytes
		// it can report 8; encryptFinal pads the rest and writes it at offset encryptOutputLen.
		try {encryptOutputLen = encryptor.encryptUpdate(input, 0, input.length, encryptedText, 0);}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to get  encrypted data. IV Exception");
                                              throw new SymmetricEncryptionException(" Error getting encrypted data. ");}
		catch(JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                SecurityBaseException.debugLog(2," Unable to get  encrypted data. Invalid Use Exception");
                                                throw new SymmetricEncryptionException(" Error getting encrypted data. ");}

		try {encryptOutputLen += encryptor.encryptFinal(encryptedText, encryptOutputLen);}
        catch (JSAFE_PaddingException JPE) {if(SecurityBaseException.DEBUG>=3) JPE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                       SecurityBaseException.debugLog(2," Unable to do a  encrypt final. Padding Exception");
                                                       throw new SymmetricEncryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_InputException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                    SecurityBaseException.debugLog(2," Unable to get  encrypted data. Input Exception");
                                                    throw new SymmetricEncryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                    SecurityBaseException.debugLog(2," Unable to get  encrypted data. IV Exception");
                                                    throw new SymmetricEncryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                    SecurityBaseException.debugLog(2," Unable to get  encrypted data. Invalid Use Exception");
                                                    throw new SymmetricEncryptionException(" Error getting encrypted data. ");}

		// Reached only after the whole ciphertext has been written into encryptedText.
		encryptor.clearSensitiveData();
		secretKey.clearSensitiveData();

        // encryptOutputLen sums the update and final counts, so subArray gets the number of bytes
        // actually written rather than the full length from getOutputBufferSize.
        return Base64.subArray(encryptedText, encryptOutputLen);
	}

	/**
	 * clear.getBytes() uses the platform default charset, so decryptBase64 needs the same default
	 * to rebuild the identical String.
	 */
	public static String encryptBase64(String clear,String password) throws SecurityBaseException {
		new PasswordEncryption();
        return Base64.base64EncodeString(PasswordEncryption.encrypt(clear.getBytes(), password));

	}
}
