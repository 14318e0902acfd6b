package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.SecurityContextJava;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.rsa.certj.CertJ;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.KeyInfoUtils;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.dsig.XMLSignature;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Turns a SOAP envelope into a WS-Security signed message with an X.509 token and a signature over
 * the Body.
 */
public class WsSecuritySign {
	private static final String WS_SOAP_NS_URI  = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String WS_SECURITY_NS_URI = "http://schemas.xmlsoap.org/ws/2002/04/secext";
	private static final String WS_SECURITY_NS_PREFIX = "wsse";
	private static final String XML_SIG_URI = "http://www.w3.org/2000/09/xmldsig#";
	
	static {
		// Registered when the class is initialized; the getInstance("SecurityTokenReference") call
		// in signDocument depends on it.
		KeyInfoUtils.addKeyInfoClass(new com.selmezo.security.asymmetric.signature.WsSecurityToken());
	}
	
	/**
	 * Works on a copy, so the caller's document is not changed; use the returned document. The
	 * signer must supply both a certificate and a private key.
	 */
	public static Document signDocument(SecurityContextJava cxt, Document doc, Identity signer) throws SecuritySystemException {
		/*  
             restructure the document:
    	        <Envelope 
                    xmlns = "http://schemas.xmlsoap.org/soap/envelope/" 
                    xmlns:wsse = "http://schemas.xmlsoap.org/ws/2002/04/secext">
                	<Header>
                    <wsse:Security>
                        <wsse:BinarySecurityToken
                            ValueType = "wsse:X509v3"
                            EncodingType = "wsse:Base64Binary"
                            Id = "X509Token">CkH+P...</wsse:BinarySecurityToken>
                        <Signature xmlns = "http://www.w3.org/2000/09/xmldsig#">
                            <SignedInfo>
                                <CanonicalizationMethod Algorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" />
                                <SignatureMethod Algorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1" />
                                <Reference URI = "#MsgBody">
                                    <DigestMethod Algorithm = "http://www.w3.org/2000/09/xmldsig#sha1" />
                                    <DigestValue>CKH+P...</DigestValue>
                                </Reference>
                            </SignedInfo>
                            <SignatureValue>AjQE...</SignatureValue>
                        </Signature>
                    </wsse:Security>
                	</Header>
                	<Body Id="MsgBody"> ... </Body>
            	</Envelope>
		*/

		// first data sanity check: is this a SOAP document?
		Document xercesDoc = new DocumentImpl();
		
		// Only the document element is imported; the input's own nodes are never modified.
		Node newRootElement= xercesDoc.importNode(doc.getDocumentElement(), true);
		xercesDoc.appendChild(newRootElement);
		doc = xercesDoc;
		
		
		// Only the first Envelope and the first Body found are used.
		NodeList soapEnvelope = doc.getElementsByTagNameNS(WS_SOAP_NS_URI, "Envelope");
		if ( soapEnvelope.getLength() == 0 ) {
			throw new SecuritySystemException("Envelope element not found in SOAP document");
		}
		// add the appropriate ws security namespace
		Element envElement = (Element) soapEnvelope.item(0);
		// Declares the wsse prefix so the wsse: elements and the "wsse:X509v3" and
		// "wsse:Base64Binary" attribute values resolve once serialized.
		envElement.setAttribute("xmlns:wsse", WS_SECURITY_NS_URI);
		

		
		// find those node's modified by signing: the Body, and the to-be-created SecurityToken
		// to start off, the SecurityTokenReference refers to the BinarySecurityToken container of the 
		//  X509 Certificate
		NodeList soapBody = doc.getElementsByTagNameNS(WS_SOAP_NS_URI, "Body");
		if ( soapBody.getLength() == 0 ) {
			throw new SecuritySystemException("Body element not found in SOAP document");
		}
		// Overwrites any existing Id; "MsgBody" must stay in step with the Reference URI
		// "#MsgBody" in createSignatureElement.
		Element bodyElement = (Element) soapBody.item(0);
		// the Id the signature Reference points to
		bodyElement.setAttribute("Id", "MsgBody");


		// we insure that there is a Header element, and find it
		NodeList soapHeaderList = doc.getElementsByTagNameNS(WS_SOAP_NS_URI, "Header");
		Element headerElement = null;
		if ( soapHeaderList.getLength() == 0 ) {
			// create it and insert into the doc
			String envPrefix = envElement.getPrefix();
			// A new Header takes the envelope's prefix, e.g. "soap" gives "soap:Header"; with no
			// prefix it is plain "Header".
			if ( envPrefix != null && envPrefix.length() > 0 ) {
				envPrefix += ":";
			} else {
				envPrefix = "";
			}
			headerElement = doc.createElementNS(WS_SOAP_NS_URI, envPrefix + "Header");
			// Placed before Body, since SOAP requires Header to come first.
			headerElement = (Element) envElement.insertBefore(headerElement, bodyElement);
            
		} else {
			headerElement = (Element) soapHeaderList.item(0);
	    }

		
		// we create the Security element, put it into the Header element
		Element wsSecurityElement = doc.createElementNS(WS_SECURITY_NS_URI, WS_SECURITY_NS_PREFIX + ":Security");
		
		// we create the BinarySecurityToken element
		Element binaryTokenElement = createBinarySecurityToken(doc, signer);
		// The token goes into Security before the Signature, matching the layout above.
		wsSecurityElement.appendChild(binaryTokenElement);

		// and create the Signature element, put it into the Security element
		Element signatureElement = createSignatureElement(doc);
		wsSecurityElement.appendChild(signatureElement);

		headerElement.appendChild(wsSecurityElement);
		
		XMLSignature xmlSig = new XMLSignature();
		xmlSig.setSignatureType(8);
        xmlSig.setDocument(doc, true);

        // create the key info object and prime it with the security token ref uri.
        
        KeyInfo wsSecurityToken = null;
        try  {
            wsSecurityToken = KeyInfo.getInstance("SecurityTokenReference");
        } catch (XMLException rsaShit) {
            throw new SecuritySystemException("Cannot get instance of SecurityTokenReference. " + rsaShit.getMessage());
        }
        ((WsSecurityToken) wsSecurityToken).setReferenceURI("#X509Token");
        
        CertJ certj = cxt.createCertJ();
        JSAFE_PrivateKey privKey = null;
        try {
            // A signer without a usable private key fails here, before anything is signed.
            privKey = JSAFE_PrivateKey.getInstance(signer.getPrivateKey(), 0, certj.getDevice());
        } catch (JSAFE_UnimplementedException ue) {
            throw new SecuritySystemException("signer does not have a private key, invalid signer: " + ue.getMessage());	
		} 
        xmlSig.addKeyInfo(wsSecurityToken);  // the prepared ref
        try {
            xmlSig.sign(certj, privKey, cxt.random, "Java");
        } catch (XMLException ex3) {
            throw new SecuritySystemException("Failed to sign message: " + ex3.getMessage());
        }

        // The key object holds no key material after this and must not be reused.
        privKey.clearSensitiveData();
        return xmlSig.getDocument();		
	}
	
