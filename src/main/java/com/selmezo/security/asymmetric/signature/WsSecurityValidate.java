/*
 * Checks a signed WS Security message and returns the signer's identity. Both validateDocument
 * overloads parse the input into XMLSignature objects and pass them to validate. validate requires
 * exactly one signature and resolves its KeyInfo to an X509 certificate. It then checks the
 * certificate path, builds the identity, checks Manifest references, sets the canonicalization
 * method and verifies the signature. The CertJ and CertPathCtx built from the security context are
 * shared by the path check and the signature check. Each failure surfaces as one of the declared
 * checked exceptions, so the identity is returned only when every step has passed.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.SecurityContextJava;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.rsa.certj.CertJ;
import com.rsa.certj.InvalidParameterException;
import com.rsa.certj.NoServiceException;
import com.rsa.certj.cert.AttributeValueAssertion;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.NameException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.KeyInfoUtils;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.dsig.Reference;
import com.rsa.certj.xml.dsig.VerificationInfo;
import com.rsa.certj.xml.dsig.XMLSignature;

import java.io.InputStream;

import org.w3c.dom.Document;

/**
 * Holds only static methods and keeps no instance state; the one shared setup is the static
 * KeyInfo registration below.
 */
public class WsSecurityValidate {

    static {
        // Runs once at class initialization, before any validation. getKeyInfo looks up the
        // "SecurityTokenReference" KeyInfo instance and casts it to WsSecurityToken, so it depends
        // on this registration.
        KeyInfoUtils.addKeyInfoClass( new WsSecurityToken() );
    }

    /**
     * Validates the signature of a WS Security document read from a stream and returns the signer's identity.
     */
    public static Identity validateDocument (SecurityContextJava securityCtx, InputStream docIs)
            throws InvalidSecurityException, FailedAuthenticationException, FailedCheckException, UnsupportedAlgorithmException
    {
        try
        {
            // Parsing failures come back as XMLException and are reported as an invalid header
            // rather than an authentication failure.
            XMLSignature[] xmlSigList = ParserHandler.read( docIs );
            return validate( securityCtx, xmlSigList );
        }
        catch ( XMLException e )
        {
            throw new InvalidSecurityException( "Invalid WS Security Header: " + e.getMessage() );
        }
    } // validateDocument

    /**
     * Validates the signature of a parsed WS Security document and returns the signer's identity.
     */
    public static Identity validateDocument (SecurityContextJava securityCtx, Document doc)
            throws InvalidSecurityException, FailedAuthenticationException, FailedCheckException, UnsupportedAlgorithmException
    {
        try
        {
            // Same flow as the stream overload, but an already parsed DOM is handed to
            // WsParserHandler instead of ParserHandler.
            XMLSignature[] xmlSigList = WsParserHandler.read( doc );
            return validate( securityCtx, xmlSigList );
        }
        catch ( XMLException e )
        {
            throw new InvalidSecurityException( "Invalid WS Security Header: " + e.getMessage() );
        }
    } // validateDocument

    private static Identity validate (SecurityContextJava securityCtx, XMLSignature[] xmlSigList)
            throws InvalidSecurityException, FailedAuthenticationException, FailedCheckException, UnsupportedAlgorithmException
    {
        Identity signerId = null;

        // Rejects both an empty list and a list with several signatures, so xmlSigList[0] below
        // always exists. The message text only describes the second case.
        if ( xmlSigList.length != 1 )
        {
            throw new InvalidSecurityException( "Document contains more the one signature" );
        }

        XMLSignature xmlSig =  xmlSigList[0];

        //get the key info and certificate
        KeyInfo keyInfo = getKeyInfo( xmlSig );
        // One CertJ and one path context are created per call and passed to both verifyCert and
        // verifyXMLSignature, so both checks use the same trust settings.
        CertJ certJ = createCertJ( securityCtx );
        CertPathCtx certPathCtx = createCertPathCtx( securityCtx, certJ );
        X509Certificate cert = getCertificate( certJ, keyInfo );

        //verify the certificate
        verifyCert( certJ, certPathCtx, cert );

        //get the identity information from the certificate
        signerId = getIdentity( cert );

        //verify the manifest references
        verifyManifest( xmlSig );

        //set the canonicalization method
        setCanonicalizationMethod( xmlSig );

        //verify the signature
        verifyXMLSignature( certJ, certPathCtx, xmlSig );

        // signerId was built before the manifest and signature checks, but it reaches the caller
        // only if those later checks throw nothing.
        return signerId;
    } // validate

