/*
 * Parses the XML reply of a stream-statistics request into this same object with SAX:
 * createResponseData feeds the reply string to ConfigResponseHandler and returns this. The handler
 * stores the text of an st element as the integer status and the text of a msg element as message.
 * It keeps the current element's text in one buffer and its kind in currentElement, and resets
 * both at every start and end tag.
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

/**
 * Result of a stream-statistics request; fills status and message on this object.
 */
public class HttpSendStreamStatisticsResponseData extends HttpResponseData {

	public String message = null;

	public HttpSendStreamStatisticsResponseData() {
		super();
		// Marks this reply as the stream-statistics kind among the HttpResponseData subclasses.
		type = HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS;
	}

	@Override
	public HttpResponseData createResponseData(String resp)
			throws ParserConfigurationException, SAXException, IOException {

		Logger.log("Resp " + resp);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		ByteArrayInputStream stream = new ByteArrayInputStream(resp.getBytes());
		// The handler writes status and message on this object; a malformed reply throws
		// SAXException to the caller.
		parser.parse(new InputSource(stream), handler);

		return this;
	}

	protected class ConfigResponseHandler extends DefaultHandler {

		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_MESSAGE = 1;

		private static final int ELEMENT_IGNORE = -1;

		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpSendStreamStatisticsResponseData object = null;

		public ConfigResponseHandler(HttpSendStreamStatisticsResponseData object) {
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

			// Matching is on localName; any element other than st or msg switches collection off,
			// so its text is dropped at its end tag.
			if (localName.equals("st")) {
				currentElement = ELEMENT_STATUS;
			} else if (localName.equals("msg")) {
				currentElement = ELEMENT_MESSAGE;
			} else {
				currentElement = ELEMENT_IGNORE;
			}

			// Clearing at every start tag drops text seen between elements, so only the current
			// element's own text is kept.
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than assigned.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			String value = builder.toString();
			// URL decoding turns a plus into a space and resolves %xx escapes before the value is
			// used.
			value = URLDecoder.decode(value);

			switch (currentElement) {
			case ELEMENT_STATUS:
				// A status text that is not an integer throws NumberFormatException out of the
				// parse.
				object.status = Integer
						.parseInt(value);
				break;

			case ELEMENT_MESSAGE:
				object.message = new String(value);
				break;
			}

			builder.setLength(0);
			// Resetting here keeps text after a closing tag from being assigned to the element
			// that just closed.
			currentElement = ELEMENT_IGNORE;
		}
	}
}
