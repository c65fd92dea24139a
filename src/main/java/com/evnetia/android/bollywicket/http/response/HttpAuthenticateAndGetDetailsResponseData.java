/*
 * Parses the XML reply to the authenticate-and-get-details request into public fields on this
 * object. createResponseData passes the string to a SAX parser, using an inner handler bound to
 * this same instance. The handler records which known element is open and gathers its text. At the
 * closing tag it URL-decodes that text and stores it in the matching field. Unrecognised elements
 * are skipped, and a field whose element is absent keeps its initial value.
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

public class HttpAuthenticateAndGetDetailsResponseData extends HttpResponseData 
{
	public String  accessToken = null;
	/**
	 * Stays -1 when the reply has no ut element, and subsEndTime likewise stays -1 without an lp
	 * element, so -1 marks a value that was not received.
	 */
	public long serverTime = -1;
	public long subsEndTime = -1;
	public String channelVersion;
	public String countryCode;
	public String logosVersion;
	
	public HttpAuthenticateAndGetDetailsResponseData() 
	{
		type = HDefines.HTTP_REQUEST_AUTHENTICATE_USER_AND_GET_DETAILS;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException 
	{
		Logger.log("Resp received");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// The string is encoded to bytes in the platform default charset and the parser decodes
		// them again. Parsing is synchronous, so every field the handler found is set before this
		// returns. Malformed XML, a non-numeric number field or a bad URL escape stops the parse
		// with an exception, and fields stored before that point stay set.
		sp.parse(new InputSource(new ByteArrayInputStream(resp.getBytes())), handler);
		return this;
		 		
	}
	/**
	 * this class handles the  XML response  for authenticate
	 */
	protected class ConfigResponseHandler extends DefaultHandler 
	{
		private static final int ELEMENT_IGNORE = -1;
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_ACCESS_TOKEN = 1;	
		private static final int ELEMENT_SERVER_TIME = 2;
		private static final int ELEMENT_SUBS_END_TIME = 3;
		private static final int ELEMENT_CHANNEL_VERSION = 4;
		private static final int ELEMENT_COUNTRY_CODE = 5;
		
		private HttpAuthenticateAndGetDetailsResponseData object = null;
		private StringBuffer builder 		 = null;
		/**
		 * Names the field that the gathered text belongs to. It is reset to ELEMENT_IGNORE after
		 * each closing tag, so text that follows a child's closing tag, up to the parent's end, is
		 * never stored.
		 */
		private int  currentElement 		 = ELEMENT_IGNORE;
		
		public  ConfigResponseHandler(HttpAuthenticateAndGetDetailsResponseData object) 
		{		
			this.object = object;
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
		{
			// external entities are never loaded
			return new InputSource(new StringReader(""));
		}
	
		@Override
		public void startDocument() throws SAXException
		{
			super.startDocument();
			// A new buffer is created for each document. startElement and characters both use it,
			// so it must exist before the first element, and SAX calls startDocument first.
			builder = new StringBuffer();
		}	

		@Override
		public  void  startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			super.startElement(uri, localName, qName, attributes);		

			if(localName.equals("st"))
			{
				currentElement = ELEMENT_STATUS;			
			}
			else if(localName.equals("access_token"))
			{
				currentElement = ELEMENT_ACCESS_TOKEN;	
			}
			else if(localName.equals("ut"))
			{
				currentElement = ELEMENT_SERVER_TIME;
			}
			else if(localName.equals("lp"))
			{
				currentElement = ELEMENT_SUBS_END_TIME;
			}
			else if(localName.equals("cv"))
			{
				currentElement = ELEMENT_CHANNEL_VERSION;
			}
			else if(localName.equals("cc"))
			{
				currentElement = ELEMENT_COUNTRY_CODE;
			}
			else 
			{
				currentElement = ELEMENT_IGNORE;			
			}

			// Discards text collected before this tag, such as whitespace between sibling
			// elements, so endElement sees only this element's own text.
			builder.setLength(0);
		}

		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Appends rather than replaces because SAX may deliver one text node over several
			// calls.
			builder.append(ch, start, length);
		}


		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);

		    // Decoding turns '+' into a space and %xx escapes into characters; for example,
		    // "a%2Bb+c" becomes "a+b c". A malformed escape throws IllegalArgumentException.
		    String val = URLDecoder.decode(builder.toString());
		     
			switch(currentElement) 
			{	    
		        case ELEMENT_STATUS				:
		        {
		        	// parseInt does not trim whitespace, so the element must hold bare digits. For
		        	// example, <st>0</st> gives status 0. If st appears twice, the last value
		        	// wins.
		        	object.status = Integer.parseInt(val);
		        	break;
		        }
		        case ELEMENT_ACCESS_TOKEN			:
		        {
		        	object.accessToken = new String(val);
		        	break;
		        }
		        case ELEMENT_SERVER_TIME	:
		        {
		        	object.serverTime = Long.parseLong(val);
		        	break;
		        }		        
		        case ELEMENT_SUBS_END_TIME	:
		        {
		        	object.subsEndTime = Long.parseLong(val);
		        	break;
		        }		        
		        case ELEMENT_CHANNEL_VERSION				:
		        {
		        	object.channelVersion = new String(val);
		        	break;
		        }
		        case ELEMENT_COUNTRY_CODE				:
		        {
		        	object.countryCode = new String(val);
		        	break;
		        }
			}
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
