/*
 * Base for media frames that carry a byte buffer with its timestamps, size, flags and completion
 * state, plus a manual reference count. Subclasses supply the buffer, bufferReset, free and clone.
 * addRef and removeRef keep the count that a subclass's free uses to decide when the frame may be
 * reused.
 */
package com.evnetia.sdk;

/********************************************************************************
 * FUNCTION        InputFrame  Class Implementation
 *
 * DESCRIPTION   abstract class for input types.
 *                        Child classes such as AudioInputFrame extend this class.
 *
 *******************************************************************************/
public abstract class InputFrame
{

	public long pts;
	public long dts;
	public byte[] inp_frame;
	public int size;
	public byte flags;
	public int offset = 0;
	public int tsMuxerOffset = 0;
	public boolean frame_complete = false;
	public int frame_size = 0;
	/**
	 * Number of current holders: addRef raises it and removeRef lowers it, never leaving it below
	 * zero.
	 */
	public int refCount = 0;
	public boolean discontinuity = false;
	public long frameSizeForMuxer;
	public int sizeForMuxer;
	public long absolutePts;
	public long mp4pts;
	
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_ASF = 3;
	/**
	 * Values stored in type; only audio and video have helper checks below.
	 */
	public static final int TYPE_M2TS = 4;
	
	public int type;
	
	public InputFrame(int type)
	{
		this.type = type;
		refCount = 0;
	}
	
	public void addRef()
	{
		refCount++;
	}
	
	public void removeRef()
	{
		refCount--;
		
		// A release past zero is logged and the count is clamped back to zero, so later checks for
		// zero still see a valid count.
		if (refCount < 0)
		{
			Logger.log_error("Object = " + this + " Possibily double free. Refcount must be >= 0 current = " + refCount + " isAudio = " + isAudioFrame());
			refCount = 0;
		}
	}
	
	public boolean isVideoFrame()
	{
		return type == TYPE_VIDEO;
	}
	
	public boolean isAudioFrame()
	{
		return type == TYPE_AUDIO;
	}

// Overrides
	
	@Override
	abstract public InputFrame clone();
	
	abstract public void free();
	
	/**
	 * This function will reset the Buffer variables.
	 */
	abstract public void bufferReset();
	
	public void logFrameInfo()
	{
		Logger.log_info ("Frame size = " + frame_size 
				+ " Packet size = " + size + " Complete ? " + frame_complete
				+ " PTS = " + pts + " Flag = " + Integer.toHexString(flags & 0xFF) 
				+ " isAudio = " + isAudioFrame());
		
		// Prints the first ten buffer bytes in hex, so inp_frame must hold at least ten bytes.
		for (int i=0;i < 10; i++)
		{
			Logger.log_info ("Buffer[" + i +"] = " + Integer.toHexString(inp_frame[i] & 0xFF));
		}
	}
		
}
