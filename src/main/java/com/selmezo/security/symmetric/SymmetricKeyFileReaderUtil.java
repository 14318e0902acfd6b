package com.selmezo.security.symmetric;

import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class is used to be a wrapper to read values from the icssecurity.properties
 * file with regard to the application's symmetric encryption/decryption key and salt.
 * 
 * 
 */

public final class SymmetricKeyFileReaderUtil
{

    /**
     * property holder
     */
    private static Properties textCoderProps;

    private static final String TEXTCODER_CONFIG_NAME = "icssecurity.properties";

    private static final String TEXTCODER_KEY = "DefaultKey";

    private static final String DEFAULT_SALT = "DefaultSalt";
    // -------------------------------------------------------------------

    static
    {
        try
        {
            loadConfig();
        }
        catch (IOException exp)
        {
            throw new ExceptionInInitializerError(exp);
        }

    }

    // --------------------------------------------------------------------------

    /**
     * Private constructor to prevent instantiation of this utility class
     */
    private SymmetricKeyFileReaderUtil()
    {
    }

    /**
     * Loads the properties file from the classpath.
     */
    private static void loadConfig() throws IOException
    {
        textCoderProps = new Properties();
        try (InputStream in = SymmetricKeyFileReaderUtil.class.getClassLoader().getResourceAsStream(TEXTCODER_CONFIG_NAME)) {
            textCoderProps.load(in);
        }

    }

    /**
     * This method is used to obtain the Symmetric Key used in encrypting secret text.
     * 
     * @return The Base-64 String representation of the Symmetric Key
     */
    public static String getKey() throws IOException
    {
        return (String) textCoderProps.get(TEXTCODER_KEY);
    }

    /**
     * This method is used to obtain the Symmetric key used in encrypting secret texts.
     * There is  case sensitivity with regard to the keys supplied in 
     * the configuration properties file.
     * 
     * @return a byte array representing encryption key.
     * @throws Base64InstantiationException, Base64DecodingException, IOException
     */
    public static byte[] getKeyInBytes() throws IOException, Base64InstantiationException, Base64DecodingException
    {
        byte[] retrievedKeyInBytes = null;
        String retrievedKey = (String) textCoderProps.get(TEXTCODER_KEY);
        retrievedKeyInBytes = Base64.base64Decode(retrievedKey);
        return retrievedKeyInBytes;
    }

    /**
     * This method is used to obtain the salt used in encrypting secret text.
     * There is  case sensitivity with regard to the keys supplied in
     * the configuration properties file.
     * 
     * @return The String representation of the salt
     */
    public static String getSalt() throws IOException
    {
        return (String) textCoderProps.get(DEFAULT_SALT);
    }
}
