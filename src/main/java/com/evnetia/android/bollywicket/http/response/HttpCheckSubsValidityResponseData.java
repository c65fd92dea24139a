/*
 * Parses the XML reply to the check-subscription-validity request into a status, an end time and
 * an error message. createResponseData hands the string to a SAX parser with an inner handler that
 * writes into this instance. The handler tracks whether st, et or msg is open, gathers the text,
 * and URL-decodes and stores it on the closing tag. Unknown elements are skipped, so a field keeps
 * its default when its element is missing.
 */
package com.evnetia.android.bollywicket.http.response;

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

public class HttpCheckSubsValidityResponseData extends HttpResponseData 
{
	/**
	 * Stays -1 when the reply has no et element.
	 */
	public long epochEndTime = -1;
	/**
	 * Stays null unless a msg element is present.
	 */
	public String errMsg = null;
	
	public HttpCheckSubsValidityResponseData() 
	{
		type = 9;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException 
	{
		Logger.log("Resp " + resp);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		// Bytes use the platform default charset. Parsing is synchronous, so all found fields are
		// set before this is returned.
		sp.parse(new InputSource(new ByteArrayInputStream(resp.getBytes())), handler);
		return this;
	}
	/**
	 * this class handles the  XML response  for checkSubsValidity
	 */
	protected class ConfigResponseHandler extends DefaultHandler 
	{
		private static final int ELEMENT_IGNORE = -1;
		
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_END_TIME = 1;	
		private static final int ELEMENT_ERROR_MSG = 2;
		
		private HttpCheckSubsValidityResponseData object = null;
		private StringBuffer builder 		 = null;
		/**
		 * Records which of the three elements is open. It is reset on every closing tag, so a
		 * parent's trailing text is not taken as a value.
		 */
		private int  currentElement 		 = ELEMENT_IGNORE;
		
		public  ConfigResponseHandler(HttpCheckSubsValidityResponseData object) 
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
			else if(localName.equals("msg"))
			{
				currentElement = ELEMENT_ERROR_MSG;	
			}	
			else if(localName.equals("et"))
			{
				currentElement = ELEMENT_END_TIME;	
			}		
			else 
			{
				currentElement = ELEMENT_IGNORE;			
			}

			// Cleared at each start tag so that whitespace before the element does not become part
			// of its value.
			builder.setLength(0);
		}

		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Appends because SAX may split one text node across calls.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
		    // For example, a msg of "Not+found" is stored as "Not found". A malformed % escape
		    // throws IllegalArgumentException.
		    String val = URLDecoder.decode(builder.toString());
		    
			switch(currentElement) 
			{	    
		        case ELEMENT_STATUS				:
		        {
		        	((HttpCheckSubsValidityResponseData)object).status = Integer.parseInt(val);
		        	break;
		        }
		        case ELEMENT_END_TIME			:
		        {
		        	// Long.valueOf returns a Long that is unboxed into the long field. Text that
		        	// is not a number throws NumberFormatException out of the parse.
		        	object.epochEndTime = Long.valueOf(val);
		        	break;
		        }		        
		        case ELEMENT_ERROR_MSG				:
		        {
		        	object.errMsg = new String(val);
		        	break;
		        }
			}
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
