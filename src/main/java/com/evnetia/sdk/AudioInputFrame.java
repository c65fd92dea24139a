/*
 * Keeps a shared, synchronized pool of reusable audio frames with fixed-size buffers, so frames
 * are recycled instead of reallocated. A frame is taken with getAudioFrame or
 * getAudioFrameWithParameters, which reset its metadata and give it one reference. It goes back to
 * the pool from free once its reference count drops to zero. The static counters track frames in
 * use and frames ever created, and checkLeak reports them periodically.
 */
package com.evnetia.sdk;

import java.util.Vector;

public class AudioInputFrame extends InputFrame{

	public static final int AUDIO_FRAME_SIZE_MAX = 1496;
	/**
	 * Frames currently handed out: raised on each get and lowered each time free returns a frame
	 * to the pool.
	 */
	public static int counter = 0;
	private static Vector<AudioInputFrame> framePool = new Vector<AudioInputFrame>();
	public static long logTime = 0;
	/**
	 * Frames created by the two factory methods; allocatedCount minus counter is the number of
	 * frames idle in the pool.
	 */
	private static int allocatedCount = 0;
	public static final int POOL_MONITORING_TICK = 10000;
	
	public AudioInputFrame()
	{
		super(InputFrame.TYPE_AUDIO);
		inp_frame = new byte[AUDIO_FRAME_SIZE_MAX];
		bufferReset();
	}
	@Override
	public void bufferReset() 
	{
		size = 0;
	    flags = 0;
	    frame_complete = false;
	    frame_size = 0;
	    discontinuity = false;
	    offset = 0;
	    dts = -1;
	    pts = -1;
	}
	
	public static AudioInputFrame getAudioFrame()
	{
		synchronized(framePool)
		{
			AudioInputFrame ret;
			
			if (!framePool.isEmpty())
			{
				// The oldest returned frame is reused first; its byte buffer keeps its old
				// contents, and only the metadata is reset below.
				ret = framePool.remove(0);
			}
			else
			{
				ret = new AudioInputFrame();
				allocatedCount++;
			}
			
			ret.bufferReset();
			// A frame in the pool has a zero count, so the caller starts with one reference and
			// must call free to release it.
			ret.addRef();
			
			counter++;
			
			return ret;
		}
	}
	
	public static AudioInputFrame getAudioFrameWithParameters( long pts, int size,  byte flags, int offset, boolean frame_complete, int frame_size, boolean discontinuity )
	{
		synchronized(framePool)
		{
			AudioInputFrame ret;
			
			if (!framePool.isEmpty())
			{
				ret = framePool.remove(0);
			}
			else
			{
				ret = new AudioInputFrame();
				allocatedCount++;
			}
			
			ret.bufferReset();
			ret.addRef();
			counter++;
			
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
		
		// Only the free that brings the count to zero puts the frame back; earlier calls just drop
		// a reference.
		if (refCount == 0)
		{
			synchronized(framePool)
			{
				framePool.add(this);
				counter--;
			}
		}
	}
	public static void checkLeak(int queue_size)
	{
		long currentTime = System.currentTimeMillis();
		// Logs at most once per POOL_MONITORING_TICK ms. For example, calls 3 s and 8 s after the
		// last log print nothing, while a call at 11 s prints and restarts the interval.
		if ( (currentTime - logTime) > POOL_MONITORING_TICK ) 
		{		
			Logger.log_info("Audio Pool :: UI Queue size = " + queue_size + " Pool usage = " + counter + " Free count = " + (allocatedCount - counter));
			logTime = currentTime;	
		}
	}
	@Override
	public InputFrame clone() 
	{
		Logger.log_error("Application is not supposed to clone Audio frame. FIXMEEEE");
		
		return null;
	}
	
}
