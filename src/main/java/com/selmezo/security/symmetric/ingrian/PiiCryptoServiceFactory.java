/*
 * Holds one process-wide ICryptoService, built lazily on the first getInstance call from the
 * pii_encryption.type system property, or replaced directly through setInstance.
 */
package com.selmezo.security.symmetric.ingrian;

public class PiiCryptoServiceFactory {

  private static volatile Object lock = new Object();
  private static volatile ICryptoService instance = null;

  protected enum EncryptionType {
    LOCAL, REMOTE_SEQUENTIAL, NOENCRYPTION
  }

  public static ICryptoService getInstance() {
    if (instance == null) {
      // Double-checked locking on the volatile field lets only one thread build the service when
      // several threads race on first use.
      synchronized (lock) {
        if (instance == null) {
          instance = getInstanceOf(getEncryptionType());
        }
      }
    }
    return instance;
  }

  private static ICryptoService getInstanceOf(EncryptionType type) {
    switch (type) {
      case LOCAL:
        return new LocalIngrianCryptoServiceImpl();
      case REMOTE_SEQUENTIAL:
        return new RemoteIngrianCryptoServiceImpl();
      case NOENCRYPTION:
        return new NullCryptoServiceImpl();
      default:
        return new LocalIngrianCryptoServiceImpl();
    }
  }

  private static EncryptionType getEncryptionType() {
    EncryptionType type = null;
    try {
      // The property defaults to local and is upper-cased to match an enum name: remote_sequential
      // picks REMOTE_SEQUENTIAL, while an unknown value such as remote makes valueOf throw and
      // falls back to LOCAL.
      type = EncryptionType.valueOf(System.getProperty("pii_encryption.type", "local").toUpperCase());
    } catch (Exception e) {
      type = EncryptionType.LOCAL;
    }
    return type;
  }

  public static void setInstance(ICryptoService instance) {
    // Not synchronized; setting null lets the next getInstance rebuild the service from the
    // property.
    PiiCryptoServiceFactory.instance = instance;
  }

}
