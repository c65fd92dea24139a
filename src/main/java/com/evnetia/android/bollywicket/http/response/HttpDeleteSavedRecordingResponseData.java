/*
 * Parses the XML reply to the delete-saved-recording request into a status and a message.
 * createResponseData runs a SAX parser whose inner handler writes into this instance. The handler
 * stores only st and msg, each taken from the text gathered between its tags and assigned at the
 * closing tag. The method returns this once parsing finishes.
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

public class HttpDeleteSavedRecordingResponseData extends HttpResponseData
{
	public String msg = null;
	public String recId = null;
	
	public HttpDeleteSavedRecordingResponseData() 
	{
		type = HDefines.HTTP_REQUEST_DELETE_SAVED_RECORDING;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException 
	{
		Logger.log("Resp " + resp);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		sp.parse(new InputSource(new ByteArrayInputStream(resp.getBytes())), handler);
		// Parsing is synchronous, so status and msg are already set, or still at their defaults,
		// when this returns.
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
		
		private HttpDeleteSavedRecordingResponseData object = null;
		private StringBuffer builder 		 = null;
		/**
		 * Tracks the element whose text is being gathered. It is cleared after every closing tag,
		 * so only st and msg bodies are ever stored.
		 */
		private int  currentElement 		 = ELEMENT_IGNORE;
		
		public  ConfigResponseHandler(HttpDeleteSavedRecordingResponseData object) 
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
			// A fresh buffer per document. It must exist before startElement uses it, and SAX
			// calls startDocument first.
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

			// Resets the buffer so that whitespace or earlier text does not leak into this
			// element's value.
			builder.setLength(0);
		}

		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Accumulates text because it may arrive in several chunks.
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException 
		{
			super.endElement(uri, localName, qName);
		    // The decoded value is used only by the message case.
		    String val = URLDecoder.decode(builder.toString());
		    
			switch(currentElement)
			{	    
		        case ELEMENT_STATUS				:
		        {
		        	// Reads the raw, undecoded buffer, so the status text must be plain digits
		        	// with no spaces. For example, <st>1</st> sets status 1, while " 1" throws
		        	// NumberFormatException.
		        	object.status = Integer.parseInt(builder.toString()) ;
		        	break;
		        }
		        case ELEMENT_MESSAGE			:
		        {
		        	// Stored decoded, so a '+' in the reply becomes a space in msg.
		        	object.msg = new String(val);
		        	break;
		        }		        
			}
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
