package com.selmezo.security.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Masking Utility. Method(s) here are used to return masked string(s).
 */
public class MaskingUtility {

	private static final String DEFAULT_MASKED_VALUE = "xxxxxxxx_lengthOf_field_";
	private static final char DEFAULT_MASKING_CHAR = 'x';
	private static final int DEFAULT_MASKING_LENGTH = 4;

	// does case-insensitive match of containing words
	private static Pattern addressPattern = Pattern.compile("address.*", Pattern.CASE_INSENSITIVE); 
	/**
	 * find() with no anchor matches the word anywhere in the key, ignoring case, so
	 * "billingAddress" and "HomePhone" both match.
	 */
	private static Pattern phoneNumberPattern = Pattern.compile("phone.*", Pattern.CASE_INSENSITIVE); 
	private static Pattern emailPattern = Pattern.compile("email.*", Pattern.CASE_INSENSITIVE); 
	private static Pattern streetPattern = Pattern.compile("street.*", Pattern.CASE_INSENSITIVE);

	/**
	 * The end index is truncated. For 23 characters, 23 × 0.70 = 16.1, so the first 16 characters
	 * are masked.
	 */
	private static float ADDRESS_PERCENTAGE_MASKING = 0.70f;

	/**
	 * Masks clear text string. If clear text string is "visakey",
	 * then masking is as follows:
	 * xxxxxxxx_lengthOf_field_7
	 * 
	 * @param clearTextValue
	 * @return Masked value.
	 */
	public static String mask(String clearTextValue) {
		// Null and whitespace-only values are returned unchanged, not masked.
		if (isNullOrEmpty(clearTextValue)) return clearTextValue;
		return DEFAULT_MASKED_VALUE + clearTextValue.length();
	}


	/**
	 * Replaces every character other than whitespace and ')' with 'x' character.
	 * If it says "Input authentication is not valid !!",
	 * then masking is as follows:
	 * "xxxxx xxxxxxxxxxxxxx xx xxx xxxxx xx"
	 *
	 * @param clearTextValue
	 * @return Masked value.
	 */
	public static String maskEachCharacter(String clearTextValue)

	{	if (isNullOrEmpty(clearTextValue)) return clearTextValue;

	try {
		// Whitespace and ')' are kept, so word lengths stay visible: "ab c)" becomes "xx x)". On
		// any exception the unmasked input is returned.
		return clearTextValue.replaceAll("[^\\s)]", String.valueOf(DEFAULT_MASKING_CHAR));
	} catch (Exception e) {
		// return the same value if exception while masking
		return clearTextValue;
	}
	}

	/**
	 * Masks email addresses.
	 * Email address to mask: someuser@mail.example
	 *
	 * The expected mask result: xxxxxxxx@mail.example
	 *
	 * @param emailAddress
	 * @return "xxxxxxxx@mail.example"
	 */
	public static String maskEmail(String emailAddress) {
		if (isNullOrEmpty(emailAddress)) return emailAddress;

		// With no '@', indexOf gives -1, and maskString returns the address unmasked.
		final int emailMaskEndPos = emailAddress.indexOf('@');
		if (0 == emailMaskEndPos ) return emailAddress; // nothing before '@'

		return maskString(emailAddress, 0, emailMaskEndPos);
	}


	/**
	 * Masks the partial email. 
	 * Email address to mask: someuser@mail.example
	 * 
	 * The expected mask result: sxxxxxxr@mail.example
	 * 
	 * @param emailAddress
	 * @return "sxxxxxxr@mail.example"
	 */
	public static String maskPartialEmail(String emailAddress) {
		if (isNullOrEmpty(emailAddress)) return emailAddress;

		final int emailMaskEndPos = emailAddress.indexOf('@');
		if (0 == emailMaskEndPos ) return emailAddress; // nothing before '@'

		// Local parts of one or two characters are masked in full. Longer ones keep the first and
		// last character: "someuser" has '@' at 8, so indices 1 to 6 are masked.
		if (emailMaskEndPos <= 2) {
			return maskString(emailAddress, 0, emailMaskEndPos);
		} else {
			return maskString(emailAddress, 1, emailMaskEndPos - 1);
		}
	}

