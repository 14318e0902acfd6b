package com.selmezo.security.identity;

/**
 * Checks passwords against crypt(3) hashes.
 */
public class UnixCrypt
{
    /**
     * @param encrypted a crypt(3) hash, its first two characters being the salt
     * @param plain the password to check
     * @return whether the password hashes to encrypted
     */
    public static boolean matches(String encrypted, String plain)
    {
        return encrypted.equals(org.apache.commons.codec.digest.UnixCrypt.crypt(plain, encrypted));
    }
}
