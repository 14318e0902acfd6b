/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;

/** The extensions of an X.509 v3 certificate. */
public class X509V3Extensions {
	private final Extensions extensions;

	X509V3Extensions(Extensions extensions) {
		this.extensions = extensions;
	}

	/** Whether each extension of the other set is here with the same value. */
	public boolean containsAll(X509V3Extensions other) {
		for (ASN1ObjectIdentifier oid : other.extensions.getExtensionOIDs()) {
			if (!other.extensions.getExtension(oid).equals(extensions.getExtension(oid))) return false;
		}
		return true;
	}
}
