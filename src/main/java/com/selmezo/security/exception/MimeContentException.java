/*
 * Checked exception for MIME content problems; prepends a fixed label to the message.
 */
package com.selmezo.security.exception;

public class MimeContentException extends SecurityBaseException {
  public MimeContentException( String message ){
    super( "Mime Content Exception: " + message );
  }
}
