/*
 * SCMPException subtype for an invalid signature. It passes the message unchanged, and the second
 * constructor keeps the cause as well.
 */
package com.selmezo.security.exception;

public class SCMPSignatureNotValidException extends SCMPException {
  public SCMPSignatureNotValidException( String nMsg ){
    super( nMsg ) ;
  }

  public SCMPSignatureNotValidException( String nMsg, Throwable nThrow ){
    super( nMsg, nThrow ) ;
  }

}
