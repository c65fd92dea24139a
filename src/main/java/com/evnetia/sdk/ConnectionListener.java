package com.evnetia.sdk;

import android.media.MediaPlayer;

/**
 * Interface to implement to get the connection and playback callbacks.
 *
 */
public interface ConnectionListener {
	
	/**
	 * type and isConnectionIdValid describe the incoming connection.
	 */
	public void handleIncomingConnection(int type, boolean isConnectionIdValid);

	/**
	 * This function should execute the push data. Additional functionality can be 
	 * included based on the implementation.
	 */
	public void pushData(InputFrame input_data);

	/**
	 * This function should stop the push data. Additional functionality can be 
	 * included based on the implementation.
	 */
	public void flush();

	/**
	 * This function will be get the current playback time of surface. Additional functionality can be 
	 * included based on the implementation.
	 */
	public int getCurrentPlaybackTime();

	/**
	 * This function will pause the playback. Additional functionality can be 
	 * included based on the implementation.
	 */
	public void stopPlayback();

	/**
	 * This function will resume playback on a paused surface. Additional functionality can be 
	 * included based on the implementation.
	 */
	public void startPlayback(int dts, int pts);

	/**
	 * This function handles the connection state change for a HAVA.
	 * @param state
	 */
	public void connectionStateChanged(int state);

	/**
	 * Implement this function to handle HAVA disconnection.
	 * 
	 * @param isCancelled
	 */
	public void onCancel(int isCancelled);

	/**
	 * Has the same signature as MediaPlayer.OnInfoListener.onInfo, so a player's info callback can
	 * be passed through. The return value reports whether it was handled.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra);

	/**
	 * This function can be used to show buffering progress to the user.
	 * @param isBuffering
	 * @param percentProgress
	 */
	public void bufferingStatus(boolean isBuffering,
			double percentProgress);

	/**
	 * By using this function application will handle any other action
	 * it requires when server is started.
	 */
	public void serverStarted();
}
