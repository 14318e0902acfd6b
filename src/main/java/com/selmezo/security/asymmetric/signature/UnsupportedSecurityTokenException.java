/*
 * XMLException subtype that WsSecurityToken throws when a BinarySecurityToken's EncodingType is
 * not Base64Binary. It reports wsse:UnsupportedSecurityToken, and the cause is set through
 * initCause.
 */
package com.selmezo.security.asymmetric.signature;

import com.rsa.certj.xml.XMLException;

public class UnsupportedSecurityTokenException extends XMLException implements WsSecuritySOAPFault {
	public UnsupportedSecurityTokenException(String msg) {
		super(msg);
	}
	public UnsupportedSecurityTokenException(String msg, Throwable cause) {
		super(msg);
        this.initCause(cause);
	}

	public String getFaultCode() {
		return "wsse:UnsupportedSecurityToken";
	}
	public boolean isHeader() {
		return true;
	}
}
