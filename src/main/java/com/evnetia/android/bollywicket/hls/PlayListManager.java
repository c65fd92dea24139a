/*
 * Coordinates HLS playback around one PlaylistParser and one SegmentProcessor. The constructor
 * starts the parser on the given URL and picks the processor: PlaylistCreator when isHLS,
 * SegmentPusher otherwise. Segments passed to addSegment go to that processor, and uploadSegment
 * later streams them out through UICallback and trims them from the buffer. With a master
 * playlist, the variant list is treated as highest bandwidth first, and the bandwidth that
 * BandwidthTracker measures every few segments picks the variant the parser follows. seek, pause
 * and resetSegmentBuffering drop buffered segments, reset the segments-since-restart count and
 * clear the tracker, so bandwidth is measured afresh.
 */
package com.evnetia.android.bollywicket.hls;

import android.content.Context;

import com.evnetia.android.bollywicket.hls.PlaylistParser.KeyDetails;
import com.evnetia.android.bollywicket.hls.PlaylistParser.SegmentInfo;
import com.evnetia.sdk.Logger;
import com.evnetia.sdk.Parser;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PlayListManager {

	public static final boolean BROADCOM_WORKAROUND = false;
	public static final String DEFAULT_BASE_FILE_NAME = "fileSequence-";
	public static final String EXTENTION = ".ts";	
	private String playListUrl = null;
	private UICallback uicallback = null;
	private boolean running = true;
	private PlaylistParser parser = null;
	private SegmentProcessor segmentProcessor = null;
	private boolean startPlayback = true;
	/**
	 * Passed to the parser as its minimum segment duration, in seconds.
	 */
	public static final double MIN_SEGMENT_DURATION = 4; /* in seconds */
	/**
	 * The parser's downloader is notified only while fewer segments than this are buffered, which
	 * caps how far downloading runs ahead.
	 */
	public static final int MAX_NUMBER_OF_SEGMENTS = 5;

	/* Variables required for computing current bandwidth */
	Vector<PlayListInfo> multiPlayListInfo;
	/**
	 * Samples the tracker must hold before addSegment makes a bandwidth decision. errSegment
	 * raises it to 5, and the next decision sets it back to 3.
	 */
	private int minSegmentsToComputeBandwidth = 3;
	/**
	 * Guarded by this. It counts addSegment(long, ...) calls since the last seek or pause, and a
	 * switch is considered only once it reaches 3. resetSegmentBuffering presets it to 3 so that
	 * the first segment after a reset already qualifies.
	 */
	private int numSegmentsAddedAfterRestart = 0;
	/**
	 * Set by each successful uploadSegment; resume restarts the parser from this index.
	 */
	private long lastUploadedSegmentIndex = -1;
	public static final long INVALID_SEGMENT_INDEX = -1;

	/* Variables required for Stream profile selection */
	public static final int MAX_STREAM_PROFILE_VALUE = 10;
	public static final int STREAM_PROFILE_SELECTION_AUTO = 1;
	public static final int STREAM_PROFILE_SELECTION_HIGH = 2;
	public static final int STREAM_PROFILE_SELECTION_MEDIUM = 3;
	public static final int STREAM_PROFILE_SELECTION_LOW = 4;
	/**
	 * Values above MAX_STREAM_PROFILE_VALUE are not profiles but a bitrate cap in kbps, which the
	 * constructor converts into maxBitrateSelection.
	 */
	private int streamProfileSelection = STREAM_PROFILE_SELECTION_AUTO;
	/**
	 * Anything below Long.MAX_VALUE marks cap mode, which every switching path treats like auto
	 * selection but limited to variants at or under the cap.
	 */
	private long maxBitrateSelection = Long.MAX_VALUE; /* By default set it invalid */
	private boolean seekStarted = false;

	public class PlayListInfo {


		public String url;
		public long bandwidth;
		public String programId;

		/**
		 * Headroom factor: a variant is chosen only when the measured bandwidth is at least its
		 * bandwidth times this value.
		 */
		public double bwMarginMultipler; 

		public static final int kbps = 1000;
		public static final double BW_MARGIN_MULTIPLER_CIF = 1.3;
		public static final int MIN_BITRATE_CIF = 100 * kbps;
		public static final double BW_MARGIN_MULTIPLER_D1 = 1.2;
		public static final int MIN_BITRATE_D1 = 500 * kbps;
		public static final double BW_MARGIN_MULTIPLER_HD = 1.1;
		public static final int MIN_BITRATE_HD = 1000 * kbps;
	};

	/**
	 * Stays at -1 until the first measurement, so the first measurement always leads to a
	 * selection.
	 */
	long prevBw = - 1;
	private Object bufferLock = new Object();

	public PlayListManager(String playListUrl, Context context,
			UICallback uicallback, Parser.DemuxerCallback demuxerCb,
			int streamProfileSelection, boolean isHLS) {		
		
		
		
		this.playListUrl = playListUrl;
		this.uicallback = uicallback;
		this.streamProfileSelection = streamProfileSelection;


		if (streamProfileSelection > MAX_STREAM_PROFILE_VALUE) {
			// For example, a selection of 800 becomes a cap of 800000 bits per second.
			this.maxBitrateSelection = (streamProfileSelection * PlayListInfo.kbps);
			Logger.log("Max bitrate selected " + this.maxBitrateSelection);
		}
		/* If user has not selected any stream profile, then it is auto by default */

		PlayListInfo playListInfo = new PlayListInfo();
		playListInfo.url = playListUrl;
		// The initial URL's bandwidth is not yet known, so -1 is used until variant data replaces
		// it.
		playListInfo.bandwidth = -1;
		numSegmentsAddedAfterRestart = 0;
		// getPlayList casts segmentProcessor to PlaylistCreator, so it works only when this branch
		// is taken.
		if (isHLS) {
			segmentProcessor = new PlaylistCreator(this, uicallback);
		} else {
			segmentProcessor = new SegmentPusher(this, demuxerCb, uicallback);		
		}
		parser = new PlaylistParser(this,
				playListInfo, MIN_SEGMENT_DURATION, uicallback, context);
		parser.start();
	}

	/**
	 * Clearing running makes PlaylistCreator.getPlayList stop waiting and return an end-of-list
	 * playlist when nothing is buffered. The final notify releases a thread blocked in
	 * waitForBuffer.
	 */
	public void clean() {
		running = false;
		parser.clean();
		segmentProcessor.clean();
		notifyLowBuffer();
	}

	/**
	 * Runs the full clean and then sets running again, so that waiting code sees the manager as
	 * active.
	 */
	public void init() {
		clean();
		running = true;
	}

	/**
	 * Same as clean, but it also asks the UI to drop every segment, and running is left false.
	 */
	public void cleanPlaylist() {
		Logger.log("Cleaning Playlist....");
		running = false;		
		parser.clean();
		segmentProcessor.clean();
		notifyLowBuffer();
		uicallback.cleanAllSegments();
	}

	public boolean seek(int playerPos) { 
		/* No matter what, get the current playlist before seek and only use it
		 * if user has not selected stream profiles.
		 */	
		seekStarted = true;


		int bwIndex = -1;
		PlayListInfo playListInfo = null;
		PlayListInfo currPlaylistInfo = parser.getCurrentPlaylist();

		// Outside auto and cap modes, the current playlist is reused unchanged.
		if (multiPlayListInfo!=null && (streamProfileSelection == STREAM_PROFILE_SELECTION_AUTO || maxBitrateSelection < Long.MAX_VALUE)) {
			/* Only if playlist has to be auto selected */
			for (int i=0 ; i<multiPlayListInfo.size() ; i++) {
				PlayListInfo info = multiPlayListInfo.elementAt(i);
				if (currPlaylistInfo.bandwidth == info.bandwidth) {
					bwIndex = i+1;
					break;
				}
			}		

			// When the current variant matches entry i, entry i+1, the next lower one, is used. If
			// the match is the last entry, playListInfo stays null and null is passed to the
			// parser.
			if (bwIndex < multiPlayListInfo.size()) {
				playListInfo = multiPlayListInfo.elementAt(bwIndex);			
			}
		} else {
			playListInfo = currPlaylistInfo;
		}

		boolean fwdSeek = parser.seek(playerPos, playListInfo);
		// Only files whose timestamp is unchanged are deleted, so a file still being written is
		// left on disk.
		segmentProcessor.cleanIfNotModified();
		notifyLowBuffer();
		synchronized(this) {
			numSegmentsAddedAfterRestart = 0;
		}
		BandwidthTracker.getInstance().clear();
		// Re-arms startPlayback; seekStarted also makes the next addSegment report seekComplete.
		startPlayback = true;
		return fwdSeek;
	}
	
	/**
	 * Drops the buffer and the bandwidth history but keeps lastUploadedSegmentIndex, so that
	 * resume can continue after the last segment uploaded.
	 */
	public void pause() {
		parser.pause();
		segmentProcessor.clean();
		notifyLowBuffer();
		synchronized(this) {
			numSegmentsAddedAfterRestart = 0;
		}
		BandwidthTracker.getInstance().clear();
	}

	public void resume() {
		parser.resumeFromSegment(lastUploadedSegmentIndex);
	}	

	public long getTotalDuration() {
		return parser.getTotalDuration();
	}	

	public long getFirstSegmentOffsetDuration() {
		return parser.getFirstSegmentOffsetDuration();
	}	

	public SegmentInfo getSegment(SegmentInfo lastSentSegment) {
		return parser.getSegment(lastSentSegment);
	}

	public void removeSegment(SegmentInfo segToRemove) {
		parser.removeSegment(segToRemove);
	}

	public boolean isRunning() {
		return running;
	}

	public void resetSegmentBuffering(int playerPos) {
		parser.seek(playerPos);
		/* all buffered data has to be deleted, coz when we seek there can be major jump of buffers */	
		segmentProcessor.cleanIfNotModified();
		notifyLowBuffer();
		/* Buffering should start properly when user has seeked */
		synchronized(this) {
			// Starting at 3 lets the next addSegment reach 4 and run bandwidth selection at once.
			// It also sends any errSegment before then into the fall-back-to-lowest branch.
			numSegmentsAddedAfterRestart = 3;
		}
		BandwidthTracker.getInstance().clear();
	}
	
	public void errSegment(SegmentInfo errSegmentInfo, Exception e) {
		/* TODO Should we delete that segment, coz if player has not opened then
		 * and queued only that segment, further player TCP connection has to be 
		 * killed
		 */		
		long segmentIndex = errSegmentInfo.getSequence(); 
		Logger.log_error("BWTracker:: Segment " + segmentIndex +" download failed " + e.getMessage() +  " is lowest " + isLowestBandwidth(errSegmentInfo));		
		int cnt;
		synchronized(this) {
			cnt = numSegmentsAddedAfterRestart;
		}

		// One or two segments since restart: the current variant is kept and re-requested at the
		// failed segment. If the variant is already the lowest, the index is advanced to skip that
		// segment instead of retrying it.
		if (cnt!=0 && cnt < 3){
			if (streamProfileSelection == STREAM_PROFILE_SELECTION_AUTO || maxBitrateSelection < Long.MAX_VALUE) {
				PlayListInfo pi = parser.getCurrentPlaylist();
				if (isLowestBandwidth(errSegmentInfo)) {
					segmentIndex++;
				}
				parser.setPlaylistInfo(pi,segmentIndex);
			}

		} else {
			/* FIXME: Practically we should not come here */
			if (multiPlayListInfo != null) {
				// Otherwise the lowest variant is chosen. The tracker is cleared and five samples
				// are required before the next switch upward.
				PlayListInfo pi = multiPlayListInfo.elementAt(multiPlayListInfo.size()-1);
				if (streamProfileSelection == STREAM_PROFILE_SELECTION_AUTO || maxBitrateSelection < Long.MAX_VALUE) {
					if (isLowestBandwidth(errSegmentInfo)) {
						segmentIndex++;
					}
					parser.setPlaylistInfo(pi,segmentIndex);
				}
			}
			BandwidthTracker.getInstance().clear();
			minSegmentsToComputeBandwidth = 5;
		}	
	}

	/**
	 * Wraps the raw values in a parser SegmentInfo and buffers it. It fires seekComplete and
	 * startPlayback once each per arming, then runs bandwidth-based variant selection.
	 */
	public void addSegment(long segmentIndex, String uri, double duration, boolean discontinuity, long bandwidth) {		
		SegmentInfo info = parser.new SegmentInfo(segmentIndex, duration,uri, discontinuity);
		info.setBandwidth(bandwidth);
		boolean lastSegment = parser.isLastSegment(info);
		segmentProcessor.addSegment(info, lastSegment);
		
		if (seekStarted) {
			seekStarted = false;
			uicallback.seekComplete();		
		}

		int cnt;	
		synchronized(this) {
			cnt = ++numSegmentsAddedAfterRestart;
		}

		if (startPlayback) { /* Start playback after the first segment */
			startPlayback = false;
			uicallback.startPlayback();
		}				

		// Example: after resetSegmentBuffering the count becomes 4 on the next call, so selection
		// runs as soon as the tracker holds 3 entries, or 5 entries after an errSegment.
		if (multiPlayListInfo != null && BandwidthTracker.getInstance().getEntryCount() >= minSegmentsToComputeBandwidth && cnt >= 3) {
			minSegmentsToComputeBandwidth = 3;
			long currBw =  BandwidthTracker.getInstance().computeCurrentBandwidth();
			// Clearing here means each decision uses only samples gathered since the previous
			// decision.
			BandwidthTracker.getInstance().clear();

			Logger.log("BWTracker:: curr bw " + currBw + " prev " + prevBw + " diff " + Math.abs(prevBw - currBw));

			// A change of 50000 or less is ignored. For example, with a previous value of 1200000
			// and a current value of 1230000 the difference is 30000, so no switch happens and
			// prevBw keeps its old value.
			if (prevBw < 0 || Math.abs(prevBw - currBw) > 50000) {
				PlayListInfo playlistToSelect = null;
				for (int i=0 ; i<multiPlayListInfo.size() ; i++) {
					PlayListInfo variant = multiPlayListInfo.elementAt(i);					
					// The scan runs highest first, so the first match is the best affordable
					// variant. For example, at 1000000 measured, a 900000 variant with multiplier
					// 1.2 needs 1080000 and is skipped, while a 500000 variant at 1.2 needs 600000
					// and is taken.
					if (currBw>= (variant.bandwidth * variant.bwMarginMultipler) && variant.bandwidth <= maxBitrateSelection) { //To avoid extreme variation
						playlistToSelect = variant;
						break;
					}							
				}

				if (playlistToSelect==null) {
					/* If there are no suitable variants, then go to lowest */
					playlistToSelect = multiPlayListInfo.elementAt(multiPlayListInfo.size()-1);
				}
				// With a fixed profile the measurement is only recorded in prevBw and the parser's
				// variant is left alone.
				if (streamProfileSelection == STREAM_PROFILE_SELECTION_AUTO || maxBitrateSelection < Long.MAX_VALUE) {
					parser.setPlaylistInfo(playlistToSelect,-1);
				}
				prevBw = currBw;				
			}
		}			
	}

	/**
	 * True when there is no variant list. Otherwise it is false only in auto or cap mode when the
	 * segment's bandwidth exceeds that of the last, lowest, variant.
	 */
	public boolean isLowestBandwidth(SegmentInfo segInfo) {
		boolean isLowestBw = true;
		if (multiPlayListInfo != null && multiPlayListInfo.size() > 0) {
			/* The last entry of multiPlayListInfo is the lowest bandwidth variant */
			PlayListInfo lowestBwPlaylist = multiPlayListInfo.elementAt(multiPlayListInfo.size()-1);
			if ((streamProfileSelection == STREAM_PROFILE_SELECTION_AUTO || maxBitrateSelection != Long.MAX_VALUE)
					&& segInfo.getBandwidth() > lowestBwPlaylist.bandwidth) {
				isLowestBw = false;
			}				 
		}
		return isLowestBw;
	}

	/**
	 * Unlike the other overload, this one does no counting, no seek notice and no bandwidth
	 * selection. It does tell the UI when the final segment has been handed over.
	 */
	public void addSegment(SegmentInfo info) {
		boolean lastSegment = parser.isLastSegment(info);
		segmentProcessor.addSegment(info, lastSegment);
		if (lastSegment) {
			uicallback.segmentDownloadCompleted();
		} 		

		if (startPlayback) { /* Start playback only after one segment */
			startPlayback = false;
			uicallback.startPlayback();
		}				
	}

	public boolean endOfStream() {
		return parser.endOfStream();
	}

	public double getTargetDuration() {
		return parser.getTargetDuration();
	}
	
	public long getAvgSegmentDuration() {
		return parser.getAvgSegmentDuration();
	}

	public KeyDetails getKeyDetails() {
		return this.parser.getKeyDetails();
	}

	public int getBufferedSegmentCount() {
		return segmentProcessor.getPlayListCount();
	}

	/**
	 * Takes the digits between the last "fileSequence-" and the last ".ts", so
	 * ".../fileSequence-42.ts" yields 42.
	 */
	private long getSegmentIndex(String uri) {
		int segIndexBase = uri.lastIndexOf(DEFAULT_BASE_FILE_NAME) + DEFAULT_BASE_FILE_NAME.length();
		int segIndexEnd = uri.lastIndexOf(EXTENTION);
		return Long.parseLong(uri.substring(segIndexBase,segIndexEnd));
	}	

	/**
	 * Streams the segment through the UI callback. On success it removes the segment and all
	 * earlier ones from the processor, wakes the downloader if the buffer is below
	 * MAX_NUMBER_OF_SEGMENTS, and records the index for resume.
	 */
	public boolean uploadSegment(OutputStream outStream, String uri, long offsetToSkipFromHeader, long upperLimitToSkip) throws IOException {	
		long segmentIndex = getSegmentIndex(uri);		
		boolean retVal = uicallback.uploadSegment(outStream,uri, segmentIndex,offsetToSkipFromHeader,upperLimitToSkip);
		if (retVal) {
			/* We have successfully uploaded the file to player */
			boolean sRetVal = segmentProcessor.removeSegment(segmentIndex - 0);
			Logger.log_assert(sRetVal, "Failed to delete segment. Critical...");
			if (getBufferedSegmentCount() < MAX_NUMBER_OF_SEGMENTS) {
				parser.notifyDownloader();
			}
			lastUploadedSegmentIndex = segmentIndex;
		} else {
			/* FIXMEEEEE: There can be cases where segmentprocessor has deleted the file, may be some other processor has done it 
			 * Requirement here is client should not be facing issue, 
			 *  we should delete it from our playlist as well
			 */
			Logger.log_error("Failed to upload segment to client. FIXMEEEEE");
		}					
		return retVal;
	}


	/**
	 * The downloader is notified before the deletion, using the count at the time of the call.
	 */
	public boolean deleteSegment(long segmentIndex, String uri, boolean deleteMp4) throws IOException {	    
		if (getBufferedSegmentCount() < MAX_NUMBER_OF_SEGMENTS) {
			parser.notifyDownloader();
		}    	
		return uicallback.deleteSegment(segmentIndex,uri, deleteMp4);
	}	

	/**
	 * Returns null for a non-master playlist. For a master playlist it stores the parser's variant
	 * list, drops its final entry, and returns the starting variant for the chosen profile.
	 */
	public PlayListInfo multiPlaylistFound(boolean isMasterPlaylist) {		

		if (isMasterPlaylist) {
			Logger.log("Multi playlist found");
			multiPlayListInfo = parser.getPlayListInfo();

			// The loop only logs entries until it reaches the final index, removes that entry, and
			// stops; the removed entry is logged as audio only.
			for (int i=0 ; i<multiPlayListInfo.size() ; i++) {        	
				Logger.log("URL " + multiPlayListInfo.elementAt(i).url + "BW " + multiPlayListInfo.elementAt(i).bandwidth);
				if (i==(multiPlayListInfo.size()-1)) {
					PlayListInfo info = multiPlayListInfo.remove(i);
					Logger.log("Removed audio only playlist " + info.url);
					i--;
					break;
				}        	
			}

			int defaultSelection = -1;
			switch (streamProfileSelection) {
			case STREAM_PROFILE_SELECTION_HIGH:
				if (multiPlayListInfo.size() > 0) { /* 0 is always high quality */
					defaultSelection = 0;
				} else {
					defaultSelection = -1;
				}
				break;
				
			case STREAM_PROFILE_SELECTION_LOW:
				if (multiPlayListInfo.size() > 0) { /* last is always the lowest quality of stream */
					defaultSelection = multiPlayListInfo.size()-1;
				} else {
					defaultSelection = -1;
				}
				break;
				
			case STREAM_PROFILE_SELECTION_MEDIUM:
				if (multiPlayListInfo.size() > 1) {
					defaultSelection = 1;
				} else {
					defaultSelection = 0;
				}
				break;
				
			// Auto starts at the second-lowest variant; with four variants this is index 2.
			case STREAM_PROFILE_SELECTION_AUTO:
				if (multiPlayListInfo.size() > 1) {
					defaultSelection = (multiPlayListInfo.size() - 2);
				} else {
					defaultSelection = 0;
				}
				break;
				
				
			default:
				if (maxBitrateSelection == Long.MAX_VALUE) {
					Logger.log_error("Invalid stream profile selection " + streamProfileSelection);
				} else {
					// Cap mode starts one step below the first variant within the cap. For
					// variants 3000k, 1500k, 800k and 400k with an 1000k cap, 800k matches at
					// index 2, so index 3 (400k) is chosen. With no match the index stays -1 and
					// falls to the lowest.
					int bwIndex = -1;
					if (multiPlayListInfo!=null) {
						for (int i=0 ; i<multiPlayListInfo.size() ; i++) {
							PlayListInfo info = multiPlayListInfo.elementAt(i);
							if (info.bandwidth <= maxBitrateSelection) {
								bwIndex = i+1;
								break;
							}
						}		
						
						if (bwIndex < multiPlayListInfo.size()) {
							defaultSelection = bwIndex;			
						}
					} 
				}
				break;
			}
			
			// Any index left out of range, including -1 from an invalid profile, falls back to the
			// last, lowest, variant.
			if (defaultSelection<0 || defaultSelection >= multiPlayListInfo.size()) {
				Logger.log_error("FIXME:: Inavlid playlist index " + defaultSelection);
				/* If there is no valid selection, then go to lowest */
				defaultSelection = multiPlayListInfo.size()-1;
			}
			
			return multiPlayListInfo.elementAt(defaultSelection);
		} else {
			return null;
		}
	}	

	public String getPlayList() throws IOException {
		return ((PlaylistCreator)segmentProcessor).getPlayList();
	}	
	
	
	public long getSegmentLength(String uri) {
		return uicallback.getSegmentLength(uri, getSegmentIndex(uri));
	}

	public boolean uploadKeyFile(OutputStream outStream, long offsetToSkipFromHeader, long upperLimitToSkip) throws IOException {
		return uicallback.uploadKeyFile(outStream,"keyfile.p12",offsetToSkipFromHeader,upperLimitToSkip);
	}

	public long getKeyFileLength() {
		return uicallback.getKeyFileLength("keyfile.p12");
	}

	public void logPlayList() {
		parser.logPlayList();    	
	}

	public void resetHLS() {
		synchronized(this) {
			startPlayback = true;
		}
	}


	/**
	 * Blocks until notifyLowBuffer runs or the thread is interrupted; an interrupt is printed and
	 * the method returns.
	 */
	public void waitForBuffer() {	
		synchronized (bufferLock) {
			try {
				bufferLock.wait(); /* sleep */
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void notifyLowBuffer() {
		synchronized (bufferLock) {
			// notify wakes only one waiting thread.
			bufferLock.notify(); // wake up the waiting writer
		}
	}
}
