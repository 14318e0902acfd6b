/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

import org.bouncycastle.cert.X509CRLHolder;

import java.util.Arrays;
import java.util.Date;

/** An X.509 CRL read from its DER encoding. */
public class X509CRL extends CRL implements Cloneable {
	private final X509CRLHolder holder;

	public X509CRL(byte[] data, int offset, int special) throws CertificateException {
		try {
			holder = new X509CRLHolder(Arrays.copyOfRange(data, offset, data.length));
		} catch (Exception e) {
			throw new CertificateException("Cannot read the CRL: " + e.getMessage());
		}
	}

	public X500Name getIssuerName() {
		return X509Certificate.toName(holder.getIssuer());
	}

	public Date getThisUpdate() {
		return holder.getThisUpdate();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof X509CRL && holder.equals(((X509CRL) other).holder);
	}

	@Override
	public int hashCode() {
		return holder.hashCode();
	}
}
