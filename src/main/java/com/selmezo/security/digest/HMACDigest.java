package com.selmezo.security.digest;

import com.selmezo.security.SecurityContextJava;
import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.DigestValidationException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.random.SecureRandom;
import com.selmezo.security.util.Base64;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * This class contains functionality for creating and evaluating hashed
 * message authentication codes.
 *  
 */

public class HMACDigest {


	/**
	 * Shared SHA-1 HMAC behind both Base64 overloads. The key is Base64 encoded first, so a
	 * 16-byte key becomes a 24-byte ASCII key. A code made here verifies only through
	 * validateHashMessageAuthCode and never through the hex pair, which keys with the raw bytes.
	 */
	private static byte[] createHashMessageAuthCode(JSAFE_SecureRandom rand, byte[] key, byte[] plainTextBytes)
	throws SecuritySystemException, Base64EncodingException, Base64InstantiationException
	{

		try {
			// the Base64 encoded form of the key is used as the HMAC key
			byte[] encodedKey = Base64.base64EncodeNoNewline(key);

			JSAFE_MAC macObject = JSAFE_MAC.getInstance("HMAC/SHA1", "Java");
			JSAFE_SecretKey secretKey = macObject.getBlankKey();
			secretKey.setSecretKeyData(encodedKey, 0, encodedKey.length);
			macObject.macInit(secretKey, rand);
			// The buffer is sized from the MAC object, which is 20 bytes for HMAC/SHA1.
			byte[] hmac = new byte[macObject.getMACSize()];
			macObject.macUpdate(plainTextBytes, 0, plainTextBytes.length);
			macObject.macFinal(hmac, 0);
			// Clearing comes after macFinal has copied the result into hmac, so the returned array
			// already holds the code.
			macObject.clearSensitiveData();
			secretKey.clearSensitiveData();
			return hmac;


		} catch (JSAFE_InvalidParameterException ipe) {
			// All four JSAFE failures become SecuritySystemException carrying only the message, so
			// callers cannot tell them apart.
			throw new SecuritySystemException(ipe.getMessage());
		} catch (JSAFE_UnimplementedException ue) {
			throw new SecuritySystemException(ue.getMessage());
		} catch (JSAFE_InvalidKeyException ike) {
			throw new SecuritySystemException(ike.getMessage());
		} catch (JSAFE_InvalidUseException iue) {
			throw new SecuritySystemException(iue.getMessage());
		}

	}


	/**
	 * Creates a hashed message authentication code digital signature
	 * 
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @return the base 64 Hmac digital signature
	 * @exception SecuritySystemException
	 * @exception Base64EncodingException
	 * @exception Base64InstantiationException
	 */
	public static String createHashMessageAuthCode(byte[] key, byte[] plainTextBytes)
	throws SecuritySystemException, Base64EncodingException, Base64InstantiationException
	{

		// HMAC is deterministic, so this overload and the SecurityContextJava one give the same
		// code for the same key and input, whatever random source is passed.
		JSAFE_SecureRandom rand = SecureRandom.getJSAFE_SecureRandom();
		byte[] hmac = createHashMessageAuthCode(rand, key, plainTextBytes);
		// 20 MAC bytes encode to 28 Base64 characters, ending in one '=' pad.
		return new String(Base64.base64EncodeNoNewline(hmac));
	}

	/**
	 * Creates a hashed message authentication code digital signature
	 * 
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @return the hex encoded Hmac digital signature
	 * @exception SecuritySystemException
	 */
	public static String createHashMessageHexAuthCode(byte[] key, byte[] plainTextBytes)
	throws SecuritySystemException
	{

		// Unlike the Base64 variant, the raw key bytes are the HMAC key here. For the same key
		// this code therefore differs from the Base64 one, and it must be checked with
		// validateHashMessageHexAuthCode.
		byte[] hmacBytes;
		JSAFE_SecureRandom rand = SecureRandom.getJSAFE_SecureRandom();
		try
		{
			JSAFE_MAC macObject = JSAFE_MAC.getInstance("HMAC/SHA1", "Java");
			JSAFE_SecretKey secretKey = macObject.getBlankKey();
			secretKey.setSecretKeyData(key, 0, key.length);
			macObject.macInit(secretKey, rand);
			hmacBytes = new byte[macObject.getMACSize()];
			macObject.macUpdate(plainTextBytes, 0, plainTextBytes.length);
			macObject.macFinal(hmacBytes, 0);
			macObject.clearSensitiveData();
			secretKey.clearSensitiveData();
		} catch (JSAFE_InvalidParameterException ipe) {
			throw new SecuritySystemException(ipe.getMessage());
		} catch (JSAFE_UnimplementedException ue) {
			throw new SecuritySystemException(ue.getMessage());
		} catch (JSAFE_InvalidKeyException ike) {
			throw new SecuritySystemException(ike.getMessage());
		} catch (JSAFE_InvalidUseException iue) {
			throw new SecuritySystemException(iue.getMessage());
		}
		// Hex.encodeHex yields lowercase digits, so 20 bytes give 40 characters.
		return new String (Hex.encodeHex(hmacBytes));
	}

