/*
 * Runs a thread that fetches HLS segments one at a time over HTTP and streams each segment's bytes
 * into the UICallback, which stores them as "fileSequence-N.ts". run() sleeps on this object's
 * monitor until playlistModified, notifyDownloader, cancelDownload or clean sets wakeupPending and
 * notifies. download() then keeps asking the manager for the segment after currentSegment and
 * pauses while the manager holds MAX_NUMBER_OF_SEGMENTS_BUFFERED or more. Each segment goes
 * startSegment, one copyDataFromBuffer per read, then endSegment. It is then registered with the
 * manager and BandwidthTracker, or deleted if cancelled or stopped. httpUtils, currentSegment and
 * cancelDownload are touched from other threads under this object's lock.
 */
package com.evnetia.android.bollywicket.hls;

import com.evnetia.android.bollywicket.hls.PlaylistParser.SegmentInfo;
import com.evnetia.android.bollywicket.http.HttpUtils;
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;

public class SegmentDownloader extends Thread {
 private PlayListManager manager = null;
 private SegmentInfo currentSegment = null;
 private HttpUtils httpUtils = null;
 private UICallback uicallback;
 /**
  * Holds 60 packets of 188 bytes (11280 bytes), the most a single read can return.
  */
 private byte buffer[] = new byte[STANDARD_TS_PACKET_LENGTH*60];
 private int lengthOfBuffer = buffer.length;
 private boolean bufferLengthUpdated = false;
 private boolean cancelDownload = false;
 private boolean downloadInProgress = false;
 public static final int MAX_NUMBER_OF_SEGMENTS_BUFFERED = 5;
 public static final int STANDARD_TS_PACKET_LENGTH = 188;
 /**
  * Sequence last passed to uicallback.endSegment, so repeated endSegment calls from clean or
  * cleanHttp report a segment once; startSegment resets it to -1.
  */
 private long lastEndSegment = -1;
 /**
  * Records a wake-up request so a notify sent before run() reaches wait() is not lost.
  */
 private boolean wakeupPending = false;

 public SegmentDownloader(PlayListManager manager, UICallback callback){
  this.manager = manager;
  this.uicallback = callback;
  setName("SegmentDownloader");
 }

 /**
  * A fresh HttpUtils is created under the lock so disconnect() on another thread cancels this
  * request. The second timeout is the segment duration in ms times 2 for the lowest bandwidth and
  * divided by 2 otherwise; a 10 s segment gives 20000 or 5000 ms.
  */
 private BufferedInputStream connect(SegmentInfo segment) throws IOException {
  synchronized(this){
   httpUtils = new HttpUtils();
   if(manager.isLowestBandwidth(segment)){
    httpUtils.setTimeouts(-1, (int) (segment.getDuration() * 1000 *2));
   } else {
    httpUtils.setTimeouts(-1, (int) (segment.getDuration() * 1000 /2));
   }
   httpUtils.getConnectionAfterRetrials(segment.getUri(), "", false);
   return new BufferedInputStream(httpUtils.getStream());
  }
 }

 /**
  * Cancels and drops the current request. If the manager has stopped, the partial file of
  * currentSegment is also deleted.
  */
 private void disconnect() throws IOException {
  synchronized(this){
   if(httpUtils != null){
    httpUtils.cancelRequest();
   }
   httpUtils = null;
   if(!manager.isRunning() && (currentSegment != null)){
    String fileName = "fileSequence-" + currentSegment.getSequence() + ".ts";
    deleteSegment(currentSegment.getSequence(), fileName, currentSegment.getDiscontinuity());
   }
  }
 }

 /**
  * Sets wakeupPending and wakes whichever wait() this thread is in, run() or the buffer-full wait
  * in download().
  */
 public void playlistModified(PlaylistParser.SegmentInfo segment) {
  synchronized(this){
   wakeupPending = true;
   notify();
  }
 }

 public void notifyDownloader() {
  if(!downloadInProgress){
   synchronized(this){
    wakeupPending = true;
    notify();
   }
  }
 }

