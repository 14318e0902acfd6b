/*
 * Fixed RSA size profiles: each constant pairs a key length in bits with plain-text and cipher
 * block sizes in bytes. The cipher block equals the key bits divided by eight, for example 2048 /
 * 8 = 256, and the maximum plain block is eleven bytes less, for example 256 - 11 = 245, matching
 * the PKCS#1 v1.5 padding overhead.
 */
package com.selmezo.security.cryptography;

public enum CipherRSAKeyEnum {
	
	// 1024 bit key
	rsa1024BitKey (1024, 117, 100, 128),
	
	// 2048 bit key
	rsa2048BitKey (2048, 245, 100, 256);
	
	private Integer keySize;
	private int max_plain_text_block_size;
	private int default_plain_text_block_size;
	private int cipher_block_size;
	
	CipherRSAKeyEnum (Integer keySize, 
			int max_plain_text_block_size, 
			int default_plain_text_block_size,
			int cipher_block_size) {
		this.keySize = keySize;
		this.max_plain_text_block_size = max_plain_text_block_size;
		this.default_plain_text_block_size = default_plain_text_block_size;
		this.cipher_block_size = cipher_block_size;
	}
	
	public Integer getKeySize () {
		return this.keySize;
	}
	
	public int getMax_plain_text_block_size () {
		return this.max_plain_text_block_size;
	}

	public int getDefault_plain_text_block_size () {
		return this.default_plain_text_block_size;
	}

	public int getCipher_block_size () {
		return this.cipher_block_size;
	}
}
