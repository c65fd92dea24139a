/*
 * Parses the XML reply to the save-recording request into the inherited status, msg and recId
 * fields. createResponseData runs a SAX parse with a ConfigResponseHandler bound to this instance
 * and returns the same instance. The handler's startElement selects a target from the tags st, msg
 * and id, characters accumulates the text, and endElement stores it and resets the target to
 * ELEMENT_IGNORE.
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

public class HttpSaveRecordingResponseData extends HttpResponseData {
	
	/**
	 * Left null when the reply has no msg tag, as recId is without an id tag.
	 */
	public String msg;
	public String recId;
	
	public HttpSaveRecordingResponseData() {
		super();
		
		this.type = HDefines.HTTP_REQUEST_SAVE_RECORDING;
	}
	
	@Override
	public HttpResponseData createResponseData(String response) throws ParserConfigurationException, SAXException, IOException {
		Logger.log("Resp " + response);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Parse errors propagate to the caller without clearing fields set before the failure.
		parser.parse(new InputSource(new ByteArrayInputStream(response.getBytes())), handler);
		return this;
	}
	
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_MESSAGE = 1;
		private static final int ELEMENT_REC_ID = 2;
		private static final int ELEMENT_IGNORE = -1;
		
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;
		private HttpSaveRecordingResponseData object = null;
		
		public ConfigResponseHandler(HttpSaveRecordingResponseData object) {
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
			else if(localName.equals("id")) {
				this.currentElement = ELEMENT_REC_ID;
			}
			else {
				this.currentElement = ELEMENT_IGNORE;
			}
			// Clearing here means only text inside this tag, not text read earlier, is stored.
			this.builder.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// Appends because a parser may split one tag's text over several calls.
			this.builder.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Decodes form encoding, so "+" becomes a space; a malformed "%" escape throws
			// IllegalArgumentException.
			String response = URLDecoder.decode(this.builder.toString());
			switch(currentElement) {
				case ELEMENT_STATUS:
					// Status is parsed from the undecoded text, so it must be plain digits; empty
					// or other text throws NumberFormatException.
					this.object.status = Integer.parseInt(this.builder.toString());
					break;
				case ELEMENT_MESSAGE:
					this.object.msg = new String(response);
					break;
				case ELEMENT_REC_ID:
					// The id is kept as a string, so no numeric range applies to it.
					this.object.recId = new String(response);
					break;
			}
			this.builder.setLength(0);
			this.currentElement = ELEMENT_IGNORE;
		}
	}
}
