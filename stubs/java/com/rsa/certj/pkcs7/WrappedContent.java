/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

import java.util.Arrays;

/** What signed and enveloped data share: the inner Data, the encoding written once, the input read. */
abstract class WrappedContent extends ContentInfo {
	protected Data content;
	protected byte[] input;
	private byte[] encoding;

	public void setDevice(String device) {
	}

	public void setContentInfo(ContentInfo contentInfo) throws PKCS7Exception {
		if (!(contentInfo instanceof Data)) throw new PKCS7Exception("Only Data content can be wrapped.");
		content = (Data) contentInfo;
	}

	protected abstract byte[] encode() throws PKCS7Exception;

	public int getContentInfoDERLen() throws PKCS7Exception {
		if (content == null || content.getData() == null) throw new PKCS7Exception("No content to wrap.");
		if (encoding == null) encoding = encode();
		return encoding.length;
	}

	public void writeMessage(byte[] out, int offset) throws PKCS7Exception {
		getContentInfoDERLen();
		System.arraycopy(encoding, 0, out, offset, encoding.length);
	}

	public void readInit(byte[] message, int offset, int length) throws PKCS7Exception {
		if (message == null) throw new PKCS7Exception("No message.");
		input = Arrays.copyOfRange(message, offset, offset + length);
	}

	public ContentInfo getContent() {
		return content;
	}
}
