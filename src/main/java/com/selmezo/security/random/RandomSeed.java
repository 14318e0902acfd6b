/*
 * Supplies seed bytes and random values from a JSAFE "SHA1Random" generator on the "Java" device.
 * Each static method gets its own generator through getInstance, uses it for one call and keeps no
 * state between calls. When the algorithm is unavailable, the stack trace is printed and the
 * method returns its preset default (zero, false, 0.0 or a zeroed array) instead of throwing.
 */
package com.selmezo.security.random;

import com.selmezo.security.exception.SecurityBaseException;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.security.NoSuchAlgorithmException;

/**
 * The class used to provide seeds and random values to the cryptographic
 * objects
 */

public class RandomSeed {
    /**
     * Both names go together into every getInstance call in this class, so changing either one
     * changes the generator behind all the methods.
     */
    private static String transformation = "SHA1Random";

    private static String device = "Java";

    /**
     * An 128 byte seed is returned
     */
    public static byte[] getSeed() {
        return getSeed(128);
    }

    /**
     * Return a byte array of seed data
     * 
     * @param size The size of the array would be generated
     * 
     **/
    public static byte[] getSeed(int size) {
        // Allocated first so that a failed getInstance still returns an array of size bytes, all
        // zero; a negative size throws NegativeArraySizeException here, before any logging.
        byte[] seed = new byte[size];
        SecurityBaseException.timeLog(5, "start of random gen class");
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            // generateSeed returns a new array of the requested length, which replaces the
            // preallocated one.
            seed = random.generateSeed(size);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        SecurityBaseException.timeLog(5, "end of random gen class");
        return seed;
    }

    /**
     * Set a long integer seed to random instance
     * 
     * @param seed seed to be set
     */
    public static void setSeed(long seed) {
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            random.setSeed(seed);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static void nextBytes(byte[] out) {
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            // Fills the caller's array in place; its length decides how many random bytes are
            // produced.
            random.nextBytes(out);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static int nextInt(int bound) {
        int intVal = 0;
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            // The result lies in [0, bound); a bound of zero or less makes nextInt throw
            // IllegalArgumentException, which is not caught here.
            intVal = random.nextInt(bound);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return intVal;
    }

    public static long nextLong() {
        long longVal = 0;
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            longVal = random.nextLong();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return longVal;
    }

    public static boolean nextBoolean() {
        boolean val = false;
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            val = random.nextBoolean();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return val;
    }

    public static double nextDouble() {
        double val = 0.0;
        try {
            java.security.SecureRandom random = JSAFE_SecureRandom.getInstance(
                    transformation, device);
            val = random.nextDouble();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return val;
    }
}
