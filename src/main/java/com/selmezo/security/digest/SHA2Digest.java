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
 * The SHA2Digest class contains utilities for creating SHA-256 digests
 *
 */

public class SHA2Digest {

    /**
     * Returns null for null input. Other strings are hashed as UTF-8, so the result equals the
     * byte[] overload applied to the UTF-8 bytes.
     */
    public static String composeSHA2HexDigest(String msg) throws MessageDigestException{
	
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
	
	return composeSHA2HexDigest(digestInput);
    }


    /**
     * Compute SHA2 digest on a Byte array
     * @param digestInput byte array to calculate digest on
     * @throws MessageDigestException
     * @return String SHA2 digest as HEX String
     */
    public static String composeSHA2HexDigest(byte[] digestInput) throws MessageDigestException{

	byte [] digestData = null;
	digestData = composeSHA2BinaryDigest(digestInput);
	// Capacity 40 is below the 64 hex characters a 32-byte SHA-256 digest needs, so the buffer
	// grows as it fills.
	StringBuffer keyString = new StringBuffer(40);
	
	// A null input has already made the binary digest null, so returning here keeps the loop from
	// dereferencing it.
	if (digestInput==null)
	    return null;
	
        //iterate over the digest and make string out of it
        for (int i = 0; i < digestData.length; i++) {
            //prepare the string
            String str = Long.toHexString(digestData[i]);
            // Same formatting as SHA1Digest, keeping the last two digits of the sign-extended
            // value: byte -1 gives "ff" and byte 5 gives "05".
            if (str.length() >= 2) {
                keyString.append(str.substring(str.length() - 2,
                        str.length()));
            } else if (str.length() == 1) {
                keyString.append("0");
                keyString.append(str);
            }
        }

        return keyString.toString();

    }


    public static String composeSHA2Base64Digest(String msg) throws MessageDigestException, Base64InstantiationException, Base64EncodingException{
	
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
	
	
	// The byte[] overload already trims, so trimming again leaves the result unchanged.
	return composeSHA2Base64Digest(digestInput).trim();
    }

    /**
     * Create SHA2 digest of an input byte array.
     *
     * @param digestInput byte[] with data for which Base64 string
     * of digest is to be created
     * @throws MessageDigestException
     * @return String SHA2 digest as Base64 String
     */
    public static String composeSHA2Base64Digest(byte[] digestInput) throws MessageDigestException, Base64InstantiationException, Base64EncodingException {
	
	if (digestInput==null)
	    return null;
	
	byte[] digestData = composeSHA2BinaryDigest(digestInput);
	// Trimming drops any leading or trailing whitespace from the encoder. 32 bytes encode to 44
	// Base64 characters.
	return Base64.base64EncodeString(digestData).trim();
    }

    /**
     * Compute SHA2 digest on a String
     * @param msg String to calculate digest on
     * @return byte[] SHA2 digest as Binary
     */
    public static byte[] composeSHA2BinaryDigest(String msg) throws MessageDigestException{
	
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
	
	return composeSHA2BinaryDigest(digestInput);
    }

    /**
     * Create SHA2 digest of an input byte array.
     *
     * @param digestInput byte[] with data for which the digest is to be created
     * @throws MessageDigestException
     * @return byte[] SHA2 digest as Binary
     */
    public static byte[] composeSHA2BinaryDigest(byte[] digestInput) throws MessageDigestException {
	
	JSAFE_MessageDigest digester = null;
	byte[] digest = null;
	
	if (digestInput==null)
	    return null;
	
	try{
	    // SHA-256 is computed through JSAFE. Every JSAFE failure becomes a MessageDigestException
	    // with the same message, and the debug print runs only when DEBUG exceeds 5.
	    digester = JSAFE_MessageDigest.getInstance("SHA256", "Java");
	    digester.digestInit();
	    digester.digestUpdate(digestInput, 0, digestInput.length);
	    digest = digester.digestFinal();
			
	}catch (JSAFE_UnimplementedException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA2");
		e.printStackTrace();
	    }
	    throw new MessageDigestException("Error creating instance.");
	}  catch (JSAFE_InvalidParameterException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA2");
		e.printStackTrace();
	    }
	    throw new MessageDigestException("Error creating instance.");
	} catch (JSAFE_InvalidUseException e) {
	    if (SecurityBaseException.DEBUG > 5) {
		System.out.println("Unable to get instance of SHA2");
		e.printStackTrace();
	    }	    throw new MessageDigestException("Error creating instance.");
	}
	
	// Reached only when digesting succeeded. Clearing follows digestFinal, so the digest to return
	// has already been produced.
	if(digester!=null)digester.clearSensitiveData();
	return digest;
    }
}
