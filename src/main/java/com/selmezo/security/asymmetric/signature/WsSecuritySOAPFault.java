package com.selmezo.security.asymmetric.signature;

/**
 * An exception that is reported as a WS-Security SOAP fault.
 */
public interface WsSecuritySOAPFault {
	String getFaultCode();

	boolean isHeader();
}
