/*
 * Common parent of the SCMP exceptions in this package. It hands the message, and an optional
 * cause, to SecurityBaseException unchanged.
 */
package com.selmezo.security.exception;

public class SCMPException extends SecurityBaseException{

  public SCMPException( String message ){
    super( message );	
  }

  public SCMPException( String message, Throwable throwable ){
    super( message, throwable );
  }
}
