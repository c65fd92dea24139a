/*
 * Keeps downloaded segments in sequence order and serves them to a player as HLS media playlist
 * text. addSegment appends each newer segment, records its file timestamp and prebuilds its EXTINF
 * text. getPlayList blocks until at least one segment is present and returns the header plus only
 * the first buffered segment. removeSegment drops entries from the front once they are uploaded.
 * All list and response-buffer work happens under the playList monitor, and notifyAll in
 * addSegment and both clean methods wakes a waiting getPlayList.
 */
package com.evnetia.android.bollywicket.hls;

import android.os.Build;

import com.evnetia.android.bollywicket.hls.PlaylistParser.KeyDetails;
import com.evnetia.android.bollywicket.hls.PlaylistParser.SegmentInfo;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.Vector;

public class PlaylistCreator implements SegmentProcessor {

	private Vector<SegmentInfo> playList = new Vector<SegmentInfo>();

	private PlayListManager manager = null;
	private UICallback uicallback = null;
	private StringBuffer playlistResponse = null;
	private boolean reset = true;
	/**
	 * The newest accepted segment; sequences must increase strictly past it, and the clean methods
	 * reset it to null.
	 */
	private SegmentInfo lastSegment = null;

	public PlaylistCreator(PlayListManager manager, UICallback uicallback) {
		this.manager = manager;
		this.uicallback = uicallback;
		playlistResponse = new StringBuffer(16*1024);
	}

	private SegmentInfo createPlaylistStr(SegmentInfo info, 
			boolean lastSegment) {
		/* For each Segment populate the entire playlist string information */
		if (info.getDiscontinuity()) {
			info.playlistStr = info.playlistStr + "#EXT-X-DISCONTINUITY\n";
		}	
		// The duration is reduced by one and truncated, so a 6.0 second segment is written as
		// "#EXTINF:5,".
		info.playlistStr =  info.playlistStr + "#EXTINF:" +
				(int)(info.getSegmentDuration()-1)+","+"\n";
		info.playlistStr =  info.playlistStr + info.getUri()+"\n";
		if (lastSegment) {
			info.playlistStr =  info.playlistStr + "#EXT-X-ENDLIST\n";
		}
		return info;
	}

