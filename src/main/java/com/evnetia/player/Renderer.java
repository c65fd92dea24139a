/*
 * Base renderer that holds the codec a subclass creates; startProcessing and stopPrecessing
 * forward to that codec.
 */
package com.evnetia.player;

import com.evnetia.codecs.Codec;

public class Renderer extends Thread {

	protected Codec decoder = null;

	public Codec getDecoder() {
		return decoder;
	}

	public void startProcessing() {
		getDecoder().startProcessing();
	}

	public void stopPrecessing() {
		getDecoder().stopPrecessing();
	}
	
	public void flush() {
	}
}
