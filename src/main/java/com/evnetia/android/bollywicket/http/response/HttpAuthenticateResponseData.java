/*
 * Parses the XML reply to the authenticate request and keeps only the status and the access token.
 * createResponseData runs a SAX parser with an inner handler tied to this instance. The handler
 * marks st or access_token as the open element and collects its text. At the closing tag it
 * URL-decodes the text into status or accessToken, and this object is then returned. All other
 * elements are ignored.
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

public class HttpAuthenticateResponseData extends HttpResponseData 
{
	/**
	 * Remains null after a parse when the reply had no access_token element.
	 */
	public String accessToken = null;

	public HttpAuthenticateResponseData() 
	{
		type = HDefines.HTTP_REQUEST_AUTHENTICATE_USER;
	}


	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException 
	{
		Logger.log("Resp received");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Bytes come from the platform default charset. The parse finishes before the return, so
		// the handler has already written every field it found.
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
		
		private HttpAuthenticateResponseData object = null;
		private StringBuffer builder 		 = null;
		/**
		 * Cleared on every closing tag, so text that arrives between a child's end and its
		 * parent's end is discarded instead of overwriting a value.
		 */
		private int  currentElement 		 = ELEMENT_IGNORE;

		
		public  ConfigResponseHandler(HttpAuthenticateResponseData object) 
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
			else 
			{
				currentElement = ELEMENT_IGNORE;			
			}

			// Each element starts with an empty buffer, which keeps earlier whitespace or sibling
			// text out of its value.
			builder.setLength(0);
		}

		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Accumulates because one element's text can arrive in several chunks.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
		    // Decoded for both cases. An empty st element gives an empty string, which parseInt
		    // rejects with NumberFormatException, and that exception ends the parse.
		    String val = URLDecoder.decode(builder.toString());
		    
			switch(currentElement) 
			{	    
		        case ELEMENT_STATUS				:
		        {
		        	object.status = Integer.parseInt(val);
		        	break;
		        }
		        case ELEMENT_ACCESS_TOKEN			:
		        {
		        	object.accessToken = new String(val);
		        	break;
		        }		        
			}
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