	/**
	 * Masks partial phone number.
	 * Phone number to mask: 555-0101234.
	 * The expected mask result: 555-010xxxx.
	 * 
	 * @param phoneNumber
	 * @return Masked phone number. For eg: 555-010xxxx
	 */
	public static String maskPartialPhoneNumber(String phoneNumber) {

		// Values shorter than 4 characters are returned unmasked, and exactly 4 are masked in
		// full. "555-0101234" has length 11, so indices 7 to 10 become 'x'.
		if (isNullOrEmpty(phoneNumber) || phoneNumber.length() < DEFAULT_MASKING_LENGTH) return phoneNumber;

		final int phoneNumberLength = phoneNumber.length();
		return maskString(phoneNumber, phoneNumberLength - DEFAULT_MASKING_LENGTH, phoneNumberLength);

	}

	/**
	 * Masks address.
	 * Address to mask: "AnyStreet Blvd, Anytown"
	 * The expected mask result: "xxxxxxxx_lengthOf_field_23"
	 * 
	 */
	public static String maskAddress(String address) {
		return mask(address);
	}

	/**
	 * Masks partial address.
	 * Address to mask: "AnyStreet Blvd, Anytown"
	 * The expected mask result: "xxxxxxxxx xxxxx Anytown"
	 *
	 */
	public static String maskPartialAddress(String address) {
		if (isNullOrEmpty(address)) return address;

		int addrsSubstringStartPos = 0; // start from 0
		// fill leaves spaces in place, so word breaks stay visible: "AnyStreet Blvd, " becomes
		// "xxxxxxxxx xxxxx ".
		int addrsSubstringEndPos = (int) (address.length() * ADDRESS_PERCENTAGE_MASKING);
		return maskString(address, addrsSubstringStartPos, addrsSubstringEndPos);
	}

	private static String maskString(String stringToMask, int leftPos, int rightPos)
	{
		// Blank input and negative or reversed positions return the input unmasked. If rightPos is
		// past the end, fill throws, and the catch below also returns the unmasked input.
		if (isNullOrEmpty(stringToMask) || leftPos < 0 || rightPos < 0 || leftPos > rightPos) return stringToMask;

		try {
			char[] maskChars = stringToMask.toCharArray();

			fill(maskChars, leftPos, rightPos, DEFAULT_MASKING_CHAR);

			return new String(maskChars);
		} catch (Exception e) {

			// return the same value if exception while masking
			return stringToMask;

		}
	}


	/**
	 * Limitation: Nested maps will not work with this input.
	 * This means as below will not work: 
	 * dataMap.put(key, anotherMap) 
	 * where anotherMap is of type map. 
	 * The only way nested maps can work is if value for above key is a string
	 * and that string is in URL query param format of 
	 * key=value&key=value format, so it will essentially look like a nested map.
	 * 
	 * Does not modify the input data map. Only HashMap and Hashtable inputs
	 * are masked; other map types are returned as they are.
	 * 
	 * @param dataMap
	 *            key=value map
	 * @return key value pair map with all masked values.
	 * @note Doesn't support nested maps
	 */

	public static Map maskDataMap(Map dataMap) {

		if (isMapNullOrEmpty(dataMap)) return dataMap;

		try {
			// The clone is shallow, but setValue on its entries leaves the input map unchanged.
			// getClonedMap returns null for map types other than HashMap and Hashtable, and the
			// check below then returns the input map unmasked.
			Map clonedDataMap = (Map) getClonedMap(dataMap); // cloning input map so as to prevent change to original input map

			if (isMapNullOrEmpty(clonedDataMap)) return dataMap;

			Set<Map.Entry<Object, Object>> clonedDataMapEntrySet = clonedDataMap.entrySet();

			// Only entries with both a String key and a String value are masked, and the rest are
			// copied as they are. setValue during iteration is not a structural change, so the
			// loop is not disrupted.
			for (Map.Entry<Object, Object> entry : clonedDataMapEntrySet) {
				if (entry.getValue() instanceof String && entry.getKey() instanceof String)
					maskDataMapFields(entry);
			}

			return clonedDataMap;
		} catch (Exception e) {
			// exception happened during masking, so will return original input map
			return dataMap;
		}
	}


