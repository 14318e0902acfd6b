/*
 * Security exception that reports the fault code wsse:InvalidSecurity and returns true from
 * isHeader. The message and optional cause go to SecuritySystemException.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.exception.SecuritySystemException;

public class InvalidSecurityException extends SecuritySystemException  implements WsSecuritySOAPFault {
	public InvalidSecurityException(String msg) {
		super(msg);
	}
	public InvalidSecurityException(String msg, Throwable cause) {
		super(msg, cause);
	}
	public String getFaultCode() {
		return "wsse:InvalidSecurity";
	}
	public boolean isHeader() {
		return true;
	}
}
