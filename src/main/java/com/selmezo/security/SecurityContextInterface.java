/*
 * Declares the one operation a security context offers: loading an identity, which can fail as
 * expired, invalid, not found or through a system error.
 */
package com.selmezo.security;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;

/**
 * The operations of a security context.
 */
public interface SecurityContextInterface
{
	void loadIdentity(Identity id) throws IdentityExpiredException,
			IdentityInvalidException, IdentityNotFoundException,
			SecuritySystemException;
}
