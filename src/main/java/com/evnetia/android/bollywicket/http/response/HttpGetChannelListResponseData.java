/*
 * Parses an XML channel list response with SAX into the channelList held by this object.
 * createResponseData passes the response bytes to the inner handler. The handler reads the logo
 * base path from the root "epgclist" element's "bpath" attribute. It then appends one ChannelData
 * per "c" element, in document order, built only from that element's attributes. A null response
 * skips parsing and returns the object with an empty list.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ChannelList;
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

public class HttpGetChannelListResponseData extends HttpResponseData {
	
	/**
	 * Created empty in the constructor, so callers get an empty list rather than null when the
	 * response is null or has no "c" elements.
	 */
	public ChannelList channelList;
	/**
	 * Date string supplied at construction; this class only stores it and never reads it.
	 */
	public String downloadDate;

	public HttpGetChannelListResponseData(String date) {
		super();
		type = HDefines.HTTP_REQUEST_GET_CHANNEL_LIST;
		channelList = new ChannelList();
		downloadDate = date;
	}
	
	@Override
	public HttpResponseData createResponseData(String responseString) throws ParserConfigurationException, SAXException, IOException {
		
		Logger.log("Resp " + responseString);
		
		if(responseString != null) {
			SAXParserFactory saxPF = SAXParserFactory.newInstance();
			SAXParser saxP = saxPF.newSAXParser();
			ConfigResponseHandler responseHandler = new ConfigResponseHandler(this);
			InputSource inSource = new InputSource(new ByteArrayInputStream(responseString.getBytes()));
			saxP.parse(inSource, responseHandler);
		}
		
		return this;
	}
	
	/**
	 * Inner non-static class, so channelList below refers to the field of the enclosing response
	 * instance.
	 */
	protected class ConfigResponseHandler extends DefaultHandler {
		
		private static final int ELEMENT_IGNORE = -1;
		private static final int ELEMENT_CHANNEL_LIST = 0;
		private static final int ELEMENT_CHANNEL = 1;

		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpGetChannelListResponseData object = null;
		
		public ConfigResponseHandler(HttpGetChannelListResponseData object) {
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
			// The buffer is only created here, so startElement and characters depend on the parser
			// calling startDocument first.
			builder = new StringBuffer();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("epgclist")) {
				currentElement = ELEMENT_CHANNEL_LIST;
				// Base path shared by all channels; it stays null if the attribute is absent.
				channelList.prefixLogoPath = attributes.getValue("bpath");
			} else if(localName.equals("c")){
				currentElement = ELEMENT_CHANNEL;
				ChannelData cdata = new ChannelData();
				cdata.channelId = attributes.getValue("id");
				cdata.channelName = attributes.getValue("n");
				cdata.relativeLogoPath = attributes.getValue("rpath");
				cdata.genre = attributes.getValue("g");
				// Channels keep document order, and a repeated id adds a second entry rather than
				// replacing the first.
				channelList.channelList.add(cdata);
			}else {
				currentElement = ELEMENT_IGNORE;
			}
			// Clears gathered text so each element starts with an empty buffer.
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
			URLDecoder.decode(builder.toString());
			
			builder.setLength(0);
			// Resets the state so text after this element is not counted toward it.
			currentElement = ELEMENT_IGNORE;
		}
	}
}
