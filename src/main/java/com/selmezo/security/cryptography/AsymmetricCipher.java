/*
 * Encrypts strings with an RSA public key and decrypts them with the matching private key, both
 * fetched by name from an AsymmetricKeyProvider. Each operation first derives a key size class
 * (1024, 2048 or 4096) from the private key's modulus, so the provider must supply the private key
 * even for encryption. Texts longer than one block are split into character blocks sized from
 * CipherRSAKeyEnum. The fixed-size cipher blocks are then concatenated. decrypt reverses this by
 * slicing the ciphertext into blocks of that same cipher size. A new javax.crypto.Cipher is
 * obtained for every block, so instances hold no cipher state between calls.
 */
package com.selmezo.security.cryptography;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.Cipher;

public class AsymmetricCipher extends ICipher {
	/**
	 * Source of both keys, looked up by keyName on every encrypt, decrypt and key size call.
	 */
	private AsymmetricKeyProvider keyProvider;
	private String keyName;
	/**
	 * JCA provider name; null means Cipher.getInstance uses the default provider lookup.
	 */
	private String provider;

	/**
	 * Defaults the encoder to a Base64Encoder.
	 */
	public AsymmetricCipher(AsymmetricKeyProvider keyProvider,
			String algorithm, String keyName, String provider) {
		this(keyProvider, algorithm, keyName, new Base64Encoder(), provider);
	}	

	public AsymmetricCipher(AsymmetricKeyProvider keyProvider,
			String algorithm, String keyName) {
		// The String cast picks the provider overload, so this form uses a null provider.
		this(keyProvider, algorithm, keyName, (String) null);
	}

	public AsymmetricCipher(AsymmetricKeyProvider keyProvider,
			String algorithm, String keyName, Encoder encoder, String provider) {
		super(algorithm, encoder);

		// These checks only run when assertions are enabled; otherwise null arguments are stored
		// and fail on first use.
		assert (keyProvider != null) : "keyProvider is null";
		assert (keyName != null) : "keyName is null";

		this.keyProvider = keyProvider;
		this.keyName = keyName;
		this.provider = provider;
	}

	public AsymmetricCipher(AsymmetricKeyProvider keyProvider,
			String algorithm, String keyName, Encoder encoder) {
		this(keyProvider, algorithm, keyName, encoder, null);
	}

	/**
	 * Splits plainText into blocks of blockSize characters, encrypts each, and writes the results
	 * back to back. For 1024 and 2048-bit keys the sizes come from the enum entry for that key.
	 * For 4096 bits, cipherBlockSize is keyLength/8 and blockSize keeps the 1024-bit default.
	 * Passing false always forces the default plain block size.
	 */
	protected byte[] encryptInBlocks(final String plainText, boolean useAllowedMaxBlockSize)
			throws SecurityException {

		int keyLength = getRSAKeyLength(keyProvider, keyName);
		int blockSize = CipherRSAKeyEnum.rsa1024BitKey
				.getDefault_plain_text_block_size();
		int cipherBlockSize = keyLength / 8; // a 4096-bit key gives 512-byte blocks
		if (keyLength == CipherRSAKeyEnum.rsa1024BitKey.getKeySize()) {
			
			blockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getMax_plain_text_block_size();
			cipherBlockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getCipher_block_size();
		} else if (keyLength == CipherRSAKeyEnum.rsa2048BitKey.getKeySize()) {
			blockSize = CipherRSAKeyEnum.rsa2048BitKey
					.getMax_plain_text_block_size();
			cipherBlockSize = CipherRSAKeyEnum.rsa2048BitKey
					.getCipher_block_size();
		}
		
		if (!useAllowedMaxBlockSize) {
			blockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getDefault_plain_text_block_size();
		}
		
		// Rounds the block count up. With a block size of 100, a 250-character text gives
		// remainder 50 and 3 blocks: two full ones and a final 50-character one.
		int remainder = plainText.length() % blockSize;
		int numOfBlocks = (remainder == 0) ? plainText.length() / blockSize
				: plainText.length() / blockSize + 1;

		// The buffer assumes each block encrypts to exactly cipherBlockSize bytes. ByteBuffer.put
		// throws if a block's output is larger, and a shorter output would leave trailing zero
		// bytes.
		byte[] cipherText = new byte[numOfBlocks * cipherBlockSize];
		ByteBuffer buf = ByteBuffer.wrap(cipherText);

		int offset = 0;

		for (int i = 1; i <= numOfBlocks; i++) {
			String oneBlockPlainText = null;
			// The last block takes everything from offset onward, which is the partial remainder
			// or a full block when the length divides evenly.
			if (i == numOfBlocks) {
				oneBlockPlainText = plainText.substring(offset);
			} else {
				oneBlockPlainText = plainText.substring(offset, offset
						+ blockSize);
				offset += blockSize;
			}

			buf.put(encryptIt(oneBlockPlainText));
		}

		return cipherText;
	}

