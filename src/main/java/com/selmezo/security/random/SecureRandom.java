/*
 * Keeps one JSAFE "SHA1Random" generator, created once when the class loads, so every wrapper
 * returned by getInstance draws seeds and bytes from that same shared object.
 */
package com.selmezo.security.random;

import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;

/** This class wraps a shared JSafe SecureRandom instance */

public class SecureRandom {
    private static String transformation = "SHA1Random";

    private static String device = "Java";

    private static JSAFE_SecureRandom jsafe_secureRandom = null;

    static {
        // If the algorithm is missing, the field stays null; getJSAFE_SecureRandom then returns
        // null and generateSeed or nextBytes throw NullPointerException.
        try {
            jsafe_secureRandom = (JSAFE_SecureRandom) JSAFE_SecureRandom
                    .getInstance(transformation, device);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static JSAFE_SecureRandom getJSAFE_SecureRandom() {
        return jsafe_secureRandom;
    }

    public static SecureRandom getInstance() {
        return new SecureRandom();
    }

    byte[] generateSeed(int numBytes) {
        return jsafe_secureRandom.generateSeed(numBytes);
    }

    void nextBytes(byte[] bytes) {
        jsafe_secureRandom.nextBytes(bytes);
    }
}
