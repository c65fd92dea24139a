/*
 * Keeps one shared set of current selections: channel, event, program, channel list, highlighted
 * event and a list of deleted schedule ids. The single instance is built when the class loads and
 * reached through getInstance. Callers set and read fields in whatever order they need, and each
 * value stays until it is overwritten.
 */
package com.evnetia.android.bollywicket.http.data;

import java.util.Vector;

public class SelectedDataHolder {

	private ChannelData 		selectedChannelData;
	private ProgramData 		selectedEventData;
	
	private ProgramData 		selectedProgramData;
	/**
	 * A raw Vector filled with schedule id strings; getDeletedSchedulesData returns this same
	 * object, so changes made by a caller show up here.
	 */
	private Vector 				deletedSchedules;

	private ChannelList			selectedChannelList;
	
	private HighlightedEvent 	highlightedEvent;
	
	//Making it Singleton
	private static SelectedDataHolder instance = new SelectedDataHolder();
	
	public ChannelData getSelectedChannelData() {
		return selectedChannelData;
	}


	public void setSelectedChannelData(ChannelData selectedChannelData) {
		this.selectedChannelData = selectedChannelData;
	}


	public ProgramData getSelectedEventData() {
		return selectedEventData;
	}


	public void setSelectedEventData(ProgramData selectedEventData) {
		this.selectedEventData = selectedEventData;
	}


	public HighlightedEvent getHighlightedEvent() {
		return highlightedEvent;
	}


	public void setHighlightedEvent(HighlightedEvent highlightedEvent) {
		this.highlightedEvent = highlightedEvent;
	}
	
	 public ProgramData getSelectedProgramData() {
		return selectedProgramData;
	}


	public void setSelectedProgramData(ProgramData selectedProgramData) {
		this.selectedProgramData = selectedProgramData;
	}


	public ChannelList getSelectedChannelList() {
		return selectedChannelList;
	}


	public void setSelectedChannelList(ChannelList selectedChannelList) {
		this.selectedChannelList = selectedChannelList;
	}


	private SelectedDataHolder(){
		deletedSchedules = new Vector(); 
	}
	
    public void resetDeletedSchedules(){
    	deletedSchedules.removeAllElements();
    }
    
    public void addDeletedSchedules(String scheduleID){
    	deletedSchedules.addElement(scheduleID);
    }
    
    public Vector getDeletedSchedulesData(){
    	return deletedSchedules;
    }
 
	/**
	 * This is an inner class, not a static one, so an instance needs an enclosing holder, for
	 * example getInstance().new HighlightedEvent().
	 */
	public class HighlightedEvent {
		public String highlightedEventId;
		public boolean play = false;
	}
	

	public static SelectedDataHolder getInstance(){
		return instance;
	}
	
}
