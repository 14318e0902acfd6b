package com.selmezo.security.identity.fetcher;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.identity.Identity;

/**
 * A source of identities, keyed by certificate serial number.
 */
public interface IdentityFetcher
{
    Identity getIdentity(String serial) throws IdentityNotFoundException;
}
