/*
 * Holds one EPG program event and fills it from a SAX element's attributes, turning the numeric
 * begin and end values into a date string, a time string, a duration and an end epoch. After
 * parsing, computeEventId joins the channel id with the program id, date and time into an event
 * key, so it must run after the attributes are read. The fields are public, so callers may read
 * them directly or through the getters.
 */
package com.evnetia.android.bollywicket.http.data;

import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.sdk.Logger;

import java.io.Serializable;

import org.xml.sax.Attributes;

public class ProgramData implements Serializable {

	
	/**
	 * These are distinct bit flags, one per recognised attribute, OR-ed into a per-call mask;
	 * CONST_MIN combines all eight, giving 255.
	 */
	private static int CONST_NO_ARG								= 0;
	private static int CONST_PROGRAM_ID_TOKEN					= 1;
	private static int CONST_PROGRAM_NAME_TOKEN 				= 2;
	private static int CONST_PROGRAM_DESC_TOKEN 				= 4;
	private static int CONST_PROGRAM_BEGIN_TOKEN				= 8;
	private static int CONST_PROGRAM_END_TOKEN 					= 16;
	private static int CONST_PROGRAM_LOGO_TOKEN 				= 32;
	private static int CONST_PROGRAM_GENRE_TOKEN 				= 64;
	private static int CONST_PROGRAM_CAST_TOKEN 				= 128;
	
	private static int CONST_MIN								= CONST_PROGRAM_ID_TOKEN |CONST_PROGRAM_NAME_TOKEN |
																  CONST_PROGRAM_DESC_TOKEN| CONST_PROGRAM_BEGIN_TOKEN |
																  CONST_PROGRAM_END_TOKEN | CONST_PROGRAM_LOGO_TOKEN    |
																  CONST_PROGRAM_GENRE_TOKEN| CONST_PROGRAM_CAST_TOKEN;
	
	public String 		eventId;
	public String 		programId;
	public String 		programName;
	public String 		programDesc;
	/**
	 * This is the only private field; it holds the time half of the formatted begin value and
	 * feeds computeEventId.
	 */
	private String 		programTime;
	public String 		programDate;
	public String 		programLogo;
	/**
	 * The end value minus the begin value, in whatever units the attributes carry.
	 */
	public long   		duration;
	public long			endTimeEpoch;
	public String 		genre;
	public String 		cast;
	public String		hlsUrl;

	
	public String getEventId() {
		return eventId;
	}
	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getProgramId() {
		return programId;
	}
	public void setProgramId(String programId) {
		this.programId = programId;
	}
	public String getProgramName() {
		return programName;
	}
	public void setProgramName(String programName) {
		this.programName = programName;
	}
	public String getProgramDesc() {
		return programDesc;
	}
	public void setProgramDesc(String programDesc) {
		this.programDesc = programDesc;
	}
	public String getProgramDate() {
		return programDate;
	}
	public void setProgramDate(String programDate) {
		this.programDate = programDate;
	}
	public String getProgramTime() {
		return programTime;
	}
	public void setProgramTime(String programTime) {
		this.programTime = programTime;
	}
	public String getProgramLogo() {
		return programLogo;
	}
	public void setProgramLogo(String programLogo) {
		this.programLogo = programLogo;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}
	public String getCast() {
		return cast;
	}
	public void setCast(String cast) {
		this.cast = cast;
	}
	
	public long getEndTimeEpoch(){
		return endTimeEpoch;
	}
	
	public void setEndTimeEpoch(long endTimeEpoch){
		this.endTimeEpoch = endTimeEpoch;
	}

	public String getHlsUrl() {
		return hlsUrl;
	}

	public void setHlsUrl(String hlsUrl) {
		this.hlsUrl = hlsUrl;
	}

	/**
	 * With channel c1, program 42, date D and time T the key is c1_42_D_T; a null part is written
	 * as the text null.
	 */
	public void computeEventId(String channelId){
		eventId 				= channelId+"_"+programId+"_"+programDate+"_"+programTime;
	}
	
	/**
	 * Reads each attribute by its short name: id, n, d, rpath, g, ca and u2 go straight to
	 * setters, while b and e are parsed as integers, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public void getEventDataFromAttributes(Attributes attributes){
		String  			namedItem;
		String 				nodeValue;
		int					currentAttrGot 					= CONST_NO_ARG;
		
		String 				dateTime[];
		// Holds the begin value once b is read and is -1 before that, so duration equals end minus
		// begin only when b comes before e in attribute order.
		long 				timeEpoch						= -1;
		
		if(attributes != null){
			for(int i=0; attributes != null && (i < attributes.getLength()); i++){
				namedItem 	= attributes.getQName(i);
				nodeValue	= attributes.getValue(i);
				
				if(namedItem != null && nodeValue != null){
					if(namedItem.equals("id")){
						setProgramId(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_ID_TOKEN;
					}
					else if(namedItem.equals("n")){
						setProgramName(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_NAME_TOKEN;
					}
					else if(namedItem.equals("d")){
						setProgramDesc(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_DESC_TOKEN;
					}
					else if(namedItem.equals("b")){
						// Formats the begin value through DateUtils and takes the first two
						// space-separated pieces as the date and the time.
						dateTime 		= DateUtils.convertToEPGTZDateTime(Integer.parseInt(nodeValue)).split(" ");
						setProgramDate(dateTime[0]);
						setProgramTime(dateTime[1]);
						if((CONST_PROGRAM_END_TOKEN&currentAttrGot) != 0){
							Logger.log("End token recvdd..");
						}
						timeEpoch 		= Integer.parseInt(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_BEGIN_TOKEN;
					}
					else if(namedItem.equals("e")){
						// Example: b=1000 then e=4600 gives duration 3600 and endTimeEpoch 4600.
						setDuration(Integer.parseInt(nodeValue) - timeEpoch);
						if((CONST_PROGRAM_BEGIN_TOKEN&currentAttrGot) != 0){
							Logger.log("Begin token recvdd..");
						}
						timeEpoch 	= Integer.parseInt(nodeValue);
						endTimeEpoch = timeEpoch;
						currentAttrGot 	|= CONST_PROGRAM_END_TOKEN;
					}
					else if(namedItem.equals("rpath")){
						setProgramLogo(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_LOGO_TOKEN;
					}
					else if(namedItem.equals("g")){
						setGenre(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_GENRE_TOKEN;
					}
					else if(namedItem.equals("ca")){
						setCast(nodeValue);
						currentAttrGot 	|= CONST_PROGRAM_CAST_TOKEN;
					}
					else if(namedItem.equals("u2")){
						setHlsUrl(nodeValue);
					}
				}
			}
		}
	}
}
