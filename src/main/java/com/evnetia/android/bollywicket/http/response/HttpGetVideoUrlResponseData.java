/*
 * Reads the XML reply to the get-video-URL request into status, message and hlsUrl through one SAX
 * parse. The ConfigResponseHandler selects a target in startElement from the tags st, msg and u1,
 * accumulates text in characters, and assigns the value in endElement. Any other tag, including
 * the root, is ignored. createResponseData returns this same instance once the parse completes.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.sdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HttpGetVideoUrlResponseData extends HttpResponseData {
	
	public String message = null;
	public String hlsUrl = null;
	
	public HttpGetVideoUrlResponseData(){
		super();
		
		this.type = HDefines.HTTP_REQUEST_GET_VIDEO_URL;
	}
	
	@Override
	public HttpResponseData createResponseData(String response) throws ParserConfigurationException, SAXException, IOException {
		Logger.log("Resp " + response);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Bytes come from the platform default charset; a parse error propagates to the caller,
		// and any fields set so far are left in place.
		parser.parse(new InputSource(new ByteArrayInputStream(response.getBytes())), handler);
		return this;
	}
	
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_MESSAGE = 1;
		private static final int ELEMENT_URL = 2;
		private static final int ELEMENT_IGNORE = -1;
		
		/**
		 * Reset at each start and end tag so only the text directly inside the current tag reaches
		 * endElement.
		 */
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;
		private HttpGetVideoUrlResponseData object = null;
		
		public ConfigResponseHandler(HttpGetVideoUrlResponseData object) {
			super();
			this.object = object;
		}
		
		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
			// External entities are never loaded
			return new InputSource(new StringReader(""));
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			this.builder = new StringBuffer();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if(localName.equals("st")) {
				this.currentElement = ELEMENT_STATUS;
			}
			else if(localName.equals("msg")) {
				this.currentElement = ELEMENT_MESSAGE;
			}
			else if(localName.equals("u1")) {
				this.currentElement = ELEMENT_URL;
			}
			else {
				this.currentElement = ELEMENT_IGNORE;
			}
			this.builder.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Appends because SAX may deliver one tag's text in several pieces.
			this.builder.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Decoded once here and reused by every branch except status; a malformed "%" escape
			// throws IllegalArgumentException.
			String response = URLDecoder.decode(this.builder.toString());
			switch(currentElement) {
				case ELEMENT_STATUS:
					// Status is parsed from the raw collected text rather than the decoded string,
					// so it must be plain digits; anything else, or an empty tag, throws
					// NumberFormatException.
					this.object.status = Integer.parseInt(this.builder.toString());
					break;
				case ELEMENT_MESSAGE:
					this.object.message = new String(response);
					break;
				case ELEMENT_URL:
					Logger.log("mm Url " + new String(response));
					this.object.hlsUrl = new String(response);
					break;
			}
			this.builder.setLength(0);
			this.currentElement = ELEMENT_IGNORE;
		}
	}
}
