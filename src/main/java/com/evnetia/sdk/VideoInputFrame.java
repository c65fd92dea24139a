/*
 * Recycles fixed-size video packet buffers through one shared pool so frames are reused rather
 * than reallocated. Callers take a frame from getVideoFrame or getVideoFrameWithParameters, which
 * reset it and add a reference. They return it with free, and the frame re-enters the pool only
 * when its reference count reaches zero. counter tracks frames in use and allocatedCount every
 * frame ever created, and checkLeak reports both.
 */
package com.evnetia.sdk;

import java.util.Vector;

public class VideoInputFrame extends InputFrame {

	public static final int VIDEO_INPUT_PKT_SIZE = 1496;

	private static Vector<VideoInputFrame> framePool = new Vector<VideoInputFrame>();

	/**
	 * Frames currently handed out; raised on each get, lowered when free returns a frame to the
	 * pool.
	 */
	private static int counter = 0;
	
	public static final int POOL_MONITORING_TICK = 10000;
	
	public static long logTime = 0;
	
	private static int allocatedCount = 0;
	
	public VideoInputFrame() {
		super(InputFrame.TYPE_VIDEO);
		inp_frame = new byte[VIDEO_INPUT_PKT_SIZE];
		bufferReset();
	}

	public void bufferReset() {
		flags = 0;
		size = 0;
		frame_complete = false;
		frame_size = 0;
		discontinuity = false;
		offset = 0;
		// -1 marks the timestamps as unset.
		dts = -1L;
		pts = -1L;
	}

	public static void checkLeak(int size) {
		
		long currenttime = System.currentTimeMillis();
		// Logs at most once per 10-second tick; allocatedCount minus counter is the number of
		// frames waiting in the pool.
		if(currenttime - logTime > POOL_MONITORING_TICK) {
			Logger.log_error("Video Queue :: UI Queue size = " + size + " Pool usage = " + counter + " Free count = " + (allocatedCount - counter));
			logTime = currenttime;
			
		}
	}
	
	public static VideoInputFrame getVideoFrame() {

		VideoInputFrame ret;
		synchronized (framePool) {
			if (!framePool.isEmpty()) {
				// Takes the head, so the earliest returned frame is reused first.
				ret = framePool.remove(0);
			} else {
				ret = new VideoInputFrame();
				allocatedCount++;				
			}
			// Needed because a pooled frame still holds the previous user's fields.
			ret.bufferReset();
			ret.addRef();
			counter ++;
			return ret;
		}
	}

	public static VideoInputFrame getVideoFrameWithParameters(long pts, int size, byte flags, int offset, boolean frame_complete, int frame_size, boolean discontinuity) {

		VideoInputFrame ret;
		synchronized (framePool) {
			if (!framePool.isEmpty()) {
				ret = framePool.remove(0);
			} else {
				ret = new VideoInputFrame();
				allocatedCount++;
			}
			ret.bufferReset();
			ret.addRef();
			counter ++;
			
			// dts is not a parameter and stays -1 from bufferReset.
			ret.pts = pts;
			ret.size = size;
			ret.flags = flags;
			ret.offset = offset;
			ret.frame_complete = frame_complete;
			ret.frame_size = frame_size;
			ret.discontinuity = discontinuity;
			
			return ret;
		}
	}

	
	@Override
	public void free() {
		removeRef();
		// Only the release that drops the count to zero pools the frame and decrements counter.
		if (refCount == 0) {
			synchronized (framePool) {
				framePool.add(this);
				counter --;
			}
		}
	}

	public InputFrame clone() {
		VideoInputFrame frame = getVideoFrame();
		frame.size = size;
		frame.flags = flags;
		frame.frame_complete = frame_complete;
		frame.frame_size = frame_size;
		frame.discontinuity = discontinuity;
		frame.offset = offset;
		frame.pts = pts;
		frame.dts = dts;
		// Copies size bytes from offset into the same offset of a new pooled frame, so the copy
		// owns its buffer and reference.
		System.arraycopy(inp_frame, offset, frame.inp_frame, frame.offset, frame.size);
		return frame;
	}
}
