/*
 * Parses the XML reply to the check-EPG-changed request into a map from date to timestamp, plus a
 * time, a country code and a status. The SAX handler writes epochTime and epgChangeMap on the
 * enclosing instance directly, and writes the other fields through object. createResponseData
 * builds the handler with this, so both paths reach the same instance. Inside each item element,
 * the handler holds a date and a ts taken from child elements, then adds the pair to the map when
 * item closes. Scalar elements are stored as soon as they close.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.sdk.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HttpCheckEPGChangedResponseData extends HttpResponseData
{
	/**
	 * Keyed by the reformatted dd-MM-yyyy date string. When a date appears in two items, the map
	 * keeps the ts of the later one.
	 */
	public HashMap<String, Long> epgChangeMap = new HashMap<String, Long>();
	public long epochTime = -1;
	public String countryCode;
	/**
	 * Hides the inherited status field. The handler writes both fields, so a reference typed as
	 * HttpResponseData and one typed as this class see the same parsed value.
	 */
	public int status;
	
	public HttpCheckEPGChangedResponseData()
	{
		type = HDefines.HTTP_REQUEST_CHECK_EPG_CHANGED;
	}

	@Override
	public HttpResponseData createResponseData(String resp) throws ParserConfigurationException, SAXException, IOException
	{
		Logger.log("Resp " + resp);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		ConfigResponseHandler handler = new ConfigResponseHandler(this);
		sp.parse(new InputSource(new ByteArrayInputStream(resp.getBytes())), handler);
		return this;
	}

	/**
	 * this class handles the  XML response  for checkEPGChanged
	 */
	protected class ConfigResponseHandler extends DefaultHandler
	{
		private static final int ELEMENT_IGNORE = -1;
		
		private static final int ELEMENT_UTC = 0;
		private static final int ELEMENT_DATE = 1;
		private static final int ELEMENT_TS = 2;
		private static final int ELEMENT_COUNTRY_CODE = 3;
		private static final int ELEMENT_STATUS = 4;
		
		private HttpCheckEPGChangedResponseData object = null;
		private StringBuffer builder = null;
		private int currentElement = ELEMENT_IGNORE;
		
		// note this would hold the pair within a content element
		private String date = null;
		/**
		 * -1 means no timestamp has arrived yet for the current item. It is reset to -1 only after
		 * a pair is stored.
		 */
		private long ts = -1;
		
		public  ConfigResponseHandler(HttpCheckEPGChangedResponseData object)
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
			
			if(localName.equals("ut")) // utc time
			{
				currentElement = ELEMENT_UTC;
			}
			else if(localName.equals("date")) // date string
			{
				currentElement = ELEMENT_DATE;
			}
			else if(localName.equals("ts")) // time stamp (linked to date)
			{
				currentElement = ELEMENT_TS;
			}
			else if(localName.equals("cc")) //country code
			{
				currentElement = ELEMENT_COUNTRY_CODE;
			}
			else if(localName.equals("st")) //status
			{
				currentElement = ELEMENT_STATUS;
			}
			else
			{
				currentElement = ELEMENT_IGNORE;
			}
			// Clears text left over from before this tag, so only the new element's content is
			// collected.
			builder.setLength(0);
		}
		
		@Override
		public  void characters(char[] ch, int start, int length) throws SAXException
		{
			super.characters(ch, start, length);
			// Appends because a single text node may be split across several callbacks.
			builder.append(ch, start, length);
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException
		{
			super.endElement(uri, localName, qName);
			
			String val = URLDecoder.decode(builder.toString());
			
			switch(currentElement)
			{
				case ELEMENT_UTC			:
				{
					// Writes the enclosing instance's field, which is the same object that object
					// refers to. Non-digit text throws NumberFormatException out of the parse.
					epochTime = Long.parseLong(val);
					break;
				}
				case ELEMENT_DATE				:
				{
					try
					{
						// Only reformats the value: eight digits in ddMMyyyy form come out as
						// dd-MM-yyyy with dashes. On ParseException, date keeps its prior value,
						// which is null after a stored pair, so that item is logged and not added.
						date = DateUtils.convertFromOneFormatToAnother(val, "ddMMyyyy", "dd-MM-yyyy");
					}
					catch(ParseException exe)
					{
						Logger.log_error("Conversion error " + exe.getMessage());
					}
					break;
				}
				case ELEMENT_COUNTRY_CODE		:
				{
					object.countryCode = new String(val);
					break;
				}
				case ELEMENT_STATUS				:
				{
					object.status = Integer.parseInt(val);
					// object.status is this class's own field. The qualified super write also
					// fills the inherited field that the base type exposes.
					HttpCheckEPGChangedResponseData.super.status = object.status;
					break;
				}				
				case ELEMENT_TS				:
				{
					ts = Long.parseLong(val);
					break;
				}
			}
			
			// Runs after the switch, which does nothing for item itself because its last child
			// already reset currentElement. The check uses qName, while start tags are matched on
			// localName.
			if(qName.equals("item"))
			{
				// Both values must be present. They are cleared only after a successful put, so
				// when an item lacks one value, the other carries over into the next item.
				if(date != null && ts != -1)
				{
					epgChangeMap.put(date, ts);
					date = null;
					ts = -1;
				}
				else
				{
					Logger.log("Parse failure..pls check");
				}
			}
			
			builder.setLength(0);
			currentElement = ELEMENT_IGNORE;
		}
	}
}
