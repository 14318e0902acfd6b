/*
 * Security exception for a failed authentication; it reports the SOAP fault code
 * wsse:FailedAuthentication and returns true from isHeader.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.exception.SecuritySystemException;

public class FailedAuthenticationException extends SecuritySystemException implements WsSecuritySOAPFault {
	public FailedAuthenticationException(String msg) {
		super(msg);
	}
	public FailedAuthenticationException(String msg, Throwable cause) {
		super(msg, cause);
	}
	public String getFaultCode() {
		return "wsse:FailedAuthentication";
	}
	public boolean isHeader() {
		return true;
	}
}
