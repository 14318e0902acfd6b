package com.selmezo.security.digest;

import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.MessageDigestException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.util.Base64;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.UnsupportedEncodingException;

/**
 * The SHA3Digest class contains utilities for creating SHA-384 digests
 *
 */

public class SHA3Digest {

    /**
     * Null input returns null. Other strings are hashed as UTF-8, and the digest computed is
     * SHA-384, as the JSAFE call requests.
     */
    public static String composeSHA3HexDigest(String msg) throws MessageDigestException{
	
	byte[] digestInput=null;	
	//utf-8 encoding, platform default as fallback
	
	if (msg==null)
	    return null;
	
	try{
	    digestInput = msg.getBytes("utf-8");
	}
	catch (UnsupportedEncodingException ex){
	    digestInput = msg.getBytes();
	}
	
	return composeSHA3HexDigest(digestInput);
    }


    /**
     * Compute SHA-384 digest on a Byte array
     * @param digestInput byte array to calculate digest on
     * @throws MessageDigestException
     * @return String SHA-384 digest as HEX String
     */
    public static String composeSHA3HexDigest(byte[] digestInput) throws MessageDigestException{

	byte [] digestData = null;
	digestData = composeSHA3BinaryDigest(digestInput);
	// A 48-byte SHA-384 digest needs 96 hex characters, so the buffer grows past its initial
	// capacity of 40.
	StringBuffer keyString = new StringBuffer(40);
	
	// The null check follows the binary call, which already returned null for null input, so the
	// loop never sees a null array.
	if (digestInput==null)
	    return null;
	
        //iterate over the digest and make string out of it
        for (int i = 0; i < digestData.length; i++) {
            //prepare the string
            String str = Long.toHexString(digestData[i]);
            // Keeps the last two digits of the sign-extended hex, so byte -86 gives
            // "ffffffffffffffaa" and hence "aa".
            if (str.length() >= 2) {
                keyString.append(str.substring(str.length() - 2,
                        str.length()));
            } else if (str.length() == 1) {
                // Single-digit bytes 0 to 15 are zero-padded, so 9 gives "09". The output is
                // always lowercase.
                keyString.append("0");
                keyString.append(str);
            }
        }

        return keyString.toString();

    }


    public static String composeSHA3Base64Digest(String msg) throws MessageDigestException, Base64InstantiationException, Base64EncodingException{
	
	byte[] digestInput=null;	
	//utf-8 encoding, platform default as fallback
	
	if (msg==null)
	    return null;
	
	try{
	    digestInput = msg.getBytes("utf-8");
	}
	catch (UnsupportedEncodingException ex){
	    digestInput = msg.getBytes();
	}
	
	
	// The byte[] overload already trims, so this second trim changes nothing.
	return composeSHA3Base64Digest(digestInput).trim();
    }

    /**
     * Create SHA-384 digest of an input byte array.
     *
     * @param digestInput byte[] with data for which Base64 string
     * of digest is to be created
     * @throws MessageDigestException
     * @return String SHA-384 digest as Base64 String
     */
    public static String composeSHA3Base64Digest(byte[] digestInput) throws MessageDigestException, Base64InstantiationException, Base64EncodingException {
	
	if (digestInput==null)
	    return null;
	
	byte[] digestData = composeSHA3BinaryDigest(digestInput);
	// Trimmed as in SHA2Digest. 48 bytes encode to 64 Base64 characters with no padding.
	return Base64.base64EncodeString(digestData).trim();
    }

    /**
     * Compute SHA-384 digest on a String
     * @param msg String to calculate digest on
     * @return byte[] SHA-384 digest as Binary
     */
    public static byte[] composeSHA3BinaryDigest(String msg) throws MessageDigestException{
	
	byte[] digestInput=null;	
	//utf-8 encoding, platform default as fallback
	
	if (msg==null)
	    return null;
	
	try{
	    digestInput = msg.getBytes("utf-8");
	}
	catch (UnsupportedEncodingException ex){
	    digestInput = msg.getBytes();
	}
	
	return composeSHA3BinaryDigest(digestInput);
    }

    /**
     * Create SHA-384 digest of an input byte array.
     *
     * @param digestInput byte[] with data for which the digest is to be created
     * @throws MessageDigestException
     * @return byte[] SHA-384 digest as Binary
     */
    public static byte[] composeSHA3BinaryDigest(byte[] digestInput) throws MessageDigestException {
	
	JSAFE_MessageDigest digester = null;
	byte[] digest = null;
	
	if (digestInput==null)
	    return null;
	
	try{
	    // Each call gets its own JSAFE digester. All three JSAFE failures map to one
	    // MessageDigestException message, and the debug print runs only when DEBUG exceeds 5.
	    digester = JSAFE_MessageDigest.getInstance("SHA384", "Java");
	    digester.digestInit();
	    digester.digestUpdate(digestInput, 0, digestInput.length);
	    digest = digester.digestFinal();
			
	}catch (JSAFE_UnimplementedException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA3");
		e.printStackTrace();
	    }
	    throw new MessageDigestException("Error creating instance.");
	}  catch (JSAFE_InvalidParameterException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA3");
		e.printStackTrace();
	    }
	    throw new MessageDigestException("Error creating instance.");
	} catch (JSAFE_InvalidUseException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA3");
		e.printStackTrace();
	    }	    throw new MessageDigestException("Error creating instance.");
	}
	
	// Reached only on success. Clearing comes after digestFinal, so the returned digest has
	// already been taken.
	if(digester!=null)digester.clearSensitiveData();
	return digest;
    }
}
