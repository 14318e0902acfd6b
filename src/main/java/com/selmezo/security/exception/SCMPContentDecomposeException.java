/*
 * Checked exception for SCMP content decompose failures; prepends a fixed label to the message.
 */
package com.selmezo.security.exception;

public class SCMPContentDecomposeException extends SecurityBaseException
{
  public SCMPContentDecomposeException( String nMsg )
  {
    super("SCMP Content Decompose : " + nMsg ) ;
  }
}
