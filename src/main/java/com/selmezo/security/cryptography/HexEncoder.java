/*
 * Converts bytes to lowercase hex and back, two digits per byte, and rejects odd-length or non-hex
 * input with SecurityException.
 */
package com.selmezo.security.cryptography;

public final class HexEncoder implements Encoder {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	@Override
	public String encode(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High digit first; masking with 0xf drops the sign extension of a negative byte, so
			// byte -1 gives "ff".
			hex.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
		}
		return hex.toString();
	}

	@Override
	public byte[] decode(String encoded) throws SecurityException {
		if (encoded.length() % 2 != 0) {
			throw new SecurityException("Hex data has an odd length.");
		}
		byte[] bytes = new byte[encoded.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit also accepts upper case, so "AB" decodes to -85, the same as "ab".
			int high = Character.digit(encoded.charAt(2 * i), 16);
			int low = Character.digit(encoded.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new SecurityException("Hex data has a character that is not a hex digit.");
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
