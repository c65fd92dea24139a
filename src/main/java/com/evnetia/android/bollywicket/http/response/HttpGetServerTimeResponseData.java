/*
 * Reads the server time from an XML response with a DOM parser into epochTime. The text of the
 * first "ut" element anywhere in the document is parsed as a long. If there is no such element,
 * epochTime keeps its initial -1.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpGetServerTimeResponseData extends HttpResponseData{

	/**
	 * Stays -1 when no "ut" element is found; otherwise holds the parsed value, for example
	 * <ut>12345</ut> gives 12345.
	 */
	public long epochTime = -1;
	public HttpGetServerTimeResponseData() {
		super();
		type = HDefines.HTTP_REQUEST_GET_SERVER_TIME;
	}

	@Override
	public HttpResponseData createResponseData(String responseString) throws ParserConfigurationException, SAXException, IOException {

		Logger.log("Resp " + responseString);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		// Do not resolve external entities
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// StringBufferInputStream turns each character into one byte by keeping only its low eight
		// bits.
		Document doc = db.parse(new StringBufferInputStream(responseString));

		// Searches the whole tree at any depth; only the first match in document order is used.
		NodeList nList = doc.getElementsByTagName("ut");		
		if(nList != null && nList.getLength()>0){
			Node nNode = nList.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) nNode;
				// getTextContent joins all descendant text, and Long.parseLong throws
				// NumberFormatException on surrounding whitespace or non-digits; that exception
				// propagates to the caller.
				epochTime = Long.parseLong(eElement.getTextContent());
			}
		}
		return this;
	} 
}
