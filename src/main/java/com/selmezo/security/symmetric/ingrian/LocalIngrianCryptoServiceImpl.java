/*
 * Encrypts and decrypts strings, byte arrays and batches of strings through IngrianSymmetric's
 * fail-safe calls. Any caught exception becomes a log entry on the key and a null result. The
 * batch methods build a HashMap keyed by each input and fill it by calling the single-string
 * methods, so a value that fails shows up as a null entry and the rest of the batch still runs.
 * Most methods also require IngrianSymmetric.isFailSafeEnabled to be true for the key and return
 * null otherwise.
 */
package com.selmezo.security.symmetric.ingrian;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LocalIngrianCryptoServiceImpl implements ICryptoService {

  public LocalIngrianCryptoServiceImpl() {}

  @Override
  public String encrypt(String data, IngrianKey ingrianKey) {
    // An empty string passes this check and is encrypted; only decrypt(String) rejects an empty
    // string.
    if (data != null && ingrianKey != null && IngrianSymmetric.isFailSafeEnabled(ingrianKey)) {
      try {
        return IngrianSymmetric.failSafeEncrypt(data, UTF8_ENCODING, ingrianKey);
      } catch (Exception e) {
        ingrianKey.logErrorMessage(e.getMessage(), e);
      }
    }
    return null;
  }

  @Override
  public byte[] encrypt(byte[] data, IngrianKey ingrianKey) {
    // Unlike the string form, an empty byte array is rejected here and gives null.
    if (data != null && data.length != 0 && ingrianKey != null && IngrianSymmetric.isFailSafeEnabled(ingrianKey)) {
      try {
        return IngrianSymmetric.failSafeEncrypt(data, ingrianKey);
      } catch (Exception e) {
        ingrianKey.logErrorMessage(e.getMessage(), e);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> encrypt(Collection<String> clearTextSet, IngrianKey ingrianKey) {
    // A null or empty collection gives null, not an empty map. Duplicate values collapse to one
    // key, so a list of "a", "a", "b" yields a map of two entries.
    if (clearTextSet != null && !clearTextSet.isEmpty() && ingrianKey != null && IngrianSymmetric.isFailSafeEnabled(ingrianKey)) {
      Map<String, String> encryptedMap = new HashMap<String, String>(clearTextSet.size());
      for (String data : clearTextSet) {
        encryptedMap.put(data, encrypt(data, ingrianKey));
      }
      return encryptedMap;
    }
    return null;
  }

  @Override
  public Map<String, String> encrypt(IngrianKey ingrianKey, String... data) {
    // An empty argument array passes this check and yields an empty map, unlike the collection
    // form.
    if (data != null && ingrianKey != null && IngrianSymmetric.isFailSafeEnabled(ingrianKey)) {
      Map<String, String> encryptedMap = new HashMap<String, String>(data.length);
      for (String clearText : data) {
        encryptedMap.put(clearText, encrypt(clearText, ingrianKey));
      }
      return encryptedMap;
    }
    return null;
  }

  @Override
  public String decrypt(String data, IngrianKey ingrianKey) {
    if (data != null && data.length() != 0 && ingrianKey != null  && IngrianSymmetric.isFailSafeEnabled(ingrianKey)) {
      try {
        return IngrianSymmetric.failSafeDecrypt(data, UTF8_ENCODING, ingrianKey);
      } catch (Exception ex) {
          ingrianKey.logErrorMessage(ex.getMessage(), ex);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> decrypt(Collection<String> encryptedValues, IngrianKey ingrianKey) {
    // No fail-safe check at this level; each value goes through decrypt(String), so failures
    // appear as null entries. A null collection gives null, as in the other methods.
    if (encryptedValues == null) {
      return null;
    }
    Map<String, String> clearTextMap = new HashMap<String, String>(encryptedValues.size());
    for (String data : encryptedValues) {
      clearTextMap.put(data, decrypt(data, ingrianKey));
    }
    return clearTextMap;
  }

  @Override
  public byte[] decrypt(byte[] data, IngrianKey ingrianKey) {
    // No input or fail-safe checks; any exception from the decrypt is logged through the key, when
    // there is one, and null is returned.
    try {
      return IngrianSymmetric.failSafeDecrypt(data, ingrianKey);
    } catch (Exception ex) {
      if (ingrianKey != null) {
        ingrianKey.logErrorMessage(ex.getMessage(), ex);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> decrypt(IngrianKey ingrianKey, String... args) {
    // The fail-safe check is left to decrypt(String), so when it is off every value here maps to
    // null.
    if (args != null && ingrianKey != null) {
      Map<String, String> clearTextMap = new HashMap<String, String>(args.length);
      for (String data : args) {
        clearTextMap.put(data, decrypt(data, ingrianKey));
      }
      return clearTextMap;
    }
    return null;
  }

}
