package com.selmezo.security;

import com.selmezo.security.exception.IdentityExpiredException;
import com.selmezo.security.exception.IdentityInvalidException;
import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;

/**
 * A context class for managing security information. 
 * On instantiation of a implementation specific SecurityContext, the identities created
 * from the provided identities should be verified. As the certificate chain is 
 * only verified at creation, loading of identities should use the base certificate
 * to verify.
 * 
 * @see SecurityContextJava 
 *
 */
public class SecurityContext implements SecurityContextInterface
{

	/**
	 * The identity used to create this security context.
	 */
	private Identity auth = null;

	/**
	 * Java's jsafe is the only security context to use at this time.
	 */
	public final static String JAVACTX = "Java";

	/**
	 * Returns an implementation specific security context.
	 * 
	 * @param securityCtx
	 *            Implementation type of the security context to use.
	 * @return The core security context.
	 */
	public static SecurityContext getInstance(String securityCtx)
			throws IdentityExpiredException, IdentityInvalidException,
			IdentityNotFoundException, SecuritySystemException
	{
		// The name match ignores case, so "java" also selects SecurityContextJava. A null name
		// throws NullPointerException, and any other name throws SecuritySystemException.
		if (securityCtx.equalsIgnoreCase(JAVACTX))
			return new SecurityContextJava();

		throw new SecuritySystemException(
				"requested context not supported, "+securityCtx);
	}

	/**
	 * Returns an implementation specific security context.
	 * 
	 * @param securityCtx
	 *            Implementation type of the security context to use.
	 * @param fetcher
	 *            Where to retrieve decrypted information.
	 * @param authority
	 *            The identity used to encrypt and sign data. This identity should
	 *            be verified.
	 * @return The core security context.
	 */
	public static SecurityContext getInstance(String securityCtx,
			IdentityFetcher fetcher, Identity authority)
			throws IdentityExpiredException, IdentityInvalidException,
			IdentityNotFoundException, SecuritySystemException
	{
		// Same selection rule as the one-argument form, but the result is built from the fetcher
		// and verified against the authority.
		if (securityCtx.equalsIgnoreCase(JAVACTX))
			return new SecurityContextJava(fetcher, authority);

		throw new SecuritySystemException(
				"requested context not supported, "+securityCtx);
	}

	/**
	 * Constructor for package level implementations.
	 * 
	 * @param authority
	 *            The identity used to encrypt and sign data. This identity should
	 *            be verified.
	 * @throws IdentityInvalidException
	 * @throws IdentityNotFoundException
	 * @throws SecuritySystemException
	 */
	protected SecurityContext(Identity authority)
			throws IdentityExpiredException, IdentityInvalidException,
			IdentityNotFoundException, SecuritySystemException
	{
		// The authority is stored as given and nothing here checks it. The protected constructors
		// let package-level implementations choose whether to record an authority at all.
		auth = authority;

	}

	/**
	 * Constructor for package level implementations.
	 * 
	 * @throws IdentityInvalidException
	 * @throws IdentityNotFoundException
	 * @throws SecuritySystemException
	 */
	protected SecurityContext() throws IdentityExpiredException,
			IdentityInvalidException, IdentityNotFoundException, SecuritySystemException
	{
	}

	/**
	 * Verify the identity and load into the security context for local
	 * operations. This identity should be verified. The certificate chain is 
	 * only verified at creation on the CertJ instance. 
	 * 
	 * @param id
	 *            An identity object.
	 */
	public void loadIdentity(Identity id) throws IdentityExpiredException,
			IdentityInvalidException, IdentityNotFoundException,
			SecuritySystemException
	{
		// no op by default.
	}

	/**
	 * The method of verification. This is the identity used to create the
	 * security context
	 */
	public Identity getCertificateAuthority()
	{
		// Null when the no-argument constructor was used.
		return auth;
	}

}
