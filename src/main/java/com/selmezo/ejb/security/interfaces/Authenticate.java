package com.selmezo.ejb.security.interfaces;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The login bean.
 */
public interface Authenticate extends EJBObject
{
    /** Whether the login and password are valid; the role may be null for any role. */
    boolean authenticate(String login, String password, String role) throws RemoteException;
}
