/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import java.util.Arrays;

/** Plain data. */
public class Data extends ContentInfo {
	private byte[] data;

	public int getContentType() {
		return 1;
	}

	public void setContent(byte[] content, int offset, int length) throws PKCS7Exception {
		if (content == null) throw new PKCS7Exception("The content is null.");
		data = Arrays.copyOfRange(content, offset, offset + length);
	}

	public byte[] getData() {
		return data;
	}
}
