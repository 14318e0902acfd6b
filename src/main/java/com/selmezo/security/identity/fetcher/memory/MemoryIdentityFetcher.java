/*
 * Serves identities from up to three Identity objects held in fields, with no external lookup.
 * getIdentity compares the requested serial case-insensitively against each non-null field and
 * returns the first match; otherwise it throws IdentityNotFoundException carrying a new Identity
 * with only that serial set.
 */
package com.selmezo.security.identity.fetcher.memory;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;

/**
 * This class gets an identity from memory.
  */
public class MemoryIdentityFetcher implements IdentityFetcher {

    private Identity me = null;
    private Identity you = null;
    private Identity auth = null;

    public MemoryIdentityFetcher(Identity me, Identity you, Identity auth) {
        this.me = me;
        this.you = you;
        this.auth = auth;
    }

    @Override
    public Identity getIdentity(String serial) throws IdentityNotFoundException {

        // Checks run in the order me, you, auth, so if two fields share a serial the earlier one
        // wins; a request for "ab12" matches a stored "AB12".
        if (me != null  && me.getSerialNumber().equalsIgnoreCase(serial)) {
            return me;
        }
        if (you != null && you.getSerialNumber().equalsIgnoreCase(serial)) {
            return you;
        }
        if (auth != null && auth.getSerialNumber().equalsIgnoreCase(serial)) {
            return auth;
        }

        Identity notId = new Identity();
        notId.setSerialNumber(serial);

        throw new IdentityNotFoundException(notId);
    }

}
