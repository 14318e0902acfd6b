/*
 * Runs a single-connection HTTPS-style server. Every constructor except the no-argument one builds
 * one SSLParams object, sets the TLS version, cipher suite, session cache time and random seed,
 * and then loads the server key and certificate or CA certificates into it. After that, openStream
 * binds the listening socket through connect if needed, blocks for one client and keeps that
 * client's streams. readData parses HTTP header lines into a shared table and reads the body by
 * Content-Length. writeDataHeaders and writeData send the reply, and close ends that client only.
 * The port is static, so setPort changes it for every instance.
 */
package com.selmezo.security.protocol.https;

import com.selmezo.security.exception.SSLConnectionException;
import com.selmezo.security.exception.SSLContentInstantiationException;
import com.selmezo.security.exception.SSLReadException;
import com.selmezo.security.exception.SSLServerInstantiationException;
import com.selmezo.security.exception.SSLWriteException;
import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.exception.SecuritySystemException;
import com.rsa.certj.CertJ;
import com.rsa.certj.CertJException;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.Provider;
import com.rsa.certj.ProviderManagementException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.pkcs12.PKCS12;
import com.rsa.certj.pkcs12.PKCS12Exception;
import com.rsa.certj.pkcs7.ContentInfo;
import com.rsa.certj.pkcs7.PKCS7Exception;
import com.rsa.certj.pkcs7.SignedData;
import com.rsa.certj.provider.db.FlatFileDB;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.CipherSuite;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLServerSocket;
import com.rsa.ssl.SSLSocket;
import com.rsa.ssl.SSLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Hashtable;

public class SSLServer 
{
	/**
	 * Evaluates to 2 * 60 * 1000 = 120000 and is passed to setMaximumCacheTime by every
	 * constructor except the no-argument one.
	 */
	private static long TIMEOUT = 2 * 60 * 1000;
	private static boolean debug = false;
	/**
	 * Static, so it is shared by all instances; connect reads it when it creates the listening
	 * socket.
	 */
	private static int port = 443;

	/**
	 * Created by connect, either directly or lazily from openStream, and then reused for each
	 * later accept.
	 */
	private SSLServerSocket serverSocket = null;
	/**
	 * The most recently accepted client; each openStream replaces it, and close acts only on it.
	 */
	private SSLSocket socket = null;
	/**
	 * Set together with outputStream by openStream; both stay null until a client has been
	 * accepted.
	 */
	InputStream inputStream = null;
	OutputStream outputStream = null;
	/**
	 * Collects all TLS configuration (versions, suites, seed, CA and server credentials); connect
	 * hands it to the server socket, so configuration belongs before connect.
	 */
	private com.rsa.ssl.SSLParams params = null;
	/**
	 * Maps lower-cased header names to trimmed values; readResponseHeaders adds entries and only
	 * clearData removes them, so entries pile up across requests.
	 */
	private java.util.Hashtable headerFieldHash = new Hashtable();

	/*	
		Protocol versions: TLS1 (0x0301)
	*/
	int[] versions = { 
						769 
					 };

	/*	
		Cipher suites offered by the server: none with RC4, DES, RC2 or MD5.
	*/
	CipherSuite[] cipherSuites = 
					{
						new com.rsa.ssl.ciphers.RSA_With_3DES_EDE_CBC_SHA()
					};

	/**
	 * Creates params but sets no versions, suites, cache time or seed; a caller of this form must
	 * use the setters and add methods itself.
	 */
	public SSLServer() 	throws SSLServerInstantiationException
	{
		try {
			params = new com.rsa.ssl.SSLParams();
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Params object. " );
			throw new SSLServerInstantiationException( " Error instantiating SSL Params. ");
		}
	}

	public SSLServer(byte[] keyData, String pwd) 
		throws SSLServerInstantiationException, SecuritySystemException, SSLContentInstantiationException, SSLReadException 
	{
		try {
			params = new com.rsa.ssl.SSLParams();
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Params object. " );
			throw new SSLServerInstantiationException( " Error instantiating SSL Params. ");
		}
		// The versions and cipherSuites fields are initialised before the constructor body runs,
		// so they already hold the defaults here.
		setVersions(versions);
		setCipherSuites(cipherSuites);
		setMaximumCacheTime(TIMEOUT);

		// Seeding comes after protocol setup and before any credential is loaded, the same order
		// used in every configuring constructor.
		setSeed();
		
		loadKeyData(keyData, pwd);
	}
	
