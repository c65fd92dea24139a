/*
 * Player implements this so decoders can gate each output frame and report the clock.
 */
package com.evnetia.player;

import android.media.MediaCodec;

public interface RendererCallback {
	boolean canRender(MediaCodec.BufferInfo bufferInfo);
	void updateClock(long clock);
}
