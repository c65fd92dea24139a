/*
 * Streams a downloaded bulk EPG XML document for one date into that date's database.
 * parseBulkEPGOnDate builds a SAX parser and a handler. The handler's constructor opens a loading
 * transaction on the date's helper, and each channel and program element is written as soon as it
 * is read. close then passes on whether parsing finished, so the transaction can be closed to
 * match. The input stream is closed after parsing.
 */
package com.evnetia.android.bollywicket.epg.bulk;

import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BulkEPGParser {

	public static Vector parseBulkEPGOnDate(String date, InputStream is) throws Exception {
		Logger.log("Parsing..."+date);
		SAXParserFactory fac = SAXParserFactory.newInstance();
		// Do not resolve external entities from the downloaded document.
		try {
			fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SAXParser saxPsr = null;
		Vector<BulkEPGData> data = new Vector<BulkEPGData>();
		if(is != null) {
			try {
				saxPsr = fac.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// status turns true only when parse returns normally; any exception leaves it false,
			// and the finally block closes the transaction either way.
			boolean status = false;
			// Built outside the try, so a failure to open the transaction propagates to the caller
			// before any parsing starts.
			BulkEPGFileHandler handler = new BulkEPGFileHandler(date);
			try {
				saxPsr.parse(new BufferedInputStream(is), handler);
				status = true;
			} catch (Exception e) {
				status = false;
				e.printStackTrace();
			} finally {
				handler.close(status);
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}


	private static class BulkEPGFileHandler extends DefaultHandler {

		public static final String XML_ELEM_EPG_DATA = "epgpdata";
		public static final String XML_ELEM_CHANNEL  = "c";
		public static final String XML_ELEM_PROGRAM  = "p";
		
		private StringBuilder builder = null;
		/**
		 * Both objects are refilled for each element; a program takes the id of the most recent
		 * channel element, so programs must follow their channel in the document.
		 */
		private ChannelData channelInfo = new ChannelData();
		private ProgramData programData = new ProgramData(); // We reuse the object...
		private EPGDatabaseHelper dbHelper;
		private String date;
		
		private String basePath;
		
		public BulkEPGFileHandler(String date) throws Exception{
			this.date = date;
			dbHelper = DatabaseManager.getInstance().getHelper(date);
			//Start Transaction for the database.
			dbHelper.openTransactionForLoading();
			Logger.log("Opened Transaction for loading...."+date);
		}
		
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			builder = new StringBuilder();
		}
	
		public void close(boolean status) throws Exception {
			//Close the transaction of the database.
			dbHelper.closeTransactionAfterLoading(status);
			Logger.log("Closed Transaction after loading...."+date);
		}
		
		@Override
		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);
			// The bpath attribute of the root element becomes the prefix added to every later
			// program logo.
			if(localName.equals(XML_ELEM_EPG_DATA)) {
				for(int v=0;atts != null && v<atts.getLength();v++) {
					String attKey = atts.getQName(v);
					String attVal = atts.getValue(v);
					
					if(attKey != null && attVal != null) {
						if(attKey.equals("bpath"))
							basePath = attVal;
					}
				}
			}
			if(localName.equals(XML_ELEM_CHANNEL)) {
				channelInfo.getValuesFromAttributes(atts);
				dbHelper.addChannel(channelInfo);
			} else if(localName.equals(XML_ELEM_PROGRAM)) {
				programData.getEventDataFromAttributes(atts);
				// The event id is computed from the current channel id, after the program's
				// attributes have been read.
				programData.computeEventId(channelInfo.getChannelId());
				programData.setProgramLogo(basePath+programData.getProgramLogo());
				dbHelper.addProgram(channelInfo.getChannelId(), programData);
			}
			// When we arrive at a new start tag, reset our character
			// storage in case there's any lurking data in there
			builder.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			builder.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			// The text buffer is cleared at each start and end tag, so it only ever holds text
			// seen since the last tag.
			builder.setLength(0);
		}
	}
}