 /**
  * Ends the current segment's output (a no-op if already ended), disconnects, wakes the thread and
  * joins it. Calling this from the downloader thread itself would block forever in join().
  */
 public void clean() throws InterruptedException{
  try {
   if(currentSegment != null){
    String fileName = "fileSequence-" + currentSegment.getSequence() + ".ts";
    endSegment(currentSegment.getSequence(), fileName);
   }
   disconnect();
  } catch (IOException e) {
   e.printStackTrace();
  }
  synchronized(this){
   wakeupPending = true;
   notify();
  }
  Logger.log_error("Joining with parser thread.");
  join();
 }

 public void run(){
  while(manager.isRunning()){
   try {
    synchronized(this){
     Logger.log_error("Downloader going into wait");
     // Re-checks after each wake so spurious wake-ups are ignored and a stopped manager ends the
     // wait.
     while(!wakeupPending && manager.isRunning()){
      wait();
     }
     wakeupPending = false;
     Logger.log_warn("Downloader came out of wait");
    }
   } catch (InterruptedException e) {
    Logger.log_error("Thread is interrupted while waiting for an event");
    Logger.log_exception(e);
    break;
   }
   if(download()){
    break;
   }
  }
  Logger.log_error("Downloader thread has completed or interupted so exiting. " + "manager.endOfStream() = " + manager.endOfStream());
 }

 /**
  * Loops until the manager stops or getSegment has no next segment; each pass downloads one
  * segment.
  */
 public boolean download(){
  boolean wrappingUpStream = false;
  while(manager.isRunning()){
   // Back-pressure: with 5 or more segments buffered it waits for a notify. A cancel breaks out so
   // the cancelled download can proceed.
   while((cancelDownload == false) && (manager.getBufferedSegmentCount() >= MAX_NUMBER_OF_SEGMENTS_BUFFERED)){
    synchronized(this){
     try {
      if(manager.isRunning()){
       wait();
      } else {
       break;
      }
     } catch (InterruptedException e) {
      e.printStackTrace();
     }
    }
   }
   // Passing the previous segment lets the manager pick the following one; after cleanHttp it is
   // null.
   SegmentInfo nextSegment = manager.getSegment(currentSegment);
   if(nextSegment == null){
    return wrappingUpStream;
   } else {
    synchronized(this){
     // Clears any cancel issued before this segment was chosen.
     cancelDownload = false;
     currentSegment = nextSegment;
    }
   }
   String fileName = "fileSequence-" + currentSegment.getSequence() + ".ts";
   try {
    downloadInProgress = true;
    long startTime = System.currentTimeMillis();
    BufferedInputStream inputStream = connect(currentSegment);
    int bytesRead = 0;
    int currentOffsetBuffer = 0;
    int totalbytesRead = 0;
    if(inputStream != null){
     long contentLength = 0;
     // httpUtils may already be nulled by a concurrent disconnect; contentLength then stays 0,
     // which turns off the rate check below.
     synchronized(this){
      if(httpUtils != null){
       contentLength = httpUtils.getContentLength();
      }
     }
     startSegment(currentSegment.getSequence(), fileName);
     boolean isLowBwSeg = manager.isLowestBandwidth(currentSegment);
     // Ends on end of stream (read returns -1), on cancel or when the manager stops.
     while(manager.isRunning() && (bytesRead >= 0) && (cancelDownload == false)){
      // currentOffsetBuffer stays 0, so each read overwrites the buffer from the start and is
      // handed on at once.
      bytesRead = inputStream.read(buffer, currentOffsetBuffer, (lengthOfBuffer - currentOffsetBuffer));
      if(bytesRead > 0){
       copyDataFromBuffer(buffer, bytesRead);
       totalbytesRead += bytesRead;
      }
      // elapsedSeconds is whole seconds elapsed. For a 10 s segment of 1000000 bytes, the check
      // below throws once 6 s pass with more than 600000 bytes still missing. It is skipped when
      // the length is unknown or for the lowest bandwidth.
      long downloadTime = System.currentTimeMillis()- startTime;
      long elapsedSeconds = (downloadTime/1000);
      long bytesToDownload = (contentLength - (long) totalbytesRead);
      // Abort when less than 40% arrived within 60% of the segment duration
      if((contentLength > 0) && !isLowBwSeg && (elapsedSeconds >= (currentSegment.getDuration() * 0.6)) && (bytesToDownload > (contentLength * 0.6))){
       Logger.log_error("Slower segment download rate " + elapsedSeconds + " " + bytesToDownload + " " + contentLength); 
       throw new IOException("segment download rate slow");
      }
     }
     synchronized(this){
      if((cancelDownload == false) && manager.isRunning() && (totalbytesRead != contentLength)){
       Logger.log_error("CRITCAL:: bytes read not equal to content length. bytes read = " + bytesRead +  " content length = "+ contentLength);
      }
     }
    }
    // Runs before closing and disconnecting, so the callback's output is finished whether the
    // segment is kept or deleted.
    endSegment(currentSegment.getSequence(), fileName);
    if(inputStream != null){
     inputStream.close();
    }
    disconnect();
    synchronized(this){
     // Success path: the bandwidth entry pairs the stored file length with the wall time in ms;
     // otherwise the partial file is deleted.
     if(manager.isRunning() && (cancelDownload == false)){
      long duration = (System.currentTimeMillis() - startTime);
      BandwidthTracker.getInstance().addEntry(this.manager.getSegmentLength(fileName), duration);
      manager.addSegment(currentSegment.getSequence(), fileName, currentSegment.getSegmentDuration(), currentSegment.getDiscontinuity(), currentSegment.getBandwidth());
     } else {
      deleteSegment(currentSegment.getSequence(), fileName, currentSegment.getDiscontinuity());
     }
    }
    manager.removeSegment(currentSegment);
   } catch (IOException e) {
    // Also catches the slow-rate abort thrown inside the read loop.
    cleanHttp(e, fileName);
   } catch (NullPointerException e){
    cleanHttp(e, fileName);
   } 
   // Cleared so notifyDownloader can wake the thread again.
   downloadInProgress  = false;
  }
  return wrappingUpStream;
 }

