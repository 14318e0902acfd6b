/*
 * Security exception for an algorithm that is not supported; it reports the fault code
 * wsse:UnsupportedAlgorithm and returns true from isHeader. The message and cause pass to the
 * superclass.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.exception.SecuritySystemException;

public class UnsupportedAlgorithmException extends SecuritySystemException implements WsSecuritySOAPFault {
	public UnsupportedAlgorithmException(String msg) {
		super(msg);
	}
	public UnsupportedAlgorithmException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public String getFaultCode() {
		return "wsse:UnsupportedAlgorithm";
	}
	public boolean isHeader() {
		return true;
	}
}
