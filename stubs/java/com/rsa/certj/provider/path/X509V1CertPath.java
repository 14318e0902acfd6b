/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.provider.path;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;

import java.util.Date;

/**
 * The certificate path provider: a certificate is good when it is within its validity at the
 * context's time and is a trusted certificate, or is signed by one whose issuer chain is.
 */
public class X509V1CertPath extends Provider {
	public X509V1CertPath(String name) throws InvalidParameterException {
		super(2, name);
	}

	@Override
	public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
		try {
			return new Implementation(certJ, getName());
		} catch (InvalidParameterException e) {
			throw new ProviderManagementException(e.getMessage());
		}
	}

	public static final class Implementation extends ProviderImplementation {
		private Implementation(CertJ certJ, String name) throws InvalidParameterException {
			super(certJ, name);
		}

		public boolean verify(CertPathCtx ctx, Certificate cert) {
			Date when = ctx.getValidationTime() != null ? ctx.getValidationTime() : new Date();
			Certificate[] trusted = ctx.getTrustedCerts() != null ? ctx.getTrustedCerts() : new Certificate[0];
			X509Certificate current = (X509Certificate) cert;
			for (int depth = 0; depth <= trusted.length; depth++) {
				if (!current.checkValidityDate(when)) return false;
				X509Certificate issuer = null;
				for (int i = 0; i < trusted.length; i++) {
					if (current.equals(trusted[i])) return true;
					if (trusted[i] != null && ((X509Certificate) trusted[i]).getSubjectName().equals(current.getIssuerName()))
						issuer = (X509Certificate) trusted[i];
				}
				if (issuer == null || !current.isSignedBy(issuer)) return false;
				current = issuer;
			}
			return false;
		}
	}
}