	/**
	 * The order of the checks decides the masking. Address and street are tested first, so a key
	 * such as "emailAddress" gets address masking, not email masking.
	 */
	private static void maskDataMapFields(Map.Entry<Object, Object> entry ) {
		// Will mask address, street, email, and phone number fields.

		String fieldName = (String) entry.getKey();
		String fieldValue = (String) entry.getValue();

		if (isNullOrEmpty(fieldName) || isNullOrEmpty(fieldValue))
			return;

		// handle the address and street lines

		if (addressPattern.matcher(fieldName).find() ||
				streetPattern.matcher(fieldName).find()) {
			entry.setValue(maskPartialAddress(fieldValue));

		} else if (emailPattern.matcher(fieldName).find()) {
			// handle the email's

			entry.setValue(maskPartialEmail(fieldValue));

		} else if (phoneNumberPattern.matcher(fieldName).find()) {
			// handle the phone number field

			entry.setValue(maskPartialPhoneNumber(fieldValue));
		}
	}

	/**
	 * Whitespace-only strings count as empty, so every masking method leaves them unchanged.
	 */
	private static boolean isNullOrEmpty(String str) {
		// null check
		if (str == null) return true;

		// + trim() check for case where input string has only spaces/tab char only.
		// Will consider as null or empty
		if (str.trim().length() == 0) return true;

		return false;
	}


	private static boolean isMapNullOrEmpty(Map dataMap) {
		// check for null map, or case where map has no key value pair entry.
		return (dataMap == null || dataMap.size() == 0);
	}

	private static Object getClonedMap(Map<String, Object> dataMap) {
		if (dataMap instanceof HashMap) {
			return ((HashMap <String, Object>) dataMap).clone();
		}

		if (dataMap instanceof Hashtable) {
			return ((Hashtable <String, Object>) dataMap).clone();
		}

		if (dataMap instanceof HashSet) {
			return ((HashSet) dataMap).clone();
		}

		// For all other map types
		return null;
	}


	/**
	 * Check that fromIndex and toIndex are in range, and throw an
	 * appropriate exception if they aren't.
	 */
	private static void rangeCheck(int arrayLen, int fromIndex, int toIndex) {
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex(" + fromIndex +
					") > toIndex(" + toIndex + ")");
		if (fromIndex < 0)
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		if (toIndex > arrayLen)
			throw new ArrayIndexOutOfBoundsException(toIndex);
	}

	/**
	 * Assigns the specified char value to each element of the specified
	 * range of the specified array of chars, except characters that are
	 * both whitespace and space characters.  The range to be filled
	 * extends from index <tt>fromIndex</tt>, inclusive, to index
	 * <tt>toIndex</tt>, exclusive.  (If <tt>fromIndex==toIndex</tt>, the
	 * range to be filled is empty.)
	 *
	 * @param a the array to be filled
	 * @param fromIndex the index of the first element (inclusive) to be
	 *        filled with the specified value
	 * @param toIndex the index of the last element (exclusive) to be
	 *        filled with the specified value
	 * @param val the value to be stored in the elements of the array
	 * @throws IllegalArgumentException if <tt>fromIndex > toIndex</tt>
	 * @throws ArrayIndexOutOfBoundsException if <tt>fromIndex < 0</tt> or
	 *         <tt>toIndex > a.length</tt>
	 */
	public static void fill(char[] a, int fromIndex, int toIndex, char val) {
		rangeCheck(a.length, fromIndex, toIndex);

		for (int i = fromIndex; i < toIndex; i++) {
			// A character is kept only if it is both whitespace and a space char, such as ' '. A
			// tab is whitespace but not a space char, and U+00A0 is a space char but not
			// whitespace, so both are replaced.
			if (!Character.isWhitespace(a[i]) ||
					!Character.isSpaceChar(a[i])) {
				a[i] = val;
			}
		}
	}
}