	/**
	 * Creates a SHA2 based hashed message authentication code digital signature
	 *
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @return the hex encoded Hmac digital signature
	 * @exception SecuritySystemException
	 */
	public static String createSHA2HashMessageHexAuthCode(byte[] key, byte[] plainTextBytes)
	throws SecuritySystemException
	{

		byte[] hmacBytes;
		try {
			// A new Mac is obtained on every call, so concurrent callers share no MAC state.
			javax.crypto.Mac macObject = javax.crypto.Mac.getInstance("HmacSHA256");
			// SecretKeySpec rejects a null or empty key with IllegalArgumentException, which none
			// of the catch blocks here handle.
			SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
			macObject.init(secretKey);
			hmacBytes = macObject.doFinal(plainTextBytes);
		} catch (NoSuchAlgorithmException e) {
			throw new SecuritySystemException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecuritySystemException(e.getMessage());
		}

		// HMAC-SHA256 gives 32 bytes, so the result is 64 lowercase hex characters.
		return new String (Hex.encodeHex(hmacBytes));
	}

	/**
	 * Creates a hashed message authentication code digital signature
	 * 
	 * @param fipsCtxt
	 *            SecurityContextJava whose random source is used
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @return the base 64 Hmac digital signature
	 * @exception SecuritySystemException
	 * @exception Base64EncodingException
	 * @exception Base64InstantiationException
	 */
	public static String createHashMessageAuthCode(SecurityContextJava fipsCtxt, byte[] key, byte[] plainTextBytes)
	throws SecuritySystemException, Base64EncodingException, Base64InstantiationException
	{

		// Reads the context's random field directly, so a null context throws
		// NullPointerException.
		byte[] hmac = createHashMessageAuthCode(fipsCtxt.random, key, plainTextBytes);
		return new String(Base64.base64EncodeNoNewline(hmac));

	}


	/**
	 * Counterpart of the private create method. It rebuilds the same Base64-encoded key, so both
	 * methods must keep the same key encoding and algorithm or every validation fails.
	 */
	private static void validateHashMessageAuthCode(JSAFE_SecureRandom rand, byte[] key, byte[] plainTextBytes,
			String base64Hmac)
	throws SecuritySystemException, DigestValidationException, Base64DecodingException, 
	Base64InstantiationException, Base64EncodingException
	{

		boolean verificationStatus;
		// Decoding happens before any MAC setup, so malformed Base64 surfaces as
		// Base64DecodingException rather than SecuritySystemException.
		byte[] macBytes = Base64.base64Decode(base64Hmac);

		try {
			byte[] encodedKey = Base64.base64EncodeNoNewline(key);
			JSAFE_MAC macObject = JSAFE_MAC.getInstance("HMAC/SHA1", "Java");
			JSAFE_SecretKey secretKey = macObject.getBlankKey();
			secretKey.setSecretKeyData(encodedKey, 0, encodedKey.length);
			macObject.verifyInit(secretKey, rand);
			macObject.verifyUpdate(plainTextBytes, 0, plainTextBytes.length);
			verificationStatus = macObject.verifyFinal(macBytes, 0, macBytes.length);
			macObject.clearSensitiveData();
			secretKey.clearSensitiveData();

		}
		catch (JSAFE_InvalidParameterException ipe) {
			throw new SecuritySystemException(ipe.getMessage());
		} catch (JSAFE_UnimplementedException ue) {
			throw new SecuritySystemException(ue.getMessage());
		} catch (JSAFE_InvalidKeyException ike) {
			throw new SecuritySystemException(ike.getMessage());
		} catch (JSAFE_InvalidUseException iue) {
			throw new SecuritySystemException(iue.getMessage());
		}


		// A mismatch is reported only by exception, so a normal return means the code matched.
		if (!verificationStatus) {
			throw new DigestValidationException("digest cannot be validated");
		}
	}

	/**
	 * Validates a hashed message authentication code digital signature
	 * 
	 * @param fipsCtxt
	 *            SecurityContextJava whose random source is used
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @param base64Hmac
	 *            The Base64 encoded Hmac digital signature
	 * @exception SecuritySystemException,DigestValidationException
	 */ 
	public static void validateHashMessageAuthCode(SecurityContextJava fipsCtxt, byte[] key, byte[] plainTextBytes, String base64Hmac)
	throws SecuritySystemException, DigestValidationException,  Base64DecodingException,
	Base64InstantiationException,Base64EncodingException
	{

		validateHashMessageAuthCode(fipsCtxt.random,key, plainTextBytes, base64Hmac);
	}

