package com.selmezo.ejb.config.interfaces;

import com.selmezo.ejb.config.MerchantConfigException;
import com.selmezo.ejb.config.SecurityConfig;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The merchant configuration bean: the certificates kept for each merchant.
 */
public interface ConfigManager extends EJBObject
{
    /** All certificates of the merchant, active or not; null if it has none. */
    SecurityConfig[] getSecurityConfig(String merchantId) throws MerchantConfigException, RemoteException;

    /** The merchant's certificate with this serial number, or null. */
    SecurityConfig getSecurityConfig(String merchantId, String serialNumber) throws MerchantConfigException, RemoteException;

    void createSecurityConfig(String merchantId, SecurityConfig securityConfig) throws MerchantConfigException, RemoteException;

    void deactivateCertificate(String merchantId, String serialNumber) throws MerchantConfigException, RemoteException;
}
