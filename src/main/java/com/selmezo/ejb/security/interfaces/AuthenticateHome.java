/*
 * Home interface whose create call gives clients a remote reference to the login bean.
 */
package com.selmezo.ejb.security.interfaces;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home of the login bean.
 */
public interface AuthenticateHome extends EJBHome
{
    Authenticate create() throws CreateException, RemoteException;
}
