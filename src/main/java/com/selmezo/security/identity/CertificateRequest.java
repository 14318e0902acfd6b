/*
 * Creates RSA key pairs, PKCS#10 certificate requests and the X.509 certificates that fulfill
 * them. A request's subject holds a common-name RDN with the merchant id followed by a
 * serial-number RDN. Fulfilment verifies the request signature, reads the first attribute back as
 * the merchant id, and signs a certificate with either a CA identity's key or a key the caller
 * supplies. The overloads fill in defaults step by step: a 2048-bit key, the SHA-256 algorithm, 36
 * months, and a random 22-digit serial. Library exceptions are rethrown as
 * SecuritySystemException.
 */
package com.selmezo.security.identity;

import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.random.SecureRandom;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.PKCS10CertRequest;
import com.rsa.certj.cert.RDN;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_KeyPair;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_SecureRandom;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CertificateRequest {
	


	public static final String SIGNATURE_ALGORITHM_SHA256 = "SHA256/RSA/PKCS1Block01Pad";
	public static final String SIGNATURE_ALGORITHM_SHA1 = "SHA1/RSA/PKCS1Block01Pad";
	public static final String SIGNATURE_ALGORITHM_DEFAULT = SIGNATURE_ALGORITHM_SHA256;
	
	/**
	 * One shared generator supplies every default serial number.
	 */
	private static final java.security.SecureRandom SERIAL_RANDOM = new java.security.SecureRandom();
	
	public static CertificateRequestData generateCertificateRequest(String merchantId) throws SecuritySystemException {
		return generateCertificateRequest(merchantId,2048);
	}
	
    public static CertificateRequestData generateCertificateRequest(String merchantId, int keySize) throws SecuritySystemException {
    	return generateCertificateRequest(merchantId,keySize,SIGNATURE_ALGORITHM_DEFAULT);
    }
    
    public static CertificateRequestData generateCertificateRequest(
    		String merchantId, int keySize,String signatureAlgorithm) throws SecuritySystemException {
		return generateCertificateRequest(merchantId, keySize, signatureAlgorithm, generateSerialNumber());
    }
    
    /**
     * Returns the DER-encoded signed request together with the BER-encoded private key; the caller
     * must keep the key to use the certificate issued later.
     */
    public static CertificateRequestData generateCertificateRequest(String merchantId, int keySize,String signatureAlgorithm, String serialNumber) throws SecuritySystemException {
        
        JSAFE_SecureRandom random = null;
        
        JSAFE_PrivateKey privateKey = null;
        JSAFE_PublicKey publicKey = null;

        try { //get an instance of a RSA key pair object
              JSAFE_KeyPair keyPairGenerator = JSAFE_KeyPair.getInstance("RSA",
                                                           "Java");
                  int[] parameters =  {keySize, 0x10001};
                  
                  random = SecureRandom.getJSAFE_SecureRandom();
             
                  keyPairGenerator.generateInit(null, parameters, random);
                  keyPairGenerator.generate();
                   
                  publicKey = keyPairGenerator.getPublicKey();
                  privateKey = keyPairGenerator.getPrivateKey();
               
                  // Called only after both keys have been taken from the generator.
                  keyPairGenerator.clearSensitiveData();
                  
                  
              
        }  catch (JSAFE_InvalidParameterException jip){ 
        	throw new SecuritySystemException(jip.getMessage());
        	
           
        }  catch (JSAFE_UnimplementedException jup){
        	throw new SecuritySystemException(jup.getMessage());
        	
            
        }  catch (JSAFE_InvalidUseException jiu){
        	throw new SecuritySystemException(jiu.getMessage());
        	
           
        }
        
        // The common-name RDN is added first because both fulfil methods read the merchant id as
        // attribute 0.
        X500Name subjectName = new X500Name();
		try {
			RDN comName = new RDN();
			AttributeValueAssertion comAva = new AttributeValueAssertion(
					0,
					AttributeValueAssertion.COMMON_NAME_OID, 3072,
					merchantId);
			comName.addNameAVA(comAva);
			subjectName.addRDN(comName);
			
			RDN serNum = new RDN();
			AttributeValueAssertion serAva = new AttributeValueAssertion(
					14,
					AttributeValueAssertion.SERIAL_NUMBER_OID, 4864,
					serialNumber);
			serNum.addNameAVA(serAva);
			subjectName.addRDN(serNum);
		} catch (NameException ne) {
			
			throw new SecuritySystemException(ne.getMessage());
		}
		

        PKCS10CertRequest request = new PKCS10CertRequest();
        byte[] certificateRequest = null;
        byte[] privateKeyBER = null;
        try{
        	request.setSubjectName(subjectName);
        	request.setSubjectPublicKey(publicKey);
        	
        	// The request is signed with its own private key, which is what verifySignature checks
        	// when the request is fulfilled.
        	request.signCertRequest(signatureAlgorithm, "Java", privateKey, random);
        	
        	// getDERLen sizes the buffer exactly, and getDEREncoding then fills it.
        	certificateRequest = new byte[request.getDERLen(0)];
        	
        	request.getDEREncoding(certificateRequest, 0, 0);
        	privateKeyBER = privateKey.getKeyData("RSAPrivateKeyBER")[0];
        }catch (CertificateException cex){
        	throw new SecuritySystemException(cex.getMessage());
        } catch (JSAFE_UnimplementedException jui){
        	throw new SecuritySystemException(jui.getMessage());
        }
        
        
        
        return new CertificateRequestData(certificateRequest, privateKeyBER);
         
        

    }
    
    /**
     * Issues a certificate valid for 36 months.
     */
    public static Identity fulfillCertificateRequest(byte[] requestData, Identity caId) throws SecuritySystemException {
    	return fulfillCertificateRequest(requestData, caId, 36);
    }
    
    public static Identity fulfillCertificateRequest(byte[] requestData, Identity caId,int expMonths) throws SecuritySystemException {
    	return fulfillCertificateRequest(requestData, caId, expMonths,SIGNATURE_ALGORITHM_DEFAULT,generateSerialNumber());
    }
    
    public static Identity fulfillCertificateRequest(byte[] requestData, Identity caId,int expMonths, String signatureAlgorithm, String serialNumber) throws SecuritySystemException 
    {
		JSAFE_SecureRandom random = null;
        X509Certificate certificate = null;
        JSAFE_PublicKey subjectPublicKey = null;
        PKCS10CertRequest certRequest = null;
        X509Certificate caCert = null;
        JSAFE_PrivateKey caPrivateKey = null;
        byte[] certificateData = null;
		String merchantId = null;
		X500Name subjectName = null;
		AttributeValueAssertion comAva = null;
        
        try {
			//Now get the sequences and objects embedded in the certificate request
    		certRequest = new PKCS10CertRequest(requestData,0, 0);
    		// only a request signed with its own key is fulfilled
    		if (!certRequest.verifySignature()) {
    			throw new SecuritySystemException("The certificate request's signature does not verify.");
    		}
    		
    		//Get the distinguished name 
			
			subjectName = certRequest.getSubjectName();
            
			//Now get the public key 
            subjectPublicKey = certRequest.getSubjectPublicKey("Java");  
            		
            
            
            
            
            comAva = subjectName.getAttribute( 0 );
            merchantId = comAva.getStringAttribute();
            // Any serial-number RDN from the request is replaced by one holding the issuing
            // serial, so the subject and the certificate serial carry the same digits.
            removeSerialNumber(subjectName);
            
            RDN serNum = new RDN();
        	AttributeValueAssertion serAva = new AttributeValueAssertion(
				14,
				AttributeValueAssertion.SERIAL_NUMBER_OID, 4864, serialNumber );
        	serNum.addNameAVA(serAva);
			subjectName.addRDN(serNum);
			
            //Get the certificate for the CA
			caCert = new X509Certificate(caId.getCertificate(),0, 0);
			caPrivateKey = JSAFE_PrivateKey.getInstance(caId.getPrivateKey(),0,"Java");
       
            //Set up the certificate	
            certificate = new X509Certificate();
      
            // The encoded version value 2 denotes an X.509 v3 certificate.
            certificate.setVersion(2);
            // The serial is stored as the bytes of the string itself, so a 22-digit serial yields
            // 22 bytes.
            certificate.setSerialNumber(serialNumber.getBytes(),0,serialNumber.length());
                
			
			
        } catch (JSAFE_UnimplementedException jue) {
        	throw new SecuritySystemException(jue.getMessage(),jue);
        } catch (CertificateException ce){
        	throw new SecuritySystemException(ce.getMessage(),ce);
        }  catch (NameException ne){
        	throw new SecuritySystemException(ne.getMessage(),ne);
		}
        
            
		      
		//Now set the issuer name          
        X500Name issuerName = caCert.getSubjectName();
		
		
		//Now get the random number generator to pass to the sign method
		random = SecureRandom.getJSAFE_SecureRandom();
   
		//Set the time validity period  
		GregorianCalendar cal = new GregorianCalendar();
		Date notBefore = cal.getTime();
		// The lenient calendar rolls excess months into years; for example, from June, adding 36
		// months gives June three years later.
		cal.set( Calendar.MONTH, expMonths + cal.get(Calendar.MONTH ) );
		Date notAfter = cal.getTime();
          
		//Now set the rest of the certificate information and sign the certificate
        try {
			certificate.setValidity(notBefore, notAfter);
			certificate.setIssuerName(issuerName);
			certificate.setSubjectName(subjectName);
			certificate.setSubjectPublicKey(subjectPublicKey);
			
			certificate.signCertificate(signatureAlgorithm, "Java", caPrivateKey, random);
			
			//Get the certificates data in the DER format
			certificateData = new byte[certificate.getDERLen(0)];
			certificate.getDEREncoding( certificateData, 0, 0 );
			
        } catch (CertificateException ce){
          	throw new SecuritySystemException(ce.getMessage(),ce);
        } 
		
		return new Identity(merchantId, certificateData);
    }
    
    /**
     * Iterates from the last RDN to the first, so removing one does not shift the indices still to
     * be visited. A NameException is only printed, and the name is left as far as it got.
     */
    private static void removeSerialNumber(X500Name subjectName) {
		try {
			for (int i = subjectName.getRDNCount()-1; i >= 0 ; i--) {
				RDN rdn = subjectName.getRDN(i);
				if (rdn.getAttribute(14) != null) {
					subjectName.removeRDN(i);
				}
			}
		} catch (NameException e) {
			e.printStackTrace();
		}
	}

	public static Identity fulfillSelfSignedCertificateRequest(byte[] requestData, byte[] privateKey) throws SecuritySystemException {
    	return fulfillSelfSignedCertificateRequest(requestData, privateKey,SIGNATURE_ALGORITHM_DEFAULT);
    }
    
    public static Identity fulfillSelfSignedCertificateRequest(byte[] requestData, byte[] privateKey, String signatureAlgorithm) throws SecuritySystemException {
		return fulfillSelfSignedCertificateRequest(requestData, privateKey, signatureAlgorithm, generateSerialNumber());
    }
    
    /**
     * Self-signed: the issuer is the request's own subject, and the certificate is signed with the
     * given private key. Unlike the CA path, the subject's serial-number RDN is kept as it is.
     */
    public static Identity fulfillSelfSignedCertificateRequest(byte[] requestData, byte[] privateKey, String signatureAlgorithm, String serialNumber) throws SecuritySystemException 
    {
		
		
		JSAFE_SecureRandom random = null;
        X509Certificate certificate = null;
        JSAFE_PublicKey subjectPublicKey = null;
        PKCS10CertRequest certRequest = null;
        JSAFE_PrivateKey caPrivateKey = null;
        byte[] certificateData = null;
		String merchantId = null;
		X500Name subjectName = null;
		AttributeValueAssertion comAva = null;
        
        try {
			//Now get the sequences and objects embedded in the certificate request
    		certRequest = new PKCS10CertRequest(requestData,0, 0);
    		// only a request signed with its own key is fulfilled
    		if (!certRequest.verifySignature()) {
    			throw new SecuritySystemException("The certificate request's signature does not verify.");
    		}
    		
    		//Get the distinguished name 
			
			subjectName = certRequest.getSubjectName();
            
			//Now get the public key 
            subjectPublicKey = certRequest.getSubjectPublicKey("Java");  
            		
           
            
            
            comAva = subjectName.getAttribute( 0 );
            merchantId = comAva.getStringAttribute();
       
            
			caPrivateKey = JSAFE_PrivateKey.getInstance(privateKey,0,"Java");
       
            //Set up the certificate	
            certificate = new X509Certificate();
      
            certificate.setVersion(2);
                
			
        } catch (JSAFE_UnimplementedException jue) {
        	throw new SecuritySystemException(jue.getMessage());
        	
        } catch (CertificateException ce){
        	throw new SecuritySystemException(ce.getMessage());
        	
        }  catch (NameException ne){
        	throw new SecuritySystemException(ne.getMessage());
		}
        
		//Now get the random number generator to pass to the sign method
		random = SecureRandom.getJSAFE_SecureRandom();
		
		certificate.setSerialNumber(serialNumber.getBytes(),0,serialNumber.length());
   
		//Set the time validity period  
		GregorianCalendar cal = new GregorianCalendar();
		Date notBefore = cal.getTime();
		// Validity here is fixed at three years, unlike the CA path, which takes a month count.
		cal.set( Calendar.YEAR, 3 + cal.get(Calendar. YEAR ) );
		Date notAfter = cal.getTime();         
		
		//Now set the rest of the certificate information and sign the certificate
        try {
			certificate.setValidity(notBefore, notAfter);
			certificate.setIssuerName(subjectName);
			certificate.setSubjectName(subjectName);
			certificate.setSubjectPublicKey(subjectPublicKey);
			
			certificate.signCertificate(signatureAlgorithm, "Java", caPrivateKey, random);
			
			//Get the certificates data in the DER format
			certificateData = new byte[certificate.getDERLen(0)];
			certificate.getDEREncoding( certificateData, 0, 0 );
			
        } catch (CertificateException ce){
          	throw new SecuritySystemException(ce.getMessage());
        } 
		
		return new Identity(merchantId, certificateData);
    }
    
    /**
     * 73 random bits give a decimal string of up to 22 digits, which is left-padded with zeros;
     * for example, "12345" becomes 17 zeros followed by 12345.
     */
    private static String generateSerialNumber() throws SecuritySystemException   {

        // Serial number = 22 random decimal digits
        BigInteger value = new BigInteger(73, SERIAL_RANDOM);
        String serial = value.toString();
        if (serial.length() < 22) {
        	serial = "0000000000000000000000".substring(serial.length()) + serial;
        }
        if (serial.length() > 22) {
        	serial = serial.substring(serial.length() - 22, serial.length());
        }

     	return serial;
    }
}
