/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj.pkcs7;

/** A recipient of enveloped data; its content key is encrypted with RSA. */
public class RecipientInfo extends IssuerAndSerial {
}
