/*
 * Signs byte arrays with a named private key and checks signatures with the matching public key,
 * both taken from an AsymmetricKeyProvider. It fills in the generateSignature and verifySignature
 * steps of Signer, which supplies the algorithm and encoder. A fresh java.security.Signature is
 * created for each call, so no signing state is shared between calls or threads.
 */
package com.selmezo.security.cryptography;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;

public class AsymmetricSigner extends Signer
{
	private AsymmetricKeyProvider keyProvider;
	private String keyName;
	private String provider;
	
	/**
	 * Defaults the encoder to a Base64Encoder.
	 */
	public AsymmetricSigner( AsymmetricKeyProvider keyProvider, String algorithm, String keyName, String provider )
	{
		this( keyProvider, algorithm, keyName, new Base64Encoder(), provider );
	}

	public AsymmetricSigner( AsymmetricKeyProvider keyProvider, String algorithm, String keyName )
	{
		// The String cast selects the provider overload, giving a null provider.
		this( keyProvider, algorithm, keyName, ( String ) null );
	}


	public AsymmetricSigner( AsymmetricKeyProvider keyProvider, String algorithm, String keyName, Encoder encoder, String provider )
	{
		super( algorithm, encoder );
	
		// These checks only run when assertions are enabled.
		assert( keyProvider != null ) : "keyProvider is null";
		assert( keyName != null ) : "keyName is null";

		this.keyProvider = keyProvider;
		this.keyName = keyName;
		this.provider = provider;
	}	

	public AsymmetricSigner( AsymmetricKeyProvider keyProvider, String algorithm, String keyName, Encoder encoder )
	{
		this( keyProvider, algorithm, keyName, encoder, null );
	}	

	
	/**
	 * Signs the whole byte array in one update call. Key, security and signature errors are all
	 * rewrapped as SignerException naming the key and algorithm.
	 */
	@Override
	protected final byte[] generateSignature( byte[] bytes ) throws SignerException
	{
		byte[] signature = null;

		try
		{
			Signature instance = this.getSignatureInstance();
			instance.initSign( keyProvider.getPrivateKey( keyName ) );
			instance.update( bytes );
			signature = instance.sign();
		}
		catch ( InvalidKeyException e )
		{
			throw new SignerException( String.format( "The private key '%s' is invalid for %s.", this.keyName, this.algorithm ), e );
		}
		catch ( SecurityException e )
		{
			throw new SignerException( String.format( "A SecurityException exception occurred using key '%s' and algorithm '%s'.", this.keyName, this.algorithm ), e );
		}
		catch ( SignatureException e )
		{
			throw new SignerException( String.format( "A SignatureException exception occurred using key '%s' and algorithm '%s'.", this.keyName, this.algorithm ), e );
		}
		
		return signature;
	}

	/**
	 * A signature that simply does not match returns false. Only key, security or signature errors
	 * throw SignerException.
	 */
	@Override
	protected boolean verifySignature( byte[] bytes, byte[] signature ) throws SignerException
	{
		boolean verified = false;

		try
		{
			Signature instance = this.getSignatureInstance();
			instance.initVerify( keyProvider.getPublicKey( keyName ) );
			instance.update( bytes );
			verified = instance.verify( signature );
		}
		catch ( InvalidKeyException e )
		{
			throw new SignerException( String.format( "The public key '%s' is invalid for %s.", this.keyName, this.algorithm ), e );
		}
		catch ( SecurityException e )
		{
			throw new SignerException( String.format( "A SecurityException exception occurred using key '%s' and algorithm '%s'.", this.keyName, this.algorithm ), e );
		}
		catch ( SignatureException e )
		{
			throw new SignerException( String.format( "A SignatureException exception occurred using key '%s' and algorithm '%s'.", this.keyName, this.algorithm ), e );
		}
		
		return verified;
	}

	private Signature getSignatureInstance() throws SignerException
	{
		try
		{
			// A null provider falls back to the default JCA provider search for the algorithm.
			return ( this.provider != null ) ? Signature.getInstance( this.algorithm, this.provider ) : Signature.getInstance( this.algorithm );
		}
		catch ( NoSuchProviderException e )
		{
			throw new SignerException( String.format( "The named provider '%s' is invalid.", this.provider ), e );
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new SignerException( String.format( "The algorithm defined '%s' is invalid.", this.algorithm ), e );
		}
	}
}
