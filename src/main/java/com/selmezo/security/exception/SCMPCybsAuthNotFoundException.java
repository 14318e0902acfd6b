/*
 * SCMPException subtype that passes the caller's message through unchanged, with no prefix.
 */
package com.selmezo.security.exception;

public class SCMPCybsAuthNotFoundException extends SCMPException {
  public SCMPCybsAuthNotFoundException( String nMsg ){
    super( nMsg ) ;
  }
}
