package com.selmezo.ics.client;

import com.selmezo.ics.client.message.CertKeyException;
import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.security.exception.Base64DecodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;
import com.selmezo.security.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Responsible for loading the Identity object for sender's and server certificates.
 */
class IdentityLoader implements IdentityFetcher{

  /**
   * Supplies the fallback keys path and the default sender and server name, certificate and key,
   * used whenever the request leaves them unset.
   */
  Defaults defaults;
  
  /**
   * Maps serial number to Identity. It is filled by getSenderIdentity and getServerIdentity and
   * read by getIdentity; a later identity with the same serial replaces the earlier one.
   */
  private Hashtable cache = new Hashtable();
  
  private static final String errmsg =
    "This data must be provided in the request message " +
    "or in the default properties.";
  
  
  /**
   * @param defaults Defaults object
   */
  public IdentityLoader(Defaults defaults){
    this.defaults = defaults;
  }
  
  /**
   * Returns a previously loaded Identity from the cache.
   * @param serial Serial number of the certificate.
   */
  @Override
  public Identity getIdentity(String serial){
    // Returns null until an Identity with this serial has been cached by one of the loader
    // methods.
    Logger.debugLog(5, "get identity " + serial);
    return (Identity)cache.get(serial);
  }
  
  /**
   * <p>Returns an Identity containing the sender cert and key, using the
   * following rules:
   * <ol>
   * <li>Start with the name, certificate and private key from the default properties.</li>
   * <li>If sender_id is given, it is used as the Identity name.</li>
   * <li>For the cert and key data, try the encoded strings from the request
   * (merchant cert and merchant private key).</li>
   * <li>If those aren't set, then try the merchant cert file and merchant private key file
   * from the request.</li>
   * <li>If those aren't set, then load [sender_id].crt and [sender_id].pvt from the
   * keys path (from the request, else from the defaults).</li>
   * <li>If nothing is found, the default properties values remain.</li>
   * </ol>
   * If the Identity has a serial number, it is used as the key in the Identity cache.
   * 
   * @throws CertKeyException
   */  
  public Identity getSenderIdentity(String sender_id, ICSClientRequest request) 
    throws CertKeyException {
    
    Identity identity = new Identity();
    
    // FIRST get defaults from properties. These fields will be overridden below if there is any received
    // data, but is simpler to always specify the same set of fields from the defaults here.
    Identity defaultid = getDefaultSenderIdentity();
    if (defaultid != null) {
      identity.setName(defaultid.getName());
      identity.setCertificate(defaultid.getCertificate());
      identity.setPrivateKey(defaultid.getPrivateKey(), null);      
    }
    
    // sender_id replaces the default merchant ID and also names the [sender_id].crt and .pvt
    // files, so a null sender_id disables the keys-path lookup below.
    if (sender_id != null) {
      // set identity name to sender_id that was passed.
      identity.setName(sender_id);
    }
        

    String encodedStr = request.getMerchantCert();
    String filename = request.getMerchantCertFile();
    // A keys_path field in the request takes precedence over the default, and the same path is
    // reused for the private key.
    String keysPath = request.getField("keys_path");
    if (keysPath == null) keysPath = defaults.getKeysPath();
    // Certificate and key are resolved independently, so a request can supply an encoded
    // certificate while the key still comes from the defaults.
    byte[] senderCertData = readCertKeyBytes(encodedStr, filename, keysPath, sender_id, "crt",  "merchant certificate");
    if (senderCertData != null) {
      identity.setCertificate(senderCertData);
    } else {
      Logger.debugLog(5, "Using default properties for merchant certificate");
    }
      
      
    // now do the merchant key
    encodedStr = request.getMerchantPrivateKey();
    filename = request.getMerchantPrivateKeyFile();
    byte[] senderPrivateKeyData = readCertKeyBytes(encodedStr, filename, keysPath, sender_id, "pvt",  "merchant private key");
    if (senderPrivateKeyData != null) {
      identity.setPrivateKey(senderPrivateKeyData, null);
    } else {
      Logger.debugLog(5, "Using default properties for merchant private key");
    }
    
    
    // PUT the identity into the cache.
    if (identity != null && identity.getSerialNumber() != null) {
      // Only identities reporting a serial number are cached; the others cannot be found later
      // through getIdentity.
      cache.put(identity.getSerialNumber(), identity);
    }
 
    
    return identity;
  }
  
  
  /**
   * <p>Returns an Identity containing the server name and certificate, using the
   * following rules:
   * <ol>
   * <li>Start with the server name and certificate from the default properties.</li>
   * <li>If serverName is given, it is used as the Identity name.</li>
   * <li>For the cert data, try the encoded server cert string from the request.</li>
   * <li>If that isn't set, then try the server cert file from the request.</li>
   * <li>If that isn't set, then load [serverName].crt from the keys path
   * (from the request, else from the defaults).</li>
   * <li>If nothing is found, the default properties value remains.</li>
   * </ol>
   * If the Identity has a serial number, it is used as the key in the Identity cache.
   * 
   * @throws CertKeyException
   */  
  public Identity getServerIdentity(String serverName, ICSClientRequest request)
    throws CertKeyException {
    
    Identity identity = new Identity();
    
    // FIRST get defaults from properties. These fields will be overridden below if there is any received
    // data, but is simpler to always specify the same set of fields from the defaults here.
    Identity defaultid = getDefaultServerIdentity();
    if (defaultid != null) {
      identity.setName(defaultid.getName());
      identity.setCertificate(defaultid.getCertificate());
    }
    
    // serverName also names the [serverName].crt file, so a null serverName disables the keys-path
    // lookup.
    if (serverName != null) {
      // set identity name to server_name that was passed.
      identity.setName(serverName);
    }

    String encodedStr = request.getServerCert();
    String filename = request.getServerCertFile();
    String keysPath = request.getField("keys_path");
    if (keysPath == null) keysPath = defaults.getKeysPath();
    // Only the certificate is resolved for the server; no private key is read.
    byte[] serverCertData = readCertKeyBytes(encodedStr, filename, keysPath, serverName, "crt",  "server certificate");
    if (serverCertData != null) {
      identity.setCertificate(serverCertData);
    } else {
      Logger.debugLog(5, "Using default properties for server certificate");
    }

    // note that the server private key is never used.
    
    // PUT the identity into the cache.
    if (identity != null && identity.getSerialNumber() != null) {
      cache.put(identity.getSerialNumber(), identity);
    }
        
    return identity;
  }
  
