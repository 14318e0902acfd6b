/*
 * SCMPException subtype that passes the caller's message through unchanged, with no prefix.
 */
package com.selmezo.security.exception;

public class SCMPMerchantIdExpiredException extends SCMPException {
  public SCMPMerchantIdExpiredException( String nMsg ){
    super( nMsg ) ;
  }
}
