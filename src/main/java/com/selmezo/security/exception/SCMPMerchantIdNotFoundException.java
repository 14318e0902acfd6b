/*
 * SCMPException subtype for a missing merchant id. It passes the message unchanged, and the second
 * constructor keeps the cause as well.
 */
package com.selmezo.security.exception;

public class SCMPMerchantIdNotFoundException extends SCMPException {
  public SCMPMerchantIdNotFoundException( String nMsg ){
    super( nMsg ) ;
  }

  public SCMPMerchantIdNotFoundException( String nMsg, Throwable nThrow ){
    super( nMsg, nThrow ) ;
  }
}