    private static KeyInfo getKeyInfo (XMLSignature xmlSig)
            throws InvalidSecurityException
    {
        WsSecurityToken ourInfoInstance;
        try
        {
            // A ClassCastException is not caught here, so it would escape unwrapped if the
            // registered type differed.
            ourInfoInstance = (WsSecurityToken)KeyInfo.getInstance( "SecurityTokenReference" );
        }
        catch ( XMLException e )
        {
            throw new InvalidSecurityException( "No SecurityTokenReference: " + e.getMessage() );
        }

        // The token KeyInfo is attached to the signature before the list is read, so getKeyInfos
        // can include it.
        xmlSig.addKeyInfo( ourInfoInstance );
        KeyInfo[] keyInfos = xmlSig.getKeyInfos();

        if ( keyInfos == null || keyInfos.length == 0 )
        {
            throw new InvalidSecurityException( "KeyInfo not found in message" );
        }

        //assuming only the first element is a valid element
        KeyInfo ourKeyInfo = keyInfos[0];
        // Guards against a null first entry as well as an empty array. Later entries are not
        // examined.
        if ( ourKeyInfo == null )
        {
            throw new InvalidSecurityException( "KeyInfo not found in message" );
        }

        return ourKeyInfo;
    } // getKeyInfo

    private static X509Certificate getCertificate (CertJ certJ, KeyInfo keyInfo)
            throws InvalidSecurityException
    {
        X509Certificate cert = null;
        Certificate[] certs = null;

        //retrive the certificates stored in the security token
        try
        {
            // The same CertJ instance used later for path checking resolves the certificates
            // referenced by the token.
            certs = keyInfo.getCertificates( certJ );
            if ( certs == null || certs.length == 0 )
            {
                throw new InvalidSecurityException( "Certificate not found in message." );
            }
        }
        catch ( XMLException e )
        {
            throw new InvalidSecurityException( "KeyInfo not found in message: " + e.getMessage() );
        }

        //return the first certificate
        try
        {
            // Only the first certificate is used; any further certificates in the token are
            // ignored. A non-X509 certificate is reported as invalid instead of leaking a
            // ClassCastException.
            cert = (X509Certificate)certs[0];
        }
        catch ( java.lang.ClassCastException e )
        {
            throw new InvalidSecurityException( "Invalid certificate found in message." );
        }

        return cert;
    } // getCertificate

    /**
     * Turns the CertJ path check into exceptions. A false result or a CertPathException becomes an
     * authentication failure, while missing providers or bad parameters become
     * InvalidSecurityException.
     */
    private static void verifyCert (CertJ certJ, CertPathCtx certPathCtx, Certificate cert)
            throws FailedAuthenticationException, InvalidSecurityException
    {
        if ( cert == null )
        {
            throw new FailedAuthenticationException( "Certificate failed verification." );
        }

        try
        {
            if ( !certJ.verifyCertPath( certPathCtx, cert ) )
            {
                throw new FailedAuthenticationException( "Certificate path failed verification." );
            }
        }
        catch ( CertPathException e )
        {
            throw new FailedAuthenticationException( "Invalid certificate chain: " + e.getMessage() );
        }
        catch ( NoServiceException e )
        {
            throw new InvalidSecurityException( "No service provider: " + e.getMessage() );
        }
        catch ( InvalidParameterException e )
        {
            throw new InvalidSecurityException( "Invalid parameter in security call: " + e.getMessage() );
        }
    } // verifyCert

    private static Identity getIdentity (X509Certificate cert)
            throws InvalidSecurityException
    {
        // getDERLen(0) sizes the buffer so that getDEREncoding can fill it starting at offset 0.
        byte[] certDER = new byte[ cert.getDERLen( 0 ) ];
        try
        {
            cert.getDEREncoding( certDER, 0, 0 );
        }
        catch ( CertificateException ex )
        {
            // If encoding fails, the identity still carries the subject name but no certificate
            // bytes, instead of failing the whole validation.
            Identity id = new Identity();
            id.setName( getCommonName( cert ) );
            return id;
        }

        return new Identity( getCommonName( cert ), certDER );
    } // getIdentity

    /**
     * Returns the string value of attribute 0 of the subject name. It returns null if that
     * attribute is absent or cannot be read as a string.
     */
    private static String getCommonName (X509Certificate x509cert)
    {
        X500Name x500name = x509cert.getSubjectName();
        String name = null;

        x500name.getAttributeCount();
        //get the first attribute
        AttributeValueAssertion attr = x500name.getAttribute( 0 );
        if ( attr != null )
        {
            try
            {
                name = attr.getStringAttribute();
            }
            catch ( NameException e )
            {
                //do not know how to retrieve the first attribute
            }
        }
        return name;
    } // getCommonName

