/*
 * Creates an AVC decoder at the coded size that draws to the given surface. The decoder gets this
 * object as its codec callback and the RendererCallback for timing. The callback methods are
 * empty, so bitrate, format and output-data notices are ignored.
 */
package com.evnetia.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.evnetia.codecs.CodecCallback;
import com.evnetia.codecs.video.VideoCodec;
import com.evnetia.codecs.video.avc.AVCDecoder;

import java.nio.ByteBuffer;

public class VideoRenderer extends Renderer implements CodecCallback  {
	
	public VideoRenderer (RendererCallback renderCallback, int codecWidth, int codecHeight, Surface surface){
		decoder = new AVCDecoder (this, renderCallback, codecWidth, codecHeight, surface);
	}

	@Override
	public void bitRateChanged(boolean audio, int bitRate) {
	}

	@Override
	public void formatChanged(boolean audio, MediaFormat format) {
	}

	@Override
	public void dataReceived(boolean audio, ByteBuffer byteBuffer,
			MediaCodec.BufferInfo bufferInfo) {
	}

	/**
	 * Width and height are read back from the decoder.
	 */
	public int getHeight() {
		return ((VideoCodec) decoder).getHeight();
	}

	public int getWidth() {
		return ((VideoCodec) decoder).getWidth();
	}
	
}
