/*
 * Parses a stream URL XML response with SAX into the status, message and hlsUrl of this object. At
 * each start tag the handler records the open element in currentElement, then gathers its text
 * through characters. At the end tag it stores that text by element: "st" as an integer status,
 * "msg" as the message and "u2" as the URL. Other elements are ignored, and if an element repeats,
 * the last one wins.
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

public class HttpGetStreamUrlResponseData extends HttpResponseData {
	
	/**
	 * Null until a "u2" element has been parsed; holds the URL-decoded text.
	 */
	public String hlsUrl;
	public String message;
	
	public HttpGetStreamUrlResponseData() {
		super();
		type = HDefines.HTTP_REQUEST_GET_STREAM_URL;
	}
	
	@Override
	public HttpResponseData createResponseData(String responseString) throws ParserConfigurationException, SAXException, IOException {
		
		Logger.log("Resp " + responseString);
		
		SAXParserFactory saxPF = SAXParserFactory.newInstance();
		SAXParser saxP = saxPF.newSAXParser();
		ConfigResponseHandler responseHandler = new ConfigResponseHandler(this);
		InputSource inSource = new InputSource(new ByteArrayInputStream(responseString.getBytes()));
		saxP.parse(inSource, responseHandler);
		
		return this;
	}
	
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_IGNORE = -1;
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_MESSAGE = 1;
		private static final int ELEMENT_URL = 2;

		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpGetStreamUrlResponseData object = null;
		
		public ConfigResponseHandler(HttpGetStreamUrlResponseData object) {
			this.object = object;
		}

		// Do not resolve external entities
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			builder = new StringBuffer();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			super.startElement(uri, localName, qName, attributes);
			// Every start tag overwrites currentElement and clears the buffer. With nesting, only
			// the innermost element's text is stored, and the parent's end tag sees the ignore
			// state.
			if (localName.equals("st")) {
				currentElement = ELEMENT_STATUS;
			} else if (localName.equals("msg")) {
				currentElement = ELEMENT_MESSAGE;
			} else if(localName.equals("u2")){
				currentElement = ELEMENT_URL;
			}else {
				currentElement = ELEMENT_IGNORE;
			}
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);

		}
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			
			super.endElement(uri, localName, qName);
			// URLDecoder turns "%2F" into "/" and "+" into a space, and uses the platform default
			// encoding.
			final String response = URLDecoder.decode(builder.toString());
			
			switch(currentElement) {
			
				case ELEMENT_STATUS:
					// Parses the buffer text before decoding, so "200" gives 200; empty or
					// non-numeric text throws NumberFormatException and aborts the parse.
					object.status = Integer.parseInt(builder.toString());
					break;
					
				case ELEMENT_MESSAGE:
					object.message = new String(response);
					break;
					
				case ELEMENT_URL:
					Logger.log("mm Url " + new String(response));
					object.hlsUrl = new String(response);
					break;
				}
			
				// Reset so a parent's end tag does not store this element's text again.
				builder.setLength(0);
				currentElement = ELEMENT_IGNORE;
		}
	}
}
