package com.selmezo.security.symmetric.ingrian;

import com.selmezo.security.DecryptionVO;
import com.selmezo.security.EncryptionVO;
import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.exception.SymmetricKeyDataException;
import com.selmezo.security.util.Base64;
import com.ingrian.security.nae.NAEException;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PaddingException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/** This class is responsible for encryption and decryption of data using a symmetric key.
 * Encryption and decryption are first attempted through the Ingrian provider. If the Ingrian
 * call fails and the key carries local secret key and IV bytes, the operation falls back to
 * a local AES implementation (fail-safe).
 * Encrypted values in CBC mode are Base64 encoded and prefixed with {CBC}; values without
 * the prefix are treated as ECB encrypted.
 */
public class IngrianSymmetric {

  private static final String UTF_8 = "UTF-8";

  private static final String ENCRYPTION_PREFIX = "{CBC}";

  // List of transformations we will be using.
  private static final String ECB_TRANSFORMATION = "AES/ECB/PKCS5Padding";

  // This transformation is used for every encryption.
  private static final String CBC_TRANSFORMATION = "AES/CBC/PKCS5Padding";

  private static final String PROVIDER = "IngrianProvider";

  private static final String JAVAPROVIEOR = "Java";
  
  private static final int N_THREADS = 4;

  /** This convenience method uses the default platform encoding scheme to encrypt the 
   * incoming cleartext parameter using the specified Ingrian key after converting the incoming 
   * cleartext to a byte array.
   * 
   * @param data -- Cleartext that has to be encrypted.
   * @param key -- The Ingrian key with which to encrypt the data.
   * @return A encrypted string base64 encoded.
   * @throws SecuritySystemException -- Any Security exception will be loaded and exception will be thrown under SecuritySystemException.
   * @throws SymmetricKeyDataException -- Key related errors to set SymmetricKeyDataException will be thrown by the method
   */
  public static String encrypt(String data, IngrianKey key)
    throws SecuritySystemException, SymmetricKeyDataException {
    try {
      // Data will be converted using the default platform encoding scheme.
      byte[] encBytes = encrypt(data.getBytes(), key);
      // Append the encryption prefix for all encrypted values.
      return ENCRYPTION_PREFIX
             + Base64.base64EncodeStringNoNewline(encBytes);
    } catch (Base64InstantiationException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64EncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }

  /**
   * This method is exactly same as earlier, only difference is that it will use charset parameter instead of
   * the default platform encoding
   */
  public static String encrypt(String data, String charset, IngrianKey key)
  throws SecuritySystemException, SymmetricKeyDataException {
    try {
      // Data will be converted using the given charset.
      byte[] encBytes = encrypt(data.getBytes(charset), key);
      // Append the encryption prefix for all encrypted values.
      return ENCRYPTION_PREFIX
             + Base64.base64EncodeStringNoNewline(encBytes);
    } catch (Base64InstantiationException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64EncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }

  /**
   * @param encryptionVOList List Of EncryptionVO
   * @throws SecuritySystemException If Encryption fails 
   * @throws SymmetricKeyDataException If Encryption fails
   * @return EncryptionVO List after Encryption
   */
  public static List<EncryptionVO> encrypt(List<EncryptionVO> encryptionVOList)
    throws SecuritySystemException, SymmetricKeyDataException {
    //If list is empty no point in going further
    if (encryptionVOList == null || encryptionVOList.isEmpty()) {
      return encryptionVOList;
    }

    List<EncryptionVO> listEncryptionVO = new ArrayList<EncryptionVO>(encryptionVOList.size());
    ExecutorService threadPool = Executors.newFixedThreadPool(N_THREADS);
    CompletionService<EncryptionVO> pool = new ExecutorCompletionService<EncryptionVO>(threadPool);
    try {
      //Submit list of available tasks
      for (EncryptionVO encryptionVO : encryptionVOList) {
        pool.submit(new EncryptionTask(encryptionVO));
      }
      //Collect the results in completion order until all submitted
      //tasks are completed
      for (int i = 0; i < encryptionVOList.size(); i++) {
        EncryptionVO encryptionVO = pool.take().get();
        //add to the return List 
        listEncryptionVO.add(encryptionVO);
      }
    } catch (Exception e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } finally {
      threadPool.shutdown();
    }
    return listEncryptionVO;
  }
  
  /** This method is used failSafeEncrypt.
   * @param encryptionVOList List of EncryptionVO
   * @throws SecuritySystemException If Encryption fails 
   * @throws SymmetricKeyDataException If Encryption fails
   * @return the encrypted List of EncryptionVO
   */
  public static List<EncryptionVO> failSafeEncrypt(List<EncryptionVO> encryptionVOList)
    throws SecuritySystemException, SymmetricKeyDataException {
    //If list is empty no point in going further
    if (encryptionVOList == null || encryptionVOList.isEmpty()) {
      return encryptionVOList;
    }

    List<EncryptionVO> listEncryptionVO = new ArrayList<EncryptionVO>(encryptionVOList.size());
    ExecutorService threadPool = Executors.newFixedThreadPool(N_THREADS);
    CompletionService<EncryptionVO> pool = new ExecutorCompletionService<EncryptionVO>(threadPool);
    try {
      //Submit list of available tasks
      for (EncryptionVO encryptionVO : encryptionVOList) {
        pool.submit(new FailSafeEncryptionTask(encryptionVO));
      }
      //Collect the results in completion order until all submitted
      //tasks are completed
      for (int i = 0; i < encryptionVOList.size(); i++) {
        EncryptionVO encryptionVO = pool.take().get();
        //add to the return List 
        listEncryptionVO.add(encryptionVO);
      }
    } catch (Exception e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } finally {
      threadPool.shutdown();
    }
    return listEncryptionVO;
  }

  private static final class EncryptionTask implements Callable<EncryptionVO> {
    EncryptionVO encryptionVO;
    
    private EncryptionTask(EncryptionVO encryptionVO) {
      this.encryptionVO = encryptionVO;
    }
    public EncryptionVO call() throws Exception {
      IngrianKey ingrianKey = encryptionVO.getIngrianKey();
      encryptionVO.setEncryptedValue(IngrianSymmetric.encrypt(encryptionVO.getCleartextValue(), ingrianKey));
      return encryptionVO;
    }
  }
  private static final class FailSafeEncryptionTask implements Callable<EncryptionVO> {
    EncryptionVO encryptionVO;
    private FailSafeEncryptionTask(EncryptionVO encryptionVO) {
      this.encryptionVO = encryptionVO;
    }
    public EncryptionVO call() throws Exception {
      IngrianKey ingrianKey = encryptionVO.getIngrianKey();
      encryptionVO.setEncryptedValue(IngrianSymmetric.failSafeEncrypt(encryptionVO.getCleartextValue(), ingrianKey));
      return encryptionVO;
    }
  }
  /**
   * Method to encrypt the byte array using the specified Ingrian key.
   * @param data -- byte array to be encrypted.
   * @param key -- The Ingrian IngrianKey with which to encrypt the data.
   * @return -- encrypted byte array of the cleartext parameter.
   * @throws SecuritySystemException -- Any Security exception will be loaded and exception will be thrown under SecuritySystemException.
   * @throws SymmetricKeyDataException -- Key related errors to set SymmetricKeyDataException will be thrown by the method
   * 
   */
  public static byte[] encrypt(byte[] data, IngrianKey key)
    throws SecuritySystemException, SymmetricKeyDataException {
    try {
      Cipher cipher =
        Cipher.getInstance(CBC_TRANSFORMATION, PROVIDER);
      SecureRandom random =
        SecureRandom.getInstance("IngrianRNG", PROVIDER);
      cipher.init(Cipher.ENCRYPT_MODE, key.getKey(), random);
      return cipher.doFinal(data);
    } catch (NAEException ex) {
      key.logErrorMessage(
          "Ingrian remote encryption failed, with exception", ex);
      if (isFailSafeEnabled(key)) {
        return failSafeEncrypt(data, key);
      }
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (InvalidKeyException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (IllegalBlockSizeException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (BadPaddingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchProviderException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchPaddingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    }
  }
  
  public static boolean isFailSafeEnabled(IngrianKey ingrianKey) {
    return (ingrianKey != null &&
        ingrianKey.getNaeSecretKeyBytes() != null &&
        ingrianKey.getNaeSecretKeyIVBytes() != null);
  }

  /** This method is used only for fail-safe option.
   * @param data clear-text data that needs to be encrypted
   * @param ingrianKey Key used for fail-safe encryption
   * @return encrypted data
   * @throws SecuritySystemException if fails to encrypt
   * @throws SymmetricKeyDataException if Key encounters an error
   */
  public static String failSafeEncrypt(String data, IngrianKey ingrianKey) throws SecuritySystemException, SymmetricKeyDataException {
    try {
      byte[] encBytes = failSafeEncrypt(data.getBytes(), ingrianKey);
      if (encBytes == null) {
        return null;
      }
      // Append the encryption prefix for all encrypted values.
      return ENCRYPTION_PREFIX
                   + Base64.base64EncodeStringNoNewline(encBytes);
    } catch (Base64InstantiationException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64EncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }

  /** This method is used only for fail-safe option.
   * @param data clear-text data that needs to be encrypted
   * @param charset character set used for fail-safe encryption
   * @param ingrianKey Key used for fail-safe encryption
   * @return encrypted data
   * @throws SecuritySystemException if fails to encrypt
   * @throws SymmetricKeyDataException if Key encounters an error
   */
  public static String failSafeEncrypt(String data, String charset, IngrianKey ingrianKey) throws SecuritySystemException, SymmetricKeyDataException {
    try {
      byte[] encBytes = failSafeEncrypt(data.getBytes(charset), ingrianKey);
      if (encBytes == null) {
        return null;
      }
      // Append the encryption prefix for all encrypted values.
      return ENCRYPTION_PREFIX
                   + Base64.base64EncodeStringNoNewline(encBytes);
    } catch (UnsupportedEncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64InstantiationException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64EncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }

  /**
   * Method to encrypt the data using Java only.
   * @param data clear-text bytes to be encrypted
   * @param ingrianKey key holding the local secret key and IV bytes
   * @return encrypted bytes, or null if data or key material is missing
   * @throws SecuritySystemException if fails to encrypt
   * @throws SymmetricKeyDataException if Key encounters an error
   */
  public static byte[] failSafeEncrypt(byte[] data, IngrianKey ingrianKey)
  throws SecuritySystemException, SymmetricKeyDataException {
    JSAFE_SymmetricCipher rsaAESCipher = null;
    JSAFE_SecretKey rsaAESKey = null;
    if (data == null || ingrianKey == null ||
        ingrianKey.getNaeSecretKeyBytes() == null ||
        ingrianKey.getNaeSecretKeyIVBytes() == null) {
      return null;
    }
    try {
      rsaAESCipher =
          JSAFE_SymmetricCipher.getInstance(CBC_TRANSFORMATION,
              JAVAPROVIEOR);
      rsaAESKey = rsaAESCipher.getBlankKey();
      rsaAESKey.setSecretKeyData(ingrianKey.getNaeSecretKeyBytes(), 0,
          ingrianKey.getNaeSecretKeyBytes().length);
      rsaAESCipher.encryptInit(rsaAESKey);
      rsaAESCipher.setIV(ingrianKey.getNaeSecretKeyIVBytes(), 0, 16);
      byte[] encryptedBytes =
          new byte[rsaAESCipher.getOutputBufferSize(data.length)];
      int encryptOutputLen =
          rsaAESCipher.encryptUpdate(data, 0, data.length, encryptedBytes,
              0);
      encryptOutputLen +=
          rsaAESCipher.encryptFinal(encryptedBytes, encryptOutputLen);
      return Base64.subArray(encryptedBytes, encryptOutputLen);
    } catch (JSAFE_UnimplementedException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_InvalidParameterException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_InvalidUseException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_IVException e) {
      throw new SymmetricKeyDataException(e.getMessage(), e);
    } catch (JSAFE_InvalidKeyException e) {
      throw new SymmetricKeyDataException(e.getMessage(), e);
    } catch (JSAFE_InputException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_PaddingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } finally {
      if (rsaAESCipher != null) {
        rsaAESCipher.clearSensitiveData();
      }
      if (rsaAESKey != null) {
        rsaAESKey.clearSensitiveData();
      }
    }
  }

  /**  This method is used only for fail-safe option.
   * @param data encrypted data
   * @param ingrianKey key used for encryption
   * @return decrypted data
   * @throws SecuritySystemException if fails to decrypt
   * @throws SymmetricKeyDataException if Key encounters an error
   */
  public static String failSafeDecrypt(String data, IngrianKey ingrianKey) throws SecuritySystemException, SymmetricKeyDataException {
    byte[] decBytes;
    //First Check if it is of type CBC
    if (data != null && data.startsWith(ENCRYPTION_PREFIX)) {
      data = data.substring(ENCRYPTION_PREFIX.length());
      try {
        //Then Decrypt Using CBC and return it
        byte[] dataBytes = Base64.base64Decode(data);
        decBytes = failSafeDecrypt(dataBytes, ingrianKey, CBC_TRANSFORMATION);
        if (decBytes == null) {
          return null;
        }
        return new String(decBytes);
      } catch (Base64DecodingException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      } catch (Base64InstantiationException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      }
    }
    //Try Decryption using ECB
    try {
      byte[] dataBytes = Base64.base64Decode(data);
      decBytes = failSafeDecrypt(dataBytes, ingrianKey, ECB_TRANSFORMATION);
      if (decBytes == null) {
        return null;
      }
      return new String(decBytes);
    } catch (Base64DecodingException e) {
      //Finally Fail 
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64InstantiationException e) {
      //Finally fail
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }

  /**
   * This method is used only for fail-safe option.
   * @param data encrypted data
   * @param charset character set used for fail-safe decryption
   * @param ingrianKey key used for encryption
   * @return decrypted data
   * @throws SecuritySystemException if fails to decrypt
   * @throws SymmetricKeyDataException if Key encounters an error
   */
  public static String failSafeDecrypt(String data, String charset, IngrianKey ingrianKey) throws SecuritySystemException, SymmetricKeyDataException {
    byte[] decBytes;
    if (data != null && data.startsWith(ENCRYPTION_PREFIX)) {
      data = data.substring(ENCRYPTION_PREFIX.length());
      try {
        //Then Decrypt Using CBC and return it
        byte[] dataBytes = Base64.base64Decode(data);
        decBytes = failSafeDecrypt(dataBytes, ingrianKey, CBC_TRANSFORMATION);
        if (decBytes == null) {
          return null;
        }
        //Finally return on CBC
        return new String(decBytes, charset);
      } catch (Base64DecodingException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      } catch (Base64InstantiationException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      } catch (UnsupportedEncodingException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      }
    }
    //Try Decryption using ECB
    try {
      byte[] dataBytes = Base64.base64Decode(data);
      decBytes = failSafeDecrypt(dataBytes, ingrianKey, ECB_TRANSFORMATION);
      if (decBytes == null) {
        return null;
      }
      //Finally return on ECB
      return new String(decBytes, charset);
    } catch (Base64DecodingException e) {
      //No other option Finally throw exception
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (Base64InstantiationException e) {
      //No other option Finally throw exception
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (UnsupportedEncodingException e) {
      //No other option Finally throw exception
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }


  /**
   * Method to decrypt the byte array using the fail-safe option, first in CBC and then in ECB mode
   * @param data encrypted data
   * @param ingrianKey key used for encryption
   * @return decrypted data array
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  public static byte[] failSafeDecrypt(byte[] data, IngrianKey ingrianKey) throws SecuritySystemException, SymmetricKeyDataException {
    //First assume decryption follwing the CBC
    try {
      return failSafeDecrypt(data, ingrianKey, CBC_TRANSFORMATION);
    } catch (Exception ex) {
      //Finally try an ECB decryption
      try {
        return failSafeDecrypt(data, ingrianKey, ECB_TRANSFORMATION);
      } catch (Exception e) {
        //No other option Finally throw exception
        throw new SecuritySystemException(e.getMessage(), e);
      }
    }
  }

  /**
   * @param data
   * @param ingrianKey
   * @param transformation
   * @return decyrpted data Byte array
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  private static byte[] failSafeDecrypt(byte[] data, IngrianKey ingrianKey,
  String transformation) throws SecuritySystemException, SymmetricKeyDataException {
    JSAFE_SymmetricCipher rsaAESCipher = null;
    JSAFE_SecretKey rsaAESKey = null;
    if (data == null || ingrianKey == null ||
        ingrianKey.getNaeSecretKeyBytes() == null ||
        ingrianKey.getNaeSecretKeyIVBytes() == null) {
      return null;
    }
    try {
      rsaAESCipher =
        JSAFE_SymmetricCipher.getInstance(transformation, JAVAPROVIEOR);
      rsaAESKey = rsaAESCipher.getBlankKey();
      rsaAESKey.setSecretKeyData(ingrianKey.getNaeSecretKeyBytes(), 0,
        ingrianKey.getNaeSecretKeyBytes().length);
      rsaAESCipher.decryptInit(rsaAESKey);
      //Only if it is CBC transformation set the IV
      if (CBC_TRANSFORMATION.equals(transformation)){
        rsaAESCipher.setIV(ingrianKey.getNaeSecretKeyIVBytes(), 0, 16);
      }
      byte[] decryptedBytes =
        new byte[rsaAESCipher.getOutputBufferSize(data.length)];
      int decryptOutputLen =
        rsaAESCipher.decryptUpdate(data, 0, data.length, decryptedBytes, 0);
      decryptOutputLen +=
        rsaAESCipher.decryptFinal(decryptedBytes, decryptOutputLen);
      return Base64.subArray(decryptedBytes, decryptOutputLen);
    } catch (JSAFE_UnimplementedException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_InvalidParameterException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_InvalidUseException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_IVException e) {
      throw new SymmetricKeyDataException(e.getMessage(), e);
    } catch (JSAFE_InvalidKeyException e) {
      throw new SymmetricKeyDataException(e.getMessage(), e);
    } catch (JSAFE_InputException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } catch (JSAFE_PaddingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    } finally {
      //Clear the cipher
      if (rsaAESCipher != null) {
        rsaAESCipher.clearSensitiveData();
      }
      //Clear the key too
      if (rsaAESKey != null) {
        rsaAESKey.clearSensitiveData();
      }
    }
  }
  /**
   * Method to Decrypt the Incoming List
   * @param decryptionVOList
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   * @return
   */
  public static List<DecryptionVO> decrypt(List<DecryptionVO> decryptionVOList)
    throws SecuritySystemException, SymmetricKeyDataException {
    //Abort in case list is null or empty
    if (decryptionVOList == null || decryptionVOList.isEmpty()) {
      return decryptionVOList;
    }
    List<DecryptionVO> listDecryptionVO = new ArrayList<DecryptionVO>(decryptionVOList.size());
    ExecutorService threadPool = Executors.newFixedThreadPool(N_THREADS);
    CompletionService<DecryptionVO> pool = new ExecutorCompletionService<DecryptionVO>(threadPool);
    try {
      //First submit the list of tasks.
      for (DecryptionVO encryptionVO : decryptionVOList) {
        pool.submit(new DecryptionTask(encryptionVO));
      }
      //Take the completed tasks in completion order
      for (int i = 0; i < decryptionVOList.size(); i++) {
        DecryptionVO decryptionVO = pool.take().get();
        //Store it back to this list
        listDecryptionVO.add(decryptionVO);
      }
    } catch (Exception e) {
      throw new SecuritySystemException(e.getMessage());
    } finally {
      //Shut down all threads before exiting this method
      threadPool.shutdown();
    }
    return listDecryptionVO;
  }

  /**
   * @param decryptionVOList
   * @return List of Decrypted VO's using Fail Safe decryption
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  public static List<DecryptionVO> failSafeDecrypt(List<DecryptionVO> decryptionVOList)
    throws SecuritySystemException, SymmetricKeyDataException {
    //Abort in case list is null or empty
    if (decryptionVOList == null || decryptionVOList.isEmpty()) {
      return decryptionVOList;
    }
    List<DecryptionVO> listDecryptionVO = new ArrayList<DecryptionVO>(decryptionVOList.size());
    ExecutorService threadPool = Executors.newFixedThreadPool(N_THREADS);
    CompletionService<DecryptionVO> pool = new ExecutorCompletionService<DecryptionVO>(threadPool);

    try {
      //First submit the list of tasks.
      for (DecryptionVO encryptionVO : decryptionVOList) {
        pool.submit(new FailSafeDecryptionTask(encryptionVO));
      }
      //Take the completed tasks in completion order
      for (int i = 0; i < decryptionVOList.size(); i++) {
        DecryptionVO decryptionVO = pool.take().get();
        //Store it back to this list
        listDecryptionVO.add(decryptionVO);
      }
    } catch (Exception e) {
      throw new SecuritySystemException(e.getMessage());
    } finally {
      //Shut down all threads before exiting this method
      threadPool.shutdown();
    }
    return listDecryptionVO;
  }

  /** This method will decrypt data based on the Ingrian key if the incoming data starts with the expected format.
   * If it does not then we default to old method of using ECB mode to decrypt.
   * @param data  -- Encrypted data, to be decrypted.
   * @param key -- The Ingrian IngrianKey with which to decrypt the data.
   * @return The cleartext converted into string.
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  public static String decrypt(String data, IngrianKey key)
    throws SecuritySystemException, SymmetricKeyDataException {
    if (data != null && data.startsWith(ENCRYPTION_PREFIX)) {
      data = data.substring(ENCRYPTION_PREFIX.length());
      try {
        byte[] dataBytes = Base64.base64Decode(data);
        byte[] decBytes = decrypt(dataBytes, key, CBC_TRANSFORMATION);
        return new String(decBytes);
      } catch (Base64InstantiationException ex) {
        throw new SecuritySystemException(ex.getMessage(), ex);
      } catch (Base64DecodingException ex) {
        throw new SecuritySystemException(ex.getMessage(), ex);
      }
    }
    try {
      byte[] dataBytes = Base64.base64Decode(data);
      byte[] decBytes = decrypt(dataBytes, key, ECB_TRANSFORMATION);
      return new String(decBytes);
    } catch (Base64InstantiationException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (Base64DecodingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    }

  }

  /** This method will decrypt data based on the Ingrian IngrianKey 
   * if the incoming data starts with the expected prefix.
   * If it does not then we default to old method of using ECB mode to decrypt.
   * @param data -- encrypted data to be decrypted
   * @param charset -- character set used for decrypting
   * @param key -- The Ingrian IngrianKey with which to decrypt the data
   * @return
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  public static String decrypt(String data, String charset, IngrianKey key)
    throws SecuritySystemException, SymmetricKeyDataException {
    if (data != null && data.startsWith(ENCRYPTION_PREFIX)) {
      data = data.substring(ENCRYPTION_PREFIX.length());
      try {
        byte[] dataBytes = Base64.base64Decode(data);
        byte[] decBytes = decrypt(dataBytes, key, CBC_TRANSFORMATION);
        return new String(decBytes, charset);
      } catch (Base64InstantiationException ex) {
        throw new SecuritySystemException(ex.getMessage(), ex);
      } catch (Base64DecodingException ex) {
        throw new SecuritySystemException(ex.getMessage(), ex);
      }catch (UnsupportedEncodingException e) {
        throw new SecuritySystemException(e.getMessage(), e);
      }
    }
    try {
      byte[] dataBytes = Base64.base64Decode(data);
      byte[] decBytes = decrypt(dataBytes, key, ECB_TRANSFORMATION);
      return new String(decBytes, charset);
    } catch (Base64InstantiationException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (Base64DecodingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (UnsupportedEncodingException e) {
      throw new SecuritySystemException(e.getMessage(), e);
    }
  }
    

  /** Convenience method for decrypt
   * @param data -- encrypted data to be decrypted
   * @param key -- The Ingrian IngrianKey with which to decrypt the data
   * @param transformation -- An AES transformation, such as "AES/ECB/PKCS5padding". 
   * Set the transformation to another value such
   * as "AES/CBC/PKCS5Padding, to specify the use of Cipher-Block Chaining mode.
   * @return The byte array encoded cleartext of the incoming encrypted text.
   * @throws SecuritySystemException
   * @throws SymmetricKeyDataException
   */
  private static byte[] decrypt(byte[] data, IngrianKey key,
  String transformation)
  throws SecuritySystemException, SymmetricKeyDataException {
    try {
      Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
      SecureRandom random =
          SecureRandom.getInstance("IngrianRNG", PROVIDER);
      // Initialize the cipher for decryption
      cipher.init(Cipher.DECRYPT_MODE, key.getKey(), random);
      return cipher.doFinal(data);
    } catch (NAEException ex) {
      key.logErrorMessage(
          "Ingrian remote decryption failed, with exception", ex);
      if (isFailSafeEnabled(key)) {
        return failSafeDecrypt(data, key, transformation);
      }
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (InvalidKeyException ex) {
      throw new SymmetricKeyDataException(ex.getMessage(), ex);
    } catch (IllegalBlockSizeException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (BadPaddingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchProviderException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    } catch (NoSuchPaddingException ex) {
      throw new SecuritySystemException(ex.getMessage(), ex);
    }
  }

  /**
   * @param data -- encyrpted byte array
   * @param key -- Ingrian key
   * @return decrypted data
   * @throws SecuritySystemException if fail to decrypt
   * @throws SymmetricKeyDataException if encounters an Ingrian error
   */
  public static byte[] decrypt(byte[] data, IngrianKey key) throws SecuritySystemException, SymmetricKeyDataException {
    byte[] decryptedBytes = null;
    //Try Decrypt it with CBC Transformation if it fails toss it
    try {
      //First try Decypting it using CBC and if so return it
      decryptedBytes = decrypt(data, key, CBC_TRANSFORMATION);
    } catch (SecuritySystemException ex) {
      //If it failed then try with Old ECB
      decryptedBytes = decrypt(data, key, ECB_TRANSFORMATION);
    }
    //Finally return on it
    return decryptedBytes;
  }

  private static final class DecryptionTask implements Callable<DecryptionVO> {
    DecryptionVO decryptionVO;
    
    private DecryptionTask(DecryptionVO decryptionVO) {
      this.decryptionVO = decryptionVO;
    }

    public DecryptionVO call() throws Exception {
      IngrianKey ingrianKey = decryptionVO.getIngrianKey();
      decryptionVO.setCleartextValue(IngrianSymmetric.decrypt(decryptionVO.getEncryptedValue(), ingrianKey));
      return decryptionVO;
    }
  }

  private static final class FailSafeDecryptionTask implements Callable<DecryptionVO> {
    DecryptionVO decryptionVO;
    
    private FailSafeDecryptionTask(DecryptionVO decryptionVO) {
      this.decryptionVO = decryptionVO;
    }

    public DecryptionVO call() throws Exception {
      IngrianKey ingrianKey = decryptionVO.getIngrianKey();
      decryptionVO.setCleartextValue(IngrianSymmetric.failSafeDecrypt(decryptionVO.getEncryptedValue(), ingrianKey));
      return decryptionVO;
    }
  }
}
