/*
 * Host operations the HLS classes call to store, open, measure and delete segment files by
 * sequence number and URI, to receive streamed bytes between startSegment and endSegment, and to
 * signal playback events. SegmentDownloader writes segments through it; SegmentPusher reads,
 * checks and deletes them.
 */
package com.evnetia.android.bollywicket.hls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface UICallback {

 public long lastModified(long segmentIndex, String uri , boolean filepath) throws IOException;

 public InputStream openSegment(long segmentIndex, String uri) throws IOException;

 public void cleanAllSegments();

 /**
  * Receives size valid bytes starting at index 0 of buffer for the segment opened by the last
  * startSegment.
  */
 public int copyDataFromBuffer(byte[] buffer, int size) throws IOException;

 public boolean deleteSegment(long segmentIndex, String uri, boolean isDiscontinuity) throws IOException;

 public void startSegment(long segmentIndex, String uri) throws IOException;

 public void endSegment(long segmentIndex, String uri) throws IOException;

 public long getSegmentLength(String fileName, long segmentIndex);
 
 public void segmentDownloadCompleted();

 public void startPlayback();

 public void seekComplete();
 
 public void decryptSegment(long segmentIndex, String uri);
 
 public long getKeyFileLength(String localKeyFileURI);

 public boolean uploadKeyFile(OutputStream outputStream, String uploadURI, long index, long fileLength) throws IOException;

 public boolean uploadSegment(OutputStream outputStream, String segmentURI, long index, long segmentIndex, long segmentLength) throws IOException;
}
