package com.selmezo.security.symmetric;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.RandomInitException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SymmetricCipherInitException;
import com.selmezo.security.exception.SymmetricKeyDataException;
import com.selmezo.security.util.Base64;
import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to programmatically generate symmetric keys. Should not be stored
 * on file system in production servers.
 *
 */
public class SymmetricKeyGeneration {
    /**
     * Prefix bytes placed ahead of the caller's IV in both GCM methods; changing either array
     * changes every IV and breaks decryption of keys already encrypted.
     */
    private static final byte[] gcmIvAuthTag = {0x0c};
    private static final byte[] gcmIvAuthData = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Passed as the key length in bits to generateInit, so derived key encryption keys are 128
     * bits.
     */
    private static final int keyEncryptionKeySize = 128;
    /**
     * Also used as the RC5 key length in the deprecated generateKey.
     */
    private static final int dataEncryptionKeySize = 128;

    /**
     * This is the default byte[] to build the aes key from.
     *
     */
    public static final byte[] DEFAULT_KEY;

    /**
     * The default password.
     */
    public static final String DEFAULT_PASSWORD;

    static {
        // Class loading never fails here: an IOException leaves DEFAULT_PASSWORD empty and any
        // exception leaves DEFAULT_KEY zero-length, so callers get an empty value rather than an
        // error.
        String tempValue;
        try {
            tempValue = SymmetricKeyFileReaderUtil.getSalt();
        } catch (IOException ioe) {
            tempValue = "";
        }
        DEFAULT_PASSWORD = tempValue;
        byte[] tempBytes;
        try {
            // Any exception, not only IOException, falls back to the zero-length array.
            tempBytes = SymmetricKeyFileReaderUtil.getKeyInBytes();
        } catch (Exception e) {
            tempBytes = new byte[0];
        }
        DEFAULT_KEY = tempBytes;
    }

    /**
     * Generates a private key password for the key encryption key. Should not
     * be stored on file system in production servers.
     *
     * @return A password for the key encryption key.
     */
    private static String generateKeyEncryptionKeyPassword() throws SymmetricKeyDataException {
        String hostname = null;
        String ipaddress = null;
        String macaddress = null;

        try {
            InetAddress inetAddr = InetAddress.getLocalHost();
            ipaddress = inetAddr.getHostAddress();
            hostname = inetAddr.getHostName();
        } catch (UnknownHostException e) {
            throw new SymmetricKeyDataException("local internet interface not available");
        }
        if (ipaddress == null) {
            throw new SymmetricKeyDataException("local internet address not available");
        }
        if (hostname == null) {
            throw new SymmetricKeyDataException("local internet hostname not available");
        }

        try {
            // obtainMacAddress returns null when no MAC is paired with an IP, and string
            // concatenation below then appends the text "null" instead of failing.
            macaddress = SymmetricKeyGeneration.obtainMacAddress();
        } catch (IOException e) {
            throw new SymmetricKeyDataException("local mac address not available");
        } catch (InterruptedException e) {
            throw new SymmetricKeyDataException("local mac address not available");
        }
        // The password is the plain concatenation hostname + IP + MAC with no separator, so the
        // key derived from it is tied to this host's name, address and interface.
        return hostname + ipaddress + macaddress;

    }

