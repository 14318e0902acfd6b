/*
 * Token failure typed as an RSA XMLException, so WsSecurityToken.parseKeyInfo can throw it where
 * XMLException is declared. It reports wsse:InvalidSecurityToken, and the cause is attached
 * through initCause.
 */
package com.selmezo.security.asymmetric.signature;

import com.rsa.certj.xml.XMLException;

public class InvalidSecurityTokenException extends XMLException implements WsSecuritySOAPFault {
	public InvalidSecurityTokenException(String msg) {
		super(msg);
	}
	public InvalidSecurityTokenException(String msg, Throwable cause) {
		super(msg);
        this.initCause(cause);
	}

	public String getFaultCode() {
		return "wsse:InvalidSecurityToken";
	}
	public boolean isHeader() {
		return true;
	}
}
