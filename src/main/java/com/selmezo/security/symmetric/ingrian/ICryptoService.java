package com.selmezo.security.symmetric.ingrian;

import java.util.Collection;
import java.util.Map;

/**
 * Contract shared by the local, remote and no-op implementations, which callers obtain through
 * PiiCryptoServiceFactory. The map forms key each result by its input, so duplicate inputs
 * collapse into one entry and a value that fails can map to null.
 */
public interface ICryptoService {
  
  /**
   * Charset name the string methods pass to IngrianSymmetric along with each value.
   */
  public static final String UTF8_ENCODING = "UTF-8";

  /**
   * Encrypt the plain text passed in with the given key.
   * 
   * @param data the plain text to be encrypted
   * @param ingrianKey the key to encrypt with
   * @return the encrypted value, or null if it could not be produced
   */
  public abstract String encrypt(String data, IngrianKey ingrianKey);

  /**
   * Decrypt the encrypted text passed in with the given key.
   * 
   * @param data the encrypted text to be decrypted
   * @param ingrianKey the key to decrypt with
   * @return the decrypted value, or null if it could not be produced
   */
  public abstract String decrypt(String data, IngrianKey ingrianKey);

  /**
   * Returns a map wherein each decrypted value is associated with its encrypted text.
   * 
   * @param encryptedValues the encrypted values
   * @param ingrianKey the key to decrypt with
   * @return map of encrypted text to decrypted value
   */
  public abstract Map<String, String> decrypt(Collection<String> encryptedValues, IngrianKey ingrianKey);

  /**
   * Returns a map wherein each encrypted value is associated with its clear text.
   * 
   * @param encryptedValues the clear text values
   * @param ingrianKey the key to encrypt with
   * @return map of clear text to encrypted value
   */
  public abstract Map<String, String> encrypt(Collection<String> encryptedValues, IngrianKey ingrianKey);

  /**
   * Return a mapping of input text to its encrypted value.
   * 
   * @param ingrianKey the key to encrypt with
   * @param data one or more clear text values
   * @return map of clear text to encrypted value
   */
  public abstract Map<String, String> encrypt(IngrianKey ingrianKey, String... data);

  /**
   * Return a mapping of input encrypted text to unencrypted text.
   * 
   * @param ingrianKey the key to decrypt with
   * @param data one or more encrypted values
   * @return map of encrypted text to decrypted value
   */
  public abstract Map<String, String> decrypt(IngrianKey ingrianKey, String... data);

  /**
   * Encrypt the clear bytes passed in with the given key.
   * 
   * @param data the plain bytes to be encrypted
   * @param ingrianKey the key to encrypt with
   * @return the encrypted value
   */
  public abstract byte[] encrypt(byte[] data, IngrianKey ingrianKey);

  /**
   * Decrypt the encrypted bytes passed in with the given key.
   * 
   * @param data the encrypted bytes to be decrypted
   * @param ingrianKey the key to decrypt with
   * @return the unencrypted value
   */
  public byte[] decrypt(byte[] data, IngrianKey ingrianKey);

}
