package com.selmezo.security.util;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecurityBaseException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder/decoder utility
 */
public class Base64 {

	/**
	 * When the range covers the whole array, the input array itself is returned, not a copy, so
	 * the caller shares it. Otherwise the method copies length bytes starting at offset.
	 */
	public static byte[] subArray(byte[] b, int offset, int length) {
		if (offset == 0 && length == b.length) return b;
		byte[] ret = new byte[length];
		System.arraycopy(b, offset, ret, 0, length);
		return ret;
	}

	public static byte[] subArray(byte[] b, int length) {
		return subArray(b, 0, length);
	}

	/**
	 * Method to encode an input string into Base64 string
	 * 
	 * @param inputString
	 *            String to be encoded
	 * @return String encoded string
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static String base64EncodeString(String inputString) throws Base64InstantiationException, Base64EncodingException {
		try {
			// The text is encoded as UTF-8, and the platform default charset is used only if UTF-8
			// is reported unsupported. The encoded bytes are ASCII Base64 characters, so turning
			// them back into a String with the default charset gives the same text on
			// ASCII-compatible platforms.
			return new String(base64Encode(inputString.getBytes("utf-8")));
		} catch (UnsupportedEncodingException ex) {
			return new String(base64Encode(inputString.getBytes()));
		}
	}

	/**
	 * Method to encode input data into Base64 string
	 * 
	 * @param input
	 *            data to be encoded
	 * @return String encoded string
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static String base64EncodeString(byte[] input) throws Base64InstantiationException, Base64EncodingException {
		return new String(base64Encode(input));
	}

	/**
	 * Method to encode input data into Base64 string without line breaks
	 * 
	 * @param input
	 *            data to be encoded
	 * @return String encoded string
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static String base64EncodeStringNoNewline(byte[] input) throws Base64InstantiationException, Base64EncodingException {
		return new String(base64EncodeNoNewline(input));
	}

	/**
	 * Method to encode an input string into Base64
	 * 
	 * @param inputString
	 *            String to be encoded
	 * @return encoded data
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static byte[] base64Encode(String inputString) throws Base64InstantiationException, Base64EncodingException {
		try {
			return base64Encode(inputString.getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			return base64Encode(inputString.getBytes());
		}
	}

	/**
	 * Method to encode input data into Base64
	 * 
	 * @param input
	 *            data to be encoded
	 * @return encoded data
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static byte[] encode(byte[] input) throws Base64InstantiationException, Base64EncodingException {
		return base64Encode(input);
	}
	
	/**
	 * Method to encode input data into Base64
	 * 
	 * @param input
	 *            data to be encoded
	 * @return encoded data
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static byte[] base64Encode(byte[] input) throws Base64InstantiationException, Base64EncodingException {

		// A new JSAFE_Recode is created on each call, so no state is shared between calls. Each
		// library failure is rethrown as a Base64 exception that carries only a message. The
		// original stack trace is printed only when SecurityBaseException.DEBUG is above 5. A null
		// input throws NullPointerException once input.length is read.
		JSAFE_Recode encoder = null;

		try {
			encoder = JSAFE_Recode.getInstance("Base64", "Java");
		} catch (JSAFE_UnimplementedException JSUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println(" Base64 Encode: Unimplemented exception error due to base64 or java");
				JSUE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		} catch (JSAFE_InvalidParameterException JSIPE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid Parameter exception error due to base64 or java");
				JSIPE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		}

		// encodeInit must run before encodeUpdate. The update and final steps then write into one
		// buffer, and the final step appends at the offset that the update step returned.
		encoder.encodeInit();

		// The library sizes this buffer for the whole input, but fewer bytes may be written into
		// it. The result is therefore trimmed with subArray at the end.
		int outputSize = encoder.getOutputBufferSize(input.length);
		byte encodedData[] = new byte[outputSize];
		int outputLenUpdate = 0;

		try {

			outputLenUpdate = encoder.encodeUpdate(input, 0, input.length, encodedData, 0);

		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid object use in encode update");
				JSIUE.printStackTrace();
			}

			throw new Base64EncodingException("Error Updating");

		}

		try {

			// The final step writes its tail after the update output, so the total length is the
			// sum of both counts.
			outputLenUpdate += encoder.encodeFinal(encodedData, outputLenUpdate);

		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				JSIUE.printStackTrace();
			}

			throw new Base64EncodingException("Error Finalizing.");

		}

		encoder.clearSensitiveData();

		// If the written length equals the buffer size, the buffer itself is returned without
		// copying.
		return subArray(encodedData, outputLenUpdate);

	}

	/**
	 * Method to encode input data into Base64 without line breaks
	 * 
	 * @param input
	 *            data to be encoded
	 * @return encoded data
	 * @throws Base64InstantiationException
	 * @throws Base64EncodingException
	 */
	public static byte[] base64EncodeNoNewline(byte[] input) throws Base64InstantiationException, Base64EncodingException {

		JSAFE_Recode encoder = null;

		try {
			// Only the algorithm name "Base64-0" differs from base64Encode. The steps, buffer
			// sizing and error mapping are the same.
			encoder = JSAFE_Recode.getInstance("Base64-0", "Java");
		} catch (JSAFE_UnimplementedException JSUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println(" Base64 Encode: Unimplemented exception error due to base64 or java");
				JSUE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		} catch (JSAFE_InvalidParameterException JSIPE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid Parameter exception error due to base64 or java");
				JSIPE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		}

		encoder.encodeInit();

		int outputSize = encoder.getOutputBufferSize(input.length);
		byte encodedData[] = new byte[outputSize];
		int outputLenUpdate = 0;

		try {

			outputLenUpdate = encoder.encodeUpdate(input, 0, input.length, encodedData, 0);

		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid object use in encode update");
				JSIUE.printStackTrace();
			}

			throw new Base64EncodingException("Error Updating");

		}

