package com.selmezo.ejb.config;

import java.io.Serializable;
import java.sql.Date;

/**
 * One certificate of a merchant as the configuration server keeps it: the certificate, its
 * private key if kept, its serial number (security id), its expiry and whether it is active
 * ("y" or "n").
 */
public class SecurityConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String securityID = null;
    private byte[] certificate = null;
    private byte[] privateKey = null;
    private Date expirationDate = null;
    private String activeFlag = "y";

    public String getSecurityID() { return securityID; }
    public void setSecurityID(String securityID) { this.securityID = securityID; }
    public byte[] getCertificate() { return certificate; }
    public void setCertificate(byte[] certificate) { this.certificate = certificate; }
    public byte[] getPrivateKey() { return privateKey; }
    public void setPrivateKey(byte[] privateKey) { this.privateKey = privateKey; }
    public Date getExpirationDate() { return expirationDate; }
    public void setExpirationDate(Date expirationDate) { this.expirationDate = expirationDate; }
    public String getActiveFlag() { return activeFlag; }
    public void setActiveFlag(String activeFlag) { this.activeFlag = activeFlag; }
}
