/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

/** The working part of a provider, bound to one CertJ. */
public class ProviderImplementation {
	protected CertJ certJ;
	private final String name;

	public ProviderImplementation(CertJ certJ, String name) throws InvalidParameterException {
		if (certJ == null) throw new InvalidParameterException("CertJ is null.");
		this.certJ = certJ;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
