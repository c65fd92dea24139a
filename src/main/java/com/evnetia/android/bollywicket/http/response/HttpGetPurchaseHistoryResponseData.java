/*
 * Parses a purchase history XML response with SAX into a status, a message and a list of
 * TransactionData. The inner handler records in currentElement which element is open and tracks
 * whether it is inside an "item" element. At each end tag it URL-decodes the gathered text and
 * stores it on the current transaction or on this object. Each closing "item" appends the
 * transaction being built, so transactions keep document order. The list is created in the
 * handler's constructor, so it is null until createResponseData runs.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.data.TransactionData;
import com.evnetia.sdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HttpGetPurchaseHistoryResponseData extends HttpResponseData {
	
	/**
	 * Assigned a new list each time a handler is constructed, that is, on every createResponseData
	 * call; null before the first call.
	 */
	public Vector<TransactionData> transactionList;
	public String msg;
	
	public HttpGetPurchaseHistoryResponseData() {
		super();
		// Request type code kept for the base class.
		type = 19;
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
		private static final int ELEMENT_ITEM = 2;
		private static final int ELEMENT_ID = 3;
		private static final int ELEMENT_START_TIME = 4;
		private static final int ELEMENT_END_TIME = 5;
		private static final int ELEMENT_PACKAGE = 6;

		private TransactionData transactionData;
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;

		private HttpGetPurchaseHistoryResponseData object = null;
		
		/**
		 * Lets the same tag "st" mean the response status outside an item and the start time
		 * inside one.
		 */
		private boolean insideItem = false;
		
		public ConfigResponseHandler(HttpGetPurchaseHistoryResponseData object) {
			this.object = object;
			// Writes the enclosing object's field, which is the same object passed in, because
			// createResponseData builds the handler with this.
			transactionList = new Vector<TransactionData>();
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
			// For example, in <item><st>100</st></item> the tag sets the start-time state, so 100
			// ends up in startTime rather than in status.
			if (localName.equals("st")) {
				if (!insideItem) {
					currentElement = ELEMENT_STATUS;
				}
				else {
					currentElement = ELEMENT_START_TIME; 
				}
			} else if (localName.equals("msg")) {
				currentElement = ELEMENT_MESSAGE;
			} else if(localName.equals("item")){
				currentElement = ELEMENT_ITEM;
				insideItem = true;
				// A fresh record for each item, so fields of one transaction never carry over into
				// the next.
				transactionData = new TransactionData();
			} else if(localName.equals("id")){
				currentElement = ELEMENT_ID;
			} else if(localName.equals("st")){
				currentElement = ELEMENT_START_TIME;
			} else if(localName.equals("et")){
				currentElement = ELEMENT_END_TIME;
			} else if(localName.equals("pkg")){
				currentElement = ELEMENT_PACKAGE;
			} else {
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
			// Decoding happens at the end tag, after text split across several characters calls
			// has been joined in builder; for example "a%20b" becomes "a b". The numeric cases
			// below throw NumberFormatException on empty or non-numeric text, which aborts the
			// parse.
			final String response = URLDecoder.decode(builder.toString());
			
			switch(currentElement) {
			
				case ELEMENT_STATUS:
					if (!insideItem) {
						object.status = Integer.parseInt(response);
					}
					else {
						transactionData.startTime = Long.parseLong(response);
					}
					break;
					
				case ELEMENT_MESSAGE:
					object.msg = String.valueOf(response);
					break;
					
				case ELEMENT_ID:
					transactionData.transactionId = String.valueOf(response);
					break;
					
				case ELEMENT_START_TIME:
					transactionData.startTime = Long.parseLong(response);
					break;
					
				case ELEMENT_END_TIME:
					transactionData.endTime = Long.parseLong(response);
					break;
					
				case ELEMENT_PACKAGE:
					transactionData.packageName = String.valueOf(response);
					break;
				}
			
			// Runs after the switch, so the closing item's last field is already stored before the
			// record is added.
			if (localName.equals("item")) {
				insideItem = false;
				transactionList.add(transactionData);
			}
			
			// Clears the buffer and state so the parent element's end tag does not see this
			// element's text or state.
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
