/*
 * Security exception for a failed check; it reports the fault code wsse:FailedCheck and returns
 * true from isHeader.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.exception.SecuritySystemException;

public class FailedCheckException extends SecuritySystemException implements WsSecuritySOAPFault {
	public FailedCheckException(String msg) {
		super(msg);
	}
	public FailedCheckException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public String getFaultCode() {
		return "wsse:FailedCheck";
	}
	public boolean isHeader() {
		return true;
	}
}
