/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.provider.random;

import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderImplementation;
import com.rsa.certj.ProviderManagementException;

/** The random provider; the classes here draw from the JDK's strong source, so the seed is not kept. */
public class DefaultRandom extends Provider {
	public DefaultRandom(String name, byte[] seed) throws InvalidParameterException {
		super(3, name);
	}

	@Override
	public ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException {
		try {
			return new ProviderImplementation(certJ, getName());
		} catch (InvalidParameterException e) {
			throw new ProviderManagementException(e.getMessage());
		}
	}
}