  /**
   * Builds a default sender Identity based on the values set in the properties.
   */
  private Identity getDefaultSenderIdentity(){
    Identity senderID = new Identity();
    senderID.setName(defaults.getMerchantID());
    senderID.setCertificate(defaults.getMerchantCert());
    senderID.setPrivateKey(defaults.getMerchantPrivateKey(),null);
    return senderID;
  }
  
  /**
   * Builds a default server Identity based on the values set in the properties.
   */
  private Identity getDefaultServerIdentity(){
    Identity serverID = new Identity();
    serverID.setName(defaults.getServerName());
    serverID.setCertificate(defaults.getServerCert());
    return serverID;
  }
  
  /**
   * Validates all required fields filled in on the sender Identity.
   */
  public void validateSenderIdentity(Identity senderID) throws CertKeyException {
    // Checks run in name, certificate, key order, so the exception reports only the first missing
    // field.
    if (senderID.getName() == null){
      throw new CertKeyException("Sender name is null. " + errmsg);
    }
    if (senderID.getCertificate() == null){
      throw new CertKeyException("Sender certificate is null. " + errmsg);
    }
    if (senderID.getPrivateKey() == null){
      throw new CertKeyException("Sender private key is null. " + errmsg);
    }
  }
  
  /**
   * Validate the server Identity.
   */
  public void validateServerIdentity(Identity serverID) throws CertKeyException {
    if (serverID.getName() == null){
      throw new CertKeyException("Server name is null. " + errmsg);
    }
    if (serverID.getCertificate() == null){
      throw new CertKeyException("Server certificate is null. " + errmsg);
    }
  }


  /**
   * Returns a byte[] for the Base64-encoded string, the filename, or the file
   * name in keysPath appended with extension ext; null if none of these is available.
   */
  private byte[] readCertKeyBytes(String encodedStr, String filename, String keysPath, String name, String ext, String description) throws CertKeyException {
    // Sources are tried strictly in order: encoded string, explicit filename, then
    // keysPath/name.ext. The first non-null input wins, and a failure reading it throws rather
    // than falling through to the next source.
    byte[] bytes = null;
    try {
      if (encodedStr != null) {
        Logger.debugLog(1, "Using encoded cert/key string for " + name);
        bytes = Base64.base64Decode(encodedStr);
      }
      else if (filename != null) {
        Logger.debugLog(1, "Using filename " + filename + " for cert/key for " + name + " " + description);
        bytes = FileUtils.loadFileBytes(filename);
      }
      else if (keysPath != null && name != null) {
        // Example: keysPath "keys", name "m1" and ext "crt" give "keys/m1.crt"; the slash is added
        // even if keysPath already ends with one.
        String fn = keysPath + "/" + name;
        if (ext != null) fn = fn + "." + ext;
        Logger.debugLog(1, "Getting cert/key file for " + name + " from keysPath: " + fn);
        bytes = FileUtils.loadFileBytes(fn);
      }
    }
    catch (Base64InstantiationException e) {
      throw new CertKeyException("Base64 decoder cannot be created. " + e.getMessage());
    }
    catch (Base64DecodingException e) {
      throw new CertKeyException("Base64-encoded data for " + description + " cannot be decoded. " + e.getMessage());
    }
    catch (FileNotFoundException e) {
      throw new CertKeyException("File for " + description + " not found. " + e.getMessage());
    }
    catch (IOException e) {
      throw new CertKeyException("Cannot read data for " + description + ". " + e.getMessage());
    }
    
    // null only when none of the three inputs was given; decode and read failures throw
    // CertKeyException instead.
    return bytes;
  }
}
