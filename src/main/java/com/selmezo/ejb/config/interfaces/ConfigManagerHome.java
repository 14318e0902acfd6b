package com.selmezo.ejb.config.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the merchant configuration bean.
 */
public interface ConfigManagerHome extends EJBHome
{
    ConfigManager create() throws CreateException, RemoteException;
}
