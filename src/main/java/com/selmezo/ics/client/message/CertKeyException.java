package com.selmezo.ics.client.message;

import com.selmezo.ics.client.ICSConfigException;

/**
 * CertKeyException is raised for certificate and key configuration errors.
 */
public class CertKeyException extends ICSConfigException {
	/**
	 * Only the message is carried, so any underlying cause has to be described in msg itself.
	 */
	public CertKeyException(String msg) {			
		super(msg);
	}
}
