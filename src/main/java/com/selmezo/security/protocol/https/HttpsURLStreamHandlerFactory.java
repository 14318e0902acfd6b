package com.selmezo.security.protocol.https;

import com.selmezo.security.exception.SSLContentInstantiationException;
import com.selmezo.security.exception.SSLFactoryInstantiationException;
import com.selmezo.security.exception.SSLReadException;
import com.selmezo.security.exception.SSLServerInstantiationException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.random.RandomSeed;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.certj.pkcs12.PKCS12Exception;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.provider.db.MemoryDB;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.provider.random.DefaultRandom;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;
import com.rsa.ssl.SSLUtils;
import com.rsa.ssl.ciphers.DHE_DSS_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_DSS_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_DSS_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DHE_RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_Export_With_RC4_40_MD5;
import com.rsa.ssl.ciphers.DH_Anon_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_Anon_With_RC4_MD5;
import com.rsa.ssl.ciphers.DH_DSS_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_DSS_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_DSS_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.DH_RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_Export_With_DES_40_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_Export_With_RC2_40_CBC_MD5;
import com.rsa.ssl.ciphers.RSA_Export_With_RC4_40_MD5;
import com.rsa.ssl.ciphers.RSA_With_3DES_EDE_CBC_MD5;
import com.rsa.ssl.ciphers.RSA_With_3DES_EDE_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_With_DES_CBC_MD5;
import com.rsa.ssl.ciphers.RSA_With_DES_CBC_SHA;
import com.rsa.ssl.ciphers.RSA_With_Null_MD5;
import com.rsa.ssl.ciphers.RSA_With_Null_SHA;
import com.rsa.ssl.ciphers.RSA_With_RC2_CBC_MD5;
import com.rsa.ssl.ciphers.RSA_With_RC4_MD5;
import com.rsa.ssl.ciphers.RSA_With_RC4_SHA;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Date;
import java.util.Vector;

/**
 * This factory creates HTTPS URLStreamHandler objects
 */

public class HttpsURLStreamHandlerFactory implements URLStreamHandlerFactory 
{
	/**
	 *  The TTL value to be set for the session ID cache.
	 */
	private int maxCacheTime = 0;
	
	/**
	 * The private key object.
	 */
	private byte[] privateKey = null;
	
	/**
	 * The available cipher suites.
	 */
	private CipherSuite[] cipherSuites = new CipherSuite[] {
			new RSA_With_3DES_EDE_CBC_SHA(),
			new DHE_RSA_With_3DES_EDE_CBC_SHA(),
			new DHE_DSS_With_3DES_EDE_CBC_SHA(),
			new DH_RSA_With_3DES_EDE_CBC_SHA(),
			new DH_DSS_With_3DES_EDE_CBC_SHA()
	};
	
	/**
	 *  Certificate object.
	 */
	private X509Certificate[] certificate = new X509Certificate[1];
	
	/**
	 * The ssl parameter object.
	 */
	SSLParams sslParams = null;
	
	/**
	 * The versions of ssl which this object should use.
	 */
	private int[] versions = new int[] {
										769	
										};

	/**
	 *  A boolean indicating whether debug messages are to be logged.
	 *	true : debug messages can be logged.
	 *	false : debug messages should not be logged.											
	 */
	private boolean debug = false;
	
	/**
	 * The seed to be used.
	 */
	private byte[] seed = null;	
	
	/**
	 * Create an instance of HttpsURLStreamHandlerFactory with default values.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred while creating a https factory.
	 */
	public HttpsURLStreamHandlerFactory() throws SSLFactoryInstantiationException
	{
		try
       	{
	        sslParams = new SSLParams();
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to create SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error instantiating SSL Params. " );
		}
		
		setVersions( versions );
		setMaxCacheTime( maxCacheTime );
		setCipherSuites( cipherSuites );
		
	}
	