		try {

			outputLenUpdate += encoder.encodeFinal(encodedData, outputLenUpdate);

		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				JSIUE.printStackTrace();
			}

			throw new Base64EncodingException("Error Finalizing.");

		}

		encoder.clearSensitiveData();

		return subArray(encodedData, outputLenUpdate);

	}

	/**
	 * Method to decode a Base64 input string into a string
	 * 
	 * @param inputString
	 *            Base64 string to be decoded
	 * @return decoded string
	 * @throws Base64InstantiationException
	 * @throws Base64DecodingException
	 */
	public static String base64DecodeString(String inputString) throws Base64InstantiationException, Base64DecodingException {
		try {
			// The decoded bytes are read as UTF-8, as base64EncodeString(String) writes them.
			return new String(base64Decode(inputString.getBytes("utf-8")), "utf-8");
		} catch (UnsupportedEncodingException ex) {
			return new String(base64Decode(inputString.getBytes()));
		}
	}

	/**
	 * Method to decode Base64 input data into a string
	 * 
	 * @param input
	 *            byte array of data to be decoded
	 * @return decoded string
	 * @throws Base64InstantiationException
	 * @throws Base64DecodingException
	 */
	public static String base64DecodeString(byte[] input) throws Base64InstantiationException, Base64DecodingException {
		return new String(base64Decode(input));
	}

	/**
	 * Method to decode a Base64 input string
	 * 
	 * @param inputString
	 *            String to be decoded
	 * @return decoded data
	 * @throws Base64InstantiationException
	 * @throws Base64DecodingException
	 */
	public static byte[] base64Decode(String inputString) throws Base64InstantiationException, Base64DecodingException {
		try {
			// Valid Base64 text is ASCII, so UTF-8 and the default-charset fallback produce the
			// same bytes for it.
			return base64Decode(inputString.getBytes("utf-8"));
		} catch (UnsupportedEncodingException ex) {
			return base64Decode(inputString.getBytes());
		}
	}

	/**
	 * Method to decode Base64 input data
	 * 
	 * @param input
	 *            byte array of data to be decoded
	 * @return decoded data
	 * @throws Base64InstantiationException
	 * @throws Base64DecodingException
	 */
	public static byte[] base64Decode(byte[] input) throws Base64InstantiationException, Base64DecodingException {

		// Malformed input is reported by the library as JSAFE_InputException, from either the
		// update or the final step. Both become Base64DecodingException.
		JSAFE_Recode decoder = null;

		try {
			decoder = JSAFE_Recode.getInstance("Base64", "Java");
		} catch (JSAFE_UnimplementedException JSUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println(" Base64 Decode: Unimplemented exception error due to base64 or java");
				JSUE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		} catch (JSAFE_InvalidParameterException JSIPE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Decode: Invalid Parameter exception error due to base64 or java");
				JSIPE.printStackTrace();
			}

			throw new Base64InstantiationException("Error getting instance");

		}

		decoder.decodeInit();

		// The buffer is sized from the encoded length. The decoded count is normally smaller, so
		// the result is trimmed at the end.
		int outputSize = decoder.getOutputBufferSize(input.length);
		byte[] decodedData = new byte[outputSize];
		int outputLenUpdate = 0;

		try {
			outputLenUpdate = decoder.decodeUpdate(input, 0, input.length, decodedData, 0);
		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Decode: Invalid object use in decode update");
				JSIUE.printStackTrace();
			}

			throw new Base64DecodingException("Error Updating");

		} catch (JSAFE_InputException JSIE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Decode: Invalid input data in decode update");
				JSIE.printStackTrace();
			}

			throw new Base64DecodingException("Error Updating");

		}

		try {
			// The final step appends any remaining decoded bytes after the update output.
			outputLenUpdate += decoder.decodeFinal(decodedData, outputLenUpdate);
		} catch (JSAFE_InvalidUseException JSIUE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Encode: Invalid object use exception in encode final ");
				JSIUE.printStackTrace();
			}

			throw new Base64DecodingException("Error Finalizing");

		} catch (JSAFE_InputException JSIE) {

			if (SecurityBaseException.DEBUG > 5) {
				System.out.println("Base64 Decode: Invalid input data in encode final ");
				JSIE.printStackTrace();
			}

			throw new Base64DecodingException("Error Finalizing");

		}

		decoder.clearSensitiveData();

		return subArray(decodedData, outputLenUpdate);

	}
}