 /**
  * Ends and deletes the partial file and reports the failure to the manager if it is still
  * running. Nulling currentSegment makes the next getSegment call receive null.
  */
 public void cleanHttp(Exception e, String fileName){
  Logger.log_exception(e);
  try {
   disconnect();
   endSegment(currentSegment.getSequence(), fileName);
   deleteSegment(currentSegment.getSequence(), fileName, currentSegment.getDiscontinuity());
  } catch (IOException e1){
   e1.printStackTrace();
  } catch (NullPointerException e2){
   e2.printStackTrace();
  }
  if(manager.isRunning()){
   manager.errSegment(currentSegment, e);
   currentSegment.logSegmentInfo("Failed downloading");
  }
  currentSegment = null;
 }

 /**
  * The read loop stops at its next check, and both waits in this thread are woken.
  */
 public void cancelDownload(){
  synchronized(this){
   cancelDownload = true;
   wakeupPending = true;
   this.notify();
  }
 }

 private void startSegment(long index, String uri) throws IOException{
  lastEndSegment = -1;
  uicallback.startSegment(index, uri);
 }

 private void endSegment(long index, String uri) throws IOException{
  if(lastEndSegment != index){
   lastEndSegment = index;
   uicallback.endSegment(index, uri);
  }
 }

 private int copyDataFromBuffer(byte[] buffer, int size) throws IOException{
  return uicallback.copyDataFromBuffer(buffer, size);
 }

 private boolean deleteSegment(long segmentIndex, String uri, boolean isDiscontinuity) throws IOException{
  return uicallback.deleteSegment(segmentIndex, uri, isDiscontinuity);
 }

 /**
  * True when nothing is current or the sequence is not behind it; with current 12, sequences 12
  * and 13 pass and 11 fails.
  */
 public boolean validSegment(SegmentInfo segmentInfo){
  if((currentSegment == null) || (segmentInfo.getSequence() >= currentSegment.getSequence()))
   return true;
  return false;
 }
 
}
