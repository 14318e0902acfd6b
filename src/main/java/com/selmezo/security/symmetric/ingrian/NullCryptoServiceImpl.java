/*
 * Implements the crypto service without doing any crypto: every single-value method returns null
 * and every batch method returns a new, empty HashMap, whatever the input. PiiCryptoServiceFactory
 * builds it when the encryption type property is noencryption.
 */
package com.selmezo.security.symmetric.ingrian;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NullCryptoServiceImpl implements ICryptoService {

  public NullCryptoServiceImpl() {}

  @Override
  public byte[] encrypt(byte[] clearText, IngrianKey ingrianKey) {
	return null;
  }

  @Override
  public Map<String, String> encrypt(IngrianKey ingrianKey, String... args) {
	// Each call returns a new map, so callers may add to it without affecting later results.
	return new HashMap<String, String>();
  }

  @Override
  public Map<String, String> encrypt(Collection<String> clearTextValues, IngrianKey ingrianKey) {
	return new HashMap<String, String>();
  }

  @Override
  public String encrypt(String clearText, IngrianKey ingrianKey) {
	return null;
  }

  @Override
  public byte[] decrypt(byte[] encryptedText, IngrianKey ingrianKey) {
	return null;
  }

  @Override
  public Map<String, String> decrypt(IngrianKey ingrianKey, String... args) {
	return new HashMap<String, String>();
  }

  @Override
  public Map<String, String> decrypt(Collection<String> encryptedValues, IngrianKey ingrianKey) {
	return new HashMap<String, String>();
  }

  @Override
  public String decrypt(String encryptedText, IngrianKey ingrianKey) {
	return null;
  }

}
