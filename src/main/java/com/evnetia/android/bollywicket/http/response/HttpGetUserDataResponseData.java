/*
 * Fills this object from an XML reply to the get-user-data request using a SAX parse.
 * createResponseData builds a parser and passes it a ConfigResponseHandler bound to this instance.
 * In that handler, startElement picks a target from the tag's local name, characters gathers the
 * text, and endElement URL-decodes it and writes it into the inherited status, errMsg or a
 * RegistrationData field. The builder and currentElement are the only state the callbacks share,
 * and both are cleared at each start and end tag.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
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

public class HttpGetUserDataResponseData extends HttpResponseData {
	
	/**
	 * Allocated in the constructor so the handler can assign its fields directly; any field whose
	 * tag is missing from the reply keeps the value RegistrationData starts with.
	 */
	public RegistrationData regData = null;
	public String errMsg = null;
	
	public HttpGetUserDataResponseData() {
		super();
		
		this.type = HDefines.HTTP_REQUEST_GET_USER_DATA;
		this.regData = new RegistrationData();
	}
	
	/**
	 * Runs the whole parse synchronously and returns this same instance; if the parse fails
	 * partway, fields already written stay set.
	 */
	@Override
	public HttpResponseData createResponseData(String response) throws ParserConfigurationException, SAXException, IOException {
		Logger.log("Resp " + response);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		parser.parse(new InputSource(new ByteArrayInputStream(response.getBytes())), handler);
		return this;
	}
	
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_ERROR_MSG = 1;
		private static final int ELEMENT_FIRST_NAME = 2;
		private static final int ELEMENT_LAST_NAME = 3;
		private static final int ELEMENT_ADDRESS_FIRST = 4;
		private static final int ELEMENT_ADDRESS_SECOND = 5;
		private static final int ELEMENT_CITY = 6;
		private static final int ELEMENT_STATE = 7;
		private static final int ELEMENT_ZIP = 8;
		private static final int ELEMENT_COUNTRY_CODE = 9;
		private static final int ELEMENT_PHONE = 10;
		private static final int ELEMENT_EMAIL = 11;
		private static final int ELEMENT_IGNORE = -1;
		
		/**
		 * Allocated in startDocument, so every later callback relies on the parser having fired
		 * that event first.
		 */
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;
		private HttpGetUserDataResponseData object = null;
		
		public ConfigResponseHandler(HttpGetUserDataResponseData object) {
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
		
		/**
		 * Matching uses localName only and is case sensitive: <fn> selects ELEMENT_FIRST_NAME
		 * while <FN> falls to ELEMENT_IGNORE. Clearing the builder keeps text read before this tag
		 * out of its value.
		 */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if(localName.equals("st")) {
				this.currentElement = ELEMENT_STATUS;
			}
			else if(localName.equals("msg")) {
				this.currentElement = ELEMENT_ERROR_MSG;
			}
			else if(localName.equals("fn")) {
				this.currentElement = ELEMENT_FIRST_NAME;
			}
			else if(localName.equals("ln")) {
				this.currentElement = ELEMENT_LAST_NAME;
			}
			else if(localName.equals("a1")) {
				this.currentElement = ELEMENT_ADDRESS_FIRST;
			}
			else if(localName.equals("a2")) {
				this.currentElement = ELEMENT_ADDRESS_SECOND;
			}
			else if(localName.equals("c")) {
				this.currentElement = ELEMENT_CITY;
			}
			else if(localName.equals("s")) {
				this.currentElement = ELEMENT_STATE;
			}
			else if(localName.equals("z")) {
				this.currentElement = ELEMENT_ZIP;
			}
			else if(localName.equals("cc")) {
				this.currentElement = ELEMENT_COUNTRY_CODE;
			}
			else if(localName.equals("ph")) {
				this.currentElement = ELEMENT_PHONE;
			}
			else if(localName.equals("e")) {
				this.currentElement = ELEMENT_EMAIL;
			}
			else {
				this.currentElement = ELEMENT_IGNORE;
			}
			this.builder.setLength(0);
		}
		
		/**
		 * SAX may split one element's text across several calls, so appending keeps a long value
		 * such as an address whole.
		 */
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			this.builder.append(ch, start, length);
		}
		
		/**
		 * Because every end tag resets currentElement, a tracked element that wraps a child loses
		 * its own value: the child's end tag resets the target to ELEMENT_IGNORE before the parent
		 * closes.
		 */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Decodes as form data, so "New+York" becomes "New York" and "%2C" becomes a comma; a
			// "%" not followed by two hex digits throws IllegalArgumentException and ends the
			// parse.
			String response = URLDecoder.decode(this.builder.toString());
			switch(currentElement) {
				case ELEMENT_STATUS:
					// Empty or non-numeric status text throws NumberFormatException, ending the
					// parse before any later tag is read.
					this.object.status = Integer.parseInt(response);
					break;
				case ELEMENT_ERROR_MSG:
					this.object.errMsg = new String(response);
					break;
				case ELEMENT_FIRST_NAME:
					this.object.regData.firstName = new String(response);
					break;
				case ELEMENT_LAST_NAME:
					this.object.regData.lastName = new String(response);
					break;
				case ELEMENT_ADDRESS_FIRST:
					this.object.regData.addressFirst = new String(response);
					break;
				case ELEMENT_ADDRESS_SECOND:
					this.object.regData.addressSecond = new String(response);
					break;
				case ELEMENT_CITY:
					this.object.regData.city = new String(response);
					break;
				case ELEMENT_STATE:
					this.object.regData.state = new String(response);
					break;
				case ELEMENT_ZIP:
					this.object.regData.zip = new String(response);
					break;
				case ELEMENT_COUNTRY_CODE:
					this.object.regData.countryCode = new String(response);
					break;
				case ELEMENT_PHONE:
					this.object.regData.phone = new String(response);
					break;
				case ELEMENT_EMAIL:
					this.object.regData.email = new String(response);
					break;
			}
			this.builder.setLength(0);
			this.currentElement = ELEMENT_IGNORE;
		}
	}
}