    /**
     * Generates the key encryption key using the password and salt. Should not
     * be stored on file system in production servers.
     *
     * @param base64Salt The salt for the user in key encryption key.
     * @param keyPassword The password for the user in key encryption key. If
     * not given will be generated.
     *
     * @return The key encryption key
     */
    public static String generateKeyEncryptionKey(String base64Salt, String keyPassword) throws SymmetricKeyDataException, RandomInitException, SymmetricCipherInitException {
        byte[] saltBytes = null;
        try {
            saltBytes = Base64.base64Decode(base64Salt);
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64DecodingException e) {
            throw new SymmetricKeyDataException("failed to decode base64 for key encryption key");
        }
        JSAFE_SecretKey pbeEncryptionKey = null;
        JSAFE_SecretKey aesEncryptionKey = null;
        String privateKeyString = null;
        // A null password is replaced by one built from the local host, so the same salt gives a
        // different key on another machine.
        if (keyPassword == null) {
            keyPassword = generateKeyEncryptionKeyPassword();
        }
        try {

            // PBKDF2 with SHA-256 and 10000 iterations turns the password and salt into
            // keyEncryptionKeySize bits of key material.
            pbeEncryptionKey = JSAFE_SecretKey.getInstance("PBKDF2/SHA256/PKCS5V2PBE-10000", "Java");
            pbeEncryptionKey.setSalt(saltBytes, 0, saltBytes.length);
            pbeEncryptionKey.setPassword(keyPassword.toCharArray(), 0, keyPassword.toCharArray().length);
            pbeEncryptionKey.generateInit(new int[]{keyEncryptionKeySize}, new SecureRandom());
            pbeEncryptionKey.generate();

            aesEncryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            // The derived bytes are copied in clear form into a plain AES key object, so the AES
            // key holds the same bits as the PBE output.
            byte[][] keyData = pbeEncryptionKey.getKeyData("Clear");
            aesEncryptionKey.setKeyData(keyData);
            byte[] privateKeyBER = aesEncryptionKey.getKeyData()[0];
            // privateKeyString is built before the finally block runs, so clearing both key
            // objects leaves the returned text intact.
            privateKeyString = Base64.base64EncodeStringNoNewline(privateKeyBER);

        } catch (JSAFE_UnimplementedException e) {
            throw new SymmetricKeyDataException("failed to initialize cipher algorithm for data encryption key");
        } catch (JSAFE_InvalidParameterException e) {
            throw new SymmetricKeyDataException("failed to initialize cipher parameters for data encryption key");
        } catch (JSAFE_InvalidKeyException e) {
            throw new SymmetricKeyDataException("failed to generate data encryption key");
        } catch (JSAFE_InvalidUseException e) {
            throw new SymmetricKeyDataException("failed to generate data encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 encoding");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to base64 encode data");
        } finally {
            // Both key objects are cleared on every path, including when a later step throws, and
            // either may still be null if getInstance failed.
            if (pbeEncryptionKey != null) {
                pbeEncryptionKey.clearSensitiveData();
            }
            if (aesEncryptionKey != null) {
                aesEncryptionKey.clearSensitiveData();
            }
        }
        return privateKeyString;
    }

