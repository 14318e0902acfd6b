/*
 * Builds one RSA XMLSignature for each Signature element whose namespace appears in
 * XMLSignature.SUPPORTED_XML_NAMESPACES, and throws XMLException when there is none. read first
 * rewraps the input as a Xerces DocumentImpl. For each signature it then fills in the document,
 * element, prefix, namespace, Id, SignedInfo, Object elements and KeyInfo children before asking
 * checkSignatureType for its type.
 */
package com.selmezo.security.asymmetric.signature;

import com.rsa.certj.xml.KeyInfo;
import com.rsa.certj.xml.ParserHandler;
import com.rsa.certj.xml.XMLException;
import com.rsa.certj.xml.dsig.XMLSignature;

import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WsParserHandler extends ParserHandler {
    /**
     * Returns the same object if it is already a DocumentImpl. Otherwise it deep-imports only the
     * document element into a new DocumentImpl, so top-level nodes outside the root are not
     * copied, and the signatures refer to the copy rather than the caller's document.
     */
    private static Document convertDocumentImpl( Document doc )
    {
        if ( doc instanceof DocumentImpl) 
            return doc;
        else {
        	Document xercesDoc = (Document) new DocumentImpl();
        	Node newRootElement = xercesDoc.importNode(doc.getDocumentElement(), true);
        	xercesDoc.appendChild(newRootElement);
        	
            return xercesDoc;
        }

    }
    // overrides RSA's Parser Handler with some tweaks
    public static XMLSignature[] read(Document doc)
            throws XMLException {
        doc = convertDocumentImpl(doc);

        // The wildcard matches Signature elements in any namespace and at any depth, in document
        // order.
        NodeList signatures = doc.getElementsByTagNameNS("*", "Signature");
        if (signatures.getLength() == 0) {
            throw new XMLException("Signature element not found.");
        }
        
        Vector sigNodeList = new Vector();
        for (int i = 0; i < signatures.getLength(); i++)  {
            Element xmlSigNode = (Element) signatures.item(i);
        	String sigNS = xmlSigNode.getNamespaceURI();
        	for (int nsIndex = 0; nsIndex < XMLSignature.SUPPORTED_XML_NAMESPACES.length; nsIndex++) {
        		if ( XMLSignature.SUPPORTED_XML_NAMESPACES[nsIndex].equals(sigNS)) {
        			sigNodeList.add(xmlSigNode);
        			break;
        		}
        	}
        }
        // Reached when Signature elements exist but none is in a supported namespace, such as one
        // with no namespace at all.
        if ( sigNodeList.size() == 0) {
        	throw new XMLException("Unsupported namespace for Signature element.");
        }
        XMLSignature[] xmlsigs = new XMLSignature[sigNodeList.size()];
        for (int j=0; j < sigNodeList.size(); j++ ) {
        	
	        xmlsigs[j] = new XMLSignature();
	        
	        xmlsigs[j].setDocument(doc);
	            
	        Element sigNode = (Element) sigNodeList.get(j);            
	        xmlsigs[j].setSignatureElement(sigNode);
	
	        // A Signature in the default namespace, as WsSecuritySign writes it, has a null
	        // prefix, so the prefix is left unset.
	        String pfx = sigNode.getPrefix();
	        if ( pfx != null)
	        	xmlsigs[j].setNamespacePrefix(pfx);
	        
	        xmlsigs[j].setXMLNamespace(sigNode.getNamespaceURI());
	
	        if (sigNode.hasAttribute("Id")) {
	            xmlsigs[j].setSignatureID(sigNode.getAttribute("Id"));
	        }
	        parseSignedInfo(xmlsigs[j], sigNode);
	        
	        // add all Object elements
	        
	        String sigNS = xmlsigs[j].getXMLNamespace();

	        // This search covers all descendants, so Object elements at any depth below this
	        // Signature are added, not only direct children. The next lookup matches the literal
	        // name dsig:Object regardless of namespace.
	        signatures = sigNode.getElementsByTagNameNS(sigNS, "Object");
	        for (int i = 0; i < signatures.getLength(); i++) {
	            Element elem = (Element) signatures.item(i);
	            xmlsigs[j].addXMLObject(elem);
	        }
	        signatures = sigNode.getElementsByTagName("dsig:Object");
	        for (int i = 0; i < signatures.getLength(); i++) {
	            Element grandchildNode = (Element)signatures.item(i);
	            xmlsigs[j].addXMLObject(grandchildNode);
	        }
	
	        // Parse the KeyInfo
	        signatures = sigNode.getElementsByTagNameNS(sigNS, "KeyInfo");
	        // Only the first KeyInfo is read; when there is none, setKeyInfos is never called.
	        KeyInfo[] akeyinfo = null;
	        if (signatures.getLength() > 0) {
	
	/*
	 Containers of the <KeyInfo> element can be empty, have TextNodes,
	 or ElementNode. We are only interested in ElementNodes and must make sure
	    that there are no TextNodes within it.
	 */
	
	            NodeList kf = signatures.item(0).getChildNodes();
	            // Element children are counted first so the array has no gaps for whitespace text:
	            // newline, SecurityTokenReference, newline gives three nodes and an array of
	            // length one.
	            int elemKIChildNodes = 0;
	            for (int k = 0; k < kf.getLength(); k++) {
	                if (kf.item(k).getNodeType() == Node.ELEMENT_NODE)
	                    elemKIChildNodes++;
	            }
	            akeyinfo = new KeyInfo[elemKIChildNodes];
	            elemKIChildNodes = 0;
	            for (int i = 0; i < kf.getLength(); i++) {
	                if (kf.item(i).getNodeType() == Node.ELEMENT_NODE) {
	                    String kiItemNN = kf.item(i).getNodeName();
	                    // The KeyInfo subclass is picked by the child's node name, prefix
	                    // included.
	                    akeyinfo[elemKIChildNodes] = KeyInfo.getInstance(kiItemNN);
	                    akeyinfo[elemKIChildNodes].parseKeyInfo((Element) kf.item(i),
	                                                            sigNS);
	                    elemKIChildNodes++;
	                }
	            }
	            xmlsigs[j].setKeyInfos(akeyinfo);
	        }
	        xmlsigs[j].setSignatureType(checkSignatureType(xmlsigs[j]));
        }
    
       return xmlsigs;
    }     
        
}