	/**
	 * Initialize the members
	 * 
	 * @param keyFile
	 * @param pwd
	 * @throws SSLServerInstantiationException
	 * @throws SecuritySystemException
	 * @throws SSLContentInstantiationException
	 * @throws SSLReadException
	 */
	public SSLServer( String keyFile, String pwd ) 
		throws SSLServerInstantiationException, SecuritySystemException, SSLContentInstantiationException, SSLReadException 
	{
		// Filled from the file name below so the URL overload of loadKeyData can read the file.
		URL keyUrl = null;
		
		try {
			params = new com.rsa.ssl.SSLParams();
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Params object. " );
			throw new SSLServerInstantiationException( " Error instantiating SSL Params. ");
		}
		setVersions(versions);
		setCipherSuites(cipherSuites);
		setMaximumCacheTime(TIMEOUT);

		setSeed();
		
		try {
			// Turns a relative or absolute file name into a file: URL for loadKeyData.
			keyUrl = new File(keyFile).toURI().toURL();
		} catch (MalformedURLException MUE) {
			SecurityBaseException.stackTraceLog(MUE);
			SecurityBaseException.debugLog(2," Unable to form url from the given file name. ");
			throw new SecuritySystemException(" Error creating url from filename. ");
		}

		loadKeyData(keyUrl,pwd);
	}
	
	/**
	 * The CA certificate is optional; the server certificate and key are added only when both
	 * paths are non-null, and pwd may be null.
	 */
	public SSLServer(String CACertFilePath, String certificateFilePath, String privateKeyFilePath, String pwd) 
						throws SSLServerInstantiationException 
	{
		try {
			params = new com.rsa.ssl.SSLParams();
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Params object. " );
			throw new SSLServerInstantiationException( " Error instantiating SSL Params. ");
		}
		setVersions(versions);
		setCipherSuites(cipherSuites);
		setMaximumCacheTime(TIMEOUT);
		setSeed();

		// A null CA path skips this step without error.
		if (CACertFilePath != null)
			addCACertificate(CACertFilePath);

		if (certificateFilePath !=null && privateKeyFilePath != null)
			addCertificateAndPrivateKey(certificateFilePath, privateKeyFilePath, pwd);
	}

	/**
	 * Same flow as the path constructor, with streams in place of file names; null streams skip
	 * the matching step.
	 */
	public SSLServer(java.io.InputStream caCertData, java.io.InputStream certData, java.io.InputStream privateKeyData, String pwd) 
						throws SSLServerInstantiationException 
	{
		try {
			params = new com.rsa.ssl.SSLParams();
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Params object. " );
			throw new SSLServerInstantiationException( " Error instantiating SSL Params. ");
		}
		setVersions(versions);
		setCipherSuites(cipherSuites);
		setMaximumCacheTime(TIMEOUT);
		setSeed();

		if (caCertData != null)
			addCACertificate(caCertData);

		if (certData !=null && privateKeyData != null)
			addCertificateAndPrivateKey(certData, privateKeyData, pwd);
	}

	/**
	 * Load Keys
	 * 
	 * @param url
	 * @param password
	 * @throws SecuritySystemException
	 * @throws SSLServerInstantiationException
	 * @throws SSLContentInstantiationException
	 * @throws SSLReadException
	 */
	public void loadKeyData(URL url,String password) throws SecuritySystemException, SSLServerInstantiationException,
				SSLContentInstantiationException, SSLReadException 
	{
		// Reads the whole resource into memory and then hands it to the byte-array overload, which
		// works out the format.
		InputStream certStream = null;
		byte[] arrayData = null;
		try {
			certStream = url.openStream();
		} catch (IOException IOE) {
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(2," Unable to open stream from the url. ");
			throw new SSLReadException(" Error getting input stream from the url.");
		} 
		BufferedInputStream bis = new BufferedInputStream(certStream);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();

		int byteData=0;

		try {
			// Copies byte by byte; the BufferedInputStream keeps this from hitting the source once
			// per byte.
			while( (byteData = bis.read()) != -1)
				buf.write(byteData);
		} catch (IOException IOE) {
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(2, " Unable to read data from the key file. ");
			throw new SSLReadException(" Error reading data from the key file. ");
		}
	
		arrayData = new byte[buf.size()];
		arrayData = buf.toByteArray();

		loadKeyData(arrayData, password);
	}

