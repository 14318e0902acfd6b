package com.selmezo.security.cryptography;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Supplies both halves of a key pair under one name; the cipher and signer classes look up both
 * halves by that same name.
 */
public interface AsymmetricKeyProvider extends PrivateKeyProvider, PublicKeyProvider
{
	/**
	* Returns the private key for the key name passed in.
	* @param keyName the name of the key
	* @return the private key
	* @throws KeyProviderException if the key cannot be provided
	*/
	@Override
     PrivateKey getPrivateKey( String keyName ) throws KeyProviderException;
	
	/**
	* Returns the public key for the key name passed in.
	* @param keyName the name of the key
	* @return the public key
	* @throws KeyProviderException if the key cannot be provided
	*/
	@Override
     PublicKey getPublicKey( String keyName ) throws KeyProviderException;
}
