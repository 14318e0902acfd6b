/*
 * Holds a certificate serial number and expiration date as strings, set only through the
 * constructor, with no setters.
 */
package com.selmezo.security.identity;

public class IdentityInfo 
	{

	public IdentityInfo(String serial, String expire){
	    serialNumber=serial; 
	    expirationDate=expire;
	    }
	    
	private String serialNumber = null;
	private String expirationDate = null;
	
	public String getExpirationDate() {
	    return expirationDate;
	    }
	
	public String getSerialNumber() {
		return serialNumber;
		}
	}
