/*
 * Asymmetric signer fixed to the standard JCA algorithm name SHA1withRSA; the two-argument
 * constructor passes null as the signature provider name.
 */
package com.selmezo.security.cryptography;

public class SHA1RSASigner extends AsymmetricSigner {
	public SHA1RSASigner(AsymmetricKeyProvider keyProvider, String keyName) {
		this(keyProvider, keyName, null);
	}

	public SHA1RSASigner(AsymmetricKeyProvider keyProvider, String keyName, String signatureProvider) {
		super(keyProvider, "SHA1withRSA", keyName, signatureProvider);
	}
}
