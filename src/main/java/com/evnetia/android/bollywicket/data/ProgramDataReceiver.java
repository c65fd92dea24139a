/*
 * Callback that takes a channel id and its program data, typed as Object.
 */
package com.evnetia.android.bollywicket.data;

public interface ProgramDataReceiver {

	void receiveData(String channelId, Object arg);
}