	@Override
	public byte[] encrypt(final String plainText) throws SecurityException {
		
		// Uses the 1024-bit default plain block size whatever the key, and only splits when the
		// text is longer than that size.
		int defaultBlockSize = CipherRSAKeyEnum.rsa1024BitKey
				.getDefault_plain_text_block_size();

		if(plainText.length() > defaultBlockSize) { //blockize the plain text
			return encryptInBlocks(plainText, false);
			
		} else { // plainText.length() <= blockSize
			
			return encryptIt(plainText);
		}
	}

	@Override
	public byte[] encrypt(final String plainText, boolean useAllowedMaxBlockSize)
			throws SecurityException {
		
		// With false this behaves exactly like encrypt(String). With true the block limit becomes
		// the key's maximum plain block size; a 4096-bit key still uses the default size.
		if (!useAllowedMaxBlockSize) {
			return encrypt(plainText);
		}
		
		int keyLength = getRSAKeyLength(keyProvider, keyName);
		int blockSize = CipherRSAKeyEnum.rsa1024BitKey
				.getDefault_plain_text_block_size();
		if (keyLength == CipherRSAKeyEnum.rsa1024BitKey.getKeySize()) {
			blockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getMax_plain_text_block_size();			
		
		} else if (keyLength == CipherRSAKeyEnum.rsa2048BitKey.getKeySize()) {
			blockSize = CipherRSAKeyEnum.rsa2048BitKey
					.getMax_plain_text_block_size();
		}

		if(plainText.length() > blockSize) { //blockize the plain text
			return encryptInBlocks(plainText, true);
		} else { // plainText.length() <= blockSize
			return encryptIt(plainText);
		}
	}	
	
	/**
	 * Encrypts one block with the public key, converting the text with the platform default
	 * charset. Every exception, including an already thrown SecurityException, is rewrapped with
	 * the key name and algorithm.
	 */
	private byte[] encryptIt(final String plainText)
			throws SecurityException {

		byte[] cipherText = null;

		try {
			Cipher instance = this.getCipherInstance();
			instance.init(Cipher.ENCRYPT_MODE,
					keyProvider.getPublicKey(keyName));

			cipherText = instance.doFinal(plainText.getBytes());

		} catch (InvalidKeyException e) {
			throw new SecurityException(String.format(
					"The public key '%s' is invalid for %s.", this.keyName,
					this.algorithm), e);
		} catch (SecurityException e) {
			throw new SecurityException(
					String.format(
							"A SecurityException exception occurred using key '%s' and algorithm '%s'.",
							this.keyName, this.algorithm), e);
		} catch (Exception e) {
			throw new SecurityException(
					String.format(
							"A SecurityException exception occurred using key '%s' and algorithm '%s'.",
							this.keyName, this.algorithm), e);
		}

		return cipherText;
	}

	/**
	 * Input no longer than one cipher block goes straight to decryptIt; anything longer is split
	 * by decryptInBlocks. The sizes are derived the same way as in encryptInBlocks, so both sides
	 * agree for the same key.
	 */
	@Override
	public String decrypt(byte[] cipherText) throws SecurityException {

		int keyLength = getRSAKeyLength(keyProvider, keyName);
		int cipherBlockSize = keyLength / 8; // a 4096-bit key gives 512-byte blocks
		if (keyLength == CipherRSAKeyEnum.rsa1024BitKey.getKeySize()) {
			cipherBlockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getCipher_block_size();			
		
		} else if (keyLength == CipherRSAKeyEnum.rsa2048BitKey.getKeySize()) {
			cipherBlockSize = CipherRSAKeyEnum.rsa2048BitKey
					.getCipher_block_size();
		}		

		if (cipherText.length > cipherBlockSize) {
			return decryptInBlocks(cipherText);
		} else {
			return decryptIt(cipherText);
		}

	}

