/*
 * Contract for sources that deliver a channel's programs to a receiver and are then released.
 */
package com.evnetia.android.bollywicket.data;

public interface ProgramDataProvider {

	void provideData(String channelId, ProgramDataReceiver receiver);
	void release();
}
