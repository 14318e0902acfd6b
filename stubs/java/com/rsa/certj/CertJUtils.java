/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

import com.rsa.certj.cert.X509V3Extensions;

public final class CertJUtils {
	public static boolean byteArraysEqual(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	/** Whether every extension in wanted is also in actual; a null wanted matches anything. */
	public static boolean compareExtensions(X509V3Extensions wanted, X509V3Extensions actual) {
		return wanted == null || (actual != null && actual.containsAll(wanted));
	}
}
