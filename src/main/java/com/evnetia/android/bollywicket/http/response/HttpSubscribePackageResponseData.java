/*
 * Parses the XML reply to a subscribe-package request into status, errMsg, invalidFields, amount
 * and epochEndTime on this object. A SAX parser walks the reply with an inner handler bound to
 * this instance. Each recognised start tag selects a target field and clears the text buffer, and
 * the element's text is buffered. Each end tag URL-decodes the buffer and stores it, parsing st as
 * an int and et as a long. Other elements are ignored.
 */
package com.evnetia.android.bollywicket.http.response;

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

public class HttpSubscribePackageResponseData extends HttpResponseData {

	public String errMsg = null;
	public String invalidFields = null;
	/**
	 * Kept as the decoded text of the a element, with no numeric parsing.
	 */
	public String amount;
	/**
	 * Stays 0 when the reply has no et element.
	 */
	public long epochEndTime;

	public HttpSubscribePackageResponseData() {
		super();
		type = 11;
	}

	@Override
	public HttpResponseData createResponseData(String resp)
			throws ParserConfigurationException, SAXException, IOException {

		Logger.log("Resp " + resp);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Reply text is turned into bytes with the platform default charset.
		ByteArrayInputStream stream = new ByteArrayInputStream(resp.getBytes());
		parser.parse(new InputSource(stream), handler);

		return this;
	}

	protected class ConfigResponseHandler extends DefaultHandler {

		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_INVALID = 1;
		private static final int ELEMENT_ERROR_MSG = 2;
		private static final int ELEMENT_AMOUNT = 3;
		private static final int ELEMENT_END_TIME = 4;

		private static final int ELEMENT_IGNORE = -1;

		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpSubscribePackageResponseData object = null;

		public ConfigResponseHandler(HttpSubscribePackageResponseData object) {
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
			} else if (localName.equals("a")) {
				currentElement = ELEMENT_AMOUNT;
			} else if (localName.equals("et")) {
				currentElement = ELEMENT_END_TIME;
			} else {
				currentElement = ELEMENT_IGNORE;
			}

			// Text seen before a nested start tag is discarded here, so each field gets only its
			// own element's text.
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// Appending collects text that SAX splits across several calls.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			String value = builder.toString();
			// Decoding applies to every field, numbers included, so "12%2E5" becomes "12.5".
			value = URLDecoder.decode(value);

			switch (currentElement) {
			case ELEMENT_STATUS:
				object.status = Integer.parseInt(value);
				break;

			case ELEMENT_INVALID:
				object.invalidFields = new String(value);
				break;
			case ELEMENT_ERROR_MSG:
				object.errMsg = new String(value);
				break;
			case ELEMENT_AMOUNT:
				object.amount = new String(value);
				break;
			case ELEMENT_END_TIME:
				// Long.valueOf throws NumberFormatException for empty or non-numeric et text, as
				// parseInt does for st; the boxed result unboxes into the field.
				object.epochEndTime = Long.valueOf(value);
				break;
			}

			builder.setLength(0);
			// Resetting keeps an enclosing element's end tag from overwriting a field.
			currentElement = ELEMENT_IGNORE;
		}
	}

}
