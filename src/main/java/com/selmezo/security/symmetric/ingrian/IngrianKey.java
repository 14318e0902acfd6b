package com.selmezo.security.symmetric.ingrian;

import com.ingrian.internal.ilc.IngrianLogger;
import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.KeyInfoData;
import com.ingrian.security.nae.NAEException;
import com.ingrian.security.nae.NAESecretKey;

import java.security.Security;
import java.util.Hashtable;

/**
 * Wraps an NAE secret key. Keys whose name starts with "PII" or "pii" also hold exported key and
 * IV bytes. Instances looked up by name are cached for the life of the JVM, but the byte-array
 * form is never cached.
 */
public class IngrianKey {

  private static volatile IngrianSession session;
  private static Hashtable keyCache = null;
  private NAESecretKey naeSecretKey;
  private byte[] naeSecretKeyBytes;
  private byte[] naeSecretKeyIVBytes;
  private IngrianLogger logger = null;

  static {
    // Initial capacity 4 with a load factor of 4.0, so the table grows only after about 16 keys
    // are cached.
    keyCache = new Hashtable(4, 4.0f);
  }

  protected NAESecretKey getKey() {
    return naeSecretKey;
  }
  
  protected byte[] getNaeSecretKeyBytes() {
    return naeSecretKeyBytes;
  }

  protected byte[] getNaeSecretKeyIVBytes() {
    return naeSecretKeyIVBytes;
  }

  private IngrianKey(NAESecretKey naeSecretKey, String keyName) {
    logger = new IngrianLogger("ingrian.com.cybersource.security.symmetric.ingrian.IngrianKey");
    // Security.addProvider makes no change if a provider of the same name is already installed, so
    // constructing many keys adds it once.
    Security.addProvider(new IngrianProvider());
    this.naeSecretKey = naeSecretKey;
    // Only PII-named keys get their material exported; for any other key both byte getters return
    // null.
    if (keyName != null && (keyName.startsWith("PII") || keyName.startsWith("pii"))) {
      exportNaeSecretKey();
    }
  }

  private IngrianKey(byte[] keyBytes, byte[] ivBytes) {
    logger = new IngrianLogger("ingrian.com.cybersource.security.symmetric.ingrian.IngrianKey");
    this.naeSecretKeyBytes = keyBytes;
    this.naeSecretKeyIVBytes = ivBytes;
  }

  protected void logErrorMessage(String message, Exception exception) {
    if (logger != null) {
      logger.logCaughtException(40000, message, exception);
    }
  }

  private void exportNaeSecretKey() {
    try {
      this.naeSecretKeyBytes = naeSecretKey.export();
      KeyInfoData[] naeSecretKeyKeyInfoData = naeSecretKey.getKeyInfoData(true);
      // The default IV is read only when exactly one key-info entry comes back; otherwise the IV
      // bytes stay null.
      if (naeSecretKeyKeyInfoData.length == 1) {
        String defaultIVHexString = naeSecretKeyKeyInfoData[0].getDefaultIV();
        if (defaultIVHexString != null) {
          this.naeSecretKeyIVBytes = IngrianProvider.hex2ByteArray(defaultIVHexString);
        }
      }
    } catch (NAEException ex) {
      // Export failure is logged, not thrown, so the key is still built and cached with null byte
      // fields.
      logErrorMessage("Exception while exporting ingrian key, '" + naeSecretKey.getName(), ex);
    }
  }

  /**
   * Return a secret key instance for the specified key name
   * 
   * @param iSession session used to look up the key
   * @param keyName name of the key whose instance is required.
   * @return reference to the NAE secret key instance
   */
  public static IngrianKey getInstance(IngrianSession iSession, String keyName) {
    // A cache hit returns the existing instance whatever session was passed in.
    if (keyCache.containsKey(keyName)) {
      return (IngrianKey) keyCache.get(keyName);
    }
    NAESecretKey naeSecretKey = NAESecretKey.getSecretKey(keyName, iSession.getSession());
    IngrianKey newKey = new IngrianKey(naeSecretKey, keyName);
    keyCache.put(keyName, newKey);
    return newKey;
  }

  /**
   * Return a secret key instance for the specified key name using the shared default session.
   * 
   * @param keyName name of the key whose instance is required.
   * @return reference to the NAE secret key instance
   */
  public static IngrianKey getInstance(String keyName) {
    return getInstance(getSession(), keyName);
  }

  /**
   * Create an uncached key from raw key and IV bytes.
   * 
   * @param keyBytes the raw key bytes
   * @param ivBytes the raw IV bytes
   * @return the new key instance
   */
  protected static IngrianKey getInstance(byte[] keyBytes, byte[] ivBytes) {
    return new IngrianKey(keyBytes, ivBytes);
  }

  /**
   * @return the lazily created shared session
   */
  public static IngrianSession getSession() {
    // The shared session is built lazily on first use, with no certificate alias and no store
    // password.
    if (session == null) {
      synchronized (IngrianKey.class) {
        if (session == null) {
          session = IngrianSession.getInstance(null, null);
        }
      }
    }
    return session;
  }

  /**
   * Byte-array instances carry no NAE key and report "n/a".
   */
  protected String getKeyName() {
    if (naeSecretKey != null) {
      return naeSecretKey.getName();
    }
    return "n/a";
  }
}
