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

/**
 * SCMPNativeContext.java
 * 
 * SCMP context concrete implementation.
 * This class loads the security toolkit shared library, scmp, 
 * and makes the appropriate native calls to compose and decompose SCMP 
 * messages.
 * 
 */

public class SCMPNativeContext extends SCMPContext implements SCMPContextInterface {

	/* holds the value returned from the native method, 
	 * initializeSession
	 */
	protected long session = 0;

	private boolean debug = false;
      
  private static final String SHAREDLIBNAME = "scmp";
    
    /**
     * Constructor. Sets up the SCMPContext and loads the native library.
     */  
    public SCMPNativeContext(IdentityFetcher fetcher, Identity auth, String host, int port)
      throws   
      SecuritySystemException, 
      SCMPCybsIdNotFoundException,
      SCMPCybsIdExpiredException,
      SCMPMerchantIdNotFoundException,
      SCMPMerchantIdExpiredException,
      SCMPCybsAuthNotFoundException,
      SCMPCybsAuthExpiredException
     {
        
        super(new SCMPNativeProvider());

        System.loadLibrary(SHAREDLIBNAME);
       
        identityFetcher = fetcher;

        session = initializeSession(auth, host, port);
    }
      
      
    /**
    * Native method that loads the given identity.
    *
    * @param identity an Identity object
    */
    public native void loadIdentity(Identity identity)
    throws 
    IdentityExpiredException,
    IdentityInvalidException,
    SecuritySystemException;
    
    /**
     * Default finalize method. Calls the JNI interface method, free, which
     * performs appropriate cleanup.
     */    
     protected void finalize() {
       
     this.free();
     
    } // finalize
    
    /**
	 * Returns the MimeParser object.
	 * 
	 * @return the MimeParser
	 */

      public MimeParser getMimeParser() {
     
         return new MimeParser();
         
      }

    
   private native long initializeSession(Identity identity, String host, int port); 
   public native void setDebug(boolean isOn);      
   
   public synchronized native void free();
   
}
