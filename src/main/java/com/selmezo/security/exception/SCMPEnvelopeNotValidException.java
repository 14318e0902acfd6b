/*
 * SCMPException subtype for an invalid envelope. It passes the message unchanged, and the second
 * constructor also keeps the underlying cause.
 */
package com.selmezo.security.exception;

public class SCMPEnvelopeNotValidException extends SCMPException {
  public SCMPEnvelopeNotValidException( String nMsg ){
    super( nMsg ) ;
  }

  public SCMPEnvelopeNotValidException( String nMsg, Throwable nThrow ){
    super( nMsg, nThrow ) ;
  }


}
