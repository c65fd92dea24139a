/*
 * Fetches an HLS playlist over HTTP on its own thread, parses its lines into segment entries, and
 * feeds them to a SegmentDownloader that the constructor creates and starts. run loops while the
 * manager is running: it blocks in checkForPause, calls parse (which ends in updatePlayList), and
 * then either sorts the variant playlists it found and takes the one returned by
 * manager.multiPlaylistFound, or waits until the next refresh. The playList vector is both the
 * segment list and the monitor guarding the shared fields (index, end-of-list flag, abort flag,
 * key details). seek, pause, resumeFromSegment, clean and setPlaylistInfo change those fields
 * under that lock, and several of them notify it to wake the loop early. getSegment hands out
 * segments in order by advancing currentDownloadIndex.
 */
package com.evnetia.android.bollywicket.hls;

import android.content.Context;

import com.evnetia.android.bollywicket.hls.PlayListManager.PlayListInfo;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.sdk.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

public class PlaylistParser extends Thread {

	public static final String TEMP_DECRYPTED_SEGMENT = "decrypt.ts";
	public static final String KEY_FILE_NAME = "keyfile.p12";
	public static final int NUM_OF_SEGMENT_TO_ANNOUNCE = 1;
	public static final int MAX_NUMBER_OF_SEGMENTS_FOR_LIVE = 10;

	public static final String EXTENTION_TAG						= "#EXT";
	public static final String EXTENDED_M3U_START_TAG 				= "#EXTM3U";
	public static final String EXTENDED_VERSION 					= "#EXT-X-VERSION";
	public static final String EXTENDED_SEGMENT_START_TAG 			= "#EXTINF:";
	public static final String EXTENDED_BYTERANGE 					= "#EXT-X-BYTERANGE";
	public static final String EXTENDED_TARGET_DURATION 			= "#EXT-X-TARGETDURATION";
	public static final String EXTENDED_DISCONTINUITY 				= "#EXT-X-DISCONTINUITY";
	public static final String EXTENDED_ENDLIST 					= "#EXT-X-ENDLIST";
	public static final String EXTENDED_KEY  						= "#EXT-X-KEY";
	public static final String EXTENDED_PROGRAM_DATE_TIME 			= "#EXT-X-PROGRAM-DATE-TIME";
	public static final String EXTENDED_ALLOW_CACHE 				= "#EXT-X-ALLOW-CACHE";
	public static final String EXTENDED_STREAM_INF 					= "#EXT-X-STREAM-INF";
	public static final String EXTENDED_FRAMES_ONLY 				= "#EXT-X-I-FRAMES-ONLY";
	public static final String EXTENDED_PLAYLIST_TYPE 				= "#EXT-X-PLAYLIST-TYPE";
	public static final String EXTENDED_MEDIA_SEQUENCE 				= "#EXT-X-MEDIA-SEQUENCE";
	public static final String EXTENDED_MEDIA 						= "#EXT-X-MEDIA";
	public static final String EXTENDED_FRAME_STREAM_INF 			= "#EXT-X-I-FRAME-STREAM-INF";

	public static final String HASH 								= "#";
	public static final String LF 									= "\n";
	public static final String CRLF 									= "\r\n";
	public static final String EQUALS 								= "=";
	public static final String COLON 								= ":";
	public static final String COMMA 								= ",";
	
	public static final String ATTRIBUTE_URI 						= "URI";
	public static final String ATTRIBUTE_IV 						= "IV";
	public static final String ATTRIBUTE_METHOD 						= "METHOD";
	

	/**
	 * Segments of the current playlist; also the lock guarding the parser state
	 */
	private Vector<SegmentInfo> playList = new Vector<SegmentInfo>(); 
	/**
	 * Variant playlists taken from #EXT-X-STREAM-INF entries; each parse that sees variant URIs
	 * appends to it, and getPlayListInfo returns this same vector.
	 */
	private Vector<PlayListInfo> playListInfos = new Vector<PlayListInfo>(); 
	/**
	 * Seconds; replaced by #EXT-X-TARGETDURATION, and parse drops any segment longer than it.
	 */
	private double  targetDuration           	= 5;
	private boolean eos							= false ;                    // Observed #EXT-X-ENDLIST tag
	/**
	 * Sequence number of the final segment, set only once #EXT-X-ENDLIST has been seen; run resets
	 * it to -1 before each fetch.
	 */
	private long    lastSegInPlaylist        	= -1;
	private boolean discontinuity               = false;
	private long    version             		= -1;                        // Protocol version
	private HttpUtils httpUtils					= null;	
	private SegmentDownloader downloader        = null;              
	private UICallback uicallback;
	private String prefixUrl					= null ;
	private boolean isMultiPlaylist				= false;
	/**
	 * Set by setPlaylistInfo and pause so that the fetch in progress stops and updatePlayList
	 * discards its result; run clears it at the start of each round.
	 */
	private boolean abort						= false;
	/**
	 * Sequence number to restart from after a playlist switch; updatePlayList uses it once and
	 * then resets it to -1.
	 */
	private long errSegmentNum					= -1;
	/**
	 * Index of the segment last handed out; getSegment increments before reading, so -1 means the
	 * next segment is index 0. The initial -2 marks "nothing loaded yet" and selects the
	 * first-load branch in updatePlayList.
	 */
	private int currentDownloadIndex 			= -2;
	/**
	 * Sequence number of the segment last handed out, used to find the same position again after a
	 * refresh replaces the list.
	 */
	private long currentSegment					= -1;
	/**
	 * Sequence number playback starts from; getFirstSegmentOffsetDuration measures from the list
	 * head to it.
	 */
	private long firstSequenceNumber			= -1;
	private long totalDuration					= 0;
	/**
	 * Like totalDuration, in milliseconds; run uses it as the refresh interval.
	 */
	private long avgSegDuration					= 0;
	private long lastPlaylistUpdateTime			= 0;
	private Context context 					= null;
	private boolean pauseThreadFlag 			= false;
	/**
	 * Milliseconds to wait after the next fetch; run uses it only when above 1500 and then resets
	 * it to 0.
	 */
	private long nextPlaylistUpdateTime 		= 0;
	private long lastOffsetDuration 			= 0;
	
