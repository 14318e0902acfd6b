/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Base64 recoding. "Base64" breaks the text into lines of 64 characters, with a newline between
 * lines; "Base64-0" writes one line. The update steps collect input and the final steps write all.
 */
public class JSAFE_Recode {
	private final int lineLength;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();

	private JSAFE_Recode(int lineLength) {
		this.lineLength = lineLength;
	}

	public static JSAFE_Recode getInstance(String algorithm, String device)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		if ("Base64".equals(algorithm)) return new JSAFE_Recode(64);
		if ("Base64-0".equals(algorithm)) return new JSAFE_Recode(0);
		throw new JSAFE_UnimplementedException("Recode algorithm not supported: " + algorithm);
	}

	public void encodeInit() {
		input.reset();
	}

	public void decodeInit() {
		input.reset();
	}

	/** Large enough for either direction over inputLen bytes. */
	public int getOutputBufferSize(int inputLen) {
		return (inputLen + 2) / 3 * 4 + inputLen / 48 + 4;
	}

	public int encodeUpdate(byte[] in, int offset, int len, byte[] out, int outOffset) throws JSAFE_InvalidUseException {
		input.write(in, offset, len);
		return 0;
	}

	public int encodeFinal(byte[] out, int outOffset) throws JSAFE_InvalidUseException {
		byte[] encoded = Base64.getEncoder().encode(input.toByteArray());
		int pos = outOffset;
		for (int i = 0; i < encoded.length; i++) {
			out[pos++] = encoded[i];
			if (lineLength > 0 && (i + 1) % lineLength == 0 && i < encoded.length - 1) out[pos++] = '\n';
		}
		return pos - outOffset;
	}

	public int decodeUpdate(byte[] in, int offset, int len, byte[] out, int outOffset)
			throws JSAFE_InvalidUseException, JSAFE_InputException {
		for (int i = offset; i < offset + len; i++) {
			if (!Character.isWhitespace(in[i])) input.write(in[i]);
		}
		return 0;
	}

	public int decodeFinal(byte[] out, int outOffset) throws JSAFE_InvalidUseException, JSAFE_InputException {
		byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(input.toByteArray());
		} catch (IllegalArgumentException e) {
			throw new JSAFE_InputException("Invalid Base64 data: " + e.getMessage());
		}
		System.arraycopy(decoded, 0, out, outOffset, decoded.length);
		return decoded.length;
	}

	public void clearSensitiveData() {
		input.reset();
	}
}
