/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.cert;

/** A certificate revocation list of any kind. */
public abstract class CRL {
}
