package com.selmezo.security.digest;

import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.MessageDigestException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA1Digest class contains utilities for creating SHA1 digests
 *  
 */
public class SHA1Digest {


	/**
	 * Compute SHA1 digest on a String
	 * @param input String to calculate digest on
	 * @throws MessageDigestException
	 * @return String SHA1 digest as HEX String
	 */
	public static String composeSHA1HexDigest(String input) throws MessageDigestException{

	    // Java requires every platform to support UTF-8, so the platform-default fallback exists
	    // only to satisfy the checked exception. A null input throws NullPointerException here,
	    // unlike SHA2Digest, which returns null.
	    byte[] data = null;

	    //utf-8 encoding, platform default as fallback
	    try {
		data = input.getBytes("utf-8");
	    } catch (UnsupportedEncodingException ex) {
		data = input.getBytes();
	    }

	    return composeSHA1HexDigest(data);
		
	}

	/**
	 * Compute SHA1 digest on a byte array
	 * @param input byte array to calculate digest on
	 * @throws MessageDigestException
	 * @return String SHA1 digest as HEX String
	 */
	public static String composeSHA1HexDigest(byte[] input) throws MessageDigestException{

		MessageDigest messageDigest = null;

		try {
			// A fresh MessageDigest per call keeps concurrent callers from sharing digest state.
			messageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException NSAE) {
			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Unable to get instance of SHA1");
				NSAE.printStackTrace();
			}
			throw new MessageDigestException("Error creating instance.");
		}

		messageDigest.update(input);

		byte[] digestData = messageDigest.digest();

		// 20 digest bytes give exactly 40 hex characters, matching the initial capacity.
		StringBuffer keyString = new StringBuffer(40);

		//iterate over the digest and make string out of it
		for (int i = 0; i < digestData.length; i++) {
			//prepare the string
			String str = Long.toHexString(digestData[i]);
			// Long.toHexString sign-extends negative bytes, so -128 gives "ffffffffffffff80" and
			// only the last two characters, "80", are kept.
			if (str.length() >= 2) {
				keyString.append(str.substring(str.length() - 2,
						str.length()));
			} else if (str.length() == 1) {
				// Bytes 0 to 15 give a single digit and are left-padded, so 10 becomes "0a". The
				// output is always lowercase.
				keyString.append("0");
				keyString.append(str);
			}
		}

		return keyString.toString();
	}


	/**
	 * Compute SHA1 digest on a String
	 * @param input String to calculate digest on
	 * @throws MessageDigestException
	 * @return String SHA1 digest as Base64 String
	 */

	public static String composeSHA1Base64Digest(String input) throws MessageDigestException, Base64InstantiationException, Base64EncodingException{

		byte[] data = null;

		//utf-8 encoding, platform default as fallback
		try {
			data = input.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			data = input.getBytes();
		}

		return composeSHA1Base64Digest(data);

	}

	/**
	 * Compute SHA1 digest on a byte array
	 * @param input byte array to calculate digest on
	 * @throws MessageDigestException
	 * @return String SHA1 digest as Base64 String
	 */
	public static String composeSHA1Base64Digest(byte[] input) throws MessageDigestException, Base64InstantiationException, Base64EncodingException{

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException NSAE) {
			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Unable to get instance of SHA1");
				NSAE.printStackTrace();
			}
			throw new MessageDigestException("Error creating instance.");
		}

		messageDigest.update(input);

		byte[] digestData = messageDigest.digest();

		// Unlike the SHA2Digest Base64 methods, this result is not trimmed.
		return Base64.base64EncodeString(digestData);
	}

	/**
	 * Compute SHA1 digest on a String
	 * @param input String to calculate digest on
	 * @throws MessageDigestException
	 * @return byte[] SHA1 digest as Binary
	 */

	public static byte[] composeSHA1BinaryDigest(String input) throws MessageDigestException{

		byte[] data = null;

		//utf-8 encoding, platform default as fallback
		try {
			data = input.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			data = input.getBytes();
		}

		return composeSHA1BinaryDigest(data);
	}

	/**
	 * Compute SHA1 digest on a byte array
	 * @param input byte array to calculate digest on
	 * @throws MessageDigestException
	 * @return byte[] SHA1 digest as Binary
	 */
	public static byte[] composeSHA1BinaryDigest(byte[] input) throws MessageDigestException{

		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("SHA");
		} catch (NoSuchAlgorithmException NSAE) {
			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Unable to get instance of SHA1");
				NSAE.printStackTrace();
			}
			throw new MessageDigestException("Error creating instance.");
		}

		messageDigest.update(input);

		return messageDigest.digest();
	}


}