	private KeyDetails keyDetails = null;
	private PlayListManager manager = null;
	private PlayListInfo playListInfo = null;

	public class KeyDetails
	{
		public String method;
		public String uri;
		public String localuri;
		public String iv;
		
		/**
		 * The iv may be null on either side, but method, uri and localuri of this instance are
		 * dereferenced directly, so they must be non-null.
		 */
		public boolean isEqual(KeyDetails det)
		{
			boolean status = false; 
			if(det != null) {
				if((method.equals(det.method))&&
						(uri.equals(det.uri))&&
						(localuri.equals(det.localuri))&&
						(Objects.equals(iv, det.iv))) 
				{
					status = true;
				}
			}
			return status; 
		}
	}
	/**
	 * Constructor
	 */

	public PlaylistParser(PlayListManager manager, PlayListInfo info, double tDuration, UICallback uicallback, Context context)
	{
		this.manager = manager;
		playListInfo = info;
		prefixUrl = info.url != null? info.url.substring(0, info.url.lastIndexOf("/") + 1): null;
		targetDuration = tDuration;
		this.uicallback = uicallback;
		this.context = context;
		setName("PlaylistParser");

		// The downloader runs alongside from construction; this parser thread itself is not
		// started here.
		downloader = new SegmentDownloader(manager, uicallback);
		downloader.start();
	}

