/*
 * Extracts status, an access token and an error message from the XML reply to the register request
 * through a SAX parse. createResponseData drives the parse with a ConfigResponseHandler tied to
 * this instance and returns that instance. startElement maps the tags st, access_token and msg to
 * targets and clears the buffer, characters appends text, and endElement decodes the text and
 * writes the chosen field before resetting.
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

public class HttpRegisterResponseData extends HttpResponseData {
	
	/**
	 * Stays null when the reply carries no access_token tag.
	 */
	public String accessToken = null;
	public String errMsg = null;
	
	public HttpRegisterResponseData() {
		super();
		
		this.type = HDefines.HTTP_REQUEST_REGISTER_USER;
	}
	
	@Override
	public HttpResponseData createResponseData(String response) throws ParserConfigurationException, SAXException, IOException {
		// Only a fixed marker is logged here, so the reply body, which can hold the access token,
		// does not reach the log.
		Logger.log("Resp received");
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Any parse failure propagates to the caller; fields already assigned keep their values.
		parser.parse(new InputSource(new ByteArrayInputStream(response.getBytes())), handler);
		return this;
	}
	
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_ACCESS_TOKEN = 1;
		private static final int ELEMENT_ERROR_MSG = 2;
		private static final int ELEMENT_IGNORE = -1;
		
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;
		private HttpRegisterResponseData object = null;
		
		public ConfigResponseHandler(HttpRegisterResponseData object) {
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
			else if(localName.equals("access_token")) {
				this.currentElement = ELEMENT_ACCESS_TOKEN;
			}
			else if(localName.equals("msg")) {
				this.currentElement = ELEMENT_ERROR_MSG;
			}
			else {
				this.currentElement = ELEMENT_IGNORE;
			}
			// Clearing on each start tag keeps text outside this element, such as whitespace
			// between tags, out of its value.
			this.builder.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			this.builder.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Form-decodes, turning "+" into a space and "%XX" escapes into characters; a
			// malformed escape throws IllegalArgumentException.
			String response = URLDecoder.decode(this.builder.toString());
			switch(currentElement) {
				case ELEMENT_STATUS:
					// Empty or non-numeric status text throws NumberFormatException.
					this.object.status = Integer.parseInt(response);
					break;
				case ELEMENT_ACCESS_TOKEN:
					this.object.accessToken = new String(response);
					break;
				case ELEMENT_ERROR_MSG:
					this.object.errMsg = new String(response);
					break;
			}
			this.builder.setLength(0);
			// Resetting here means text after this tag and before the next one is never stored.
			this.currentElement = ELEMENT_IGNORE;
		}
	}
}
