/*
 * Builds a pass-through SCMP context: the constructor gives SCMPContext an SCMPNullProvider, whose
 * compose methods return the input bytes as they are and whose decompose methods pair those bytes
 * with an Identity. getMimeParser returns a NullMimeParser, so MIME decoding reads the body
 * through its plain byte-copying read rather than MimeParser's own.
 */
package com.selmezo.security.message.scmp;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.SCMPCybsAuthExpiredException;
import com.selmezo.security.exception.SCMPCybsAuthNotFoundException;
import com.selmezo.security.exception.SCMPCybsIdExpiredException;
import com.selmezo.security.exception.SCMPCybsIdNotFoundException;
import com.selmezo.security.exception.SCMPMerchantIdExpiredException;
import com.selmezo.security.exception.SCMPMerchantIdNotFoundException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.mime.MimeParser;
import com.selmezo.security.mime.NullMimeParser;

/**
 * SCMPNullContext.java
 *
 * Dummy context class that just passes through the SCMP message.
 *
 */

public class SCMPNullContext extends SCMPContext implements SCMPContextInterface {

    /**
     * Constructor. Sets up the SCMPContext.
     */
    public SCMPNullContext(IdentityFetcher fetcher, Identity auth, String host, int port)
      throws
      SecuritySystemException,
      SCMPCybsIdNotFoundException,
      SCMPCybsIdExpiredException,
      SCMPMerchantIdNotFoundException,
      SCMPMerchantIdExpiredException,
      SCMPCybsAuthNotFoundException,
      SCMPCybsAuthExpiredException
    {
        // Only the provider is chosen here; no shared library is loaded and no session is opened.
        super(new SCMPNullProvider());
    }


    /**
      * Native method that loads the given identity.
      */
    public native void loadIdentity(Identity identity)
    throws
    IdentityExpiredException,
    IdentityInvalidException,
    SecuritySystemException;


      /**
       * Returns the MimeParser object.
       * 
       * @return the MimeParser
       */

      public MimeParser getMimeParser() {

         // A new parser is made on each call, so headers set on one parser do not carry over to
         // the next.
         return new NullMimeParser();

      }

}