	/**
	 * Validates a hashed message authentication code digital signature
	 * 
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @param base64Hmac
	 *            The Base64 encoded Hmac digital signature
	 * @exception SecuritySystemException,DigestValidationException
	 */
	public static void validateHashMessageAuthCode(byte[] key, byte[] plainTextBytes, String base64Hmac)
	throws SecuritySystemException, DigestValidationException,  Base64DecodingException,
	Base64InstantiationException,Base64EncodingException
	{

		JSAFE_SecureRandom rand = SecureRandom.getJSAFE_SecureRandom();
		validateHashMessageAuthCode(rand,key, plainTextBytes, base64Hmac);
	}

	/**
	 * Validates a hashed message authentication code digital signature
	 * 
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @param hmacHexStr
	 *            The Hex encoded Hmac digital signature
	 * @exception SecuritySystemException,DigestValidationException
	 */
	public static void validateHashMessageHexAuthCode(byte[] key, byte[] plainTextBytes, String hmacHexStr)
	throws SecuritySystemException, DigestValidationException,  Base64DecodingException,
	Base64InstantiationException,Base64EncodingException
	{

		// Pairs with createHashMessageHexAuthCode: the key bytes are used raw, with no Base64
		// step.
		boolean verificationStatus;
		JSAFE_SecureRandom rand = SecureRandom.getJSAFE_SecureRandom();
		byte[] hmacBytes;
		try {
			JSAFE_MAC macObject = JSAFE_MAC.getInstance("HMAC/SHA1", "Java");
			JSAFE_SecretKey secretKey = macObject.getBlankKey();
			secretKey.setSecretKeyData(key, 0, key.length);
			macObject.verifyInit(secretKey, rand);
			// An odd-length or non-hex string raises DecoderException, which is mapped to
			// SecuritySystemException rather than DigestValidationException. A null string throws
			// NullPointerException here.
			hmacBytes = Hex.decodeHex(hmacHexStr.toCharArray());
			macObject.verifyUpdate(plainTextBytes, 0, plainTextBytes.length);
			verificationStatus = macObject.verifyFinal(hmacBytes, 0, hmacBytes.length);
			macObject.clearSensitiveData();
			secretKey.clearSensitiveData();
		} catch (JSAFE_InvalidParameterException ipe) {
			throw new SecuritySystemException(ipe.getMessage());
		} catch (JSAFE_UnimplementedException ue) {
			throw new SecuritySystemException(ue.getMessage());
		} catch (JSAFE_InvalidKeyException ike) {
			throw new SecuritySystemException(ike.getMessage());
		} catch (JSAFE_InvalidUseException iue) {
			throw new SecuritySystemException(iue.getMessage());
		} catch (DecoderException e) {
			throw new SecuritySystemException(e.getMessage());
		}
		if (!verificationStatus) {
			throw new DigestValidationException("digest cannot be validated");
		}

	}

	/**
	 * Validates a SHA2 hashed message authentication code digital signature
	 *
	 * @param key
	 *            The byte array key
	 * @param plainTextBytes
	 *            The byte array input
	 * @param hmacHexStr
	 *            The Hex encoded Hmac digital signature
	 * @exception SecuritySystemException,DigestValidationException
	 */
	public static void validateSHA2HashMessageHexAuthCode(byte[] key, byte[] plainTextBytes, String hmacHexStr)
	throws SecuritySystemException, DigestValidationException
	{

		boolean verificationStatus;
		byte[] hmacBytes;
		try {
			javax.crypto.Mac macObject = javax.crypto.Mac.getInstance("HmacSHA256");
			SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
			macObject.init(secretKey);
			hmacBytes = macObject.doFinal(plainTextBytes);
			String hmacHexString = new String (Hex.encodeHex(hmacBytes));
			// The comparison is on hex text and so is case-sensitive: encodeHex gives lowercase,
			// and an uppercase expected string fails. A null expected string counts as a mismatch
			// rather than throwing, and strings of differing length never match.
			verificationStatus = hmacHexStr != null
					&& MessageDigest.isEqual(hmacHexString.getBytes(StandardCharsets.UTF_8),
							hmacHexStr.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new SecuritySystemException(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new SecuritySystemException(e.getMessage());
		}

		if (!verificationStatus) {
			throw new DigestValidationException("digest cannot be validated");
		}

	}


}