	/**
	 * Create an instance of HttpsURLStreamHandlerFactory with values provided.
	 * 
	 * @param keyFile 				The keyFile name.
	 * @param pwd 					The password to access the keystore file.
	 * @exception SecuritySystemException An error occurred in making the key file name a URL.
	 * @exception SSLFactoryInstantiationException An error occurred while creating a https factory.
	 * @exception SSLContentInstantiationException An error occurred in the call to getInstance.
	 * @exception SSLReadException An error occurred while reading the key file.
	 * @exception SSLServerInstantiationException Error occurred when adding the certificate chain and the private key secure object to the parameters.	 
	 */
	public HttpsURLStreamHandlerFactory( String keyFile,
														String pwd )
							throws SSLServerInstantiationException,
										SecuritySystemException,
										SSLContentInstantiationException,
										SSLReadException,
										SSLFactoryInstantiationException

	{
	    URL keyUrl = null;
	    
	    try
       	{
	        sslParams = new SSLParams();
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to create SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error instantiating SSL Params. " );
		}

		setVersions( versions );
		setMaxCacheTime( maxCacheTime );
		setCipherSuites( cipherSuites );
		
		try
		{
		    keyUrl = new File( keyFile ).toURI().toURL();
		}
		catch(MalformedURLException malformedUrlException)
		{
		    SecurityBaseException.stackTraceLog( malformedUrlException );
		    SecurityBaseException.debugLog(2, " Unable to form url from the given file name. ");
		    throw new SecuritySystemException( " Error creating url from filename. " );
		}
		
		loadKeyData( keyUrl , pwd );
	}
	
	/**
	 * Create an instance of HttpsURLStreamHandlerFactory with values provided.
	 * 
	 * @param CACertFilePath The path of the CA certificate file.
	 * @param certificateFilePath The path of the certificate file which is obtained from the 
	 * Certificate authority.
	 * @param privateKeyFilePath The path of the private key file.
	 * @param pwd The password used when the private key file was generated.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred while creating a https factory.
	 */
	public HttpsURLStreamHandlerFactory(String CACertFilePath,
															String certificateFilePath,
															String privateKeyFilePath,
															String pwd )
															throws SSLFactoryInstantiationException
									
	{
		try
       	{
	        sslParams = new SSLParams();
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to create SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error instantiating SSL Params. " );
		}

		setVersions( versions );
		setMaxCacheTime( maxCacheTime );
		setCipherSuites( cipherSuites );
		
		if( CACertFilePath != null )
		{
		    addCACertificate( CACertFilePath );
		}
		
		if( certificateFilePath != null )
		{
			setCertificate( certificateFilePath );
		}
		
		if( privateKeyFilePath != null )
		{
			setPrivateKey( privateKeyFilePath );
			addKeys( pwd.toCharArray() );
		}
	}
	
	/**
	 * Create an instance of HttpsURLStreamHandlerFactory with values provided.
	 * 
	 * @param caCertData The CA certificate file as an InputStream.
	 * @param certData The certificate file as an InputStream.
	 * @param privateKeyData The private Key file as InputStream.
	 * @param pwd The password used when the private key file was generated.
	 * @param dummy Unused; differentiates this from the constructor above.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred while creating a https factory.
	 */
	public HttpsURLStreamHandlerFactory( InputStream caCertData,
														InputStream certData,
														InputStream privateKeyData,
	                                                    String pwd,String dummy )
	                                                    throws SSLFactoryInstantiationException
	
	{
		try
       	{
	        sslParams = new SSLParams();
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to create SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error instantiating SSL Params. " );
		}

		setVersions( versions );
		setMaxCacheTime( maxCacheTime );
		setCipherSuites( cipherSuites );
		
		if( caCertData != null )
		{
		    addCACertificate( caCertData );
		}
		
		if( certData != null )
		{
			setCertificate( certData );
		}
		
		if( privateKeyData != null )
		{
			setPrivateKey( privateKeyData );
			addKeys( pwd.toCharArray() );
		}

	}
	
	/**
	 * Create an instance of HttpsURLStreamHandlerFactory with values provided.
	 * @param versions The versions of SSL which this object can use.
	 * @param cacheTime The TTL value for the session ID cache.
	 * @param cipherSuites The cipher suites which this object can use.
	 * @param CACertFilePath The path of the CA certificate file.
	 * @param certificateFilePath The path of the certificate file which is obtained from the 
	 * Certificate authority.
	 * @param privateKeyFilePath The path of the private key file.
	 * @param pwd The password used when the private key file was generated.
	 * @exception SSLFactoryInstantiationException An error occurred while creating a https factory.
	 */
	public HttpsURLStreamHandlerFactory(  int[] versions, int cacheTime,
													CipherSuite[] cipherSuites,
													String CACertFilePath,
													String certificateFilePath,
													String privateKeyFilePath,
													String pwd )
									
