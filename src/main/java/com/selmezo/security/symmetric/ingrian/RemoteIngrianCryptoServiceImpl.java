/*
 * Encrypts and decrypts strings, byte arrays and batches of strings by calling
 * IngrianSymmetric.encrypt and decrypt directly, with no fail-safe check. Each single-value method
 * needs a non-null key and non-empty input, logs any exception through the key and returns null.
 * Batch methods map each input to the result of the matching single-value method, so a HashMap
 * entry holds null where that value failed.
 */
package com.selmezo.security.symmetric.ingrian;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RemoteIngrianCryptoServiceImpl implements ICryptoService {

  public RemoteIngrianCryptoServiceImpl() {}

  @Override
  public String encrypt(String data, IngrianKey ingrianKey) {
    // Empty strings are rejected, so encrypting "" gives null here.
    if (data != null && data.length() != 0 && ingrianKey != null) {
      try {
        return IngrianSymmetric.encrypt(data, UTF8_ENCODING, ingrianKey);
      } catch (Exception e) {
    	  ingrianKey.logErrorMessage(e.getMessage(), e);
      }
    }
    return null;
  }

  @Override
  public byte[] encrypt(byte[] data, IngrianKey ingrianKey) {
    if (data != null && data.length != 0 && ingrianKey != null) {
      try {
        return IngrianSymmetric.encrypt(data, ingrianKey);
      } catch (Exception e) {
    	  ingrianKey.logErrorMessage(e.getMessage(), e);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> encrypt(Collection<String> clearTextSet, IngrianKey ingrianKey) {
    // A null or empty collection, or a null key, gives null rather than an empty map; duplicate
    // inputs collapse into one map key.
    if (clearTextSet != null && !clearTextSet.isEmpty() && ingrianKey != null) {
      Map<String, String> encryptedMap = new HashMap<String, String>(clearTextSet.size());
      for (String data : clearTextSet) {
        // The per-value try keeps one failing value from ending the loop: that value is logged and
        // mapped to null, and the remaining values are still processed.
        try {
          encryptedMap.put(data, encrypt(data, ingrianKey));
        } catch (Exception e) {
          ingrianKey.logErrorMessage(e.getMessage(), e);
          encryptedMap.put(data, null);
        }
      }
      return encryptedMap;
    }
    return null;
  }

  @Override
  public String decrypt(String data, IngrianKey ingrianKey) {
    if (data != null && data.length() != 0 && ingrianKey != null) {
      try {
        return IngrianSymmetric.decrypt(data, UTF8_ENCODING, ingrianKey);
      } catch (Exception ex) {
    	  ingrianKey.logErrorMessage(ex.getMessage(), ex);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> decrypt(Collection<String> encryptedValues, IngrianKey ingrianKey) {
    // Same rules as the collection encrypt: null or empty input gives null, and duplicates share
    // one key.
    if (encryptedValues != null && !encryptedValues.isEmpty() && ingrianKey != null) {
      Map<String, String> clearTextMap = new HashMap<String, String>(encryptedValues.size());
      for (String data : encryptedValues) {
        try {
          clearTextMap.put(data, decrypt(data, ingrianKey));
        } catch (Exception ex) {
          ingrianKey.logErrorMessage(ex.getMessage(), ex);
          clearTextMap.put(data, null);
        }
      }
      return clearTextMap;
    }
    return null;
  }

  @Override
  public byte[] decrypt(byte[] data, IngrianKey ingrianKey) {
    if (data != null && data.length != 0 && ingrianKey != null) {
      try {
        return IngrianSymmetric.decrypt(data, ingrianKey);
      } catch (Exception ex) {
    	  ingrianKey.logErrorMessage(ex.getMessage(), ex);
      }
    }
    return null;
  }

  @Override
  public Map<String, String> encrypt(IngrianKey ingrianKey, String... data) {
    // An empty argument array passes and gives an empty map; a null element maps null to null,
    // since encrypt(String) rejects it and HashMap accepts null keys.
    if (data != null && ingrianKey != null) {
      Map<String, String> encryptedMap = new HashMap<String, String>(data.length);
      for (String clearTextSet : data) {
        try {
          encryptedMap.put(clearTextSet, encrypt(clearTextSet, ingrianKey));
        } catch (Exception e) {
          ingrianKey.logErrorMessage(e.getMessage(), e);
          encryptedMap.put(clearTextSet, null);
        }
      }
      return encryptedMap;
    }
    return null;
  }

  @Override
  public Map<String, String> decrypt(IngrianKey ingrianKey, String... args) {
    // As in the encrypt varargs form, a null key gives null and a zero-length array gives an empty
    // map.
    if (args != null && ingrianKey != null) {
      Map<String, String> clearTextMap = new HashMap<String, String>(args.length);
      for (String data : args) {
        try {
          clearTextMap.put(data, decrypt(data, ingrianKey));
        } catch (Exception e) {
          ingrianKey.logErrorMessage(e.getMessage(), e);
          clearTextMap.put(data, null);
        }
      }
      return clearTextMap;
    }
    return null;
  }
}
