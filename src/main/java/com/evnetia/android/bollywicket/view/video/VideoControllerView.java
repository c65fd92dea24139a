/*
 * Lays playback controls over an anchor view and drives a MediaPlayerControl. Button and seek-bar
 * events go to the player, while a runnable posted on a Handler reads position and duration back
 * once a second while the bar is showing. Every path returns early on a null player, so
 * setMediaPlayer must come before the controls act. The bar only appears once setAnchorView has
 * attached it, and the dragging flag keeps the timed refresh from moving the thumb under the
 * user's finger.
 */
package com.evnetia.android.bollywicket.view.video;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;

/**
 * The players' control bar, laid over the bottom of its anchor view: pause/play, position and
 * duration, a seek bar in percent, and the guide, info, save and live buttons whose listeners the
 * activity gives. Once shown it stays up until hide(); the activity runs its own hide timer.
 */
public class VideoControllerView extends FrameLayout {

	/** The player side. seekTo and progressChanged take a percent (0..100); times are in ms. */
	public interface MediaPlayerControl {
		void start();
		void pause();
		int getDuration();
		int getCurrentPosition();
		void seekTo(int percent);
		boolean isPlaying();
		int getBufferPercentage();
		boolean canPause();
		boolean canSeekBackward();
		boolean canSeekForward();
		boolean isFullScreen();
		void toggleFullScreen();
		void progressChanged(int percent);
	}

	private static final int PROGRESS_UPDATE_MS = 1000;

	private MediaPlayerControl player;
	/**
	 * Made on the thread that builds the view, so that thread's Looper runs progressUpdater.
	 */
	private final Handler handler = new Handler();
	/**
	 * show sets this and hide clears it; progressUpdater reposts itself only while it is true.
	 */
	private boolean showing = false;
	private boolean dragging = false;
	private final ImageButton pauseButton;
	private final SeekBar progress;
	private final TextView currentTime;
	private final TextView totalTime;
	private final View epgButton, infoButton, saveButton, liveButton;

	/** Both players pass false for useFastForward, and this bar has no rewind or fast-forward buttons. */
	public VideoControllerView(Context context, boolean useFastForward) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this);
		setVisibility(View.GONE);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		progress = (SeekBar) findViewById(R.id.mediacontroller_progress);
		currentTime = (TextView) findViewById(R.id.time_current);
		totalTime = (TextView) findViewById(R.id.time_total);
		epgButton = findViewById(R.id.epg_button);
		infoButton = findViewById(R.id.info_button);
		saveButton = findViewById(R.id.save_button);
		liveButton = findViewById(R.id.live_button);

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player == null) {
					return;
				}
				if (player.isPlaying()) {
					player.pause();
				} else {
					player.start();
				}
				// The icon follows the state the player reports after the call, not the state that
				// was requested.
				updatePausePlay();
			}
		});
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
			}

			@Override
			public void onProgressChanged(SeekBar bar, int percent, boolean fromUser) {
				if (fromUser && player != null) {
					// Reports the thumb position during a drag without seeking; the seek happens
					// once, on release.
					player.progressChanged(percent);
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				if (player != null) {
					// Seeks to the final percent only when the finger lifts, so one drag produces
					// one seek.
					player.seekTo(bar.getProgress());
				}
			}
		});
	}

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			setProgress();
			if (showing) {
				// Each run posts the next one, forming a single chain that show and hide cut by
				// removing the pending post.
				handler.postDelayed(this, PROGRESS_UPDATE_MS);
			}
		}
	};

	private void setProgress() {
		if (player == null || dragging) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (duration > 0) {
			// Long arithmetic keeps 100 * position from overflowing an int; for example, 45000 ms
			// of 180000 ms gives 25. A zero or negative duration leaves the bar where it was.
			progress.setProgress((int) (100L * position / duration));
		}
		// Milliseconds become whole seconds, so 125400 ms shows as 2:05.
		currentTime.setText(DateUtils.formatElapsedTime(position / 1000));
		totalTime.setText(DateUtils.formatElapsedTime(duration / 1000));
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
	}

	public MediaPlayerControl getMediaPlayer() {
		return player;
	}

	/** Adds the bar to anchor, moving it from any earlier parent; a repeat call with the same anchor does nothing. */
	public void setAnchorView(ViewGroup anchor) {
		if (getParent() != anchor) {
			if (getParent() != null) {
				((ViewGroup) getParent()).removeView(this);
			}
			anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	/** Keeps the bar clear of the system bars (the system-window insets). */
	public void setSystemRect(Rect insets) {
		// The bar sits at the bottom of the anchor, so only the side and bottom insets pad it.
		setPadding(insets.left, 0, insets.right, insets.bottom);
	}

	public void setControlButtonListeners(View.OnClickListener guide, View.OnClickListener info,
			View.OnClickListener save, View.OnClickListener live) {
		epgButton.setOnClickListener(guide);
		infoButton.setOnClickListener(info);
		saveButton.setOnClickListener(save);
		liveButton.setOnClickListener(live);
	}

	public void setControlButtonsEnabled(boolean guide, boolean info, boolean save, boolean live) {
		epgButton.setEnabled(guide);
		infoButton.setEnabled(info);
		saveButton.setEnabled(save);
		liveButton.setEnabled(live);
	}

	public void updatePausePlay() {
		if (player != null) {
			pauseButton.setImageResource(player.isPlaying() ? R.drawable.pause_icon_vv_btn_multistate
					: R.drawable.play_icon_vv_btn_multistate);
		}
	}

	/** Shows the bar and updates position and duration every second until hide(). */
	public void show() {
		showing = true;
		setVisibility(View.VISIBLE);
		// Removing the pending post first keeps a repeated show from starting a second refresh
		// chain. The direct run fills in the times at once instead of a second later.
		handler.removeCallbacks(progressUpdater);
		progressUpdater.run();
	}

	public void hide() {
		showing = false;
		setVisibility(View.GONE);
		handler.removeCallbacks(progressUpdater);
	}
}
