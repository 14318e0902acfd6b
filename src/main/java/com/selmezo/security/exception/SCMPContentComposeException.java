/*
 * Checked exception for SCMP content compose failures; prepends a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SCMPContentComposeException extends SecurityBaseException
{
  public SCMPContentComposeException( String nMsg )
  {
    super("SCMP Content Instantiation : " + nMsg ) ;
  }
}