    /**
     * Generates a key encryption key salt.. Should not be stored on file system
     * in production servers.
     *
     * @return base64 of the salt
     * @throws com.selmezo.security.exception.SymmetricKeyDataException
     */
    public static String generateKeyEncryptionKeySalt() throws SymmetricKeyDataException {
        // 32 random bytes encode to 44 Base64 characters.
        byte[] saltBytes = new byte[32];
        try {
            JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

            SecureRandom seedGenerator = CryptoJ.getSeeder();
            // A fresh 32-byte seed is drawn from the seeder on every call, so each salt comes from
            // a newly seeded generator.
            random.setSeed(seedGenerator.generateSeed(32));
            random.nextBytes(saltBytes);
            return Base64.base64EncodeString(saltBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new SymmetricKeyDataException("failed to initialize random number generator for key encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        }
    }

    /**
     * Generates a data encryption key salt.. Should not be stored on file system
     * in production servers.
     *
     * @return base64 of the salt
     * @throws com.selmezo.security.exception.SymmetricKeyDataException
     */
    public static String generateDataEncryptionKeySalt() throws SymmetricKeyDataException {
        byte[] saltBytes = new byte[32];
        try {
            JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

            SecureRandom seedGenerator = CryptoJ.getSeeder();
            random.setSeed(seedGenerator.generateSeed(32));
            random.nextBytes(saltBytes);
            return Base64.base64EncodeString(saltBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new SymmetricKeyDataException("failed to initialize random number generator for key encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        }
    }

    /**
     * Generates a 12 byte key encryption initialization vector. Should not be
     * stored on file system in production servers.
     *
     * @return base64 of the initialization vector
     * @throws com.selmezo.security.exception.SymmetricKeyDataException
     */
    public static String generateKeyEncryptionIv() throws SymmetricKeyDataException {
        // 12 random bytes encode to 16 Base64 characters; this is the IV length the GCM methods
        // expect.
        byte[] ivBytes = new byte[12];
        try {
            JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

            SecureRandom seedGenerator = CryptoJ.getSeeder();
            random.setSeed(seedGenerator.generateSeed(12));
            random.nextBytes(ivBytes);
            return Base64.base64EncodeString(ivBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new SymmetricKeyDataException("failed to initialize random number generator for key encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        }
    }

    /**
     * Generates a 12 byte data encryption initialization vector. Should not be
     * stored on file system in production servers.
     *
     * @return base64 of the initialization vector
     * @throws com.selmezo.security.exception.SymmetricKeyDataException
     */
    public static String generateDataEncryptionIv() throws SymmetricKeyDataException {
        byte[] ivBytes = new byte[12];
        try {
            JSAFE_SecureRandom random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("SHA1Random", "Java");

            SecureRandom seedGenerator = CryptoJ.getSeeder();
            random.setSeed(seedGenerator.generateSeed(12));
            random.nextBytes(ivBytes);
            return Base64.base64EncodeString(ivBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new SymmetricKeyDataException("failed to initialize random number generator for key encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        }
    }

    /**
     * Encrypts an AES encryption key using another AES encryption key.. Should
     * not be stored on file system in production servers.
     *
     * @param keyEncryptionKey Base64 encoded encryption key encryption key
     * @param iv Base64 encoded 12 byte initialization vector
     * @param dataEncryptionKey Base64 encoded clear text data encryption key
     *
     * @return The base64 key encoded encrypted data encryption key
     */
    public static String encryptDataEncryptionKey(String keyEncryptionKey, String iv, String dataEncryptionKey) throws SymmetricKeyDataException {
        JSAFE_SymmetricCipher encryptor = null;
        JSAFE_SecretKey aesEncryptionKey = null;
        try {
            byte[] keyEncryptionKeyBytes = Base64.base64Decode(keyEncryptionKey);
            byte[] dataEncryptionKeyBytes = Base64.base64Decode(dataEncryptionKey);
            byte[] iVBytes = Base64.base64Decode(iv);

            aesEncryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            byte[][] keyArray = {keyEncryptionKeyBytes};
            aesEncryptionKey.setKeyData(keyArray);

            encryptor = JSAFE_SymmetricCipher.getInstance("AES/GCM/NoPadding", "Java");
            // The IV buffer is the one-byte gcmIvAuthTag, then the eight bytes of gcmIvAuthData,
            // then the caller's IV; a 12-byte IV gives 1 + 8 + 12 = 21 bytes.
            byte[] iVBuffer = new byte[gcmIvAuthData.length + gcmIvAuthTag.length + iVBytes.length];
            // The order of these three copies must match the offsets used in
            // decryptDataEncryptionKey, or the two methods stop interoperating.
            System.arraycopy(gcmIvAuthTag, 0, iVBuffer, 0, gcmIvAuthTag.length);
            System.arraycopy(gcmIvAuthData, 0, iVBuffer, gcmIvAuthTag.length, gcmIvAuthData.length);
            System.arraycopy(iVBytes, 0, iVBuffer, gcmIvAuthTag.length + gcmIvAuthData.length, iVBytes.length);

            encryptor.setIV(iVBuffer, 0, iVBuffer.length);
            // Sized by the cipher for the input length; the bytes actually written are counted
            // below and the array is trimmed to them.
            byte[] ciphertext = new byte[encryptor.getOutputBufferSize(dataEncryptionKeyBytes.length)];
            encryptor.encryptInit(aesEncryptionKey);

            int outputLenUpdate = encryptor.encryptUpdate(dataEncryptionKeyBytes, 0, dataEncryptionKeyBytes.length, ciphertext, 0);
            // encryptFinal writes right after the bytes from encryptUpdate, so the two counts
            // together give the ciphertext length.
            int outputLenFinal = encryptor.encryptFinal(ciphertext, 0 + outputLenUpdate);
            int outputLenTotal = outputLenUpdate + outputLenFinal;

            byte[] finalCipherText = new byte[outputLenTotal];
            System.arraycopy(ciphertext, 0, finalCipherText, 0, outputLenTotal);
            return Base64.base64EncodeStringNoNewline(finalCipherText);
        } catch (JSAFE_UnimplementedException e) {
            throw new SymmetricKeyDataException("failed to initialize cipher algorithm for data encryption key");
        } catch (JSAFE_InvalidParameterException e) {
            throw new SymmetricKeyDataException("failed to initialize cipher parameters for data encryption key");
        } catch (JSAFE_InvalidUseException e) {
            throw new SymmetricKeyDataException("failed to initialize cipher algorithm for data encryption key");
        } catch (JSAFE_IVException e) {
            throw new SymmetricKeyDataException("failed to set initialization vector for data encryption key");
        } catch (JSAFE_InvalidKeyException e) {
            throw new SymmetricKeyDataException("failed to initialize key for key encryption key");
        } catch (JSAFE_InputException e) {
            throw new SymmetricKeyDataException("failed to initialize input for key encryption key");
        } catch (JSAFE_PaddingException e) {
            throw new SymmetricKeyDataException("failed to initialize padding for key encryption key");
        } catch (Base64DecodingException e) {
            throw new SymmetricKeyDataException("failed to base64 decode for key encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        } finally {
            if (aesEncryptionKey != null) {
                aesEncryptionKey.clearSensitiveData();
            }
        }

    }

    /**
     * Decrypts an AES encryption key using another AES encryption key.. Should
     * not be stored on file system in production servers.
     *
     * @param keyEncryptionKey Base64 encoded encryption key encryption key
     * @param iv Base64 encoded 12 byte initialization vector
     * @param protectedEncryptionKey Base64 encoded encrypted data encryption
     * key
     *
     * @return The clear text base64 key encoded data encryption key
     */
    public static String decryptDataEncryptionKey(String keyEncryptionKey, String iv, String protectedEncryptionKey) throws SymmetricKeyDataException {
        JSAFE_SymmetricCipher decryptor = null;
        JSAFE_SecretKey aesDecryptionKey = null;
        try {
            byte[] keyEncryptionKeyBytes = Base64.base64Decode(keyEncryptionKey);
            byte[] dataEncryptionKeyBytes = Base64.base64Decode(protectedEncryptionKey);
            byte[] iVBytes = Base64.base64Decode(iv);

            aesDecryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            byte[][] keyArray = {keyEncryptionKeyBytes};
            aesDecryptionKey.setKeyData(keyArray);

            decryptor = JSAFE_SymmetricCipher.getInstance("AES/GCM/NoPadding", "Java");
            // Built exactly as in encryptDataEncryptionKey; the same iv string must be given to
            // both methods for decryption to succeed.
            byte[] iVBuffer = new byte[gcmIvAuthData.length + gcmIvAuthTag.length + iVBytes.length];
            System.arraycopy(gcmIvAuthTag, 0, iVBuffer, 0, gcmIvAuthTag.length);
            System.arraycopy(gcmIvAuthData, 0, iVBuffer, gcmIvAuthTag.length, gcmIvAuthData.length);
            System.arraycopy(iVBytes, 0, iVBuffer, gcmIvAuthTag.length + gcmIvAuthData.length, iVBytes.length);

            decryptor.setIV(iVBuffer, 0, iVBuffer.length);
            byte[] recoveredPlaintext = new byte[decryptor.getOutputBufferSize(dataEncryptionKeyBytes.length)];
            decryptor.decryptInit(aesDecryptionKey);
            int outputLenUpdate = decryptor.decryptUpdate(dataEncryptionKeyBytes, 0, dataEncryptionKeyBytes.length, recoveredPlaintext, 0);
            // Failures in decryptFinal, such as a wrong key or changed ciphertext, surface as one
            // of the JSAFE exceptions below and are rethrown as SymmetricKeyDataException.
            int outputLenFinal = decryptor.decryptFinal(recoveredPlaintext, 0 + outputLenUpdate);
            int outputLenTotal = outputLenUpdate + outputLenFinal;
            // Only outputLenTotal bytes are valid; the rest of recoveredPlaintext is buffer slack
            // and is dropped.
            byte[] decryptedEncryptionKey = new byte[outputLenTotal];
            System.arraycopy(recoveredPlaintext, 0, decryptedEncryptionKey, 0, outputLenTotal);
            return Base64.base64EncodeStringNoNewline(decryptedEncryptionKey);

        } catch (JSAFE_UnimplementedException e) {
            throw new SymmetricKeyDataException("failed to initialize decryption algorithm for data decryption key");
        } catch (JSAFE_InvalidParameterException e) {
            throw new SymmetricKeyDataException("failed to initialize decryption parameters for data encryption key");
        } catch (JSAFE_InvalidUseException e) {
            throw new SymmetricKeyDataException("failed to initialize decryption algorithm for data encryption key");
        } catch (JSAFE_InvalidKeyException e) {
            throw new SymmetricKeyDataException("failed to load key for decryption key");
        } catch (JSAFE_PaddingException e) {
            throw new SymmetricKeyDataException("failed to initialize decryption algorithm for data encryption key");
        } catch (JSAFE_InputException e) {
            throw new SymmetricKeyDataException("failed to initialize input data for data encryption key");
        } catch (JSAFE_IVException e) {
            throw new SymmetricKeyDataException("failed to create initialization vector for data encryption key");
        } catch (Base64DecodingException e) {
            throw new SymmetricKeyDataException("failed to decode base64 for data encryption key");
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for data encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to base64 encode for data encryption key");
        } finally {
            if (aesDecryptionKey != null) {
                aesDecryptionKey.clearSensitiveData();
            }
        }
    }

    /**
     * Generates AES key using the salt. Should not be stored on
     * file system in production servers.
     *
     * @param base64Salt The salt for the data encryption key.
     *
     * @return The clear text base64 key encoded data encryption key
     */
    public static String generateDataEncryptionKey(String base64Salt) throws SymmetricKeyDataException {
        try {
            byte[] saltBytes = Base64.base64Decode(base64Salt);
            JSAFE_SecretKey aesEncryptionKey = JSAFE_SecretKey.getInstance("AES", "Java");
            // The salt is set on the key object, but the key bits come from the SecureRandom
            // passed to generateInit, so each call yields a new key.
            aesEncryptionKey.setSalt(saltBytes, 0, saltBytes.length);
            aesEncryptionKey.generateInit(new int[]{dataEncryptionKeySize}, new SecureRandom());
            aesEncryptionKey.generate();
            // Returns the first key data element Base64 encoded without a newline, the same form
            // encryptDataEncryptionKey expects for its dataEncryptionKey argument.
            return Base64.base64EncodeStringNoNewline(aesEncryptionKey.getKeyData()[0]);
        } catch (Base64InstantiationException e) {
            throw new SymmetricKeyDataException("failed to initialize base64 for key encryption key");
        } catch (Base64DecodingException e) {
            throw new SymmetricKeyDataException("failed to decode base64 for key encryption key");
        } catch (JSAFE_UnimplementedException e) {
            throw new SymmetricKeyDataException("failed to initialize generation algorithm for key encryption key");
        } catch (JSAFE_InvalidParameterException e) {
            throw new SymmetricKeyDataException("failed to initialize parameters for key encryption key");
        } catch (JSAFE_InvalidUseException e) {
            throw new SymmetricKeyDataException("failed to initialize algorithm for key encryption key");
        } catch (Base64EncodingException e) {
            throw new SymmetricKeyDataException("failed to encode base64 for key encryption key");
        }
    }

    /**
     * Does not return null.
     *
     *
     * @param password source of the first 8 bytes used as the cipher IV
     * @return the clear secret key data
     * @throws com.selmezo.security.exception.RandomInitException
     * @throws com.selmezo.security.exception.SymmetricCipherInitException
     * @throws com.selmezo.security.exception.SymmetricKeyDataException
     */
    @Deprecated
    public static byte[] generateKey(String password) throws RandomInitException, SymmetricCipherInitException, SymmetricKeyDataException {
        JSAFE_SecureRandom random = null;
        JSAFE_SymmetricCipher cipher = null;
        JSAFE_SecretKey secretKey = null;
        byte[] secretKeyData = null;
        try {
            random = (JSAFE_SecureRandom) JSAFE_SecureRandom.getInstance("MD5Random", "Java");
        } catch (NoSuchAlgorithmException NSAE) {
            SecurityBaseException.debugLog(2, " Unable to instantiate random object. ");
            throw new RandomInitException(" Error instantiating random object. ");
        }
        // The generator is seeded with 128 bytes from SecureRandom.getSeed, which can block while
        // the platform gathers entropy.
        random.setSeed(SecureRandom.getSeed(128));
        try {
            cipher = JSAFE_SymmetricCipher.getInstance("RC5-0x10-32-16/CBC/PKCS5Padding", "Java");
        } catch (JSAFE_UnimplementedException JUE) {
            SecurityBaseException.debugLog(2, " Unable to get instance of cipher object. Unimplemented exception");
            throw new SymmetricCipherInitException(" Error instantiating random object. ");
        } catch (JSAFE_InvalidParameterException JIPE) {
            SecurityBaseException.debugLog(2, " Unable to get instance of cipher object. Invalid Parameter. ");
            throw new SymmetricCipherInitException(" Error instantiating random object. ");
        }

        try {
            // Uses the first 8 bytes of the password in the platform default encoding as the IV; a
            // null password throws NullPointerException here, and fewer than 8 bytes are padded
            // with zeros.
            cipher.setIV(java.util.Arrays.copyOf(password.getBytes(), 8), 0, 8);
        } catch (JSAFE_IVException JIE) {
            SecurityBaseException.debugLog(2, " Unable to set IV for cipher object. ");
            throw new SymmetricCipherInitException(" Error setting IV data. ");
        }
        // The blank key comes from the cipher so its type matches the RC5 algorithm chosen above.
        secretKey = cipher.getBlankKey();
        int[] keyParameters = {dataEncryptionKeySize};
        try {
            secretKey.generateInit(keyParameters, random);
        } catch (JSAFE_InvalidUseException JIUE) {
            SecurityBaseException.debugLog(2, " Unable to set initialization parameters. ");
            throw new SymmetricCipherInitException(" Error setting initialization parameters. ");
        } catch (JSAFE_InvalidParameterException JIPE) {
            SecurityBaseException.debugLog(2, " Unable to set initialization parameters. ");
            throw new SymmetricCipherInitException(" Error setting initialization parameters. ");
        }
        try {
            secretKey.generate();
        } catch (JSAFE_InvalidParameterException JIPE) {
            SecurityBaseException.debugLog(2, " Unable to generate symmetric key. ");
            throw new SymmetricKeyDataException(" Error generating symmetric key. ");
        }
        try {
            // Returns the clear key bytes; the key object is not cleared in this method.
            secretKeyData = secretKey.getSecretKeyData("Clear");
        } catch (JSAFE_UnimplementedException JUE) {
            SecurityBaseException.debugLog(2, " Unable to get secret key data. Unimplemented exception");
            throw new SymmetricKeyDataException(" Error getting secret key. ");
        }
        return secretKeyData;
    }

    /**
     * Attempts to run the '/sbin/ifconfig' command and extract what the MAC
     * address of the system is
     *
     * @return Proper format MAC address if found, else null.
     * @throws java.io.IOException
     * @throws java.lang.InterruptedException
     */
    @Deprecated
    private static String obtainMacAddress()
            throws IOException, InterruptedException {
        // Execute the command
        Process aProc = Runtime.getRuntime().exec("/sbin/ifconfig");
        // The child process is destroyed before waitFor, so waitFor returns once it has been
        // terminated, and its output is read only after that.
        aProc.destroy();

        // Wait for the process to finish
        aProc.waitFor();

        // Call a parse method
        return parseUnixMacAddress(new BufferedReader(
                new InputStreamReader(aProc.getInputStream())));
    }

    /**
     * Parses ifconfig response for a MAC address.
     *
     * Returns the first MAC address that is followed by an IP address within
     * the same adaptor block.
     *
     * @param bReader reader for ifconfig response
     * @return MAC address in in proper format
     */
    @Deprecated
    private static String parseUnixMacAddress(BufferedReader bReader) throws IOException, InterruptedException {
        // Six colon-separated hex pairs; find() accepts them anywhere in a line, for example after
        // "HWaddr".
        String aMacAddress = "([A-Fa-f0-9][A-Fa-f0-9]:){5}([A-Fa-f0-9][A-Fa-f0-9])";

        Pattern aPatternMac = Pattern.compile(aMacAddress);

        // Matched against the whole line, so only lines containing "inet addr" followed by a
        // dotted address count as an IP line.
        String aIpAddress = ".*inet addr.*:(([0-9]*\\.){3}[0-9]).*$";
        Pattern aPatternIp = Pattern.compile(aIpAddress);

        // Other adaptors might come after ethernet, which might override the
        // IP address. So going to look for those and reset the IP address to false
        String aNewAdaptor = "[A-Z].*$";
        Pattern aPatternNewAdaptor = Pattern.compile(aNewAdaptor);

        // assume for now we have not got either ip address or mac address
        boolean zFoundMac = false;
        boolean zFoundIp = false;
        String strLine;
        String foundMac = null;
        String theGoodMac = null;

        // loop over the lines until both a MAC address and an IP address are found
        while (((strLine = bReader.readLine()) != null)) {
            // The check runs after the next line is read, so one extra line is consumed once both
            // have been found.
            if (zFoundIp && zFoundMac) {
                break;
            }

            Matcher aMatcherNewAdaptor = aPatternNewAdaptor.matcher(strLine);
            if (aMatcherNewAdaptor.matches()) {
                // going to reset our search parameters.. haven't found an acceptable
                // MAC address yet
                zFoundIp = false;
                zFoundMac = false;
            }

            Matcher aMatcherMac = aPatternMac.matcher(strLine);
            // The MAC test runs before the IP test, so a MAC and an IP on the same line still pair
            // up.
            if (aMatcherMac.find()) {
                foundMac = aMatcherMac.group(0);
                zFoundMac = true;
            }

            Matcher aMatcherIp = aPatternIp.matcher(strLine);
            if (aMatcherIp.matches()) {
                zFoundIp = true;
                // Only the first MAC seen before an IP in the same block is kept; later pairs
                // never replace it.
                if (zFoundMac && (theGoodMac == null)) {
                    theGoodMac = foundMac;
                }
            }
        } // ending while

        // Null when no block had both a MAC and an IP, including empty output.
        return theGoodMac;
    } // end of parseUnixMacAddress
}
