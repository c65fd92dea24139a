/*
 * Queues downloaded segments and feeds them one by one through an M2TS demuxer, whose frames are
 * passed to a downstream DemuxerCallback. It also builds playlist text for an HLS server thread
 * through getPlayList. addSegment appends to playList and notifies it. The thread started in the
 * constructor removes the head, reads its file through openSegment, demuxes it and deletes the
 * file. playList serves as both lock and wait condition for these threads. The reset flag, set by
 * clean and cleanIfNotModified and cleared by getPlayList or demuxer initialization, stops the
 * read loop and makes the demuxer callbacks drop data.
 */
package com.evnetia.android.bollywicket.hls;

import com.evnetia.android.bollywicket.hls.PlaylistParser.KeyDetails;
import com.evnetia.android.bollywicket.hls.PlaylistParser.SegmentInfo;
import com.evnetia.sdk.InputFrame;
import com.evnetia.sdk.Logger;
import com.evnetia.sdk.M2TSDemuxer;
import com.evnetia.sdk.MonitorBr;
import com.evnetia.sdk.Parser.DemuxerCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SegmentPusher extends Thread implements SegmentProcessor, DemuxerCallback {

 private PlayListManager manager = null;
 /**
  * Segment queue in arrival order; also the monitor that addSegment, run and getPlayList wait and
  * notify on.
  */
 private Vector<SegmentInfo> playList = new Vector<SegmentInfo>();
 private StringBuffer playlistResponse = null;
 /**
  * Starts true so the first segment pushed initializes the demuxer.
  */
 private boolean reset = true;
 private byte buffer[] = new byte[SegmentDownloader.STANDARD_TS_PACKET_LENGTH*60];
 private int lengthOfBuffer = buffer.length;
 private boolean bufferLengthUpdated = false;
 private M2TSDemuxer demuxer = null;
 private DemuxerCallback callback = null;
 private UICallback uicallback;
 private boolean readFromDump = false;
 private SegmentInfo lastSegment = null;

 /**
  * The thread is started at the end of the constructor, so it runs as soon as the object exists.
  */
 public SegmentPusher(PlayListManager manager, DemuxerCallback callback, UICallback uicallback) {
  this.manager = manager;
  this.callback = callback;
  this.uicallback = uicallback;
  playlistResponse = new StringBuffer(16384);
  demuxer = new M2TSDemuxer(this);
  MonitorBr monitor = new MonitorBr();
  monitor.openBitrate();
  demuxer.addBitrateCalculator(monitor);
  demuxer.startDumping();
  setName("SegmentPusher");
  start();
 }


 /**
  * Appends this segment's playlist lines to playlistStr. The EXTINF value is the duration minus 1,
  * truncated: 10.0 gives 9 and 6.5 gives 5.
  */
 private SegmentInfo createPlaylistStr(SegmentInfo segInfo, boolean lastSeg) {
  if(segInfo.getDiscontinuity()){
   segInfo.playlistStr += "#EXT-X-DISCONTINUITY\n";
  }
  segInfo.playlistStr += "#EXTINF:" + (int)(segInfo.getSegmentDuration() - 1) + "," + "\n";
  segInfo.playlistStr += segInfo.getUri() + "\n";

  if(lastSeg){
   segInfo.playlistStr += "#EXT-X-ENDLIST\n";
  }
  return segInfo;
 }
 
 /**
  * Sequences not above the last accepted one are ignored; after 7, both 7 and 5 are dropped. The
  * file's modification time is stored for cleanIfNotModified, or 0 if it cannot be read. A
  * bandwidth change from the previous segment marks a discontinuity.
  */
 @Override
 public void addSegment(SegmentInfo segInfo, boolean lastSeg) {
  Logger.log_info("New segment fetched " + segInfo.getUri());
  uicallback.decryptSegment(segInfo.getSequence(), segInfo.getUri());
  synchronized(playList){
   if((lastSegment != null) && (segInfo.getSequence() <= lastSegment.getSequence())){
    Logger.log_error("CRITICAL:: Ignoring segment " + segInfo.getSequence() + " as it is less than last segment " + lastSegment.getSequence());
    return;
   }
   try {
    segInfo.lastModified = uicallback.lastModified(segInfo.getSequence(), segInfo.getUri(), false);
   } catch (IOException e) {
    segInfo.lastModified = 0l;
    e.printStackTrace();
   }
   if((lastSegment != null) && (lastSegment.getBandwidth() != segInfo.getBandwidth())){
    segInfo.setDiscontinuity(true);
   }
   lastSegment = segInfo;
   playList.add(createPlaylistStr(segInfo, lastSeg));
   playList.notify();
  }
 }

 public void run(){
  Logger.log("Segment Pusher started");
  SegmentInfo currentSegment = null;
  while(manager.isRunning()){
   currentSegment = null;
   synchronized(playList){
    if(playList.size() > 0){
     // Only the dequeue happens under the lock; reading and demuxing run outside it so addSegment
     // is not blocked.
     currentSegment = playList.remove(0);
    } else {
     Logger.log_info("Segment Pusher waiting for new segments to be added.");
     try {
      // No timeout here; the wait ends on a notify from addSegment or on notifyAll from a clean.
      playList.wait();
     } catch (InterruptedException e) {
      e.printStackTrace();
     }
    }
   }
   if(currentSegment != null){
    BufferedInputStream inputStream;
    try {
     inputStream = new BufferedInputStream(uicallback.openSegment(currentSegment.getSequence(), currentSegment.getUri()));
     int bytesRead = 0;
     int currentOffsetBuffer = 0;
     int lastParsedOffset = 0;
     synchronized(playList){
      // The demuxer is re-initialized only after a reset.
      if(reset){
       Logger.log("Initializing demuxer..");
       demuxer.init();
       reset = false;
      }
     }
     // Ends at end of file, when the manager stops, or when a clean sets reset.
     while(manager.isRunning() && (bytesRead>=0) && !reset){
      long currentBufferingAmount = callback.getCurrentBufferingAmount(false);
      // When the downstream callback reports more than 10000 buffered, this blocks in
      // manager.waitForBuffer before reading more.
      if(currentBufferingAmount > 10000){
       Logger.log_error("Segment pusher going to wait " + currentBufferingAmount);
       manager.waitForBuffer();
       Logger.log_error("Segment pusher came out of wait " + callback.getCurrentBufferingAmount(false));
      }
      if(manager.isRunning()){
       bytesRead = inputStream.read(buffer, currentOffsetBuffer, (lengthOfBuffer - currentOffsetBuffer));
       if(bytesRead > 0){
        currentOffsetBuffer += bytesRead;
        // Only the unparsed span from lastParsedOffset to currentOffsetBuffer is demuxed. The
        // return value counts bytes consumed, and any trailing partial packet waits for the next
        // read.
        long currentOffset = demuxer.demux(new DataInputStream(new ByteArrayInputStream(buffer,lastParsedOffset,currentOffsetBuffer - lastParsedOffset)));
        lastParsedOffset += currentOffset;
        Logger.log_assert(lastParsedOffset <= currentOffsetBuffer, "Parsing offset cannot be more than read offset");
        // Runs once, after the demuxer knows its packet length. With 188, 11280 stays 11280; with
        // 192, it becomes 58 * 192 = 11136.
        if(!bufferLengthUpdated && (demuxer.getTsPacketLength() > 0)){
         //Reset length to nearest multiple of ts packet length.
         lengthOfBuffer = (buffer.length / demuxer.getTsPacketLength()) * demuxer.getTsPacketLength();
         Logger.log_error("Length of buffer = " + lengthOfBuffer + " Bytes read = " + bytesRead);
         bufferLengthUpdated = true;
         // Data already read past the new length would be beyond the read window. The unparsed
         // tail is moved to the front instead.
         if(lengthOfBuffer < currentOffsetBuffer){
          Logger.log_error("Length of buffer is less that actual read amount lets shift rest of data");
          // Move the unparsed tail to the start of the buffer
          int lengthOfDataToCopy = currentOffsetBuffer - lastParsedOffset;
          System.arraycopy(buffer, lastParsedOffset, buffer, 0, lengthOfDataToCopy);
          currentOffsetBuffer = lengthOfDataToCopy;
          lastParsedOffset = 0;
         }
        }
        // Reading returns to the start only when parsing consumed exactly lengthOfBuffer;
        // otherwise the next read appends after currentOffsetBuffer.
        if(lastParsedOffset == lengthOfBuffer){
         currentOffsetBuffer = 0;
         lastParsedOffset = 0;
        } 
       }
      }
     }
     inputStream.close();
    } catch (IOException e) {
     currentSegment.logSegmentInfo("Failed downloading");
     e.printStackTrace();
    }
    Logger.log("Deleting curr seg " + currentSegment.getUri());
    try {
     // The file is deleted even when reading it failed.
     boolean ret = manager.deleteSegment(currentSegment.getSequence(), currentSegment.getUri(), false);
     if(!ret){
      Logger.log_error("Failed to delete file = " + currentSegment.getUri());
     }
    } catch (IOException e) {
     e.printStackTrace();
    }
    // End of stream once the last segment has been pushed, not when it was downloaded.
    if(!reset && currentSegment.playlistStr.endsWith("#EXT-X-ENDLIST\n")){
     uicallback.segmentDownloadCompleted();
    }
   }
  }
  Logger.log("Segment Pusher exited");
 }

 /**
  * Sets reset so run's loop and the demuxer callbacks stop, and deletes every queued file. It
  * stops dumping, empties the queue and wakes all waiters. Forgetting lastSegment lets addSegment
  * accept lower sequence numbers again.
  */
 @Override
 public void clean() {
  synchronized(playList){
   reset = true;
   initializeBuffer();
   for(int index=0; index < this.playList.size(); index++){
    SegmentInfo segment = playList.elementAt(index);
    try {
     Logger.log("Deleting seg " + segment.getUri());
     boolean ret = uicallback.deleteSegment(segment.getSequence(), segment.getUri(), false);
     if(!ret){
      Logger.log_error("Failed to delete file = " + segment.getUri());
     }
    } catch (IOException e) {
     Logger.log_exception(e);
    }
   }
   if(demuxer != null){
    demuxer.stopDumping();
   }
   playList.removeAllElements();
   playList.notifyAll();
   lastSegment = null;
  }
 }

 /**
  * Same as clean, except files whose modification time differs from the one recorded in addSegment
  * are kept, and demuxer dumping is left running.
  */
 @Override
 public void cleanIfNotModified() {
  synchronized(playList){
   reset = true;
   initializeBuffer();
   for(int index=0; index < this.playList.size(); index++){
    SegmentInfo segment = playList.elementAt(index);
    try {
     long lastModified = uicallback.lastModified(segment.getSequence(), segment.getUri(), false);
     if(lastModified == segment.lastModified){
      Logger.log("Deleting seg " + segment.getUri());
      boolean ret = uicallback.deleteSegment(segment.getSequence(), segment.getUri(), false);
      if(!ret){
       Logger.log_error("Failed to delete file = " + segment.getUri());
      }
     } else {
      Logger.log("Not Deleting seg " + segment.getUri() + " as currently under modification " + lastModified + "/" + segment.lastModified);
     }
    } catch (IOException e) {
     Logger.log_exception(e);
    }
   }
   playList.removeAllElements();
   playList.notifyAll();
   lastSegment = null;
  }
 }

 /**
  * The header is written only when the queue is non-empty. MEDIA-SEQUENCE is the head's sequence,
  * and TARGETDURATION is the target minus 1, truncated, so 10.0 gives 9. A KEY line is added only
  * when the manager has key details.
  */
 private void initializeBuffer() {
  playlistResponse.setLength(0);
  if(!playList.isEmpty()){
   KeyDetails key = manager.getKeyDetails();
   String keyDetails = null;
   if(key != null){
    keyDetails = "METHOD=" + key.method + ",URI=" + key.localuri + ",IV=" + key.iv;
   }
   String startBuffer =  "#EXTM3U\n" + "#EXT-X-MEDIA-SEQUENCE:" + playList.elementAt(0).getSequence() + "\n" + ((keyDetails != null) ? "#EXT-X-KEY:" + keyDetails + "\n" : "") + "#EXT-X-TARGETDURATION" + ":" +((int)manager.getTargetDuration() - 1) + "\n";
   playlistResponse.append(startBuffer);
  }
 }
 
 @Override
 public int getPlayListCount() {
  synchronized(playList){
   return playList.size();
  }
 }

 /**
  * Deletes queued segments from the head up to and including segIndex. With queue 4,5,6,7 and
  * segIndex 5, it deletes 4 and 5 and leaves 6,7. It stops early after a failed delete. It returns
  * the last delete result, or false when the head is already past segIndex.
  */
 @Override
 public boolean removeSegment(long segIndex) {
  boolean result = false;
  synchronized(playList){
   while(!playList.isEmpty()){
    SegmentInfo segInfo = playList.elementAt(0);
    if(segInfo.getSequence() > segIndex){
     break;
    }
    try {
     result = uicallback.deleteSegment(segInfo.getSequence(), segInfo.getUri(), false);
     Logger.log_assert(result, "Failed to delete Segment with index = " + segInfo.getSequence() + " URI = " + segInfo.getUri());
    } catch (IOException e) {
     Logger.log_error("Failed to delete segment... Most probably current segment Index = " + segIndex);
     Logger.log_exception(e);
    }
    playList.removeElementAt(0);
    if(segInfo.getSequence() == segIndex){
     break;
    }
    if(!result){
     break;
    }
   }
  }
  return result;
 }

 /**
  * Clears reset, then waits up to 50 s at a time for a segment. It throws if the queue is still
  * empty and no clean set reset during the wait; after a clean it waits again. The playlist body
  * holds the first queued segment only.
  */
 public String getPlayList() throws IOException{
  synchronized(playList){
   this.reset = false;
   try {
    while(manager.isRunning() && (playList.isEmpty())){
     Logger.log_info("HLS server thread going to wait.");
     playList.wait(50 * 1000);
     if(manager.isRunning() && playList.isEmpty() && !reset){
      throw new IOException("Request timed out.");
     }
     Logger.log_info("HLS server thread came out of wait.");
    }
   } catch (InterruptedException e) {
    Logger.log_exception(e);
   }
   String response;
   if(manager.isRunning()){
    initializeBuffer();
    for(int index=0; (index < 1) && (index < playList.size()); index++){
     SegmentInfo segInfo = playList.elementAt(index);
     playlistResponse.append(segInfo.getPlaylistString());
    }
    response = playlistResponse.toString();
    // The response is empty only when the queue is empty after the wait, for example after an
    // interrupt; a bare header with ENDLIST is returned then.
    if(response.length() > 0){
     Logger.log_info(response);
    } else {
     Logger.log_error("We should not be hitting this case... Unlikely that playlist response is <= 0");
     playlistResponse.append("#EXTM3U\n" + "#EXT-X-ENDLIST\n");
     response = playlistResponse.toString();
     Logger.log_info(response);
    }
   } else {
    // With the manager stopped, the reply is just the M3U header and ENDLIST.
    Logger.log_error("Manager is not running, so return empty playlist response..");
    playlistResponse.setLength(0);
    playlistResponse.append("#EXTM3U\n" + "#EXT-X-ENDLIST\n");
    response = playlistResponse.toString();
    Logger.log_info(response);
   }
   return response;
  }
 }
 
 public long getSegmentLength(String fileName){
  return uicallback.getSegmentLength(fileName, getSegmentIndex(fileName));
 }

 /**
  * Parses the number between the last "fileSequence-" and ".ts": "fileSequence-42.ts" gives 42.
  * Long.parseLong throws NumberFormatException for non-digits.
  */
 private long getSegmentIndex(String fileName){
  int beginIndex = fileName.lastIndexOf("fileSequence-") + "fileSequence-".length();
  int endIndex = fileName.lastIndexOf(".ts");
  return Long.parseLong(fileName.substring(beginIndex, endIndex));
 }

 /**
  * Frames are forwarded only while not reset. Otherwise the frame is freed here and -1 is
  * returned.
  */
 @Override
 public int dataCallback(InputFrame frame) {
  int currentTime = -1;
  if(callback != null && !reset){
   currentTime = callback.dataCallback(frame);
  } else {
   frame.free();
   Logger.log("Ignoring callback as pusher is resetted.." + frame.pts);
  }
  return currentTime;
 }

 @Override
 public void revisionChanged(int tid) {
  if(callback != null && !reset){
   callback.revisionChanged(tid);
  }
 }

 @Override
 public void waitForSpace() {
  if(callback != null && !reset){
   callback.waitForSpace();
  }
 }
 
 @Override
 public void setAudioParams(int sampleRate, int channelCount){
  if(callback != null && !reset){
   callback.setAudioParams(sampleRate, channelCount);
  }
 }
 
 /**
  * Reports 0 while reset, so run's buffer check does not block.
  */
 @Override
 public long getCurrentBufferingAmount(boolean flag){
  if(callback != null && !reset){
   return callback.getCurrentBufferingAmount(flag);
  }
  return 0;
 }

}
