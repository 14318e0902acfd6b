/*
 * Checked exception for MIME header problems; prepends a fixed label to the message.
 */
package com.selmezo.security.exception;

public class MimeHeaderException extends SecurityBaseException {
  public MimeHeaderException( String message ){
    super( "Mime Header Exception: " + message );
  }
}
