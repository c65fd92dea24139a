/*
 * Interface for a consumer of downloaded segments, implemented by SegmentPusher.
 */
package com.evnetia.android.bollywicket.hls;

import com.evnetia.android.bollywicket.hls.PlaylistParser.SegmentInfo;

public interface SegmentProcessor {
 public void addSegment(SegmentInfo info, boolean lastsegment);
 public boolean removeSegment(long segSeqNo);
 public int getPlayListCount();
 public void clean();
 public void cleanIfNotModified();
}
