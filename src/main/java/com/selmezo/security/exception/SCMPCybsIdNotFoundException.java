/*
 * SCMPException subtype that passes the caller's message through unchanged, with no prefix.
 */
package com.selmezo.security.exception;

public class SCMPCybsIdNotFoundException extends SCMPException {
  public SCMPCybsIdNotFoundException( String nMsg ){
    super( nMsg ) ;
  }
}
