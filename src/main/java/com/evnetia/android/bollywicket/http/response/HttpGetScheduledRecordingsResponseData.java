/*
 * Parses a scheduled recordings XML response with SAX into scheduledData, grouping programs under
 * their channel. The root "response" element's attributes give the status, message, counts and
 * logo base path. currentItem moves from invalid to channel on "c" and to program on "p", so an
 * "item" element becomes a channel or a program depending on its enclosing wrapper. Program items
 * closing inside a channel are collected into that channel's list. The channel and its list are
 * added to scheduledData as one BulkEPGProgramData when the channel item closes. The base path has
 * to arrive before any program, since each program logo URL is prefixed with it at that program's
 * start tag.
 */
package com.evnetia.android.bollywicket.http.response;

import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.ScheduleRecordingsData;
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

public class HttpGetScheduledRecordingsResponseData extends HttpResponseData {
	
	/**
	 * Created in the constructor and filled in by the handler.
	 */
	public ScheduleRecordingsData scheduledData;
	/**
	 * Taken from the "msg" attribute of the root "response" element.
	 */
	public String message;
	
	public HttpGetScheduledRecordingsResponseData() {
		super();
		type = HDefines.HTTP_REQUEST_GET_SCHEDULED_RECORDINGS;
		scheduledData = new ScheduleRecordingsData();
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
		
		private static final int ITEM_INVALID = -1;
		private static final int ITEM_CHANNEL = 0;
		private static final int ITEM_PROGRAM = 1;
		
		private StringBuffer builder = null;
		private ChannelData channelInfo = null;
		private ProgramData programData = null;
		private Vector<ProgramData> programList = null;
		/**
		 * ITEM_INVALID outside any "c", ITEM_CHANNEL inside "c" but outside "p", and ITEM_PROGRAM
		 * inside "p". A "c" or "p" seen in the wrong state is only logged, and the state is not
		 * changed.
		 */
		private int currentItem = ITEM_INVALID;

		private HttpGetScheduledRecordingsResponseData object = null;
		
		public ConfigResponseHandler(HttpGetScheduledRecordingsResponseData object) {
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
			builder = new StringBuffer();
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			super.startElement(uri, localName, qName, attributes);
			if (localName.equals("response")) {
				getStatusFromAttributes(attributes);
			} else if(localName.equals("c")){
				
				// Enters channel state only from outside a channel; otherwise the state is kept
				// and a log line is written.
				if (currentItem == ITEM_INVALID) {
					currentItem = ITEM_CHANNEL;
				}
				else {
					Logger.log("Invalid item state for ch " + currentItem);
				}
				
			}else if(localName.equals("p")){
				
				if (currentItem == ITEM_CHANNEL) {
					currentItem = ITEM_PROGRAM;
				}
				else {
					Logger.log("Invalid item state for prg " + currentItem);
				}
			
			}else if(localName.equals("item")){
				
				if (currentItem == ITEM_CHANNEL) {
					// New channel
					channelInfo = new ChannelData();
					channelInfo.getValuesFromAttributes(attributes);
					
					// A new list for each channel so programs stay with their own channel; this
					// Vector is later passed to BulkEPGProgramData as it is.
					programList = new Vector<ProgramData>();
				}
				else if (currentItem == ITEM_PROGRAM) {
					programData = new ProgramData();
					programData.getEventDataFromAttributes(attributes);
					
					// Uses channelInfo from the most recent channel item, so the event id is
					// derived from the enclosing channel.
					programData.computeEventId(channelInfo.getChannelId());
					
					// Relative logo path is joined to the base path with a leading slash
					String prefixedLogoUrl = programData.getProgramLogo();
					// Makes the join use one slash; for example "img/a.png" becomes "/img/a.png",
					// and "/img/a.png" stays unchanged.
					if (prefixedLogoUrl == null || !prefixedLogoUrl.startsWith("/")) {
						prefixedLogoUrl = "/" + prefixedLogoUrl;
					}
					
					// Plain concatenation: base "B" and "/img/a.png" give "B/img/a.png", and a
					// base that already ends in "/" produces a double slash.
					programData.setProgramLogo(object.scheduledData.logoBasePath + prefixedLogoUrl);
					
				}
				else {
					Logger.log("Current item unknownn..." + currentItem);
				}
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
			URLDecoder.decode(builder.toString());
			
			if (localName.equals("item")) {
				
				if (currentItem == ITEM_PROGRAM) {
					// A program joins the current channel's list when its own item closes.
					programList.add(programData);
				}
				else if (currentItem == ITEM_CHANNEL) {
					// Add channel to list
					BulkEPGProgramData bulkPrgData = new BulkEPGProgramData();
					bulkPrgData.setChannelData(channelInfo);
					bulkPrgData.setPrograms(programList);
					
					// The channel is stored only when its own item closes, after all its programs
					// have been gathered.
					object.scheduledData.bulkProgramData.add(bulkPrgData);
				}
			}
			else if(localName.equals("p")){
				// Leaving "p" goes back to channel state, so the next closing item is taken as the
				// channel.
				currentItem = ITEM_CHANNEL;		
			}
			else if(localName.equals("c")){
				// Leaving "c" resets the state so a following "c" is accepted.
				currentItem = ITEM_INVALID;
			}
			
			builder.setLength(0);
		}
		
		/**
		 * Reads the root attributes by qualified name and ignores unknown names. "st" is tested
		 * separately, and the other names go through an else-if chain. "st", "count", "more" and
		 * "delete24" are parsed with Integer.parseInt, so a non-numeric value throws
		 * NumberFormatException and stops the parse.
		 */
		private void getStatusFromAttributes(final Attributes attributes) {
			if (attributes != null && attributes.getLength() > 0) {
				
				final int count = attributes.getLength();
				for (int j = 0; attributes != null && j < count; j++) {

					final String attrName = attributes.getQName(j);
					final String attrVal = attributes.getValue(j);

					if (attrName != null && attrVal != null) {

						if (attrName.equals("st")) {
							object.status = Integer.parseInt(attrVal);
						}
						
						if (attrName.equals("msg")) {
							object.message = attrVal;
							
						}else if(attrName.equals("count")){
							// scheduledData here is the enclosing instance's field, the same
							// object as object.scheduledData.
							scheduledData.count = Integer.parseInt(attrVal);
							
						}else if(attrName.equals("more")){
							scheduledData.more = Integer.parseInt(attrVal);
							
						}else if(attrName.equals("delete24")){
							scheduledData.delete24 = Integer.parseInt(attrVal);
							
						}else if(attrName.equals("bpath")){
							scheduledData.logoBasePath = attrVal;
							
						}
					}
				}
			}
		}
	}
}
