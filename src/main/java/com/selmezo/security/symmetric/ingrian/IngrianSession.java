package com.selmezo.security.symmetric.ingrian;

import com.ingrian.security.nae.IngrianProvider;
import com.ingrian.security.nae.NAEClientCertificate;
import com.ingrian.security.nae.NAEException;
import com.ingrian.security.nae.NAESession;
import com.selmezo.security.exception.SecurityBaseException;

import java.security.Security;

/**
 * Creates a secure session with the Ingrian Application and is used to connect to the NAE Service.
 */
public class IngrianSession {

  static {
    Security.addProvider(new IngrianProvider());
  }

  NAESession session = null;

  /**
   * If the NAE session cannot be opened, the exception goes to the security debug log and
   * getSession() returns null, which IngrianKey then passes on to the key lookup.
   */
  private IngrianSession(String certAlias, String storePwd) {
    NAEClientCertificate cert = new NAEClientCertificate(certAlias, storePwd);
    try {

      session = NAESession.getSession((String) null, (char[]) null, cert);
    } catch (NAEException ex) {
      SecurityBaseException.stackTraceLog(ex);
      session = null;
    }
  }

  public NAESession getSession() {
    return session;
  }

  public static IngrianSession getInstance(String certAlias, String storePassword) {
    return new IngrianSession(certAlias, storePassword);
  }
}