	public void addSegment(SegmentInfo info, boolean isLast) {
		synchronized (playList) {
			// Duplicate or older sequences, for example after a variant switch re-requests an
			// index, are logged and dropped.
			if (lastSegment!=null && info.getSequence() <= lastSegment.getSequence()) {
				Logger.log_error("CRITICAL:: Ignoring segment " + info.getSequence() + " as it is less than last segment " + lastSegment.getSequence());
			} else {
				try {
					info.lastModified = 
							uicallback.lastModified(info.getSequence(),
									info.getUri(), false);
				} catch (IOException e) {
					// A timestamp that cannot be read is stored as 0, which cleanIfNotModified
					// later compares against.
					info.lastModified = 0;
					e.printStackTrace();
				}

				if (lastSegment!=null && lastSegment.getBandwidth() != info.getBandwidth()) {
					// A change of bandwidth between consecutive segments is marked as a
					// discontinuity only on Android versions before Jelly Bean MR2.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						info.setDiscontinuity(true);
					}
				}
				this.lastSegment = info;

				info = createPlaylistStr(info,isLast);
				playList.add(info);
				// Wakes every getPlayList() call waiting for its first entry.
				playList.notifyAll();
			}
		}
	}

	/**
	 * Deletes every buffered file regardless of its timestamp, then empties the list. Setting
	 * reset and calling notifyAll makes a waiting getPlayList return without raising its timeout.
	 */
	public void clean() {
		synchronized (playList) {
			initializeBuffer();           
			for (int index=0;index<playList.size();index++) {
				SegmentInfo info = playList.elementAt(index);
				try {
					Logger.log("Deleting seg " + info.getUri());
					if (!uicallback.deleteSegment(info.getSequence(), 
							info.getUri(), false)) {
						Logger.log_error("Failed to delete file = " + info.getUri());
					}
				} catch (IOException e) {
					Logger.log_exception(e);
				}
			}

			playList.removeAllElements();
			playList.notifyAll();
			this.lastSegment = null;
			reset = true;
		}
	}	

	public void cleanIfNotModified() {
		synchronized (playList) {
			initializeBuffer();           
			for (int index=0;index<playList.size();index++) {
				SegmentInfo info = playList.elementAt(index);
				try {
					long fileTs = uicallback.lastModified(info.getSequence(), 
							info.getUri(), false);

					// A changed timestamp means the file is still being written, so it is kept on
					// disk, though it still leaves the list.
					if (fileTs == info.lastModified) {
						Logger.log("Deleting seg " + info.getUri());
						if (!uicallback.deleteSegment(info.getSequence(), 
								info.getUri(), false)) {
							Logger.log_error("Failed to delete file = " + info.getUri());	
						}
					} else {
						Logger.log("Not Deleting seg " + info.getUri() 
								+ " as currently under modification " + fileTs  + "/" + info.lastModified);
					}
				} catch (IOException e) {
					Logger.log_exception(e);
				}
			}

			playList.removeAllElements();
			playList.notifyAll();
			this.lastSegment = null;
			reset = true;
		}
	}

	/**
	 * Writes the header only when segments exist; otherwise the buffer stays empty. The media
	 * sequence is the first buffered index, and the target duration is the average in milliseconds
	 * divided by 1000, minus 1, so 6000 becomes 5.
	 */
	private void initializeBuffer() {
		playlistResponse.setLength(0);		
		String keyDetails = null;	
		String playlistInit = "";        

		String playlistHdr = "#EXTM3U\n";

		if (!playList.isEmpty()) {
			KeyDetails details = manager.getKeyDetails();
			if (details!=null) {
				keyDetails = "METHOD="+details.method+",URI="+details.localuri+",IV="+details.iv;			
			}

			playlistInit = 
					playlistHdr + "#EXT-X-MEDIA-SEQUENCE:" + 
							playList.elementAt(0).getSequence() + "\n" +
							"#EXT-X-TARGETDURATION" +":"+ 
							(int)((manager.getAvgSegmentDuration()/1000)-1) + "\n" +
							((keyDetails != null) ? ("#EXT-X-KEY:"+keyDetails+"\n") : "");
			playlistResponse.append(playlistInit);	
		}
	}

	public int getPlayListCount() {
		synchronized (playList) {
			return playList.size();	
		}
	}

	/**
	 * Removes entries from the front up to and including segToDel and returns the result of the
	 * last delete. It stops early after a failed delete; that entry is still removed. It returns
	 * false when the first entry already lies beyond segToDel.
	 */
	public boolean removeSegment(long segToDel) {
		boolean retVal = false;
		synchronized (playList) {
			while (!playList.isEmpty()) {
				SegmentInfo info = playList.elementAt(0);
				if (info.getSequence() > segToDel) {
					break;
				}
				try {
					retVal = uicallback.deleteSegment(info.getSequence(), 
							info.getUri(),false);
					Logger.log_assert(retVal, "Failed to delete Segment with index = " + info.getSequence() + " URI = " + info.getUri());				
				} catch (IOException e) {
					Logger.log_error("Failed to delete segment... Most probably current segment Index = " + segToDel);
					Logger.log_exception(e);
				} 
				playList.removeElementAt(0);
				if (info.getSequence() == segToDel) {
					break;
				}
				if (retVal == false) {
					break;
				}
			}
		}
		return retVal;		
	}

	public String getPlayList() throws IOException {
		String tempResponse;
		synchronized (playList) {
			// Clearing reset here lets a clean call made during the wait be seen as a reason to
			// stop waiting.
			this.reset = false;
			try {
				/* Keep waiting until we get at least one playlist entry, 
				 * some times we may get empty, initially so it is better to wait till we get atleast 1 entries */
				while(manager.isRunning() && playList.size() < 1 && !reset) {
					Logger.log_info("HLS server thread going to wait.");
					// The wait lasts up to 50 seconds. If the manager is still running and nothing
					// has arrived or been reset by then, an IOException is raised.
					playList.wait(50000);
					if (manager.isRunning() && playList.isEmpty() && !reset) {
						/* Timed out waiting for a segment */
						throw new IOException("Request timed out.");
					}				
					Logger.log_info("HLS server thread came out of wait.");
				}				

			} catch (InterruptedException e) {
				Logger.log_exception(e);
			}		

			// A stopped manager with an empty list gets a bare playlist that ends the stream.
			if (!manager.isRunning() && playList.size() <=0) {
				/* If manager is not running and if playlist is zero then return empty response */
				Logger.log_error("Manager is not running and playlist is empty, so return empty playlist response..");				
				playlistResponse.setLength(0);		
				playlistResponse.append("#EXTM3U\n#EXT-X-ENDLIST\n");
				tempResponse = playlistResponse.toString();
				Logger.log_info(tempResponse);
			} else {
				initializeBuffer();
				// Only the first buffered segment is ever listed.
				for (int index=0;index<1 && index < playList.size();index++) {
					final SegmentInfo info = playList.elementAt(index);
					playlistResponse.append(info.getPlaylistString());                
				}

				tempResponse = playlistResponse.toString();

				// An empty result happens when a reset ended the wait with no segments; the
				// end-of-list text is then returned.
				if (tempResponse.length()>0) {   
					Logger.log_info(tempResponse);
				} else {
					Logger.log_error("We should not be hitting this case... Unlikely that playlist response is <= 0");
					playlistResponse.append("#EXTM3U\n#EXT-X-ENDLIST\n");
					tempResponse = playlistResponse.toString();
					Logger.log_info(tempResponse);
				}
			}

		}
		return tempResponse;
	}		

	public long getSegmentLength(String uri) {
		return uicallback.getSegmentLength(uri, getSegmentIndex(uri));
	}

	private static final String DEFAULT_BASE_FILE_NAME = "fileSequence-";
	private static final String EXTENTION = ".ts";
	
	/**
	 * Same parsing as in PlayListManager: the digits between "fileSequence-" and ".ts".
	 */
	private long getSegmentIndex(String uri) {
		int segIndexBase = uri.lastIndexOf(DEFAULT_BASE_FILE_NAME) + DEFAULT_BASE_FILE_NAME.length();
		int segIndexEnd = uri.lastIndexOf(EXTENTION);
		return Long.parseLong(uri.substring(segIndexBase,segIndexEnd));
	}
}