	/**
	 * Clean up
	 */
	public void clean()
	{
		synchronized(playList){
			firstSequenceNumber = -1;
			playList.removeAllElements();
			// Wakes run if it is waiting on the list, so it can see that the manager has stopped.
			playList.notify();
		}

		/* wait for the parser thread to exit */
		Logger.log_info("Join with UI thread");
		try {
			// Bounded to 200 ms so the caller cannot block forever; run leaves its loop only once
			// manager.isRunning() is false.
			PlaylistParser.this.join(200);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		Logger.log_info("Joined with UI thread");
	}

	/**
	 * Keeps only the first segment and deletes the rest through uicallback. For example, sequences
	 * 10 to 14 give four rounds removing 11, 12, 13 and 14 in turn from index 1, and the method
	 * returns 11. An empty list returns -1.
	 */
	public long handleDiscontinuity(){

		long nextSegSeq = -1;

		synchronized(playList)
		{
			if(!playList.isEmpty()){
				Logger.log_info("First Seq = "+playList.firstElement().getSequence()+" Last Seq = "+playList.lastElement().getSequence());
			}

			int size = playList.size();
			int index = 0;

			//Discontinuity segment will always be the first segment in list
			for(index = 0; index < size -1; index ++)
			{
				// At each iteration the second segment is deleted, so the next one shifts into its place,
				// and the database is updated using uicallback
				SegmentInfo segmentInfo = playList.elementAt(1);
				try{
					boolean retval = uicallback.deleteSegment(segmentInfo.getSequence(), segmentInfo.getUri(), false);
					Logger.log_error("Delete Segment with index = " +segmentInfo.getSequence()+" URI = "+segmentInfo.getUri()+
							" final status = "+retval);
				}catch(IOException e){
					Logger.log_error("Failed to delete segment... Most probably current segment Index = " +segmentInfo.getSequence());
					Logger.log_exception(e);
				}

				// Removed even when the delete threw, so the loop always shrinks the list to one
				// entry.
				playList.removeElementAt(1);
			}
			Logger.log_assert(playList.size() <= 1, "Playlist size must be 1");

			if(playList.isEmpty()) {
				nextSegSeq = -1;
			} else {
				nextSegSeq = playList.lastElement().getSequence() + 1;
			}
		}

		return nextSegSeq;
	}

	public long getTargetDuration()
	{
		// Truncates to whole seconds, e.g. 5.9 gives 5.
		return (long) targetDuration;
	}

	/**
	 * Clean up playlist
	 */
	private void cleanPlaylist()
	{        
		synchronized(playList)
		{
			playList.removeAllElements(); 
		}
	}

	/**
	 *  
	 * @return Number of segments in this playlist
	 */
	public int getNumberOfSegments()
	{
		synchronized (playList) {
			return playList.size(); 
		}
	}


	/**
	 * Key details
	 */
	public KeyDetails getKeyDetails()
	{
		synchronized(playList)
		{
			return keyDetails;
		}
	}

	public void setPlaylistInfo(PlayListInfo info, long errSegNum) {
		synchronized (playList) {
			// A switch happens only when there is no current playlist, the URL differs, or a
			// different error segment is requested; repeating the same call changes nothing.
			if(playListInfo == null || !playListInfo.url.equals(info.url) || errSegmentNum != errSegNum) {
				Logger.log("BWTracker:: New url "+info.url);
				errSegmentNum = errSegNum;
				eos = false;
				// Stops a parse of the old URL that is in progress, so updatePlayList drops its
				// segments.
				abort = true;
				// The time left of the usual refresh interval, e.g. average 6000 ms with 2000 ms
				// since the last fetch gives 4000; run uses it as the wait after the next fetch.
				nextPlaylistUpdateTime = getAvgSegmentDuration() -
						(System.currentTimeMillis() - lastPlaylistUpdateTime);
				playListInfo = info;
				playList.removeAllElements();
				// Wakes run from its refresh wait so the new URL is fetched at once.
				playList.notify();
			}
		}
	}

	public PlayListInfo getCurrentPlaylist() {
		synchronized (playList) {
			return playListInfo;
		}
	}

	/**
	 * Notify Downloader thread in case some refresh of data is
	 * expected
	 */
	public void notifyDownloader()
	{
		if(downloader != null){
			downloader.notifyDownloader();
		}
	}

	/**
	 * Connect to the current playlist url
	 * 
	 * @return the playlist stream
	 * @throws IOException
	 */
	private InputStream connect() throws IOException
	{
		// Create connection
		httpUtils = new HttpUtils();

		// Holds the lock only to read a consistent playListInfo.url while connecting.
		synchronized(playList)
		{
			httpUtils.getConnectionAfterRetrials(playListInfo.url, "", false);
		}
		return httpUtils.getStream();
	}

	/**
	 * Connect to the url of the given playlist
	 * 
	 * @param info playlist to connect to
	 * @return the playlist stream
	 * @throws IOException
	 */
	private InputStream connect(PlayListInfo info) throws IOException
	{
		// Create connection
		httpUtils = new HttpUtils();
		httpUtils.getConnectionAfterRetrials(info.url, "", false);
		return httpUtils.getStream();
	}


	/**
	 *	Cancel the request to the server 
	 * @throws IOException
	 */
	public void disconnect() throws IOException
	{
		// Cancels whichever HttpUtils was created last, which may be the playlist fetch or a key
		// file download.
		if (httpUtils != null){
			httpUtils.cancelRequest();
		}
	}

	public void logPlayList()
	{
		// Make sure playlist is not modified, while we are going through it
		synchronized(playList)
		{
			if(playList.size() > 0){
				Logger.log_error("Buffering staretd in Media player :: Server total number of segments = "+playList.size()+" Logging first segment >>>>> ");
				playList.elementAt(0).logSegmentInfo(SegmentInfo.LOGGING_SEGMENT);
			}
		}
	}

	private void updatePlayList(Vector<SegmentInfo> newPlayList) {
		synchronized(playList)
		{
			// A fetch superseded by setPlaylistInfo or pause is thrown away, and the downloader is
			// not notified.
			if(abort) {
				return;
			}

			if(newPlayList != null && newPlayList.size() > 0) {
				// Segments were already being handed out, so the new list is searched for
				// currentSegment to keep the same position across a refresh.
				if(currentDownloadIndex >= -1) {
					playList.removeAllElements();
					playList.addAll(newPlayList);
					boolean found = false;
					for(int index=0; index < playList.size(); index++) {
						if(playList.elementAt(index).sequenceNumber  == currentSegment) {
							found = true;
							currentDownloadIndex = index;
							break;
						}
					}
					if(!found) {
						Logger.log_error("Sequence number "+currentSegment+" not found in playlist. Moving ahead ");
						// Position lost, so playback restarts three segments from the end: size 10
						// gives index 6, and the next getSegment returns index 7, leaving 7, 8 and
						// 9. With size 2 the -2 is clamped to -1, so playback starts at index 0.
						currentDownloadIndex = playList.size() - 4;
						currentDownloadIndex = currentDownloadIndex >= -1 ?
								currentDownloadIndex : -1;
						firstSequenceNumber = playList.elementAt(
								currentDownloadIndex + 1).sequenceNumber;
					}
				} else {
					// First load: an ended playlist starts at its first segment (index -2 becomes
					// -1), while a live one starts at the same three-from-the-end point as above.
					playList.removeAllElements();
					playList.addAll(newPlayList);
					if(eos) {
						currentDownloadIndex++;
						firstSequenceNumber = playList.elementAt(0).sequenceNumber;

					} else {
						currentDownloadIndex = playList.size() - 4;
						currentDownloadIndex = currentDownloadIndex >= -1 ?
								currentDownloadIndex : -1;
						firstSequenceNumber = playList.elementAt(
								currentDownloadIndex + 1).sequenceNumber;
					}
				}
			}

			if(eos && playList.size() > 0) {
				lastSegInPlaylist = playList.elementAt(playList.size()-1).sequenceNumber;
			}

			// A pending restart point overrides the position chosen above: index i - 1 makes the
			// next getSegment return that segment. If the sequence is absent, the earlier choice
			// stands.
			if(errSegmentNum > -1 && playList.size() > 0) {
				for(int i=0; i < playList.size(); i++) {
					if(playList.elementAt(i).sequenceNumber == errSegmentNum) {
						currentDownloadIndex = i - 1;
						break;
					}
				}
			}

			errSegmentNum = -1;
			
			if(playList.size() > 0) {
				Logger.log("PARSER:: Update complete seq "+ playList.elementAt(0).sequenceNumber + " - "
						+ playList.elementAt(playList.size()-1).sequenceNumber );
			}
		}

		// Called after the lock is released, so the downloader reacts to the new list without this
		// thread holding playList.
		downloader.playlistModified(null);
	}

	public Vector<PlayListInfo> getPlayListInfo() {
		return playListInfos;
	}

	public boolean isLastSegment(SegmentInfo info) {
		synchronized (playList) {
			// A last sequence number of 0 never matches, because the check requires a value above
			// 0.
			return eos && lastSegInPlaylist > 0
					&& lastSegInPlaylist == info.sequenceNumber;
		}
	}

	public void pause() {
		synchronized (playList) {

			pauseThreadFlag = true;
			// Makes any fetch in progress stop and discard its result; the next round of run then
			// blocks in checkForPause.
			abort = true;
			playList.removeAllElements();
		}

		downloader.cancelDownload();
	}

	public void resumeFromSegment(long segmentIndex) {
		synchronized (playList) {
			pauseThreadFlag = false;
			// One below the target, so updatePlayList finds it and the next getSegment returns the
			// target. For example, resuming at 20 locates 19 at index 5, and index 6 (sequence 20)
			// comes next.
			currentSegment = segmentIndex -1;
			firstSequenceNumber = currentSegment;
			playList.notify();
		}
	}

	public void checkForPause() {
		synchronized (playList) {
			if(pauseThreadFlag) {
				try {
					// Waits once, with no timeout; a notify from resumeFromSegment, clean or
					// setPlaylistInfo releases it.
					playList.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public boolean seek(int percent, PlayListInfo info) {
		boolean result = true;
		int oldcurrentDownloadIndex = currentDownloadIndex;
		int idx = -1;

		synchronized (playList) {

			// Integer arithmetic, e.g. 21 segments at 50 percent gives 10. With an empty list, any
			// percent below 100 gives 0, which fails the bounds check but still cancels the
			// download below.
			idx = ((playList.size() - 1)  * percent)/100;

			if (idx > -1 && idx < playList.size()) {
				// Keeps at least three segments (ended) or four (live) after the seek point. For
				// example, 21 live segments at 100 percent gives 20, which is capped to 17, so
				// index 18 is next.
				if (idx > playList.size() - 3) {
					if(eos) {
						idx = playList.size() - 3;
					} else {
						idx = playList.size() - 4;
					}
				}

				currentDownloadIndex = Math.max(idx, -1);
				firstSequenceNumber = currentSegment = playList.elementAt(
						currentDownloadIndex + 1).sequenceNumber;
				if(info != null) {
					// Reentrant call under the same lock; it switches the playlist and wakes run.
					setPlaylistInfo(info, -1);
				}
			}
		}

		if (idx > -1) {
			downloader.cancelDownload();
		}

		Logger.log("Seek Index " + currentDownloadIndex + " curr seg "
				+ currentSegment + " Fwd seek " + (currentDownloadIndex > oldcurrentDownloadIndex));

		// Reports true only when the position moved forward; a backward seek or no change gives
		// false.
		if (currentDownloadIndex <= oldcurrentDownloadIndex) {
			result = false;
		}

		return result;

	}
	
	public void seek(int playerPos) {
		int idx = -1;

		synchronized (playList) {

			// Position and average are both in milliseconds, and the average must be non-zero for
			// this integer division. For example, 30000 / 6000 gives 5.
			idx = (int) ((playerPos) / getAvgSegmentDuration());
			Logger.log("Seeking to " + playerPos + " idx " + idx);
			if (idx > -1 && idx < playList.size()) {
				if (idx > playList.size() - 3) {

					if(eos) {
						idx = playList.size() - 3;
					} else {

						idx = playList.size() - 4;
					}
				}

				// Unlike the percentage seek, this subtracts one, so the segment at idx itself
				// comes next.
				currentDownloadIndex = Math.max(idx - 1, -1);

				firstSequenceNumber = currentSegment = playList.elementAt(
						currentDownloadIndex + 1).sequenceNumber;
			}
		}

		if (idx > -1) {
			downloader.cancelDownload();
		}

		Logger.log("Seek Index " + currentDownloadIndex + " curr seg "
				+ currentSegment);

	}

	public long getTotalDuration() {
		synchronized(playList) {
			return totalDuration;
		}
	}

	public long getAvgSegmentDuration() {
		synchronized(playList) {
			return avgSegDuration;
		}
	}

	public long getFirstSegmentOffsetDuration() {
		synchronized(playList) {
			if(playList.size() > 0 ) {
				// Segments between the list head and the start point, times the average, e.g. (103
				// - 100) * 6000 = 18000 ms. With an empty list, the previous value is returned.
				lastOffsetDuration = (firstSequenceNumber -
						playList.elementAt(0).sequenceNumber) * getAvgSegmentDuration();
			}
		}

		return lastOffsetDuration;
	}

	/**
	 * Returns the next segment to download
	 * @param lastsegment
	 * @return the next segment, or null if none is available
	 */
	public SegmentInfo getSegment(SegmentInfo lastsegment)
	{
		SegmentInfo segment = null;

		synchronized(playList)
		{
			currentDownloadIndex++;
			if( currentDownloadIndex >= 0  && currentDownloadIndex < playList.size())
			{
				segment = playList.elementAt(currentDownloadIndex);
				currentSegment = segment.sequenceNumber;

			} else {
				// The increment is undone when out of range, so repeated calls at the end keep
				// returning null without the index drifting.
				--currentDownloadIndex;
			}
		}

		return segment;
	}

	public void removeSegment(SegmentInfo segmentToRemove) {

	}

	public boolean endOfStream() {
		synchronized(playList) {
			return eos;
		}
	}

	public void parse() throws IOException {

		InputStream inputStream = null;
		String line = null;
		long sequenceNum = 0;
		boolean validEXTMStream = false;
		double playlistDuration = 0;
		PlayListInfo info = null;
		
		// The playlist is copied under the lock, so a concurrent setPlaylistInfo cannot change the
		// URL mid-parse; it sets abort instead.
		synchronized(playList)
		{
			info = playListInfo;
			prefixUrl = info.url != null? info.url.substring(0, info.url.lastIndexOf("/") + 1): null;
		}
		
		inputStream = connect(info);
		if(inputStream != null) {
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
			Vector<SegmentInfo> newPlayList = new Vector<SegmentInfo>();


			do {
				// available() only hints at the buffered bytes; the mark limit is at least 100 so
				// that reset after readLine can rewind to an #EXTINF line.
				int size = inputStream.available();

				if(size <= 100) {
					size = 100;
				}

				bufReader.mark(size);
				line = bufReader.readLine();
				if(line == null)
					break;

				if(!validEXTMStream) {
					// A first line without #EXTM3U ends parsing with an empty list, which leaves
					// the current segments untouched in updatePlayList.
					if(!line.startsWith(EXTENDED_M3U_START_TAG)) {
						newPlayList.removeAllElements();
						break;
					}
					else {
						validEXTMStream = true;
					}
				} else if(line.length() > 0 && !line.equals(LF) && !line.equals(CRLF)) {
					// Skips plain comment lines, which start with # but not #EXT; URI lines and
					// tags pass.
					if(!line.startsWith(HASH) || line.startsWith(EXTENTION_TAG)){
						if (line.startsWith(EXTENDED_SEGMENT_START_TAG))
						{
							bufReader.reset();
							// SegmentInfo rereads the #EXTINF line and consumes the URI line after
							// it. The counter is post-incremented, so segments are numbered upward
							// from the media sequence.
							SegmentInfo segmentInfo = new SegmentInfo(bufReader, sequenceNum++);
							
							// Segments longer than the target are dropped but still use up a
							// sequence number, e.g. with target 6, a 6.5 s segment is skipped.
							if(segmentInfo.getSegmentDuration() <= targetDuration) {
								segmentInfo.setBandwidth(info.bandwidth);
								segmentInfo.setDiscontinuity(discontinuity);
								newPlayList.add(segmentInfo);
								playlistDuration  += segmentInfo.getSegmentDuration();
							}
							// The discontinuity mark applies only to the next segment read, even
							// when that segment is dropped.
							discontinuity = false;
						}
						else if (line.startsWith(EXTENDED_ENDLIST))
						{
							Logger.log_error("EOS observedddddddddddddddddddddddddddddddddd...");
							// The loop condition checks this flag, so no lines after
							// #EXT-X-ENDLIST are read.
							eos = true;
						}
						else if(line.startsWith(EXTENDED_TARGET_DURATION))
						{
							// With no end token, the value is everything after the first colon.
							targetDuration = parseDouble(line, COLON, null);                    
						}
						else if(line.startsWith(EXTENDED_DISCONTINUITY))
						{
							Logger.log_error("Discontinuity in stream. Let see if we can use it");
							discontinuity = true;
						}
						else if(line.startsWith(EXTENDED_VERSION))
						{
							version = parseLong(line, COLON, null);                    
						}
						else if(line.startsWith(EXTENDED_BYTERANGE))
						{
							// Not handled
						}
						else if(line.startsWith(EXTENDED_MEDIA_SEQUENCE))
						{
							// Only #EXTINF lines after this tag are numbered from the new value.
							sequenceNum = parseLong(line, COLON, null);  
						}
						else if(line.startsWith(EXTENDED_KEY))
						{
							HashMap<String, String> key=getKeyInfo(line);
							// debug info
							for (Map.Entry<String, String> entry : key.entrySet()) {
								Logger.log_info(entry.getKey()+","+entry.getValue());
							}
							KeyDetails prevKeyDetails = keyDetails;
							KeyDetails newkeyDetails = new KeyDetails();
							newkeyDetails.iv = key.get(ATTRIBUTE_IV);
							String keyUri = key.get(ATTRIBUTE_URI);
							// Quotes are removed from the URI used for downloading.
							newkeyDetails.uri = keyUri != null ? keyUri.replace("\"", "") : "";
							// The local URI is kept in quotes and points at the local HLS server's
							// port and KEY_FILE_NAME.
							newkeyDetails.localuri ="\"http://localhost:"+HLSServer.serverPort+"/"+KEY_FILE_NAME+"\"";
							newkeyDetails.method = key.get(ATTRIBUTE_METHOD);

							synchronized(playList)
							{
								// A key without a URI (METHOD=NONE) leaves the segments unencrypted.
								keyDetails = keyUri != null ? newkeyDetails : null;
							}

							// The key file is downloaded only on the first key or when any of
							// method, URI, local URI or IV changes, and only when a URI is given.
							if(keyDetails != null && (prevKeyDetails == null || 
									!prevKeyDetails.isEqual(keyDetails)))
							{
								httpUtils = new HttpUtils();
								Logger.log_info("Downloading key file.."
										+keyDetails.uri+"/"+keyDetails.iv+"/"+keyDetails.localuri+"/"+keyDetails.method );

								httpUtils.downloadHLSKeyFile(keyDetails.uri, context, KEY_FILE_NAME, null);
							}
						}
						else if(line.startsWith(EXTENDED_PROGRAM_DATE_TIME) ||
								line.startsWith(EXTENDED_ALLOW_CACHE) ||
								line.startsWith(EXTENDED_PLAYLIST_TYPE)) {

						} else if(line.startsWith(EXTENDED_STREAM_INF)) {
							// Opens a new variant entry; its URL is filled in by the next line
							// containing ".m3u8".
							isMultiPlaylist = true;
							info = manager.new PlayListInfo();
							HashMap<String, String> streamInfo=getStreamInfo(line);
							// debug info
							for (Map.Entry<String, String> entry : streamInfo.entrySet()) {
								Logger.log_info(entry.getKey()+","+entry.getValue());
							}

							info.programId = streamInfo.get("PROGRAM-ID");
							// BANDWIDTH must be present and numeric, or Long.valueOf throws
							// NumberFormatException. The tiers below are checked from the highest
							// threshold down.
							info.bandwidth = Long.valueOf(streamInfo.get("BANDWIDTH"));
							if(info.bandwidth >= PlayListInfo.MIN_BITRATE_HD) {
								info.bwMarginMultipler = PlayListInfo.BW_MARGIN_MULTIPLER_HD;
							} else if(info.bandwidth >= PlayListInfo.MIN_BITRATE_D1) {
								info.bwMarginMultipler = PlayListInfo.BW_MARGIN_MULTIPLER_D1;
							} else {
								info.bwMarginMultipler = PlayListInfo.BW_MARGIN_MULTIPLER_CIF;
							}
						} else if(line.startsWith(EXTENDED_FRAME_STREAM_INF) ||
								line.startsWith(EXTENDED_FRAMES_ONLY) ||
								line.startsWith(EXTENDED_MEDIA)) {

						} else if(line.contains(".m3u8")) {
							if(line.startsWith("http")) {
								info.url=line;
							} else {
								if(line.startsWith("/")) {
									line = line.substring(1);
								}
								info.url=prefixUrl+line;
							}
							playListInfos.add(info);

						} else {
							Logger.log_error("Unhandled case is hitting. Response line = "+line);
						}
					}
				}
			} while (manager.isRunning() && !endOfStream() && !abort);

			if(abort) {
				Logger.log_info("Update Playlist Aborted..");
			}
			
			disconnect();

			synchronized(playList)
			{
				// The sum is truncated to whole seconds before scaling, e.g. three 6.5 s segments
				// give 19.5, then 19, then 19000 ms, for an average of 6333 ms. An empty list
				// falls back to the target duration.
				totalDuration = Double.valueOf(playlistDuration).longValue() * 1000;
				avgSegDuration = newPlayList.size() > 0 ? totalDuration/newPlayList.size() : getTargetDuration()*1000;
			}
			// Called even when aborted; updatePlayList returns early in that case.
			updatePlayList(newPlayList);

		} else {
			Logger.log_error("Parsing failed as input stream is null");
			disconnect();
			// run catches this and retries after a wait.
			throw new IOException("Parsing failed as input stream is null");
		}
	}

	public void run()
	{

		while(manager.isRunning())
		{
			try
			{
				this.lastSegInPlaylist = -1;

				synchronized(playList)
				{
					// Cleared before checkForPause and parse, so only a pause or URL change that
					// happens from here on aborts the coming fetch.
					this.abort = false;
				}
				checkForPause();
				parse();
				// setPlaylistInfo uses this time to work out how much of the refresh interval is
				// left.
				lastPlaylistUpdateTime = System.currentTimeMillis();

				if(abort) {
					// An aborted fetch loops at once to fetch the new URL, with no refresh wait.
					continue;
				}

				if(manager.isRunning())
				{

					synchronized(playList)
					{
						if (isMultiPlaylist) {

							Collections.sort(playListInfos,
									new Comparator<PlayListInfo>() {

										@Override
										public int compare(PlayListInfo lhs,
												PlayListInfo rhs) {
											// highest bandwidth first
											return (int)(rhs.bandwidth - lhs.bandwidth);
										}
									});

							isMultiPlaylist = false;
							// The returned playlist is fetched on the next round, with no wait.
							playListInfo = manager.multiPlaylistFound(true);
						} else {

							if(endOfStream()) {
								// An ended playlist is not refreshed again until another thread
								// notifies the list.
								playList.wait();
							} else {
								// For example, a remainder of 4000 ms is used as is, while 1000 ms
								// falls back to the average segment duration.
								long waitTime = nextPlaylistUpdateTime > 1500 ?
										nextPlaylistUpdateTime :
											getAvgSegmentDuration();
								nextPlaylistUpdateTime = 0;
								playList.wait(waitTime);
							}
						}
					}
				}

			} catch (IOException e) {

				Logger.log_exception(e);

				if(manager.isRunning())
				{

					synchronized(playList)
					{
						try {

							// After an I/O failure, the fetch is retried after one average segment
							// duration, or the target duration before any average is known.
							playList.wait(getAvgSegmentDuration() > 0 ?
									getAvgSegmentDuration() : getTargetDuration() * 1000);

						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}

			} catch (InterruptedException e) {

				Logger.log_exception(e);

			}


		}

		try {
			Logger.log_error("Cleaning downloader thread");
			// Runs only after the manager stops, so the downloader is stopped together with this
			// thread.
			downloader.clean();

			Logger.log_error("Cleaned downloader thread");

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			Logger.log_error("Workaround for NULL pointer Exc in disconnect");
		}

		Logger.log_error("Playlist parsing thread exiting. Either EOS or interrupted to exit.");
	}

	// example
	//#EXT-X-STREAM-INF:PROGRAM-ID=1, BANDWIDTH=555555
	public HashMap<String, String> getStreamInfo(String line) {

		// Splits the text after the tag and colon on every comma, then each piece on "="; pieces
		// without "=" are ignored. Keys and values are stored as split, with no trimming or quote
		// removal.
		HashMap<String, String> map = new HashMap<String, String>();

		if (line.startsWith(EXTENDED_STREAM_INF)) {

			String temp = line.substring(line.indexOf(EXTENDED_STREAM_INF)
					+ EXTENDED_STREAM_INF.length() + 1);

			String[] strArray = temp.split(COMMA);
			if (strArray != null && strArray.length > 0) {
				for (int i = 0; i < strArray.length; i++) {
					String[] keyVal = strArray[i].split(EQUALS);
					if (keyVal.length > 1) {
						map.put(keyVal[0], keyVal[1]);
					}

				}
			}

		}

		return map;
	}


	//	#EXT-X-KEY:METHOD=AES-128,URI="https://my.example.com/hls-aes/key.bin",IV=0x9c7db8778570d05c3177c349fd9edd74
	public HashMap<String, String> getKeyInfo(String line)
	{
		// Same splitting as getStreamInfo, but the pieces after the first "=" are joined back,
		// e.g. "URI=a=b" keeps "a=b".
		HashMap<String, String> map = new HashMap<String, String>();

		if (line.startsWith(EXTENDED_KEY)) {

			String temp = line.substring(line.indexOf(EXTENDED_KEY)
					+ EXTENDED_KEY.length() + 1);

			String[] strArray = temp.split(COMMA);
			if (strArray != null && strArray.length > 0) {
				for (int i = 0; i < strArray.length; i++) {
					String[] keyVal = strArray[i].split(EQUALS);
					if (keyVal.length > 1) {

						String value = keyVal[1];

						if (keyVal.length > 2) {

							for (int j = 2; j < keyVal.length; j++) {
								value += EQUALS + keyVal[j];
							}
						}
						map.put(keyVal[0], value);
					}

				}
			}
		}

		return map;
	}

	/**
	 * An inner class, so it reads the outer manager and prefixUrl while parsing.
	 */
	public class SegmentInfo {

		private double duration = Double.NaN;	// NaN = not specified (0 is allowed duration)
		private String title = null;
		private String uri = null;
		public String playlistStr = "";
		public long lastModified;
		private long sequenceNumber = 0;
		private boolean discontinuity = false;
		private long bandwidth;

		public static final String STALE_SEGMENT = "Stale";
		public static final String REMOVE_SEGMENT = "Remove";
		public static final String DOWNLOADING_SEGMENT = "Downloading";
		public static final String FAILED_SEGMENT = "Failed downloading";
		public static final String LOGGING_SEGMENT = "Logging";

		/**
		 * http uri prefix
		 */
		public static final String HTTP_PREFIX = "http";

		public SegmentInfo(long sequence, double duration, String uri, boolean dis){
			sequenceNumber = sequence;
			this.duration = duration;
			this.uri = uri;
			this.discontinuity = dis;
		}

		/**
		 * Expects the reader rewound to an #EXTINF line; the first line after it that does not
		 * start with #EXTINF is taken as the URI, and reading stops there.
		 */
		public SegmentInfo(BufferedReader bufReader, long sequence) throws IOException{

			sequenceNumber = sequence;

			while(manager.isRunning())
			{
				String line = bufReader.readLine();

				if(line == null)
					break;

				if(line.startsWith(EXTENDED_SEGMENT_START_TAG))
				{
					// EXTINF:[duration],[title]
					duration = parseDouble(line, COLON, COMMA);	// ":%lf,"
					title = parseString(line, COMMA, null);		// ",%s"
				}
				else
				{
					// Read URI line
					if(line.startsWith("http")) {
						uri=line;
					} else {
						if(line.startsWith("/")) {
							line = line.substring(1);
						}
						// A relative URI is resolved like a variant URL, after any leading slash
						// is removed.
						uri=prefixUrl+line;
					}
					break;
				}
			}
		}

		public String getPlaylistString()
		{
			return playlistStr;
		}

		public double getDuration() { return duration; }


		public long getBandwidth() { return bandwidth; }

		public void setBandwidth(long bw) {
			bandwidth = bw;
		}

		public void setDiscontinuity(boolean discon) {

			discontinuity = discon;
		}

		public boolean getDiscontinuity()
		{
			return discontinuity;
		}

		public double getSegmentDuration(){

			return duration;
		}

		public String getUri(){

			return uri;
		}

		public String getTitle(){

			return title;
		}

		public long getSequence()
		{
			return sequenceNumber;
		}

		public void logSegmentInfo(String status)
		{

			Logger.log_info("******************* "+status+" Segment ***************************");

			Logger.log_info("Sequence number = "+sequenceNumber);
			Logger.log_info("Duration = "+duration);
			Logger.log_info("Title = "+title);
			Logger.log_info("URI = "+uri);

			Logger.log_info("********************* End of Segment info **************************");
		}
	}

	/**
	 * Will return the string between given start and (max) end tokens. If end is NULL, then the remainder
	 * of string is returned
	 *
	 * @param src
	 * @param sstart
	 * @param send
	 * @return
	 */
	public static String parseString(String src, String sstart, String send)
	{
		String ret_val = "";

		// If sstart is absent, indexOf gives -1, so the start falls near the beginning rather than
		// failing.
		int start_pos = src.indexOf(sstart) + sstart.length();

		int end_pos;

		if (send != null) {
			// For a one-character end token, this equals its index, so the token is excluded. For
			// example, "#EXTINF:6.5,t" with ":" and "," gives 8 to 11, that is "6.5".
			end_pos = src.indexOf(send) + send.length()-1;
		} else {
			end_pos = src.length();
		}

		// An end at or before the start gives "", which makes parseDouble and parseLong throw
		// NumberFormatException.
		if(end_pos > start_pos){
			ret_val = src.substring(start_pos, end_pos);
		}

		return ret_val;
	}

	/**
	 * Will return the double value between given start and (max) end tokens. If end is NULL, then the remainder
	 * of string is used
	 *
	 * @param src
	 * @param sstart
	 * @param send
	 * @return
	 */
	public static double parseDouble(String src, String sstart, String send)
	{
		return Double.parseDouble(parseString(src, sstart, send));
	}

	/**
	 * Will return the long value between given start and (max) end tokens. If end is NULL, then the remainder
	 * of string is used
	 *
	 * @param src
	 * @param sstart
	 * @param send
	 * @return
	 */
	public static long parseLong(String src, String sstart, String send)
	{
		return Long.parseLong(parseString(src, sstart, send));
	}


}
