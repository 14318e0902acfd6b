/*
 * KeyInfo for a WS-Security SecurityTokenReference, used both for writing and for reading. For
 * signing, setReferenceURI supplies the URI, and generateKeyInfo emits a SecurityTokenReference
 * wrapping a Reference with that URI. For verifying, parseKeyInfo follows the Reference URI to the
 * element with that Id, Base64-decodes its text into an X.509 certificate and stores it for
 * getKey, getCertificates, hasKey and hasCertificate.
 */
package com.selmezo.security.asymmetric.signature;

import com.selmezo.security.exception.SecurityBaseException;
import com.selmezo.security.util.Base64;
import com.rsa.certj.CertJ;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.XMLException;
import com.rsa.jsafe.JSAFE_PublicKey;

import java.io.Serializable;

import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.xpath.XPathException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WsSecurityToken extends KeyInfo implements Cloneable, Serializable {
	
	/**
	 * uriValue comes from setReferenceURI before generation, or from parseKeyInfo with the part up
	 * to '#' removed. nsPrefix, when set, qualifies the generated element names.
	 */
	private String uriValue = null, nsPrefix = null, nsURI = null;
    private int SECURITY_TOKEN_REF_TYPE = 7;

    private static final String   WSSE = "http://schemas.xmlsoap.org/ws/2002/04/secext";
	private static final String   SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    /**
     * WsSecuritySign asks KeyInfo.getInstance for this same name and casts the result to
     * WsSecurityToken.
     */
    static String STR_ELE_NAME = "SecurityTokenReference";
    static String STR_REF_NAME = "Reference";
    static String STR_REF_URI_ATTR_NAME = "URI";
    static String NS_PIECE = "xmlns";
    
    private Certificate myOneCert = null;

    /**
     * Always one element, which is null until parseKeyInfo has stored a certificate.
     */
    public Certificate[] getCertificates(CertJ instance) {
        Certificate[] certs=new Certificate[1];
        certs[0]=myOneCert;
        return certs;
    }

    /**
     * Returns null, not an exception, when no certificate has been parsed.
     */
    public JSAFE_PublicKey getKey() throws XMLException {
        try {
            if (myOneCert == null)
                return null;
            else
                return myOneCert.getSubjectPublicKey("Java");
        }
        catch (CertificateException ce) {
           throw new XMLException("get public key has failed, no certificate data") ;
        }
    }

    public String getKeyInfoName() {
        return STR_ELE_NAME;
    }

    public int getKeyInfoType() {
        return (SECURITY_TOKEN_REF_TYPE);
    }

    public boolean hasCertificate() {
        if (myOneCert != null)
            return true;
        else
            return false;    }

    public boolean hasKey() {
        if (myOneCert != null)
            return true;
        else
            return false;    }

    // we don't allow you to do this
    public void setCertificates(Certificate[] vc) throws XMLException {
    }

    // we don't allow you to do this
    public void setKey(JSAFE_PublicKey pk) throws XMLException {
    }

	/**
	 * generateKeyInfo throws while this is null; WsSecuritySign passes #X509Token, the Id it gives
	 * the BinarySecurityToken.
	 */
	public void setReferenceURI(String setURI) {
		this.uriValue = setURI;
	}

	public String getReferenceURI() {
		return this.uriValue;
	}

	public void setNamespacePrefix(String prefix) {
		this.nsPrefix = prefix;
	}

	public void setNamespaceURI(String uri) {
		this.nsURI = uri;
	}
    /**
     * Generates a KeyInfo element encapsulating data in the element.
     *
     * @param doc : [IN] Document in which the node will be created.
     * @return [OUT] An Element object containing the the keyInfo.
     * @exception XMLException if any error in create the <SecurityTokenReference> node.
     */
    public Element generateKeyInfo(Document doc) throws XMLException
    {
		if (this.uriValue == null)
			throw new XMLException("Error in generating <SecurityTokenReference> element: URI value not set");
			
		Element result = null, keyInfoValue = null;
		// With a prefix, both elements are prefixed and no xmlns is added here. Without one, an
		// explicit xmlns attribute declares WSSE as the default namespace on the result.
		if (nsPrefix != null)
		{
			result = doc.createElementNS(WSSE, nsPrefix + ":" + STR_ELE_NAME);
			keyInfoValue = doc.createElementNS(WSSE, nsPrefix + ":" + STR_REF_NAME);
			keyInfoValue.setAttribute(STR_REF_URI_ATTR_NAME, uriValue);
		}
		else
		{
			result = doc.createElementNS(WSSE, STR_ELE_NAME);
			result.setAttribute(NS_PIECE, WSSE);
			keyInfoValue = doc.createElementNS(WSSE, STR_REF_NAME);
			keyInfoValue.setAttribute(STR_REF_URI_ATTR_NAME, uriValue);
		}
		
		result.appendChild(keyInfoValue);
		return result;		
    }

    /**
     * Parse the KeyInfo element and retrieve certificate data from <BinarySecurityToken>
     *
     * @param keyInfoNode : [IN] The DOM node of the <KeyInfo> node.
     * @exception XMLException if any error during parsing.
     */
    public void parseKeyInfo(Element keyInfoNode) throws InvalidSecurityTokenException, UnsupportedSecurityTokenException {
        if (keyInfoNode == null)
        	throw new InvalidSecurityTokenException("SecurityTokenReference is null");

        Element kf = null;
        String uriref = null;
        
        // get the bin sec token from w/in the sig key info
        try {
	        StandaloneContext ssrd = new StandaloneContext();
            ssrd.declareNamespace("wsse", WSSE);
            // The XPath runs over the whole owner document, not only keyInfoNode, so
            // //wsse:Reference yields the first Reference anywhere in it.
            XPathEvaluator xpath = new XPathEvaluator(new DOMSource(keyInfoNode.getOwnerDocument())); 
	        xpath.setStaticContext(ssrd);
	        Element kit = (Element) xpath.evaluateSingle("//wsse:Reference");
            if ( kit == null) {
            	throw new InvalidSecurityTokenException("XML document does not implement WS, No Reference element");
            }
            this.uriValue = kit.getAttribute(STR_REF_URI_ATTR_NAME);
            // #X509Token becomes X509Token; a value without '#' is kept as is.
            int pos = this.uriValue.indexOf('#');
            if ( pos != -1 ) {
            	this.uriValue = this.uriValue.substring(pos+1);
            }
            String uriLiteral = xpathLiteral(this.uriValue);
            uriref = "//*[@Id="+uriLiteral+" or @ID="+uriLiteral;
            uriref += " or @iD="+uriLiteral+" or @id="+uriLiteral+"]";
            kf = (Element) xpath.evaluateSingle(uriref);

        } catch (XPathException e) {
            throw new InvalidSecurityTokenException("No BinarySecurityToken with Id equal to " + uriref 
            		+ " found with xpath expression ");
        }
        if (kf == null)
            throw new InvalidSecurityTokenException("No BinarySecurityToken with Id equal to " + uriref);
        
        String enc = kf.getAttribute("EncodingType");
        if (enc == null)
            throw new UnsupportedSecurityTokenException("Unsupported encoding type for BinarySecurityToken: " + enc);

        // Compares the text after the first colon. With no colon, indexOf gives -1 and the whole
        // value is compared, so wsse:Base64Binary and Base64Binary both pass.
        if (!"Base64Binary".equals(enc.substring(1 + enc.indexOf(":"))))
            throw new UnsupportedSecurityTokenException("Unsupported encoding type for BinarySecurityToken: " + enc);

        // Only the first child is read, and it must be a text node holding the Base64 certificate.
        Node grandchildNode = kf.getFirstChild();
        if ((grandchildNode != null) && (grandchildNode.getNodeType() == Node.TEXT_NODE)) {
            try {
                String ss=grandchildNode.getNodeValue();
                byte[] b64d=Base64.base64Decode(ss);
                X509Certificate x509c = new X509Certificate(b64d,
                                                            0,
                                                            0);
                // Assigned only after decoding and parsing succeed, so a failure leaves any
                // earlier certificate in place.
                myOneCert = x509c;
            }
            catch (SecurityBaseException xe) {
            	throw new InvalidSecurityTokenException("Could not Base64 decode BinarySecurityToken data.");
            }
            catch (CertificateException ce) {
            	throw new InvalidSecurityTokenException("Could not create certificate from BinarySecurityToken data");
            }
        }
        else
            throw new InvalidSecurityTokenException("BinarySecurityToken value not found");
    }

    /**
     * Uses double quotes if value has none, else single quotes if it has none, else a concat()
     * that wraps each double quote in single quotes: a"b' gives concat("a",'"',"b'").
     */
    private static String xpathLiteral(String value) {
        if (value.indexOf('"') == -1)
            return "\"" + value + "\"";
        if (value.indexOf('\'') == -1)
            return "'" + value + "'";
        StringBuffer sb = new StringBuffer("concat(");
        int start = 0;
        int pos;
        while ((pos = value.indexOf('"', start)) != -1) {
            // Empty pieces are skipped, so a leading or doubled quote adds no empty literal; the
            // tail is always appended, even when it is empty.
            if (pos > start)
                sb.append('"').append(value.substring(start, pos)).append("\",");
            sb.append("'\"',");
            start = pos + 1;
        }
        sb.append('"').append(value.substring(start)).append("\")");
        return sb.toString();
    }

    /**
     * Ignores xmlNamespace; WsParserHandler calls this overload with the signature namespace.
     */
    public void parseKeyInfo(Element keyInfoNode, String xmlNamespace) throws
            XMLException {
        parseKeyInfo(keyInfoNode);
    }

    /**
     * Ignores both arguments; the prefix comes from setNamespacePrefix.
     */
    public Element generateKeyInfo(Document doc, String nsURI, String nsPrefix) throws XMLException {
        return generateKeyInfo(doc);
    }
    
}