									throws SSLFactoryInstantiationException
					
	{
		try
       	{
	        sslParams = new SSLParams();
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to create SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error instantiating SSL Params. " );
		}

		setVersions( versions );
		setMaxCacheTime( cacheTime );
		setCipherSuites( cipherSuites );
		addCACertificate( CACertFilePath );
		
		if( certificateFilePath != null )
		{
			setCertificate( certificateFilePath );
		}
		
		if( privateKeyFilePath != null )
		{
			setPrivateKey( privateKeyFilePath );
			addKeys( pwd.toCharArray() );
		}
	}

	/**
	 *	This method loads the key data. It accepts PFX ( PKCS 12 ) data, PKCS 7 data
	 *	or a single certificate.
	 *
	 *	@param bytes - The byte data which contains the key data
	 *	@param password - The password to read the private key
     *				If the format of the data is PFX ( p12 ) then ,
	 *					-	It will do the set up necessary for reading the p12 ( CertJ providers ).
	 *					-	The keystore object ( PKCS12 ) is loaded from the password and the data.
     *					-	The first private key and certificate are obtained from the
     *				PKCS12 object. 
     *				Otherwise the certificates found in the data are added as CA certificates.
 	 *	@exception	SSLServerInstantiationException - thrown when adding the certificate chain and private key fails
	 *	@exception	SecuritySystemException - thrown when a problem occurs while setting up the CertJ providers.
     *	@exception	SSLContentInstantiationException - thrown when getting  a instance of the SignedData fails  to
     									representa PKCS7 signed data
     *	@exception	SSLReadException - thrown when the data cannot be read as certificates
     *	@exception	SSLFactoryInstantiationException - thrown when a CA certificate cannot be added.
	 */
	public void loadKeyData( byte[] bytes , String password )
										throws SecuritySystemException,
													SSLServerInstantiationException,
													SSLContentInstantiationException,
													SSLReadException,
													SSLFactoryInstantiationException

	                    
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		
		loadKeyData( bis, password );
	}
		
			
	/**
	 *	This method loads the key data. It accepts PFX ( PKCS 12 ) data, PKCS 7 data
	 *	or a single certificate.
	 *
	 *	@param bis - The ByteArrayInputStream object which contains the key data
	 *	@param password - The password to read the private key
     *				If the format of the data is PFX ( p12 ) then ,
	 *					-	It will do the set up necessary for reading the p12 ( CertJ providers ).
	 *					-	The keystore object ( PKCS12 ) is loaded from the password and the data.
     *					-	The first private key and certificate are obtained from the
     *				PKCS12 object. 
     *				Otherwise the certificates found in the data are added as CA certificates.
 	 *	@exception	SSLServerInstantiationException - thrown when adding the certificate chain and private key fails
	 *	@exception	SecuritySystemException - thrown when a problem occurs while setting up the CertJ providers.
     *	@exception	SSLContentInstantiationException - thrown when getting  a instance of the SignedData fails  to
     									representa PKCS7 signed data
     *	@exception	SSLReadException - thrown when the data cannot be read as certificates
     *	@exception	SSLFactoryInstantiationException - thrown when a CA certificate cannot be added.
	 */
	public void loadKeyData( ByteArrayInputStream bis , String password )
													throws SecuritySystemException,
														SSLServerInstantiationException,
														SSLContentInstantiationException,
														SSLReadException,
														SSLFactoryInstantiationException

	{
		
		Provider memProvider = null;
		Provider pathProvider = null;
		Provider randomProvider = null;
		Provider providers[] = new Provider[ 3 ];
		PKCS12 pkcs12= null;
		CertJ certJ = null;
		DatabaseService db = null;
		SignedData signedData = null;
		byte[] arrayData = null;
		boolean isPkcs7 = true;
		X509Certificate certificate = null;
		
		Vector certs = null;
		
		try
		{
			memProvider = new MemoryDB( "MemoryDB" );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance of Memory DB. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating Memory DB. " );
		}
		
		SecurityBaseException.debugLog(3, " Memory Provider instantiated. ");
		
		try
		{
			randomProvider = new DefaultRandom( "DefaultRandom" , RandomSeed.getSeed() );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance random provider. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating random provider. " );
		}
		
		try
		{
			pathProvider = new X509V1CertPath("Certificate Path Provider");
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance path provider. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating path provider. " );
		}
		
		SecurityBaseException.debugLog(3, " Path Provider instantiated.");
		
		providers[ 0 ] = memProvider;
		providers[ 1 ] = randomProvider;
		providers[ 2 ] = pathProvider;
		
		//create the CertJ instance
		try
		{
			certJ = new CertJ( providers );
		}
		catch( CertJException certJException )
		{
		    SecurityBaseException.stackTraceLog( certJException );
		    SecurityBaseException.debugLog(2, " Unable to get instance of certj with providers. ");
		    throw new SecuritySystemException(" Error instantiating certj. ",certJException );
		}
		
		SecurityBaseException.debugLog(3, " Instantiated CertJ.");
		//bind it with the database services
		try
		{
			db =  ( DatabaseService ) certJ.bindServices( 1 );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to bind database services to certj. Invald Parameter.");
		    throw new SecuritySystemException( " Error binding database service. " );
		}
		catch( ProviderManagementException providerException )
		{
		    SecurityBaseException.stackTraceLog( providerException );
		    SecurityBaseException.debugLog(2, " Unable to bind database services to certj. Provider Management.");
		    throw new SecuritySystemException( " Error binding database service. " );
		}
		
		SecurityBaseException.debugLog(3, " Providers binded.");
		
		if( password == null )
		{
			password = "";
		}
		
		char[] phrase= password.toCharArray();
		
		//load the keys and certificates from the data into the object, only for p12
		try
		{
			pkcs12 = new PKCS12(certJ, db, phrase, bis );
		}
		catch( PKCS12Exception pkcs12Exception )
		{
			//this exception is expected when the data is not p12
	        SecurityBaseException.stackTraceLog( pkcs12Exception );
	        SecurityBaseException.debugLog(5, " Unable to create pkcs12 object. ");	       
		}
		
		//if a pkcs12 then load the certificate , private key from it 
		if( pkcs12 != null )
	    {
		    SecurityBaseException.debugLog(3, " It is a pfx(pkcs12) file. ");
	        JSAFE_PrivateKey[] pk = null;
	        Certificate[] certificates = null;
	        X509Certificate[] xc = new X509Certificate[ 1 ];
			pk = pkcs12.getKeys();
			certificates = pkcs12.getCertificates();
			xc[ 0 ] = ( X509Certificate )certificates[ 0 ];
			
			addCertificateAndPrivateKey( xc , pk[ 0 ] );
		}
		//load the data in other formats
	    else
	    {
	        //if not pkcs12 then try it as a p7 file
	        //if not a p7 file either then read it as a single certificate
	        SecurityBaseException.debugLog(3, " It is not a pfx(pkcs12) file. ");
	        CertPathCtx certPathCtx = new CertPathCtx( 0,null,( byte[][] )null, new Date(),db);
	        
	        try
			{
				signedData = ( SignedData )ContentInfo.getInstance( 2, certJ, certPathCtx );
			}
			catch( PKCS7Exception pkcs7Exception )
			{
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(2, " Unable to get instance of ContentInfo for signed data object. ");
				throw new SSLContentInstantiationException(" Error instantiating signed data in signature. ");
			}
	
			//read the key data, from the start again after the PKCS#12 attempt
			bis.reset();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int byteData = 0;

			while((byteData = bis.read()) != -1 ) 
			{
				buf.write(byteData); 		    		    	
			}

			arrayData = buf.toByteArray();

			try
			{
				signedData.readInit( arrayData , 0 , arrayData.length );
			}
			catch( PKCS7Exception pkcs7Exception )
			{
				isPkcs7 = false;
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(5, " Unable to read  signature data. ");
			}
			
			try
			{
				signedData.readFinal();
			}
			catch( PKCS7Exception pkcs7Exception )
			{
				isPkcs7 = false;
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(5, " Unable to read  signature data in readFinal. ");
			}
	        
			if(isPkcs7)
			{
			    SecurityBaseException.debugLog(3, " It is a p7 file. ");
		        try
				{
					certs = signedData.getCertificates();
				}
				catch( PKCS7Exception pkcs7Exception )
				{
				    SecurityBaseException.stackTraceLog( pkcs7Exception );
				    SecurityBaseException.debugLog(2, " Unable to read  get certificates in signed data. ");
					throw new SSLReadException( " Error getting certificates in pkcs7 file. " );				
				}
		        
		        for( int i = 0 ; i < certs.size() ; i++ )
				{
					certificate = ( X509Certificate ) certs.elementAt( i ) ;
					addCACertificate( certificate );
				}

			}
			else
			{
				SecurityBaseException.debugLog(3, " It is not a p7 file. ");
			    //treat the data as a single certificate
		        try
				{
					certificate = new X509Certificate( arrayData, 0, 0 );
				}
				catch( CertificateException certificateException )
				{
				    SecurityBaseException.stackTraceLog( certificateException );
				    SecurityBaseException.debugLog(2, " Unable to create  a X509 Certificate. ");
					throw new SSLReadException(" Error creating X509 Certificate/Keys. " + " Unknown format of Certificate");
				}
	
				addCACertificate( certificate );
			}  
	    }//end of else of pkcs12
	}	
	
	/**
	 *	This method loads the key data. It accepts PFX ( PKCS 12 ) files, PKCS 7 files
	 *	or a single certificate file.
	 *
	 *	@param url - The url in which the data is specified.
	 *	@param password - The password to read the private key
     *				If the format of the file is PFX ( p12 ) then ,
	 *					-	It will do the set up necessary for reading the p12 ( CertJ providers ).
	 *					-	The keystore object ( PKCS12 ) is loaded from the password and read p12 file.
     *					-	The first private key and certificate are obtained from the
     *				PKCS12 object. 
     *				Otherwise the certificates found in the file are added as CA certificates.
 	 *	@exception	SSLServerInstantiationException - thrown when adding the certificate chain and private key fails
	 *	@exception	SecuritySystemException - thrown when a problem occurs while setting up the CertJ providers.
     *	@exception	SSLContentInstantiationException - thrown when getting  a instance of the SignedData fails  to
     									representa PKCS7 signed data
     *	@exception	SSLReadException - thrown when the file cannot be read or parsed as certificates
     *	@exception	SSLFactoryInstantiationException - thrown when a CA certificate cannot be added.
	 */
	public void loadKeyData( URL url , String password )
										throws SecuritySystemException,
													SSLServerInstantiationException,
													SSLContentInstantiationException,
													SSLReadException,
													SSLFactoryInstantiationException

	{
		
		Provider memProvider = null;
		Provider pathProvider = null;
		Provider randomProvider = null;
		Provider providers[] = new Provider[ 3 ];
		PKCS12 pkcs12= null;
		CertJ certJ = null;
		DatabaseService db = null;
		SignedData signedData = null;
		byte[] arrayData = null;
		boolean isPkcs7 = true;
		X509Certificate certificate = null;
		InputStream certStream = null;
		
		Vector certs = null;
		
		try
		{
			memProvider = new MemoryDB( "MemoryDB" );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance of Memory DB. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating Memory DB. " );
		}
		
		SecurityBaseException.debugLog(3, " Memory Provider instantiated. ");
		
		try
		{
			randomProvider = new DefaultRandom( "DefaultRandom" , RandomSeed.getSeed() );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance random provider. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating random provider. " );
		}
		
		try
		{
			pathProvider = new X509V1CertPath("Certificate Path Provider");
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to get instance path provider. Invalid Parameter. ");
		    throw new SecuritySystemException( " Error instantiating path provider. " );
		}
		
		SecurityBaseException.debugLog(3, " Path Provider instantiated.");
		
		providers[ 0 ] = memProvider;
		providers[ 1 ] = randomProvider;
		providers[ 2 ] = pathProvider;
		
		//create the CertJ instance
		try
		{
			certJ = new CertJ( providers );
		}
		catch( CertJException certJException )
		{
		    SecurityBaseException.stackTraceLog( certJException );
		    SecurityBaseException.debugLog(2, " Unable to get instance of certj with providers. ");
		    throw new SecuritySystemException(" Error instantiating certj. ",certJException );
		}
		
		SecurityBaseException.debugLog(3, " Instantiated CertJ.");
		//bind it with the database services
		try
		{
			db =  ( DatabaseService ) certJ.bindServices( 1 );
		}
		catch( InvalidParameterException invalidParameterException )
		{
		    SecurityBaseException.stackTraceLog( invalidParameterException );
		    SecurityBaseException.debugLog(2, " Unable to bind database services to certj. Invald Parameter.");
		    throw new SecuritySystemException( " Error binding database service. " );
		}
		catch( ProviderManagementException providerException )
		{
		    SecurityBaseException.stackTraceLog( providerException );
		    SecurityBaseException.debugLog(2, " Unable to bind database services to certj. Provider Management.");
		    throw new SecuritySystemException( " Error binding database service. " );
		}
		
		SecurityBaseException.debugLog(3, " Providers binded.");
		
		if( password == null )
		{
			password = "";
		}
		
		char[] phrase= password.toCharArray();
		
		//load the keys and certificates from the file into the object, only for p12
		try
		{
			pkcs12 = new PKCS12(certJ, db, phrase, url.getFile() );
		}
		catch( PKCS12Exception pkcs12Exception )
		{
			//this exception is expected when the file is not p12
	        SecurityBaseException.stackTraceLog( pkcs12Exception );
	        SecurityBaseException.debugLog(5, " Unable to create pkcs12 object. ");	       
		}
		
		//if a pkcs12 then load the certificate , private key
		if( pkcs12 != null )
	    {
		    SecurityBaseException.debugLog(3, " It is a pfx(pkcs12) file. ");
	        JSAFE_PrivateKey[] pk = null;
	        Certificate[] certificates = null;
	        X509Certificate[] xc = new X509Certificate[ 1 ];
			pk = pkcs12.getKeys();
			certificates = pkcs12.getCertificates();
			xc[ 0 ] = ( X509Certificate )certificates[ 0 ];
			
			addCertificateAndPrivateKey( xc , pk[ 0 ] );
		}
		//load the data in other formats
	    else
	    {
	        //if not pkcs12 then try it as a p7 file
	        //if not a p7 file either then read it as a single certificate
	        SecurityBaseException.debugLog(3, " It is not a pfx(pkcs12) file. ");
	        CertPathCtx certPathCtx = new CertPathCtx( 0,null,( byte[][] )null, new Date(),db);
	        
	        try
			{
				signedData = ( SignedData )ContentInfo.getInstance( 2, certJ, certPathCtx );
			}
			catch( PKCS7Exception pkcs7Exception )
			{
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(2, " Unable to get instance of ContentInfo for signed data object. ");
				throw new SSLContentInstantiationException(" Error instantiating signed data in signature. ");
			}
	   
			try
			{
				certStream = url.openStream();
			}
			catch( IOException ioException )
			{
			    SecurityBaseException.stackTraceLog( ioException );
			    SecurityBaseException.debugLog(2, " Unable to open stream from the url. ");
				throw new SSLReadException(" Error getting input stream from the url.");	
			}
			
			BufferedInputStream bis = new BufferedInputStream( certStream);
			
			//read the key file
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int byteData = 0;
			try
			{
				while((byteData = bis.read()) != -1 ) 
				{
					buf.write(byteData); 		    		    	
				}
			}
			catch( IOException ioException )
			{
			    SecurityBaseException.stackTraceLog( ioException );
			    SecurityBaseException.debugLog(2, " Unable to read data from the key file. ");
				throw new SSLReadException(" Error reading data from the key file. ");	
			}
			
			arrayData = buf.toByteArray();
			
			try
			{
				signedData.readInit( arrayData , 0 , arrayData.length );
			}
			catch( PKCS7Exception pkcs7Exception )
			{
				isPkcs7 = false;
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(5, " Unable to read  signature data. ");
			}
			
			try
			{
				signedData.readFinal();
			}
			catch( PKCS7Exception pkcs7Exception )
			{
				isPkcs7 = false;
			    SecurityBaseException.stackTraceLog( pkcs7Exception );
			    SecurityBaseException.debugLog(5, " Unable to read  signature data in readFinal. ");
			}
	        
			if(isPkcs7)
			{
			    SecurityBaseException.debugLog(3, " It is a p7 file. ");
		        try
				{
					certs = signedData.getCertificates();
				}
				catch( PKCS7Exception pkcs7Exception )
				{
				    SecurityBaseException.stackTraceLog( pkcs7Exception );
				    SecurityBaseException.debugLog(2, " Unable to read  get certificates in signed data. ");
					throw new SSLReadException( " Error getting certificates in pkcs7 file. " );				
				}
		        
		        for( int i = 0 ; i < certs.size() ; i++ )
				{
					certificate = ( X509Certificate ) certs.elementAt( i ) ;
					addCACertificate( certificate );
				}

			}
			else
			{
				SecurityBaseException.debugLog(3, " It is not a p7 file. ");
			    //treat the data as a single certificate
		        try
				{
					certificate = new X509Certificate( arrayData, 0, 0 );
				}
				catch( CertificateException certificateException )
				{
				    SecurityBaseException.stackTraceLog( certificateException );
				    SecurityBaseException.debugLog(2, " Unable to create  a X509 Certificate. ");
					throw new SSLReadException(" Error creating X509 Certificate/Keys. " + " Unknown format of Certificate");
				}
	
				addCACertificate( certificate );
			}  
	    }//end of else of pkcs12
	}
	
		
	/**
     * getSSLParams
     * This returns the <code>SSLParams</code> object created by this factory.
     */
	public SSLParams getSSLParams( )
	{
	    return sslParams;
	}	
	
	/** 
     * createURLStreamHandler
     * This creates a <code>URLStreamHandler</code> object for the https protocol using this factory's
     * <code>SSLParams</code>; for any other protocol it returns null.
     * @param protocol The protocol for which the handler is being instantiated.
     */
	@Override
	public URLStreamHandler createURLStreamHandler( String protocol )
	{
	    if( protocol.toLowerCase().startsWith( "https" ) )
		{
			HttpsURLStreamHandler httpsHandler = new HttpsURLStreamHandler( sslParams );
		
			return httpsHandler;
		}
		
		return null;
	}
	
	/**
	 * setSeed
	 * This sets the seed for the Random number generator.
	 */
	public void setSeed()
	{
		sslParams.seedRandom( RandomSeed.getSeed() );
	}
	
	/**
	 * Add a CA certificate to the <code>SSLParams</code> object.
	 * 
	 * @param certificate The CA certificate to be added.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when adding CA certificate.
	 */
	public void addCACertificate( X509Certificate certificate ) 
  												throws SSLFactoryInstantiationException
	{
		try
       	{
	        sslParams.addCACertificate( certificate );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to add CA certificate to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error adding CA certificate. " );
		}
	}
	
	/**
	 * Add a CA certificate to the <code>SSLParams</code> object.
	 * 
	 * @param CAFilePath The path of the CA certificate file.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when adding CA certificate.
	 */
	public void addCACertificate( String CAFilePath ) throws SSLFactoryInstantiationException
	{	
		try
       	{
	        sslParams.addCACertificate( SSLUtils.loadCertificate( CAFilePath ) );
        }
       
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to add CA certificate to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error adding CA certificate. " );
		}
	}
	
	/**
	 * Add a CA certificate to the <code>SSLParams</code> object.
	 * 
	 * @param caCertData The CA certificate file as an InputStream.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when adding CA certificate.
	 */
	public void addCACertificate( InputStream caCertData ) throws SSLFactoryInstantiationException
	{	
		try
       	{
	        sslParams.addCACertificate( SSLUtils.loadCertificate( caCertData ) );
        }
       
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to add CA certificate to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error adding CA certificate. " );
		}
	}
	
	/**
	 * Set the certificate to be used.
	 * 
	 * @param certFilePath The file name of the certificate file.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when loading a certificate.
	 */
	public void setCertificate( String certFilePath ) throws SSLFactoryInstantiationException
	{
		try
       	{
	        certificate[ 0 ] = SSLUtils.loadCertificate( certFilePath );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to load certificate. ");
			throw new SSLFactoryInstantiationException( " Error loading certificate. " );
		}
	}
	
	/**
	 * Set the certificate to be used.
	 * 
	 * @param certData The certificate InputStream.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when loading a certificate.
	 */
	public void setCertificate( InputStream certData ) throws SSLFactoryInstantiationException
	{
		try
       	{
	        certificate[ 0 ] = SSLUtils.loadCertificate( certData );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to load certificate. ");
			throw new SSLFactoryInstantiationException( " Error loading certificate. " );
		}
	}
	
	/**
	 * Set the private key.
	 * 
	 * @param pvtKeyFilePath The file name of the private key file.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when loading private key.
	 */
	public void setPrivateKey( String pvtKeyFilePath ) throws SSLFactoryInstantiationException
	{	
		try
       	{
	        privateKey = SSLUtils.loadKey( pvtKeyFilePath );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to load private key. ");
			throw new SSLFactoryInstantiationException( " Error loading private key. " );
		}
	}
	
	/**
	 * Set the private key.
	 * 
	 * @param pvtKeyData The private Key InputStream.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when loading private key.
	 */
	public void setPrivateKey( InputStream pvtKeyData ) throws SSLFactoryInstantiationException
	{	
		try
       	{
	        privateKey = SSLUtils.loadKey( pvtKeyData );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to load private key. ");
			throw new SSLFactoryInstantiationException( " Error loading private key. " );
		}
	}
	
	/**
	 * This method adds a certificate chain and its private key to the <code>SSLParams</code> object.
	 *
	 * @param	xc - The certificate Chain
	 * @param	pk - The private key object associated with the certificate
	 * @exception	SSLServerInstantiationException - thrown when adding the certificate chain and private key fails 
	 */
	public void addCertificateAndPrivateKey( X509Certificate[] xc, 
												JSAFE_PrivateKey pk ) 
		throws 	SSLServerInstantiationException
	{
		try
		{
			sslParams.addCertificateChainAndKey( xc , pk );
		}
		catch( SSLException sslException )
		{
		    SecurityBaseException.stackTraceLog( sslException );
		    SecurityBaseException.debugLog(1, " Unable to add certificate and private key to the  params object. ");
		    throw new SSLServerInstantiationException( " Error adding certificate and private key. " );
		}
	}
	/**
	 * This method adds keys to the <code>SSLParams</code> object.
	 * 
	 * @param password The password to be used.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when adding keys.
	 */
	public void addKeys( char[] password ) throws SSLFactoryInstantiationException
	{
		try
       	{
	        sslParams.addCertificateChainAndKey( certificate , privateKey, password );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to add certificate and the private key to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error adding certificate and the private key. " );
		}
	}
	
	/**
	 * Set the debug flags.
	 * 
	 * @param debug A boolean to indicate if messages need to be logged.
	 */
	public void setDebug( boolean debug )
	{
	    if(debug)
		{
			SecurityBaseException.setDebug( 5 , "debug.log");
			sslParams.setDebug( 7 );
			sslParams.setDebugOutput( SecurityBaseException.securityDebugFile );
		}
	}
	
	/**
	 * Set the maximum cache time.
	 * 
	 * @param time The maximum cache time of the session ID cache.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when setting time.
	 */
	public void setMaxCacheTime( int time ) throws SSLFactoryInstantiationException
	{
		maxCacheTime = time;		
		
		try
       	{
	        sslParams.setMaximumCacheTime( maxCacheTime );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to set cache time to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error setting cache time. " );
		}		
	}
	
	/**
	 * Set the versions to be used.
	 * 
	 * @param versions The versions to be used.
	 */
	public void setVersions( int[] versions )
	{
		this.versions = versions;
		
		try
       	{
	        sslParams.setVersions( versions );
        }
        catch(SSLException sslException)
        {
	        
        }
	}
	
	/**
	 * Set the cipher suites.
	 * 
	 * @param cipherSuites The cipherSuites to be used.
	 * 
	 * @exception SSLFactoryInstantiationException An error occurred when setting cipher suite.
	 */
	public void setCipherSuites( CipherSuite[] cipherSuites ) throws SSLFactoryInstantiationException
	{
		this.cipherSuites = cipherSuites;
		
		try
       	{
	        sslParams.setCipherSuites( cipherSuites );
        }
        catch(SSLException sslException)
        {
	        if(SecurityBaseException.DEBUG >= 3 )
			{
				sslException.printStackTrace(new PrintWriter(SecurityBaseException.securityDebugFile));							
			}
        
            SecurityBaseException.debugLog(1," Unable to set cipher suites to the SSL Params object. ");
			throw new SSLFactoryInstantiationException( " Error setting cipher suites. " );
		}
	}

}