	/**
	 * Decrypts one block with the private key and builds the String with the platform default
	 * charset, mirroring getBytes() in encryptIt.
	 */
	private String decryptIt(byte[] cipherText) throws SecurityException {

		byte[] decryptedText = null;

		try {
			Cipher instance = this.getCipherInstance();
			instance.init(Cipher.DECRYPT_MODE,
					keyProvider.getPrivateKey(keyName));
			decryptedText = instance.doFinal(cipherText);

		} catch (InvalidKeyException e) {
			throw new SecurityException(String.format(
					"The private key '%s' is invalid for %s.", this.keyName,
					this.algorithm), e);
		} catch (SecurityException e) {
			throw new SecurityException(
					String.format(
							"A SecurityException exception occurred using key '%s' and algorithm '%s'.",
							this.keyName, this.algorithm), e);
		} catch (Exception e) {
			throw new SecurityException(
					String.format(
							"A SignatureException exception occurred using key '%s' and algorithm '%s'.",
							this.keyName, this.algorithm), e);
		}

		return new String(decryptedText);
	}

	protected String decryptInBlocks(final byte[] cipherText)
			throws SecurityException {		
		
		int keyLength = getRSAKeyLength(keyProvider, keyName);
		int cipherBlockSize = keyLength / 8; // a 4096-bit key gives 512-byte blocks
		if (keyLength == CipherRSAKeyEnum.rsa1024BitKey.getKeySize()) {

			cipherBlockSize = CipherRSAKeyEnum.rsa1024BitKey
					.getCipher_block_size();			
		
		} else if (keyLength == CipherRSAKeyEnum.rsa2048BitKey.getKeySize()) {
			cipherBlockSize = CipherRSAKeyEnum.rsa2048BitKey
					.getCipher_block_size();
		}
		
		// Short input goes back through decrypt, which then calls decryptIt directly, so there is
		// no recursion loop.
		if (cipherText.length <= cipherBlockSize) {
			return decrypt(cipherText);
		}

		StringBuffer buf = new StringBuffer();

		int offset = 0;
		// Only whole blocks are processed: with 512-byte blocks, 1100 bytes gives 2 iterations and
		// the trailing 76 bytes are ignored. Each slice has exactly cipherBlockSize bytes, so
		// decrypt routes it to decryptIt.
		for (int i = 1; i <= cipherText.length / cipherBlockSize; i++) {
			String oneBlockDecryptedText = decrypt(subbytes(cipherText,
					offset, offset + cipherBlockSize));
			offset +=  cipherBlockSize;
			
			buf.append(oneBlockDecryptedText);
		}

		return buf.toString();
	}

	/**
	 * Checked lookup failures are mapped to SecurityException with the provider or algorithm name;
	 * the final catch covers anything else thrown while creating the cipher.
	 */
	private Cipher getCipherInstance() throws SecurityException {
		try {
			return (this.provider != null) ? Cipher.getInstance(
					this.algorithm, this.provider) : Cipher
					.getInstance(this.algorithm);
		} catch (NoSuchProviderException e) {
			throw new SecurityException(String.format(
					"The named provider '%s' is invalid.", this.provider), e);
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(String.format(
					"The algorithm defined '%s' is invalid.", this.algorithm), e);
		} catch (Exception e) {
			throw new SecurityException(String.format(
					"Cipher contructor '%s' is failed.",
					this.algorithm), e);			
		}
	}
	
	
    /**
     * Returns a new array holding source[srcBegin, srcEnd). A srcEnd below srcBegin makes the
     * array size negative and throws.
     */
    public static byte[] subbytes(byte[] source, int srcBegin, int srcEnd) {
        byte destination[];

        destination = new byte[srcEnd-srcBegin];
        getBytes(source, srcBegin, srcEnd, destination, 0);

        return destination;
    
    }

    public static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination, int dstBegin)
    {
    	System.arraycopy(source, srcBegin, destination, dstBegin, srcEnd-srcBegin);
    }
    
	/**
	 * Rounds the modulus bit length up to a supported size class; for example, a 2047-bit modulus
	 * maps to 2048. The cast requires an RSA private key, and lengths of 512 bits or less, or
	 * above 4096, throw IllegalArgumentException.
	 */
	protected int getRSAKeyLength(AsymmetricKeyProvider kp, String keyAlias)
			throws KeyProviderException {
		 int keySize;
		
		RSAPrivateKey privateKey = (RSAPrivateKey)kp.getPrivateKey( keyAlias);
		int bitLength = privateKey.getModulus().bitLength();
		
        if( bitLength <= 512 ) {
        	throw new IllegalArgumentException("Key size under 512 is not supported");
        } else if( bitLength <= 1024 ) {
            keySize = 1024;        
        } else if( bitLength <= 2048 ) {
            keySize = 2048;        
        } else if( bitLength <= 4096 ) {
            keySize = 4096;        
        } else {
        	throw new IllegalArgumentException("Key size over 4096 bit is not supported ");
        }
        
        return keySize;
	}	
}
