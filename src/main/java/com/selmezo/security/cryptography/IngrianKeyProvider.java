/*
 * Serves private and public keys by name from an Ingrian NAE key manager rather than a local key
 * store. Each lookup asks IngrianSession for a session built from the stored certificate alias and
 * key store password, then fetches the key through NAEKey with that session.
 */
package com.selmezo.security.cryptography;

import com.selmezo.security.symmetric.ingrian.IngrianSession;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;

public class IngrianKeyProvider implements AsymmetricKeyProvider {

	private final String certificateAlias;

	private final String keyStorePassword;

	static {
		// Runs once when the class is loaded, so the Ingrian JCA provider is registered before any
		// instance can request keys.
		Security.addProvider(new IngrianProvider());
	}

	public IngrianKeyProvider(String certificateAlias, String keyStorePassword) {
		this.certificateAlias = certificateAlias;
		this.keyStorePassword = keyStorePassword;
	}

	public final PrivateKey getPrivateKey(String keyName) {
		NAESession session = IngrianSession.getInstance(this.certificateAlias, this.keyStorePassword).getSession();

		return NAEKey.getPrivateKey(keyName, session);
	}

	public final PublicKey getPublicKey(String keyName) {
		NAESession session = IngrianSession.getInstance(this.certificateAlias, this.keyStorePassword).getSession();

		return NAEKey.getPublicKey(keyName, session);
	}

}
