package com.evnetia.android.bollywicket.http.data;

import java.io.Serializable;
import java.util.Vector;

//HTTP Response class where the complete channel lineup is pulled out as received in server response
public class ChannelList implements Serializable{

	/**
	 * Starts empty so channels can be added without a null check.
	 */
	public Vector<ChannelData> 	channelList;
	public String 				prefixLogoPath;
	
	public ChannelList() {
		channelList = new Vector<ChannelData>();
	}
}
