/*
 * Turns the XML reply to a set-user-data request into public fields on this object.
 * createResponseData hands the raw reply string to a SAX parser, with an inner handler bound to
 * this instance. The handler notes which element just opened and buffers its text. When the
 * element closes, it URL-decodes the text and stores it as status, invalidFields or errMsg.
 * Elements with other names are read and thrown away.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.sdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HttpSetUserDataResponseData extends HttpResponseData {

	public String errMsg = null;
	public String invalidFields = null;
	
	public HttpSetUserDataResponseData() {
		super();
		type = HDefines.HTTP_REQUEST_SET_USER_DATA;
	}

	@Override
	public HttpResponseData createResponseData(String resp)
			throws ParserConfigurationException, SAXException, IOException {

		Logger.log("Resp " + resp);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// The reply string is turned into bytes with the platform default charset before the
		// parser reads them.
		ByteArrayInputStream stream = new ByteArrayInputStream(resp.getBytes());
		parser.parse(new InputSource(stream), handler);

		// The same instance comes back filled in; any element missing from the reply leaves its
		// field at its earlier value, such as null.
		return this;
	}

	protected class ConfigResponseHandler extends DefaultHandler {

		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_INVALID = 1;
		private static final int ELEMENT_ERROR_MSG = 2;

		private static final int ELEMENT_IGNORE = -1;

		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpSetUserDataResponseData object = null;

		public ConfigResponseHandler(HttpSetUserDataResponseData object) {
			this.object = object;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();

			builder = new StringBuffer();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);

			if (localName.equals("st")) {
				currentElement = ELEMENT_STATUS;
			} else if (localName.equals("msg")) {
				currentElement = ELEMENT_ERROR_MSG;
			} else if (localName.equals("invalid")) {
				currentElement = ELEMENT_INVALID;
			} else {
				currentElement = ELEMENT_IGNORE;
			}

			// Clearing here keeps only the text after the most recent start tag, so whitespace or
			// text between tags never ends up in a field.
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// SAX may deliver one element's text in several chunks, so each chunk is appended
			// rather than assigned.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			String value = builder.toString();
			// Decoding turns escapes back into characters, for example "Bad%20name+x" becomes "Bad
			// name x".
			value = URLDecoder.decode(value);

			switch (currentElement) {
			case ELEMENT_STATUS:
				// An empty or non-numeric st value makes parseInt throw NumberFormatException,
				// which escapes from parse and from createResponseData.
				object.status = Integer
						.parseInt(value);
				break;

			case ELEMENT_INVALID:
				object.invalidFields = new String(value);
				break;
			case ELEMENT_ERROR_MSG:
				object.errMsg = new String(value);
			}

			builder.setLength(0);
			// Resetting to ignore stops an enclosing element's closing tag from storing again: in
			// <r><st>1</st></r>, the end of r finds nothing to store.
			currentElement = ELEMENT_IGNORE;
		}
	}

}
