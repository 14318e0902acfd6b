/*
 * SCMPException subtype that passes the caller's message through unchanged, with no prefix.
 */
package com.selmezo.security.exception;

public class SCMPCybsIdExpiredException extends SCMPException {
  public SCMPCybsIdExpiredException( String nMsg ){
    super( nMsg ) ;
  }
}
