package com.evnetia.android.bollywicket.http.data;

import java.io.Serializable;
import java.util.Vector;

/**
 * Holds one date's programs for one channel, as the fields group them.
 */
public class BulkEPGProgramData implements Serializable{
	
	public String 				date;
	public ChannelData 			channelData;
	public Vector<ProgramData>	programs;
	
	/**
	 * Starts with an empty list so addProgram works at once. After setPrograms(null), addProgram
	 * would throw.
	 */
	public BulkEPGProgramData() {
		programs 	= new Vector<ProgramData>();
	}
	
	/**
	 * @return the date
	 */
	public String getDate() {
		return date;
	}
	/**
	 * @param date the date to set
	 */
	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * @return the channelData
	 */
	public ChannelData getChannelData() {
		return channelData;
	}
	/**
	 * @param channelData the channelData to set
	 */
	public void setChannelData(ChannelData channelData) {
		this.channelData = channelData;
	}
	/**
	 * @return the programs
	 */
	public Vector<ProgramData> getPrograms() {
		return programs;
	}
	/**
	 * @param programs the programs to set
	 */
	public void setPrograms(Vector<ProgramData> programs) {
		this.programs = programs;
	}
	
	/**
	 * Appends in call order, and duplicates are kept.
	 */
	public void addProgram (ProgramData prg){
		programs.add(prg);
	}
}
