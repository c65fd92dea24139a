/*
 * Parses the XML reply to the delete-scheduled-recording request into a status and a message.
 * createResponseData feeds the string to a SAX parser with an inner handler bound to this
 * instance. The handler notes whether st or msg is open, collects its text, and assigns it at the
 * closing tag. Every other element is skipped. The filled-in object is returned.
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

public class HttpDeleteScheduledRecordingResponseData extends HttpResponseData
{
	public String msg = null;
	public String recId = null;

	public HttpDeleteScheduledRecordingResponseData() 
	{
		type = HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException 
	{
		Logger.log("Resp " + resp);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		sp.parse(new InputSource(new ByteArrayInputStream(resp.getBytes())), handler);
		// The parse completes before the return, so any st or msg in the reply has been applied.
		return this;
	}
	
	/**
	 * this class handles the  XML response 
	 */
	protected class ConfigResponseHandler extends DefaultHandler 
	{
		private static final int ELEMENT_IGNORE = -1;
		private static final int ELEMENT_STATUS = 0;
		private static final int ELEMENT_MESSAGE = 1;	
		
		private HttpDeleteScheduledRecordingResponseData object = null;
		private StringBuffer builder 		 = null;
		/**
		 * Identifies the open element. It is reset to ELEMENT_IGNORE after each closing tag so
		 * that text after nested content is ignored.
		 */
		private int  currentElement 		 = ELEMENT_IGNORE;
		
		public  ConfigResponseHandler(HttpDeleteScheduledRecordingResponseData object) 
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
			// Created once per document, before any element callback needs it.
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
				currentElement = ELEMENT_MESSAGE;	
			}			
			else 
			{
				currentElement = ELEMENT_IGNORE;			
			}

			// Drops text gathered before this tag so that the value holds only this element's
			// content.
			builder.setLength(0);
		}

		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Appends because SAX can split one element's text across calls.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
		    // Decoding applies only to the message. The status case below reads the raw buffer
		    // instead.
		    String val = URLDecoder.decode(builder.toString());
		    
			switch(currentElement)
			{	    
		        case ELEMENT_STATUS				:
		        {
		        	// The raw text must be bare digits. For example, <st>0</st> gives status 0,
		        	// and anything else throws NumberFormatException out of the parse.
		        	object.status = Integer.parseInt(builder.toString()) ;
		        	break;
		        }
		        case ELEMENT_MESSAGE			:
		        {
		        	// Stored URL-decoded, so %xx escapes and '+' are already converted.
		        	object.msg = new String(val);
		        	break;
		        }		        
			}
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
