/*
 * Turns password-encrypted bytes back into plaintext. The password supplies both the cipher key
 * and, through its SHA-1 digest, an 8-byte salt, so it reproduces the salt that PasswordEncryption
 * derived. decrypt sets up a JSAFE PBE RC2 CBC cipher, runs decryptUpdate and then decryptFinal
 * into one buffer, clears the key material and returns the bytes written. decryptBase64
 * base64-decodes the text first and rebuilds a String from the plaintext.
 */
package com.selmezo.security.symmetric;

import com.selmezo.security.digest.SHA1Digest;
import com.selmezo.security.exception.MessageDigestException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SymmetricCipherInitException;
import com.selmezo.security.exception.SymmetricDecryptionException;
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
 * This class decrypts a single or base64 encoded piece of data.
 *  
**/

public class PasswordDecryption {
	
	public static byte [] decrypt(byte [] input,String password) throws 
    SymmetricCipherInitException, SymmetricDecryptionException {
		
		JSAFE_SecretKey	secretKey = null;
		JSAFE_SymmetricCipher decryptor = null;
		// Sized to the ciphertext length; once the block padding is removed, the plaintext written
		// by decryptUpdate and decryptFinal together is no longer than the input.
		byte [] decryptedText = new byte[input.length];
		int decryptOutputLen = 0;
		byte [] salt = null;
		
		// The algorithm string has to match the one in PasswordEncryption exactly, or data
		// encrypted there cannot be decrypted here.
		try	{ decryptor = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/RC2/CBC/PKCS12PBE-5-128","Java");}
		catch (JSAFE_UnimplementedException JUE) {if(SecurityBaseException.DEBUG>=3) JUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                              // At debug level 3 or above, the full stack trace
                                                              // goes to the security debug file; the level-2 log
                                                              // line and the thrown exception carry only a fixed
                                                              // message, not the library exception.
                                                              SecurityBaseException.debugLog(2," Unable to get instance of cipher object. Unimplemented exception");
                                                              throw new SymmetricCipherInitException(" Error instantiating random object. ");}
		catch (JSAFE_InvalidParameterException JIPE) {if(SecurityBaseException.DEBUG>=3) JIPE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                              SecurityBaseException.debugLog(2," Unable to get instance of cipher object. Invalid Parameter. ");
                                                              throw new SymmetricCipherInitException(" Error instantiating random object. ");}

        // The salt is computed from the password, so decrypt gets the same salt that encrypt
        // derived from the same password, and none has to be stored beside the ciphertext.
        try {salt = SHA1Digest.composeSHA1BinaryDigest(password);}
        catch (MessageDigestException MDE) {if(SecurityBaseException.DEBUG>=3) MDE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                    SecurityBaseException.debugLog(2," Unable to get digest");
                                                    throw new SymmetricCipherInitException(" Error getting digest. ");}
		
		// The IV is the first 8 bytes of the password in the default encoding; Arrays.copyOf pads
		// a shorter password with zero bytes, so "abc" gives 61 62 63 00 00 00 00 00 under an
		// ASCII-compatible default.
		try	{decryptor.setIV(java.util.Arrays.copyOf(password.getBytes(), 8), 0, 8);}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                       SecurityBaseException.debugLog(2," Unable to set IV for cipher object. ");
                                       throw new SymmetricCipherInitException(" Error setting IV data. ");}
		
		// Only the first 8 digest bytes are used as the salt, and it is set before decryptInit,
		// the call that takes the key.
		decryptor.setSalt(salt,0,8);

		secretKey = decryptor.getBlankKey();
		// getBlankKey gives a key object shaped for this cipher; all password.length() characters
		// are passed to it, so the key depends on the whole password.
		secretKey.setPassword(password.toCharArray(),0,password.length());
		
		try	{decryptor.decryptInit(secretKey);}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. IV Exception");
                                              throw new SymmetricDecryptionException(" Error setting symmetric key. ");}
		catch (JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. Invalid Use Exception");
                                              throw new SymmetricDecryptionException(" Error setting symmetric key. ");}
		catch (JSAFE_InvalidKeyException JIKE) {if(SecurityBaseException.DEBUG>=3) JIKE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to set  symmetric key. Invalid Key Exception");
                                              throw new SymmetricDecryptionException(" Error setting symmetric key. ");}
		
		// decryptUpdate may keep back the last block to check its padding, so its count can fall
		// short of input.length; decryptFinal then writes the rest at offset decryptOutputLen.
		try {decryptOutputLen = decryptor.decryptUpdate(input, 0, input.length, decryptedText, 0);}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to get  encrypted data. IV Exception");
                                              throw new SymmetricDecryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                SecurityBaseException.debugLog(2," Unable to get  encrypted data. Invalid Use Exception");
                                                throw new SymmetricDecryptionException(" Error getting encrypted data. ");}

		// A padding failure here comes from a last block that does not unpad correctly, which is
		// what a wrong password or damaged ciphertext produces.
		try {decryptOutputLen += decryptor.decryptFinal(decryptedText, decryptOutputLen);}
		catch (JSAFE_PaddingException JPE)
		{if(SecurityBaseException.DEBUG>=3) JPE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to do a  encrypt final. Padding Exception");
                                              throw new SymmetricDecryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_InputException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to get  encrypted data. Input Exception");
                                              throw new SymmetricDecryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_IVException JIE) {if(SecurityBaseException.DEBUG>=3) JIE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                              SecurityBaseException.debugLog(2," Unable to get  encrypted data. IV Exception");
                                              throw new SymmetricDecryptionException(" Error getting encrypted data. ");}
		catch (JSAFE_InvalidUseException JIUE) {if(SecurityBaseException.DEBUG>=3) JIUE.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));
                                                SecurityBaseException.debugLog(2," Unable to get  encrypted data. Invalid Use Exception");
                                                throw new SymmetricDecryptionException(" Error getting encrypted data. ");}
		
		// Reached only after all the plaintext has been written into decryptedText.
		decryptor.clearSensitiveData();
		secretKey.clearSensitiveData();

		// decryptOutputLen is the sum of the update and final counts, so subArray gets the number
		// of bytes actually produced, not the unused room at the end of the buffer.
		return Base64.subArray(decryptedText, decryptOutputLen);
		
	}
	
	/**
	 * The plaintext bytes become a String in the platform default charset, which matches
	 * clear.getBytes() in PasswordEncryption.encryptBase64 when both run with the same default.
	 */
	public static String decryptBase64(String crypted,String password) throws SecurityBaseException {
		new PasswordDecryption();
		return new String(PasswordDecryption.decrypt(Base64.base64Decode(crypted), password));
	}
}