    /**
     * Creates the BinarySecurityToken element
     */
	private static Element createBinarySecurityToken(Document doc, Identity signer) 
			throws SecuritySystemException {

        Element binaryElement = null;
        {
            // create the attribute strings and values
            String valueTypeAttrName= "ValueType";
            String encTypeAttrName	= "EncodingType";
            String idAttrName		= "Id";
			String encTypeBase64	= "Base64Binary";
			// Qualified as "wsse:Base64Binary"; parseKeyInfo compares only the part after the
			// colon.
			String encTypeBase64Q   = WS_SECURITY_NS_PREFIX + ":" + encTypeBase64;
			String encTypeX509		= "X509v3";
			String encTypeX509Q		= WS_SECURITY_NS_PREFIX + ":" + encTypeX509;
            // The DER certificate is stored as line-wrapped Base64 text.
            String x509Der			= convertBase64(signer.getCertificate());
            
            binaryElement = doc.createElementNS(WS_SECURITY_NS_URI, WS_SECURITY_NS_PREFIX + ":" + "BinarySecurityToken");
            binaryElement.setAttribute(valueTypeAttrName, encTypeX509Q);
            binaryElement.setAttribute(encTypeAttrName, encTypeBase64Q);
            // Target of the "#X509Token" reference in the SecurityTokenReference.
            binaryElement.setAttribute(idAttrName, "X509Token");
			Text textElement = doc.createTextNode(x509Der);
			binaryElement.appendChild(textElement);
        }
		
		return binaryElement;
	}
	