	/**
	 * Load Keys
	 * 
	 * @param arrayData
	 * @param password
	 * @throws SecuritySystemException
	 * @throws SSLServerInstantiationException
	 * @throws SSLContentInstantiationException
	 * @throws SSLReadException
	 */
	public void loadKeyData(byte[] arrayData, String password) throws SecuritySystemException, SSLServerInstantiationException,
				SSLContentInstantiationException, SSLReadException 
	{
		// Tries three formats in order: PKCS#12 with the password, then PKCS#7 signed data, then a
		// single X.509 certificate. Only the PKCS#12 branch adds a private key and so gives the
		// server its own identity. The other two only add trusted CA certificates.
		Provider flatFileProvider = null;
		Provider pathProvider = null;
		Provider[] providers = new com.rsa.certj.Provider[2];
		PKCS12 pkcs12 = null;
		CertJ certJ = null;
		DatabaseService db = null;
		SignedData signedData = null;
		boolean p7 = true;
		X509Certificate certificate = null;
		java.util.Vector certs = null;

		ByteArrayInputStream bis = new ByteArrayInputStream(arrayData);
		
		char[] password1 = { ' ' };
		try 
		{
			flatFileProvider = new FlatFileDB("Flat DB Provider", ".", password1);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		SecurityBaseException.debugLog(3," Memory Provider instantiated. ");

		try {
			pathProvider = new X509V1CertPath("Certificate Path Provider");
		} catch (InvalidParameterException IPE) {
			SecurityBaseException.stackTraceLog(IPE);
			SecurityBaseException.debugLog(2," Unable to get instance path provider. Invalid Parameter. ");
			throw new SecuritySystemException(" Error instantiating path provider. ");
		}

		SecurityBaseException.debugLog(3," Path Provider instantiated.");
	
		// The flat-file database provider and the path provider are combined into one CertJ
		// instance, from which the database service is bound.
		providers[0] = flatFileProvider;
		providers[1] = pathProvider;

		try {
			certJ = new CertJ(providers);
		} catch (CertJException PME ) {
			SecurityBaseException.stackTraceLog(PME);
			SecurityBaseException.debugLog(2," Unable to get instance of certj with providers. ");
			throw new SecuritySystemException (" Error instantiating certj. ",PME);
		}

		SecurityBaseException.debugLog(3," Instantiated CertJ.");
	
		try {
			db = (DatabaseService) certJ.bindServices(1);
		} catch (InvalidParameterException IPE ) {
			SecurityBaseException.stackTraceLog(IPE);
			SecurityBaseException.debugLog(2," Unable to bind database services to certj. Invald Parameter.");
			throw new SecuritySystemException(" Error binding database service. ");	
		} catch (ProviderManagementException PME) {
			SecurityBaseException.stackTraceLog(PME);
			SecurityBaseException.debugLog(2," Unable to bind database services to certj. Provider Management.");
			throw new SecuritySystemException(" Error binding database service. ");	
		}

		SecurityBaseException.debugLog(3," Providers binded.");
	
		// A null password becomes empty so toCharArray below cannot fail.
		if( password == null) 
		{
			password = "";
		}

		char[] phrase = password.toCharArray();

		try 
		{
			// A failure here is logged and not rethrown; pkcs12 then stays null, and that null is
			// what sends control to the PKCS#7 branch.
			pkcs12 = new PKCS12(certJ, db, phrase, bis);
		} 
		catch (PKCS12Exception PE) 
		{
			SecurityBaseException.stackTraceLog(PE);
			SecurityBaseException.debugLog(5," Unable to create pkcs12 object. ");
		}

		if(pkcs12 != null) 
		{
			SecurityBaseException.debugLog(3," It is a pfx(pkcs12) file. ");
			com.rsa.jsafe.JSAFE_PrivateKey[] pk = null;
			com.rsa.certj.cert.Certificate[] certificates = null;
			
			X509Certificate[] xc = new X509Certificate[1];
		
			// Only the first key and the first certificate are used, and that certificate becomes
			// a one-element chain.
			pk = pkcs12.getKeys();

			certificates = pkcs12.getCertificates();
			xc[0] = (X509Certificate)certificates[0];

			addCertificateAndPrivateKey(xc, pk[0]);
		}
		else 
		{
			SecurityBaseException.debugLog(3," It is not a pfx(pkcs12) file. ");
			// The path context uses the current date and the bound database.
			CertPathCtx certPathCtx = new CertPathCtx(0, null,(byte[][])null, new Date(), db);
	
			try {
				signedData = (SignedData)ContentInfo.getInstance(2, certJ,
										 certPathCtx);
			} catch (PKCS7Exception PE) {
				SecurityBaseException.stackTraceLog(PE);
				SecurityBaseException.debugLog(2," Unable to get instance of ContentInfo for signed data object. ");
				throw new SSLContentInstantiationException(" Error instantiating signed data in signature. ");
			}

			try {
		           // Feeds the data to the parser in 40000-byte pieces. For 100000 bytes: readInit
		           // takes 0–40000 and length becomes 60000; one loop pass reads 40000–80000 and
		           // leaves 20000 with i=2; the last readUpdate reads 80000–100000. For exactly
		           // 80000 bytes the loop is skipped and the final call reads 40000–80000.
		           if( arrayData.length > 40000 ) 
	    	       {
	        	   		signedData.readInit(arrayData,0,40000);

		       	       int length = arrayData.length - 40000;
			           int i = 1;
	    	           while( length > 40000 )
	        	       {
	            	       signedData.readUpdate(arrayData,i*40000,40000);
		            	   length = length - 40000;
		            	   i = i + 1;
	    	           }
	        	   		signedData.readUpdate(arrayData,i*40000,length);
		           } 
		           else 
		           {
			    	signedData.readInit(arrayData,0,arrayData.length);
		           }
			 } catch ( com.rsa.certj.pkcs7.PKCS7Exception PE ) {
					// A read failure only clears p7 instead of throwing, so the data can still be
					// tried as a plain certificate.
					p7 = false;
					PE.printStackTrace();
					SecurityBaseException.stackTraceLog(PE);
					SecurityBaseException.debugLog(5, " Unable to read  signature data. " );
			 }
			 try {
				// readFinal runs even after a failed read; its own failure also clears p7.
				signedData.readFinal();
			 } catch ( com.rsa.certj.pkcs7.PKCS7Exception PE ) {
				p7 = false;
				SecurityBaseException.stackTraceLog(PE);
				SecurityBaseException.debugLog(5, " Unable to read  signature data in readFinal. " );
			 }

			if(p7) 
			{
				SecurityBaseException.debugLog(3," It is a p7 file. ");
				try {
				 	certs = signedData.getCertificates();
				} catch (PKCS7Exception PE ) {	
					SecurityBaseException.stackTraceLog(PE);
					SecurityBaseException.debugLog(2, " Unable to read  get certificates in signed data. " );
					throw new SSLReadException(" Error getting certificates in pkcs7 file. ");
				}
		
				// Certificates are collected before the sensitive data is cleared.
				signedData.clearSensitiveData();

				// Every certificate in the signed data becomes a trusted CA certificate; none
				// becomes the server's own certificate.
				for( int i = 0; i < certs.size(); i++) 
				{
					certificate = (X509Certificate) certs.elementAt( i );
					addCACertificate(certificate);		
				}
			} 
			else 
			{
				SecurityBaseException.debugLog(3, " It is not a p7 file. ");

				try {
					// Last fallback; a failure here is the only point where unrecognised data is
					// reported to the caller.
					certificate = new X509Certificate(arrayData, 0, 0);
				} catch (com.rsa.certj.cert.CertificateException CE) {
					SecurityBaseException.stackTraceLog(CE);
					SecurityBaseException.debugLog(2, " Unable to create  a X509 Certificate. " );
					throw new SSLReadException(" Error creating X509 Certificate/Keys.  Unknown format of Certificate");
				}

				addCACertificate(certificate);
			}
		}
	}

	public void setVersions(int[] versions) 
	{
		try 
		{	
			params.setVersions(versions);
		} 
		catch (com.rsa.ssl.SSLException SSLE) 
		{
		}
	}
	
	/**
	 * Passes the suites to params and turns the library's SSLException into
	 * SSLServerInstantiationException, as most setters here do.
	 */
	public void setCipherSuites(CipherSuite[] cipherSuites) throws SSLServerInstantiationException 
	{
		try 
		{
			params.setCipherSuites(cipherSuites);
		} 
		catch (com.rsa.ssl.SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to set cipher suites in params object." );
			throw new SSLServerInstantiationException(" Error setting cipher suites. ");
		}
	}
	
	/**
	 * The value reaches params unchanged; the constructors pass TIMEOUT.
	 */
	public void setMaximumCacheTime(long cacheTime) throws SSLServerInstantiationException
	{
		try 
		{
			params.setMaximumCacheTime(cacheTime);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to set maximum cache time in params object. " );
			throw new SSLServerInstantiationException(" Error setting maximum cache time");
		}
	}

	/**
	 * Only true has any effect; passing false leaves any earlier debug settings in place.
	 */
	public void setDebug(boolean debug) 
	{
		if(debug) 
		{
        	SecurityBaseException.setDebug(5,"debug.log");
			params.setDebug(7);
        	params.setDebugOutput(SecurityBaseException.securityDebugFile);
		}
	}

	/**
	 * Called once by each configuring constructor, after versions, suites and cache time are set
	 * and before credentials are loaded.
	 */
	public void setSeed() 
	{
		// Seed the SSL random generator with unpredictable bytes
		byte[] randomBytes = new byte[20];
		new SecureRandom().nextBytes(randomBytes);
		params.seedRandom(randomBytes);
	}

	/**
	 * This overload and the two below add one trusted CA certificate to params. They take it as an
	 * object, a file path or a stream, and all report failure as SSLServerInstantiationException.
	 */
	public void addCACertificate(X509Certificate CACert) throws SSLServerInstantiationException 
	{
		try 
		{
			params.addCACertificate(CACert);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add CA certificate to the params object. " );
			throw new SSLServerInstantiationException(" Error adding CA certificate. ");
		}
	}

	public void addCACertificate(String CACertFilePath) throws SSLServerInstantiationException 
	{
		try 
		{
			params.addCACertificate(SSLUtils.loadCertificate(CACertFilePath));
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add CA certificate to the params object. " );
			throw new SSLServerInstantiationException(" Error adding CA certificate. ");
		}
	}

	public void addCACertificate(java.io.InputStream caCertData) throws SSLServerInstantiationException 
	{
		try 
		{
			params.addCACertificate(SSLUtils.loadCertificate(caCertData));
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add CA certificate to the params object. " );
			throw new SSLServerInstantiationException(" Error adding CA certificate. ");
		}
	}

	/**
	 * Takes an already decoded chain and key; the PKCS#12 branch of loadKeyData uses this form.
	 */
	public void addCertificateAndPrivateKey(X509Certificate[] xc, JSAFE_PrivateKey pk) 
		throws SSLServerInstantiationException 
	{
		try 
		{
			params.addCertificateChainAndKey(xc, pk);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add certificate and private key to the  params object. " );
			throw new SSLServerInstantiationException(" Error adding certificate and private key. ");
		}
	}

	/**
	 * Loads one certificate and the raw key bytes from files and adds them as a one-certificate
	 * chain, with the password given as chars.
	 */
	public void addCertificateAndPrivateKey(String certificateFilePath, String privateKeyFilePath, String pwd) 
		throws SSLServerInstantiationException 
	{
		X509Certificate[] certificate = new X509Certificate[1];

		try 
		{
			certificate[0] = SSLUtils.loadCertificate(certificateFilePath);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to load certificate. " );
			throw new SSLServerInstantiationException(" Error loading certificate. ");
		}

		char[] phrase = null;
		// A null pwd leaves phrase null, and that null is passed on to params as it is.
		if (pwd != null) 
		{
			phrase = pwd.toCharArray();
		}
	
		byte[] privateKey = null;
		try 
		{
			privateKey = SSLUtils.loadKey(privateKeyFilePath);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to load the private key. " );
			throw new SSLServerInstantiationException(" Error loading private key. ");
		}

		try 
		{
			params.addCertificateChainAndKey(certificate, privateKey, phrase);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add certificate and private key to the  params object. " );
			throw new SSLServerInstantiationException(" Error adding certificate and private key. ");
		}
	}

	/**
	 * Same steps as the file-path overload, reading the certificate and key from the given
	 * streams.
	 */
	public void addCertificateAndPrivateKey(java.io.InputStream certData, java.io.InputStream privateKeyData, String pwd) 
		throws SSLServerInstantiationException 
	{
		X509Certificate[] certificate = new X509Certificate[1];

		try 
		{
			certificate[0] = SSLUtils.loadCertificate(certData);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to load certificate. " );
			throw new SSLServerInstantiationException(" Error loading certificate. ");
		}

		char[] phrase = null;
		if (pwd != null)
		{
			phrase = pwd.toCharArray();
		}
	
		byte[] privateKey = null;
		try 
		{
			privateKey = SSLUtils.loadKey(privateKeyData);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to load the private key. " );
			throw new SSLServerInstantiationException(" Error loading private key. ");
		}

		try 
		{
			params.addCertificateChainAndKey(certificate, privateKey, phrase);
		} 
		catch (SSLException SSLE) 
		{
			SecurityBaseException.stackTraceLog(SSLE);
			SecurityBaseException.debugLog(1, " Unable to add certificate and private key to the  params object. " );
			throw new SSLServerInstantiationException(" Error adding certificate and private key. ");
		}
	}

	/**
	 * Set Port Value
	 * 
	 * @param portNumber
	 */
	public void setPort(int portNumber)
	{
		// Static, so this changes the port for all instances; it only takes effect when connect
		// next creates a listening socket.
		port = portNumber;
	}


	/**
	 * Binds the listening socket on the static port with the current params; failures such as a
	 * port already in use become SSLConnectionException.
	 */
	public void connect() throws SSLConnectionException
	{
		try 
		{
			serverSocket = new SSLServerSocket(port, params);
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to create SSL Server Socket. Check the port number for binding issues " );
			throw new SSLConnectionException(" Error creating SSL Server Socket. ");
		}	
	}
	
	/**
	 * Returns null until openStream has accepted a client.
	 */
	public InputStream getInputStream()
	{
		return inputStream;
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	/**
	 * Close Connection
	 * 
	 * @throws SSLConnectionException 
	 */
	public void close() throws SSLConnectionException
	{
		// Closes only the accepted client socket; serverSocket stays open so openStream can accept
		// the next client.
		try 
		{
			socket.close();
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to close SSL Socket. ");
			throw new SSLConnectionException(" Error closing SSL Socket. ");
		}
	}

	/**
	 * Clear Header
	 */
	public void clearData()
	{
		// Needed between requests, because readResponseHeaders only adds entries and old fields
		// would otherwise still be returned by getHeaderField.
		headerFieldHash.clear();
	}

	/**
	 * Each call serves one client. It creates the listening socket on first use, blocks in accept,
	 * and then replaces socket, inputStream and outputStream.
	 */
	public void openStream() throws SSLConnectionException 
	{
		if( serverSocket == null )
				connect();

		System.out.println("Waiting for a connection.");
		try 
		{
			socket = (SSLSocket)serverSocket.accept();
		} 
		catch (java.io.IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to block socket using accept. " );
			throw new SSLConnectionException(" Error blocking socket. ");
		}	

		System.out.println("Connection received.");
		
		try 
		{
			inputStream = socket.getInputStream();
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to get input stream from socket." );
			throw new SSLConnectionException(" Error getting input stream from socket. ");
		}

		try 
		{
			outputStream = socket.getOutputStream();
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to get output stream from socket. " );
			throw new SSLConnectionException(" Error getting output stream from socket. ");
		}
	}

	/**
		Returns the value of a header field.
		@return  the value of the field, or <code>null</code> if not known.
		@param   key   the name of a header field.
	*/ 
	public String getHeaderField(String key) 
	{
		// Header names are stored lower-cased, so lowering the key makes lookup case-insensitive:
		// "Content-Length" and "content-length" find the same entry.
		String value = (String)headerFieldHash.get(key.toLowerCase());
		return value;
	}

	/**
	 * Return the value of header
	 * 
	 * @param key
	 * @return the value of field
	 */
	public int getHeaderFieldInt(String key) 
	{
		// Returns 0 when the field is missing or not an integer; "12" gives 12, while "abc" or ""
		// gives 0.
		int value = 0;
		String field = getHeaderField(key.toLowerCase());
		if (field != null) 
		{
			try 
			{
				value = Integer.parseInt(field);
			} 
			catch (NumberFormatException nfe) 
			{
				value = 0;
			}
		}
		return value;
	}
	
	/**
	 * Read a line of String from inputStream, terminated by the 
	 * '\n' char or the end of the stream
	 * 
	 * @return the string read
	 */
	private String readLine() throws java.io.IOException
	{
		char ch;
		int data;
		StringBuffer line = new StringBuffer();
		
		if(inputStream == null)
			getInputStream();
		
		// Each byte is cast straight to a char, with no charset decoding. The line ends at '\n' or
		// at end of stream, and at end of stream it returns whatever was read, possibly "".
		while ( (data = inputStream.read()) != -1 && (ch = (char) data) != '\n' )
		{
			// Filter out '\r' as required
			if ( ch != '\r' )
				line.append(ch);
		}
		return line.toString();
	}

	/**
	  * Read the HTTP header from the socket
	  */
	public void readResponseHeaders() throws java.io.IOException
	{
		String line;
		// Stops at the blank line that ends the header block, or at end of stream, since readLine
		// then returns "". A header that appears twice keeps its later value.
		while ( !(line = readLine()).equals("") ) 
		{
			// Lines without a colon, such as a request line like "GET / HTTP/1.0", are skipped and
			// not stored.
			int colPos = line.indexOf(":");
			if( colPos < 0 ) // Check for invalid lines
				continue;

			StringBuffer buf1 = new StringBuffer();
			buf1.insert(0,colPos);
			
			// Splits at the first colon only, so "Host: example:8443" stores key "host" with value
			// "example:8443".
			String key = line.substring(0,colPos);
			String value = line.substring(colPos+1).trim();
			
			headerFieldHash.put(key.toLowerCase(), value);
		}

	}
	/**
	 * Reads the HTTP headers, then the body sized by Content-Length
	 * @return the String read from InputStream
	 * @throws SSLReadException
	 */
	public String readData() throws SSLReadException 
	{
		try 
		{
			readResponseHeaders();

			// Reads the stored "content-length" entry; a missing, zero or non-numeric value goes
			// to the single-read path below.
			int contentLength = getHeaderFieldInt("Content-Length");

			if(contentLength <= 0)
			{
				// Without a usable length the method does one read of up to 1024 bytes, so a
				// longer body may come back only in part.
				byte[] readBuffer = new byte[1024];
				int numRead = inputStream.read(readBuffer);
				if(numRead > 0)
					return new String(readBuffer, 0, numRead);
				else
					return "";
			}

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The buffer holds at most 1024 bytes, and each read is limited to what is still owed.
			// For Content-Length 2500, full reads come in as 1024, 1024 and 452, and the loop
			// stops when remaining reaches 0. If the stream ends early, the shorter body is
			// returned.
			byte[] readBuffer = new byte[Math.min(contentLength, 1024)];
			int remaining = contentLength;
			int numRead = 0;

			while( remaining > 0 
					&& (numRead = inputStream.read(readBuffer, 0, Math.min(remaining, readBuffer.length))) != -1 )
			{
				body.write(readBuffer, 0, numRead);
				remaining -= numRead;
			}

			if(body.size() > 0)
				return new String(body.toByteArray());
			else
				return "";
	    } 
		catch (IOException ioe) 
		{
    	    // Only the message of the IOException is kept in the new exception.
    	    throw new SSLReadException(ioe.getMessage());
		}
	}
	
	/**
	 * Write an HTTP/1.0 response status line, a content-type header
	 * and a content-length header.
	 * 
	 * @param dataLength
	 */
	public void writeDataHeaders(int dataLength) throws SSLWriteException
	{
		try 
		{
			// Writes the status line and two headers, then a blank line. For dataLength 5 the last
			// write is "Content-length:  5\r\n\r\n". The caller must follow with exactly
			// dataLength bytes through writeData.
			outputStream.write( "HTTP/1.0 200 OK\r\n".getBytes() );
			outputStream.write( "Content-type:  text/html\r\n".getBytes() );
			outputStream.write( ("Content-length:  "+ dataLength + "\r\n\r\n").getBytes() );
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to write data data headers to the  output stream" );
			throw new SSLWriteException(" Error writing data headers to the output stream. ");
		}
	}

	public void writeData(String data) throws SSLWriteException
	{
		// Uses the platform default charset, so the length given to writeDataHeaders should be the
		// byte count of this result, not the String's character count.
		writeData(data.getBytes());
	}

	public void writeData(byte[] data) throws SSLWriteException
	{
		try 
		{
			outputStream.write(data);
		} 
		catch (IOException IOE) 
		{
			SecurityBaseException.stackTraceLog(IOE);
			SecurityBaseException.debugLog(1, " Unable to write data to the output stream" );
			throw new SSLWriteException(" Error writing data to the output stream. ");
		}
	}
}
