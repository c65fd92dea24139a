/*
 * Holds one channel's id, name, relative logo path and genre, filled either through the setters or
 * from a SAX element's attributes by getValuesFromAttributes; the channel's programs are kept
 * elsewhere.
 */
package com.evnetia.android.bollywicket.http.data;

import java.io.Serializable;

import org.xml.sax.Attributes;

/*
 * Creates just the channel data... Program Data should be handled separately..
 */
public class ChannelData implements Serializable{

	
	/**
	 * Each flag is a distinct bit, so OR-ing them builds a mask of which attributes were read; all
	 * four together make 15.
	 */
	private static int CONST_NO_ARG								= 0;
	private static int CONST_CHANNEL_ID 						= 1;
	private static int CONST_CHANNEL_NAME 						= 2;
	private static int CONST_LOGO_PATH 							= 4;
	private static int CONST_GENRE 								= 8;
	private static int CONST_ALL								= CONST_CHANNEL_ID |CONST_CHANNEL_NAME |CONST_LOGO_PATH |CONST_GENRE;
    
	public String channelId;
	public String channelName;
	public String relativeLogoPath;
	public String genre;
	
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getChannelName() {
		return channelName;
	}
	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
	public String getRelativeLogoPath() {
		return relativeLogoPath;
	}
	public void setRelativeLogoPath(String relativeLocalLogoPath) {
		this.relativeLogoPath = relativeLocalLogoPath;
	}
	public String getGenre() {
		return genre;
	}
	public void setGenre(String genre) {
		this.genre = genre;
	}

	/**
	 * Maps the short attribute names id, n, rpath and g onto the four fields. Other names, and any
	 * pair with a null name or value, are skipped. An absent attribute leaves its field's current
	 * value unchanged, and a repeated name keeps the last value read.
	 */
	public void getValuesFromAttributes(Attributes attributes){
		String  		namedItem;
		String 			nodeValue;
		int				currentAttrGot 								= CONST_NO_ARG;
		
		if(attributes != null && attributes.getLength() > 0){
			for(int i=0; attributes != null && (i < attributes.getLength()); i++){
				namedItem 	= attributes.getQName(i);
				nodeValue	= attributes.getValue(i);
				if(namedItem != null && nodeValue != null){
					if(namedItem.equals("id")){
						setChannelId(nodeValue);
						currentAttrGot  |= CONST_CHANNEL_ID;
					}
					else if(namedItem.equals("n")){
						setChannelName(nodeValue);
						currentAttrGot 	|= CONST_CHANNEL_NAME;
					}
					else if(namedItem.equals("rpath")){
						setRelativeLogoPath(nodeValue);
						currentAttrGot 	|= CONST_LOGO_PATH;
					}
					else if(namedItem.equals("g")){
						setGenre(nodeValue);
						currentAttrGot 	|= CONST_GENRE;
					}
				}
			}
		}
	}
	
	
}
