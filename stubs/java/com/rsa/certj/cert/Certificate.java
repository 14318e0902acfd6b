/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import com.rsa.jsafe.JSAFE_PublicKey;

/** A certificate of any kind. */
public abstract class Certificate {
	public abstract JSAFE_PublicKey getSubjectPublicKey(String device) throws CertificateException;
}