    private final static String manifestType = "http://www.w3.org/2000/09/xmldsig#Manifest";

    /**
     * Verifies only references whose type equals manifestType; other references are skipped here.
     * The first Manifest that returns false or throws stops the loop with FailedCheckException
     * naming its index j.
     */
    private static void verifyManifest (XMLSignature xmlSig)
            throws FailedCheckException
    {
        boolean manifestStatus = false;
        Reference[] refs = xmlSig.getReferences(); 
        for ( int j = 0; j < refs.length; j++ )
        {
            Reference ref = refs[j];
            String refType = ref.getReferenceType(); 
            StringBuffer[] results = null;
            if ( refType != null )
            {
                if ( refType.equals( manifestType ) )
                {
                    try
                    {
                        manifestStatus = refs[j].verifyManifest( xmlSig, results );

                        if ( ! manifestStatus )
                        {
                            throw new FailedCheckException( "Manifest " + j + " failed verification." );
                        }
                    }
                    catch ( XMLException e )
                    {
                        throw new FailedCheckException( "Manifest " + j + " failed verification. " + e.getMessage() );
                    }
                }
            }
        }
    } //verifyManifest

    private static void setCanonicalizationMethod (XMLSignature xmlSig)
            throws UnsupportedAlgorithmException
    {
        // This W3C Canonical XML URI is set on every signature before verification. An
        // XMLException from the library is reported as an unsupported algorithm.
        String c14n = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

        try
        {
            xmlSig.setCanonicalizationMethod( c14n );
        }
        catch ( XMLException e )
        {
            throw new UnsupportedAlgorithmException( "Canonicalization method " + c14n + " not supported. " + e.getMessage() ); 
        }
    }//setCanonicalizationMethod

    private static void verifyXMLSignature (CertJ certJ, CertPathCtx certPathCtx, XMLSignature xmlSig)
            throws InvalidSecurityException, FailedAuthenticationException
    {
        VerificationInfo verificationStatus;

        try
        {
            // The certificate path context is supplied again here, so the signing key is checked
            // against the same trust configuration as verifyCert.
            verificationStatus = xmlSig.verify( certJ, certPathCtx );
        }
        catch ( XMLException e )
        {
            throw new InvalidSecurityException( "Signature verification failed: " + e.getMessage() );
        }

        int statusValue = verificationStatus.getStatus();
        String[] descriptions = verificationStatus.getDescriptions();
        StringBuffer errorDesc = new StringBuffer();
        // Concatenates all status descriptions without separators into one message. A null array
        // leaves the message empty.
        if ( descriptions != null )
        {
            for ( int j = 0; j < descriptions.length; j++ )
            {
                errorDesc.append( descriptions[j] );
            }
        }

        // Status codes 1 to 4 each raise an exception, with the meaning taken from the message
        // text. Any other status value, including 0, returns normally and counts as a successful
        // verification.
        if ( statusValue == 2 )
        {
            throw new FailedAuthenticationException("Validation of References failed: " + errorDesc.toString());
        }
        else if ( statusValue == 1 )
        {
            throw new FailedAuthenticationException("Signature validation has failed: " + errorDesc.toString());
        }
        else if ( statusValue == 3 )
        {
            throw new FailedAuthenticationException("Signature and Reference validation has falied: " + errorDesc.toString());
        }
        else if ( statusValue == 4 )
        {
            throw new InvalidSecurityException( "Signature is invalid. " + errorDesc.toString() );
        }
    } // verifyXMLSignature

    /**
     * Wraps the context's SecuritySystemException so callers only see the validation exception
     * types.
     */
    private static CertJ createCertJ (SecurityContextJava securityCtx)
            throws InvalidSecurityException 
    {
        CertJ certJ = null;

        try
        {
            certJ = securityCtx.createCertJ();
        }
        catch ( SecuritySystemException ex )
        {
            throw new InvalidSecurityException( "Failed to create CertJ: " + ex.getMessage() );
        }
        
        return certJ;
    } // createCertJ

    /**
     * The path context is built from the CertJ passed in, so the same CertJ must be used with it
     * in verifyCert and verifyXMLSignature.
     */
    private static CertPathCtx createCertPathCtx (SecurityContextJava securityCtx, CertJ certJ)
            throws InvalidSecurityException
    {
        CertPathCtx certPathCtx = null;
        
        try
        {
            certPathCtx = securityCtx.createCertPathCtx( certJ );
        }
        catch ( SecuritySystemException ex )
        {
            throw new InvalidSecurityException( "Failed to create CertPathCtx: " + ex.getMessage() );
        }
        
        return certPathCtx;
    } // createCertPathCtx
}
