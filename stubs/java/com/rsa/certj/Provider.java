/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

/** A named service provider that CertJ instantiates; the type (1: certificate and key database) is not kept. */
public abstract class Provider {
	private final String name;

	public Provider(int type, String name) throws InvalidParameterException {
		if (name == null) throw new InvalidParameterException("Provider name is null.");
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract ProviderImplementation instantiate(CertJ certJ) throws ProviderManagementException;
}