    /**
     * Creates the Signature element
     */
	private static Element createSignatureElement(Document doc) 
			throws SecuritySystemException {

		Element sigElem = doc.createElementNS(XML_SIG_URI, "Signature");
        // createElementNS adds no namespace declaration, so xmlns is set explicitly to make the
        // unprefixed Signature serialize in the dsig namespace.
        sigElem.setAttribute("xmlns", XML_SIG_URI);

		Element sigInfoElem = doc.createElementNS(XML_SIG_URI, "SignedInfo");
        sigInfoElem.setAttribute("xmlns",XML_SIG_URI);
		
		Element sigValueElem = doc.createElementNS(XML_SIG_URI, "SignatureValue");
		
		// SignedInfo must come before SignatureValue.
		sigElem.appendChild(sigInfoElem);
		sigElem.appendChild(sigValueElem);
		
        // part creation / attribute setting
        
        Element canonElem = doc.createElementNS(XML_SIG_URI, "CanonicalizationMethod");
        canonElem.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        
        Element sigMethElem = doc.createElementNS(XML_SIG_URI, "SignatureMethod");
        sigMethElem.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        
        Element refElem = doc.createElementNS(XML_SIG_URI, "Reference");
        refElem.setAttribute("URI", "#MsgBody");
        
        Element digMethElem = doc.createElementNS(XML_SIG_URI, "DigestMethod");
        digMethElem.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
        
        Element digValElem = doc.createElementNS(XML_SIG_URI, "DigestValue");
        // DigestMethod must come before DigestValue.
        refElem.appendChild(digMethElem);
        refElem.appendChild(digValElem);
        
		// put them together
		sigInfoElem.appendChild(canonElem);
		sigInfoElem.appendChild(sigMethElem);
		sigInfoElem.appendChild(refElem);

		return sigElem;
	}
	
    /**
     * Converts a binary array to a Base64 encoded buffer of (perhaps) multiple lines.
     * 
     * @param binary the binary buffer, such as a certificate in DER form
     * @return a buffer containing a Base64 encoding, with line breaks
     */
    private static String convertBase64(byte[] binary) throws SecuritySystemException {
        String encodedData = null;
        int outputOffset = 0;
        JSAFE_Recode encodeObj = null;
        
        try {
            encodeObj =  JSAFE_Recode.getInstance("Base64-76","Java");
            encodeObj.encodeInit();
            // The buffer is sized for the worst case; only outputOffset bytes are real output.
            // Base64 turns every 3 input bytes into 4 characters, so 1,200 bytes give 1,600
            // characters plus line breaks.
            int outputBufferSize = encodeObj.getOutputBufferSize(binary.length);
            byte[] outputBuffer = new byte[outputBufferSize];
            outputOffset = encodeObj.encodeUpdate(binary, 0, binary.length, outputBuffer, outputOffset);
            outputOffset += encodeObj.encodeFinal(outputBuffer, outputOffset);
            // Base64 output is ASCII, so the platform default charset decodes it the same way.
            encodedData = new String(outputBuffer, 0, outputOffset);
            encodeObj.clearSensitiveData();
            return encodedData;
        } catch (JSAFE_InvalidUseException ex3) {
            throw new SecuritySystemException(ex3.getMessage());
        } catch (JSAFE_UnimplementedException ex4) {
            throw new SecuritySystemException(ex4.getMessage());
        } catch (JSAFE_InvalidParameterException ex5) {
            throw new SecuritySystemException(ex5.getMessage());
        }
    }
    
}
