package com.evnetia.android.bollywicket.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.data.ProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.data.ProgramDataReceiver;
import com.evnetia.android.bollywicket.hls.HLSServer;
import com.evnetia.android.bollywicket.hls.PlayListManager;
import com.evnetia.android.bollywicket.hls.PlaylistParser;
import com.evnetia.android.bollywicket.hls.UICallback;
import com.evnetia.android.bollywicket.http.HCommonUtils;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpManager;
import com.evnetia.android.bollywicket.http.HttpManagerFunction;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ChannelList;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetStreamUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetVideoUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSaveRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpScheduleRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSendStreamStatisticsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpStoppedStreamingRequestData;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetStreamUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetVideoUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSaveRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpScheduleRecordingResponseData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DisplayHWSwapper;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.video.VideoControllerView;
import com.evnetia.android.bollywicket.view.video.VideoWindowInfo;
import com.evnetia.player.AudioRenderer;
import com.evnetia.player.Player;
import com.evnetia.sdk.Array;
import com.evnetia.sdk.InputFrame;
import com.evnetia.sdk.Logger;
import com.evnetia.sdk.Parser;
import com.evnetia.sdk.VideoInputFrame;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * setAudioParams, update, onServerError and the buffering timeout move their view work onto the UI
 * thread with runOnUiThread. The two frame queues and the sync flags are guarded by the
 * BufferPusher object, while pushes to the Player and its stop in onPause and stopPlayback lock
 * the activity itself.
 */
public class MediaActivity extends GalleryActivity implements UICallback, Parser.DemuxerCallback,
		AdapterView.OnItemClickListener, View.OnClickListener, HLSServer.ServerCallback, Player.PlayerUpdate,
		ProgramDataReceiver, VideoControllerView.MediaPlayerControl, SurfaceHolder.Callback {

    private static final String PUBLIC_SERVER_ADDR = "https://www.media-portal.example";
    /**
     * Milliseconds the overlay stays visible after the last interaction before mHideUiRunnable
     * hides it.
     */
    private static final int UI_SHOW_TIMEOUT = 10000;
    /**
     * Short delay used after a channel or program change, so the overlay drops away almost at
     * once.
     */
    private static final int UI_SHOW_TIMEOUT_AFTER_TOUCH = 500;
    /**
     * Debounce for program fetches: each channel selection re-posts mGetProgramsRunnable, so only
     * the channel still selected after one second is queried.
     */
    private static final int GET_PROGRAMS_DELAY = 1000;
    /**
     * Seek direction that seekTo records from the playlist manager's answer; SEEK_TYPE_NO_SEEK is
     * the starting value.
     */
    private static final int SEEK_TYPE_NO_SEEK = 0;
    private static final int SEEK_TYPE_FORWARD = 1;
    private static final int SEEK_TYPE_BACKWARD = 2;
    private LinearLayout epgGallery = null;
    private VideoControllerView controller;
    
    private RelativeLayout baseLayout;
	private SurfaceView surfaceView;
	private ProgressBar progressBar;
	/**
	 * Layout computed by VideoWindowInfo. When its width and height are positive, the surface's
	 * onMeasure forces that size; otherwise default measuring applies.
	 */
	private VideoWindowInfo window = null;
	/**
	 * Id of the channel selected last, read by the delayed program fetch and by showUi to fill the
	 * program strip.
	 */
	private String currChannelId;
	/**
	 * Tracks whether the overlay is up, so that showUi and hideUi change views only on a real
	 * transition.
	 */
	private boolean isUiShowing = false;
	private Handler handler = new Handler();
	/**
	 * Holds only the request started most recently; every request method replaces it, so a
	 * cancel() in stopPlayback or before a URL request reaches just that one.
	 */
	private HttpManager httpManager = null;
	private ChannelList channelList = null;
	private RelativeLayout videoRoot;
    /**
     * Last system UI visibility flags reported by the container's listener.
     */
    private int mLastSystemUiVis = 0;
    /**
     * Decided once in onCreate; showSystemUi changes the system UI flags only when this is true.
     */
    private boolean hasNavBar = false;
    private int rootWidth = -1, rootHeight = -1;
    /**
     * Whether the stream counts as live. onCreate sets it from the calling screen, then URL
     * responses overwrite it (true for the video URL, false for the stream URL); statistics, the
     * stop notification, the back key and the live button read it.
     */
    boolean isLive = false;
    /**
     * Latest H.264 parameter sets seen by dataCallback, each holding its own extra reference. A
     * new SPS drops the PPS. Seek, pause and pusher exit clear them, so the next key frame waits
     * for fresh ones.
     */
    private InputFrame sps = null, pps = null;
    /**
     * Besides pushing frames, this object is the monitor for both queues and the sync flags.
     * dataCallback, sendFrame, seekTo and onPause all lock on it, so it has to exist before any
     * frame can arrive.
     */
    private BufferPusher  thread = null;
    /**
     * Demuxed frames in arrival order, waiting for the pusher. Each queue owns its frames: clean
     * frees them, and sendFrame removes them before handing them to the player.
     */
    private Vector<InputFrame> audioQueue = new Vector<InputFrame>();
	private Vector<InputFrame> videoQueue = new Vector<InputFrame>();
	/**
	 * pts of the first audio frame sent after a reset, in 90 kHz ticks, and -1 until then. Video
	 * earlier than it is clamped to it, and getCurrentPosition measures from it.
	 */
	private long baseTimestamp = -1;
	/**
	 * While true, video is discarded until an IDR slice arrives with both parameter sets known.
	 */
	private boolean waitForKeyFrame = true;
	/**
	 * While true, every newly queued frame runs searchForBestSync to trim audio that precedes the
	 * first queued video frame.
	 */
	private boolean searchBestSync = false;
	/**
	 * Cleared first in stopPlayback. It ends the pusher loop, and dataCallback then frees incoming
	 * frames and skips its backpressure wait.
	 */
	private boolean running = false;
	/**
	 * Only gates the one-time log of the first timestamps after a reset.
	 */
	private boolean firstFrameDump = false;
	/**
	 * False until the first buffering update after a player is built. update() uses it to size the
	 * video window once; stopPlayback and onPause clear it so the next player is sized again.
	 */
	private boolean prepared = false;
    /**
     * Set by onPause and cleared by channel changes or start(). While true, setAudioParams builds
     * no player and isPlaying reports false.
     */
    private boolean isPaused = false;
    /**
     * Stop flag shared by every request; each setRequestData clears bStop before attaching it.
     */
    private HttpStopObject httpStopper;
    private int seekType = SEEK_TYPE_NO_SEEK;
    
    /**
     * True from player creation until the first buffering update. isPlaying reports true in this
     * window, and onPause skips its segment rewind.
     */
    private boolean isInitializing = false;
    
    private String hlsUrl;
    private Player player;
    private ProgramDataProvider provider;
    private PlayListManager playlistManager;
    
    /**
     * Values of the calling_activity extra: DVR means recordings, EPG decides live from the
     * program's time window, and any other value counts as live.
     */
    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_EPG = 1;
    public static final int CALLING_ACTIVITY_DVR = 2;
    
    private int callingActivity;
    /**
     * Last audio format from the demuxer; start() reuses it to rebuild the player after a pause.
     */
    private int samplingRate;
    private int channelCount;
    /**
     * Last value passed to update(); bufferingTimeoutChecker raises its error only if buffering is
     * still on when it fires.
     */
    private boolean currentBufferingStatus;
    /**
     * One reusable dialog for blocking requests; dismissDialog drops it, so the next showDialog
     * builds a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Position snapshot that mHideProgressRunnable compares against the player.
     */
    private int videoPosition;
    

	/**
	 * Posted with a delay by showUi, hideUiAfterChannelChange and the selection listeners; each
	 * poster removes it first, so only the latest timer fires.
	 */
	private Runnable mHideUiRunnable = new Runnable() {
		@Override
		public void run() {
			hideUi();
		}
	};

	private Runnable mGetProgramsRunnable = new Runnable() {
		@Override
		public void run() {
			getProgramData(currChannelId);
		}
	};

	/**
	 * Polls the player's position to decide when the progress bar can go.
	 */
	private Runnable mHideProgressRunnable = new Runnable() {
		@Override
		public void run() {
			// Removing itself first keeps at most one pending copy once it re-posts below.
			handler.removeCallbacks(mHideProgressRunnable);
			
			try {
				
				int duration = 0;
				if(player != null) {
					duration = player.getCurrentPosition();
				}
				
				// Example: with videoPosition 5000 and the player still at 5000 while playing, it
				// checks again after 200 ms; once the player reports a different value, or
				// playback stops, the bar is hidden.
				if (videoPosition == duration
						&& isPlaying()) {
					videoPosition = duration;
					
					handler.postDelayed(mHideProgressRunnable, 200);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// Any failure is only logged, and the poll stops, as it is not re-posted on this
				// path.
				Log.d("MP", ex.getMessage(), ex);
			}
		}
	};

	/**
	 * Position at the last statistics send, -1 before the first; each tick compares against it to
	 * skip sends while the position stands still.
	 */
	private int lastPlaybackTimeWhenStatisticsWasSent = -1;
	/**
	 * Number of sends in this session, raised before each send, so the first request carries 1 as
	 * its count.
	 */
	private int statisticsSentCount = 0;
    /**
     * Runs one second after startPlayback, then every 60 s. getCurrentPosition returns -1 until
     * audio reaches the player and the last value starts at -1, so nothing is sent before playback
     * begins. Example: positions 0, 60000 and 60000 on three ticks send twice, with counts 1 and
     * 2.
     */
    private Runnable streamStatisticsSender = new Runnable() {
		
		@Override
		public void run() {
			int currentPlaybackTime = getCurrentPosition();
			
			if(currentPlaybackTime - lastPlaybackTimeWhenStatisticsWasSent != 0) {
				statisticsSentCount++;
				sendStreamStatistics();
				lastPlaybackTimeWhenStatisticsWasSent = currentPlaybackTime;
			}
			
			// Removing before posting keeps a single pending tick even if the sender was started
			// again in between.
			handler.removeCallbacks(streamStatisticsSender);
			handler.postDelayed(streamStatisticsSender, 60 * 1000);
		}
	};
    
	private void startStreamStatisticsSender() {
		handler.removeCallbacks(streamStatisticsSender);
		handler.postDelayed(streamStatisticsSender, 1000);
    }
	
	/**
	 * Resets both counters, so the next playback session counts from 1 again.
	 */
	private void stopStreamStatisticsSender() {
		lastPlaybackTimeWhenStatisticsWasSent = -1;
		statisticsSentCount = 0;
		handler.removeCallbacks(streamStatisticsSender);
	}
    
    /**
     * Fires 50 s after buffering starts. update(false) cancels it, so the error dialog appears
     * only when buffering lasted that long without ending.
     */
    private Runnable bufferingTimeoutChecker = new Runnable() {
		public void run() {
			if (currentBufferingStatus) {
				Logger.log_error("Showing n/w error since buffering timed out.");
				// The dialog is built on the UI thread; its buttons stop playback and finish the
				// activity.
				runOnUiThread(new Runnable() {
					
					public void run() {
						showGenericErrorDialog(getResources().getString(R.string.err_msg_cant_play_video_io_error));
					}
				});
		    }
			
			handler.removeCallbacks(bufferingTimeoutChecker);
		}
	};
	
	/**
	 * Restarting the delay on every buffering start measures the 50 s from the latest one.
	 */
	private void startBufferingTimeoutChecker() {
		handler.removeCallbacks(bufferingTimeoutChecker);
		handler.postDelayed(bufferingTimeoutChecker, 50 * 1000);
    }
	
	private void stopBufferingTimeoutChecker() {
		handler.removeCallbacks(bufferingTimeoutChecker);
	}
    
    /**
     * Reads the container's visible rectangle on screen, so the stored size follows the current
     * layout and is refreshed on each call. Example: a rectangle from (0,0) to (1280,720) stores
     * 1280 by 720.
     */
    private void initializeDisplay() {
    	RelativeLayout targetView = (RelativeLayout) findViewById(R.id.videoContainer);
		Rect rect = new Rect();
	    targetView.getGlobalVisibleRect(rect);
	    DisplayHWSwapper.initialize((rect.right - rect.left),
				(rect.bottom - rect.top));
    }

	/**
	 * Passes 0 for both video dimensions, takes the window VideoWindowInfo returns for the given
	 * aspect mode and zoom, and shifts baseLayout through its top-left margins; the surface's
	 * onMeasure then applies the window's width and height.
	 */
	private void changeVideoSize(int whichAspect, boolean zoom) {
		initializeDisplay();
		window = VideoWindowInfo.getWindowSize(whichAspect,
				DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight(), 0,
				0, zoom);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.setMargins(window.xOffset, window.yOffset, 0, 0);
		baseLayout.setLayoutParams(lp);
		baseLayout.requestLayout();
	}

	/**
	 * Reads the stream extras, builds the overlay, controller and surface, decides between live
	 * and recording, and requests the URL. Playback itself starts later, when the response reaches
	 * mGetVideoUrl or mGetStreamUrl.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Full-screen, translucent window that matches the parent in both directions.
		WindowManager.LayoutParams attributes = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				PixelFormat.TRANSLUCENT);

		getWindow().setAttributes(attributes);

		setContentView(R.layout.video_surface);

		// **Initialize gallery. This wil be hidden until user wants to select a
		// channel
		initializeGallery();

		// Created before any request, since every setRequestData attaches it.
		httpStopper = new HttpStopObject();

		// **Extract the hls url here
		hlsUrl = getIntent().getStringExtra("video_url");
		// A new session starts with no accumulated audio pts jump.
		discontinuity = 0;
		// Remembering the launching channel makes it the last played one: the first URL request
		// reports it as lastChannelId, and hideUi selects it again.
		String id = getIntent().getStringExtra("channel_id");
		if(null != id) {
			PrefUtils.setLastPlayedChannel(getApplicationContext(), id);
		}

		// ** Get the program data provider which will be used as and when user
		// changes channel
		provider = ProgramDataProviderHolder.getProvider();
		// Without a provider, getProgramData does nothing and the program strip stays empty;
		// playback still goes ahead.
		if(provider == null) {
			Logger.log_error("Provider is must...");
		}

		// This will help with is "current" calculation in gallery queries
		channelList = (ChannelList) getIntent().getSerializableExtra(
				"channel_list");
		if (channelList != null) {
			updateGallery(channelList.channelList);
		} else {
			// Without a channel list the channel gallery stays empty and hideUi skips restoring
			// its selection.
			Logger.log_error("CRITICAL:: channel list cannt be null...");
		}

		// ** Very important to set this else the program gallery data wont
		// update
		ProgramData currEventData = SelectedDataHolder
				.getInstance().getSelectedEventData();
		prgGalleryAdapter.setCurrentProgram(currEventData);

		// set if live or recording
		callingActivity = getIntent().getIntExtra("calling_activity",
				CALLING_ACTIVITY_EPG);
		// at DVR we need to watch recordings
		if (callingActivity == CALLING_ACTIVITY_DVR) {
			isLive = false;
		}
		// at EPG the program's time window decides whether it is live
		else if (callingActivity == CALLING_ACTIVITY_EPG && currEventData != null) {
			try {
				String programDateStr = currEventData.getProgramDate();
				String programTimeStr = currEventData.getProgramTime();
				Calendar programStartTime_Cal = DateUtils.convertToLocalCal(programDateStr + " " + programTimeStr, DateUtils.epgOffsetFromGMTInMin);
				
				long programStartTimeInMillis = programStartTime_Cal.getTimeInMillis();
				// Duration is stored in seconds and scaled to milliseconds. Example: a program
				// starting at 20:00 with a duration of 3600 s ends at 21:00, so 20:30 counts as
				// live while 21:00 itself does not.
				long durationOfProgramInMillis = currEventData.getDuration() * 1000L;
				long currentTimeInMillis = System.currentTimeMillis() + DateUtils.epgOffsetFromGMTInMin;
				long programEndTimeInMillis = programStartTimeInMillis + durationOfProgramInMillis;
				
				// if current time is not before programStartTime AND lesser than programEndTime then LIVE
				if( programStartTimeInMillis <= currentTimeInMillis && currentTimeInMillis < programEndTimeInMillis ) {
					isLive = true;
				} else {
					isLive = false;
				}
				
			} catch (Exception ignore) {
				// use default earlier set
			}
		} else {
			// MAIN and any other caller are treated as live.
			isLive = true;
		}

		// ** Show progress bar
		progressBar = (ProgressBar) findViewById(R.id.video_progress);
        ga.setOnItemClickListener(this);
        
        findViewById(R.id.icon_channel_layout).setOnClickListener(this);
        
		// The video container is also the tap target that toggles the overlay in onClick.
		videoRoot = (RelativeLayout) findViewById(R.id.videoContainer);
        videoRoot.setOnClickListener(this);
        
        // Track the last system UI visibility
        if (Build.VERSION.SDK_INT >= 14) {
            // Only records the latest flags; the version check guards a listener that exists from
            // API 14 on.
            videoRoot.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int vis) {
                    int diff = mLastSystemUiVis ^ vis;
                    mLastSystemUiVis = vis;
                }
            });
        }
        
        // A device counts as having a navigation bar on API 14 or later when it has no permanent
        // menu key.
        if(Build.VERSION.SDK_INT >= 14 && !ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()) {
        	Logger.log_info("Navigation bar present on the device");
        	hasNavBar = true;
        } else {
        	Logger.log_info("Navigation bar not present on the device");
        	hasNavBar = false;
        }
		
        // Keeps the display awake for as long as the video container is shown.
        videoRoot.setKeepScreenOn(true);
        
		epgGallery = (LinearLayout) findViewById(R.id.epg_gallery);
		epgGallery.setOnClickListener(this);
		
		// While not paused, the controller takes the system-window insets itself and returning
		// true consumes them; when paused, the default handling applies.
		controller = new VideoControllerView(getApplicationContext(), false){
			@Override
			protected boolean fitSystemWindows(Rect insets) {
				Logger.log_error("Insets " + insets.bottom + "/" + insets.left + "/" + insets.top + "/" + insets.right);
				if(controller != null && isPaused == false) {
					controller.setSystemRect(insets);
					return true;
				} else {
					return super.fitSystemWindows(insets);	
				}
			}
		};
		// Hands the guide, info, save and live handlers defined near the end of the class to the
		// controller.
		controller.setControlButtonListeners(mGuideClickListener, mInfoClickListener, mSaveClickListener, mLiveClickListener);
		
		epgGallery.findViewById(R.id.gallery_channels)
				.setBackgroundResource(R.drawable.video_channel_scroll_background);
		// The overlay starts hidden; showUi reveals it.
		epgGallery.setVisibility(View.GONE);

		// ** No animation when selecting program gallery item
		prgGallery.setOnItemSelectedListener(new VideoProgramGallerySelectedListener());
		prgGallery.setOnItemClickListener(programItemClickListener);
		imageView.setOnClickListener(this);

		/* Add top margin to the EPG gallery */
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) epgGallery.getLayoutParams();
		// A top margin of half the display height keeps the gallery in the lower half of the
		// screen.
		layoutParams.setMargins(0, DisplayHWSwapper.getHeight() / 2, 0, 0);
		
        baseLayout = (RelativeLayout) findViewById(R.id.media_player_base);
		// Subclassed so that its measured size follows the computed window rather than the parent,
		// and so that insets reach the controller the same way as for the controller view.
		surfaceView = new SurfaceView(getApplicationContext()) {

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				if (window != null && window.width > 0 && window.height > 0) {
					Logger.log_info("VIDEOVIEW: Desired Width = " + window.width + ", Desired Height = " + window.height);
					setMeasuredDimension(window.width, window.height);
				} else {
					Logger.log_info("VIDEOVIEW: Desired Width & Height are not non-zero");
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			
		    @Override
			protected boolean fitSystemWindows(Rect insets) {
				if(controller != null && isPaused == false) {
					controller.setSystemRect(insets);
					return true;
				} else {
					return super.fitSystemWindows(insets);	
				}
			}
		};

		// The surface callbacks only log; the player takes the holder's surface when it is built.
		surfaceView.getHolder().addCallback(this);
        // Index 0 keeps the surface behind the other children of baseLayout; onPause removes it,
        // and onResume, start and setAudioParams put it back at the same index.
        baseLayout.addView(surfaceView, 0);
        
		// ** Setting paused to false will now kick start the player *
		isPaused = false;
		// endTimeEpoch is in seconds, so server time in milliseconds is divided by 1000 first. A
		// program that has already ended is fetched as a recording through getStreamUrl; anything
		// else asks for the channel's live URL.
		if (currEventData != null
				&& (currEventData.endTimeEpoch < (DateUtils
						.currentServerTimeInMillis() / 1000))) {
			getStreamUrl();

		} else {
			getSelectedVideoUrl();
		}
        
		// The overlay is shown and then set to hide after 500 ms, replacing the 10 s timer, so it
		// appears only briefly at launch.
		showUi();
		hideUiAfterChannelChange();
	}
	
	/**
	 * Tears down the player but keeps the playlist and the pusher, so start() can rebuild the
	 * player later. When the activity is finishing, or no playlist exists yet, it only hides the
	 * overlay.
	 */
	protected void onPause() {
		super.onPause();
		
		isPaused = true;
		hideUi();
		
		try {
			if(!isFinishing() && playlistManager != null) {
				if (player != null) {
					// Skipped while a player is still initializing or after a seek restart, as
					// there is no settled position to return to then.
					if(!isInitializing && !restartedPlaybackForSeek) {
						int pos = getCurrentPosition();
						Logger.log("Resetting segment buffer..." + pos);
						// Example: paused at 42000 ms, the playlist rewinds its buffering to
						// 42000, and the queues, parameter sets and base timestamp are reset;
						// after resuming, video waits for the next key frame and audio is aligned
						// to it again.
						if(pos > 0) {
							playlistManager.resetSegmentBuffering(pos < 0 ? 0 : pos);
							// Taken on the pusher monitor, so neither dataCallback nor sendFrame
							// touches the queues while they are freed.
							synchronized (thread) {
								clean(true, true);
								firstFrameDump = false;
								baseTimestamp = -1;
								waitForKeyFrame = true;
								searchBestSync = true;
								if(sps != null) {
									sps.free();
									sps = null;
								}
								if(pps != null) {
									pps.free();
									pps = null;
								}
							}
						}
					}
					
					// Replaced under the activity lock that sendFrame takes around pushData, so
					// the pusher cannot push into the stopped player.
					synchronized (this) {
						if(player != null) {
							player.stop();
							player = null;
						}
					}
					
					// onResume, start and setAudioParams add the surface back at index 0.
					baseLayout.removeView(surfaceView);
					prepared = false;
				}
	
				isInitializing = false;
				progressBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Logger.log_error("Exception while pausing.." + e.getMessage());
		}
	}
	
	/**
	 * Sizes the surface to the stored display size and re-adds it if onPause removed it. Playback
	 * does not restart here; start() from the controller rebuilds the player.
	 */
	protected void onResume() {
		super.onResume();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight());
		surfaceView.setLayoutParams(lp);
		
		// A surface still at index 0 is still attached; adding a view that already has a parent
		// would throw.
		if(baseLayout.getChildAt(0) != surfaceView) {
			Logger.log("Adding surface..");
			baseLayout.addView(surfaceView, 0);
		}
		
		if(controller != null) {
			controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
			controller.updatePausePlay();
		}
		
		showUi();
	}
	
	/**
	 * Stops playback if it is still running, releases the playlist and the provider, and clears
	 * the shared selection holders, so the next screen starts without stale channel, program or
	 * event data.
	 */
	protected void onDestroy() {
		if (running) {
			stopPlayback();
		}
		if (player != null) {
			player.stop();
		} 
		if(playlistManager != null) {
			playlistManager.cleanPlaylist();
		}
		if(provider != null) {
			provider.release();
		}
		ProgramDataProviderHolder.setProvider(null);
		SelectedDataHolder.getInstance().setSelectedChannelData(null);
		SelectedDataHolder.getInstance().setSelectedProgramData(null);
		SelectedDataHolder.getInstance().setSelectedEventData(null);
		// With the controller nulled, the null checks on the UI paths skip it for any callbacks
		// still queued.
		controller = null;
			
		super.onDestroy();
	}
	
	/**
	 * Deletes every file in the app files directory whose name contains .ts anywhere, which covers
	 * stored segments and the decrypt.ts work file; unlike cleanAllSegments, it does not look at
	 * external storage.
	 */
	private void cleanUp() {
    	File dirFiles = getApplicationContext().getFilesDir();
        String strFile = null;
        for(String element : dirFiles.list()) {
        	strFile = element;
        	if(strFile.contains(".ts")) {
	        	File file = getApplicationContext().getFileStreamPath(strFile);
	        	if (file.exists()) {   
	        	    boolean retval = file.delete();
	        	    Logger.log("Delete File Name " + strFile +  " retval " + retval);
	        	  }
        	} 
        }
    }
	
	/**
	 * Back stops playback and deletes segment files before anything else; live streams also report
	 * the stop to the server and finish here, while recordings go on to the default key handling.
	 * Enter toggles the overlay.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			stopPlayback();
            cleanUp();
            if(isLive)
			{
            	notifyStreamingStop();
				this.finish();
				ret = true;
			} else {
				ret = super.onKeyUp(keyCode, event);	
			}
			break;

		case KeyEvent.KEYCODE_ENTER:
			if (!isUiShowing) {
				showUi();
			} else {
				hideUi();
			}
			break;

		default:
			ret = super.onKeyUp(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Remembers the selected channel, keeps the overlay up another 10 s while playing, and
	 * debounces the program fetch by one second. Example: scrolling across three channels within a
	 * second queries only the third.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		super.onItemSelected(parent, view, position, id);

		// ** Update the gallery only after some time gap
		currChannelId = ((ChannelData) parent.getItemAtPosition(position))
				.getChannelId();

		if(isPlaying()) {
			handler.removeCallbacks(mHideUiRunnable);
			handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT);
		}
		
		handler.removeCallbacks(mGetProgramsRunnable);
		handler.postDelayed(mGetProgramsRunnable, GET_PROGRAMS_DELAY);
	}

	/**
	 * Order matters: running is cleared before stopPusher joins, since the pusher loop exits only
	 * once it sees running false, and the player is stopped after the pusher has exited, so no
	 * push is in flight. The queues are freed last.
	 */
	private void stopPlayback() {
		stopDumping();
		
		running = false;
		
		stopStreamStatisticsSender();
		stopBufferingTimeoutChecker();
		
		// Stops the subscription polling that startPlayback started.
		handler.removeCallbacks(expiryChecker);
		
		if (httpManager != null) {
			httpManager.cancel();
		}
		if(thread != null) {
			thread.stopPusher();
		}
		synchronized (this) {
			if(player != null) {
				player.stop();
				player = null;
				prepared = false;
			}
	    }
		// Detaching the controller stops it from driving a player that no longer exists.
		if(controller != null) {
			controller.setMediaPlayer(null);
		}
		if(playlistManager != null) {
			playlistManager.cleanPlaylist();
		}
		clean(true, true);
		
		firstFrameDump = false;
		baseTimestamp = -1;
		
		isInitializing = false;
			
	}
	
	/**
	 * Counterpart of stopPlayback. Callers stop the previous session first, as the channel and
	 * program handlers do, since this replaces thread and playlistManager without stopping the old
	 * ones.
	 */
	private void startPlayback(final String hlsUrl) {
		startDumping();
		
		running = true;
		// A fresh stream first waits for a key frame and aligns audio to it.
		waitForKeyFrame = true;
		searchBestSync = true;
		
		// The pusher exists before the playlist manager is built, so the monitor that dataCallback
		// locks is in place when frames begin to arrive.
		thread = new BufferPusher();
        thread.start();
		
		int profileSelection = PrefUtils.getProfileSelection(getApplicationContext());
		// sending live hardcoded to false
        playlistManager = new PlayListManager(hlsUrl, getApplicationContext(), this, this, profileSelection, false);
        startStreamStatisticsSender();
        // The first subscription check comes after 2 s; expiryChecker then re-posts itself every
        // minute.
        handler.postDelayed(expiryChecker, 2000);
	}
    
	public void startPlayback() {
	}
	
	/**
	 * Set when the playlist reports all segments downloaded, and cleared by seekTo. update()
	 * finishes the activity on buffering once this is set and a queue has run dry.
	 */
	private boolean eos = false;
	public void segmentDownloadCompleted() {
		Logger.log("Segment download completes..");
		eos = true;
	}

	/**
	 * While set, onPause skips its segment rewind.
	 */
	private boolean restartedPlaybackForSeek = false;
	
	/**
	 * Called once the playlist has finished repositioning. It drops whatever frames were queued in
	 * the meantime, and clearing seekStarted lets isPlaying report the player's state again.
	 */
	public void seekComplete() {
		Logger.log("Update seek complete..");
		// Reset all queues
		synchronized (thread) {
			clean(true, true);
		}
		seekStarted = false;
	}
	
	/**
	 * Marks a seek restart, which makes onPause skip its rewind, shows the spinner, and stops and
	 * drops the player; a player exception is printed and the drop still happens.
	 */
	private void restartPlaybackForSeek() {
		
		restartedPlaybackForSeek = true;
		progressBar.setVisibility(View.VISIBLE);
		
		Logger.log("Stooping..");
		if(player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("Mp stooped");
			player = null;
		}
		Logger.log("Stooped..");
	}

	/**
	 * Reveals the system bars at once and the controller and galleries 100 ms later, then re-arms
	 * the 10 s hide timer on every call, so repeated calls keep the overlay up.
	 */
	private void showUi() {
		if (!isUiShowing) {
			showSystemUi(0);

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {

					if(controller != null) {
						controller.show();
					}
					
					epgGallery.setVisibility(View.VISIBLE);
					// The program strip stays hidden until receiveData fills it for this channel,
					// so programs from an earlier channel are not shown.
					if (currChannelId != null && !currChannelId.equals("")) {
						prgGallery.setVisibility(View.INVISIBLE);
						getProgramData(currChannelId);
					}
				}
			}, 100);

			isUiShowing = true;
		}

		handler.removeCallbacks(mHideUiRunnable);
		handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT);
	}

	/**
	 * Besides hiding, it restores the galleries' selection to the playing program and the last
	 * played channel, so the next showUi opens on them; when the program is not found, the last
	 * item in the strip is selected.
	 */
	private void hideUi() {
		if (isUiShowing) {
			epgGallery.setVisibility(View.GONE);
			if(controller != null) {
				controller.hide();
			}
			isUiShowing = false;
		}

		handler.removeCallbacks(mHideUiRunnable);
		showSystemUi(View.SYSTEM_UI_FLAG_FULLSCREEN);
		
		if (!setSelectedProgram(prgGalleryAdapter.getCurrentProgram())) {
			prgGallery.setSelection(prgGallery.getAdapter().getCount() - 1);
		}
		if (channelList != null) {
			if (!setSelectedChannel(PrefUtils
					.getLastPlayedChannel(getApplicationContext()))) {
				ga.setSelection(channelList.channelList.size());
			}
		}
	}

	/**
	 * Replaces any pending hide with one 500 ms away, so the overlay clears soon after a channel
	 * or program change.
	 */
	private void hideUiAfterChannelChange() {
		handler.removeCallbacks(mHideUiRunnable);
		handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT_AFTER_TOUCH);
	}

	/**
	 * setTo works as a switch: 0 keeps only the layout flags, so the bars show while content still
	 * lays out beneath them, and any other value adds the hide flags. Without a navigation bar
	 * nothing changes.
	 */
	private void showSystemUi(int setTo) {
		if (hasNavBar) {
			int vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	        if (setTo != 0) {
	        	vis |= View.SYSTEM_UI_FLAG_LOW_PROFILE
	        			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                		| View.SYSTEM_UI_FLAG_FULLSCREEN;
	        }
	
	        videoRoot.setSystemUiVisibility(vis);
		}
	}
	
	/**
	 * Only a click on the item that is already selected counts. It restarts live playback of that
	 * channel, unless a recording is being watched or no program is current; clicks on other items
	 * do nothing here.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (((Adapter) parent.getAdapter()).getItem(position) == ga
				.getSelectedItem()) {
			// **If user clicks on channel again & not watching recording.
			if (prgGalleryAdapter.getCurrentProgram() != null
					&& callingActivity != CALLING_ACTIVITY_DVR) {
				isPaused = false;
				// The spinner shows at once, before the new URL request has even been sent.
				progressBar.setVisibility(View.VISIBLE);
				hideUiAfterChannelChange();
				// ** Next stream url request needs to know if it is for old
				// PRG channel.
				prgGalleryAdapter.setCurrentProgram(null);

				stopPlayback();

				getSelectedVideoUrl();

			}
		}
	}

	/**
	 * Results come back through receiveData, as this activity is passed to provideData as the
	 * receiver.
	 */
	private void getProgramData(String channelId) {
		if (provider != null) {
			provider.provideData(channelId, this);
		}
	}

	// ** This is where we need to decide if current is set
	@SuppressWarnings("unchecked")
	@Override
	public void receiveData(String channelId, Object data) {
		Vector<ProgramData> prgList = (Vector<ProgramData>) data;
		// ** Mark the first as current when user changing program after
		// starting, if prg id matches.
		String currentChannelId = (galleryAdapter.getCurrentChannel() != null) ? galleryAdapter
				.getCurrentChannel().channelId
				: "";
		if (isLive && currentChannelId.equals(channelId)) {
			// ** Mark current by setting null. Again, this assumes that the
			// currentChannelId is same that is requested initially
			prgGalleryAdapter.setCurrentProgram(null);
		}
		if(epgGallery.getVisibility() == View.VISIBLE) {
			prgGallery.setVisibility(View.VISIBLE);
			updateProgramGallery(prgList);
		}
	}

	/**
	 * Frees each frame before emptying the queue, as queued frames hold their own references.
	 * Callers other than stopPlayback hold the pusher monitor; stopPlayback calls it only after
	 * the pusher has been joined.
	 */
	public void clean(boolean audio, boolean video) {
		Logger.log_info("Before Cleanup LIVE :: Audio Queue size = " + audioQueue.size() + " Video Queue size = " + videoQueue.size());
		if(audio) {
			for(int i=0;i<audioQueue.size();i++) {
				InputFrame frame = audioQueue.elementAt(i);
				frame.free();
			}
			audioQueue.removeAllElements();
		}
		if(video) {
			for(int i=0;i<videoQueue.size();i++) {
				VideoInputFrame frame = (VideoInputFrame)videoQueue.elementAt(i);
				frame.free();
			}
			videoQueue.removeAllElements();
		}
		Logger.log_info("After Cleanup LIVE :: Audio Queue size = " + audioQueue.size() + " Video Queue size = " + videoQueue.size());
	}
	
	/**
	 * Span between the oldest and newest queued pts, converted from 90 kHz ticks to milliseconds.
	 * Example: a first pts of 900000 and a last of 945000 give 45000 / 90 = 500 ms; an empty or
	 * single-frame queue gives 0.
	 */
	private long getBufferingAmount(Vector<InputFrame> queue) {
		long retval = 0;
		if(!queue.isEmpty()) {
			InputFrame first = queue.firstElement();
			InputFrame last = queue.lastElement();
			retval =  (last.pts - first.pts) / 90;
		}
		return retval;
	}
	
	/**
	 * True once at least one queued video frame closes an access unit. sendFrame relies on this,
	 * so its do-while loop stops at that frame instead of running past the end of the queue.
	 */
	private boolean isVideoFrameComplete() {
		boolean complete = false;
		for(int i=0;i<videoQueue.size();i++) {
			if(videoQueue.elementAt(i).frame_complete) {
				complete = true;
				break;
			}
		}
		return complete;
	}
	
	/**
	 * The pusher sends only while running, with audio queued, a complete video frame queued and a
	 * player to push into.
	 */
	private boolean canSend(boolean logit) {
		return running && !audioQueue.isEmpty() && isVideoFrameComplete() && player != null;
	}
	
	/**
	 * flags must already hold the bare NAL type, as dataCallback masks it first. Only an IDR slice
	 * counts, and with isH264 false the answer is always false.
	 */
	public static boolean isKeyFrame(byte flags, boolean isH264) {
		boolean retval = false;
		if(isH264) {
			byte nalType = flags;
			if(nalType == Parser.NAL_TYPE_CODED_SLICE_OF_IDR_PICTURE) {
				retval = true;
			} else {
				retval = false;
			}
		}
		return retval;
	}
	
	/**
	 * Answers false for the listed non-picture NAL types and true for every other value, unknown
	 * ones included.
	 */
	private boolean isVCL(int flags) {
		boolean retval = true;
		switch(flags) {
		case Parser.NAL_TYPE_SEI:
		case Parser.NAL_TYPE_SPS:
		case Parser.NAL_TYPE_PPS:
		case Parser.NAL_TYPE_ACCESS_UNIT_DELIMITTER:
			case Parser.NAL_TYPE_END_OF_SEQUENCE:
			case Parser.NAL_TYPE_END_OF_STREAM:
			case Parser.NAL_TYPE_FILLER_DATA:
			case Parser.NAL_TYPE_SPS_EXTENTION:
			retval = false;
			break;
		default:
			break;
		}
		return retval;
	}
	
	/**
	 * Drops audio that starts before the first queued video frame. Example: video head at 1000 and
	 * audio at 400, 800 and 1200 drop the first two; 1200 is kept, flagged, and ends the search.
	 */
	private void searchForBestSync() {
		if(!videoQueue.isEmpty()) {
			InputFrame frame = videoQueue.firstElement();
			// Runs until audio is used up; with no audio left the flag stays set, and the next
			// queued frame retries.
			while(!audioQueue.isEmpty()) {
				InputFrame audioFrame = audioQueue.elementAt(0);
				long diff = frame.pts - audioFrame.pts;
					// diff <= 0 means this audio frame starts at or after the video head.
					if(diff <= 0) {
					// The kept audio frame is flagged as a discontinuity, marking the new sync
					// point for the player.
					audioFrame.discontinuity = true;
					Logger.log_info("After getting Video Key frame :: Best Sync audio found Diff = " + diff + " Video Time = " + frame.pts +" Audio Time = " + audioFrame.pts);	
					searchBestSync = false;
					return;
				} else {
					audioQueue.removeElementAt(0);
					audioFrame.free();
				}
			} 
		}
	}
	
	/**
	 * Consumer thread that moves frames from the two queues into the player in pts order. It
	 * sleeps on its own monitor when nothing can be sent, and wakes when dataCallback queues a
	 * sendable frame, when a player is built, on a seek, or on stop.
	 */
	private class BufferPusher extends Thread {
		
        public void run() {
        	
        	Logger.log_error("Pusher starteddddddddddddddddd");
    		setName("BufferPusher");
    		
    		sendFrame();
    		
    		// Once the loop has ended, the retained parameter sets are freed, so a following
    		// session starts without them.
    		if(sps != null) {
    			sps.free();
    			sps = null;
    		}
    		if(pps != null) {
    			pps.free();
    			pps = null;
    		}
    		Logger.log_error("Pusher exited successfully");
        }
        
        /**
         * Wakes the pusher and waits for it to exit. running must already be false, or the join
         * would wait on a loop that keeps going, and it must be called from another thread, as a
         * thread joining itself blocks forever.
         */
        public void stopPusher() {
    		synchronized (thread) {
    			Logger.log_error("Ask pusher thread to shutdown");
        		thread.notifyAll();
			}
    		try {
    			Logger.log_error("Lets join with BufferPusher");
    			thread.join();
    			Logger.log_error("Joined with BufferPusher");
			} catch (InterruptedException e) {
				Logger.log_exception(e);
			}
        }
    	
        /**
         * Each round picks one unit under the queue lock, either the head audio frame or every
         * video frame up to the end of the head access unit, then pushes it under the activity
         * lock with the queue lock released, so dataCallback can keep queueing during pushData.
         */
        private void sendFrame() {
	   		InputFrame frame = null, headAudio = null, headVideo = null;
	   		Vector<InputFrame> completeFrame = new Vector<InputFrame>();
	   		
	   		while(running) {
	   			synchronized (thread) {
	   				if(canSend(false)) {
	   					if(!videoQueue.isEmpty() && !audioQueue.isEmpty()) {
		   					headVideo = videoQueue.elementAt(0);
		   					headAudio = audioQueue.elementAt(0);
		   					
		   					// The first audio pts after a reset becomes the base for clamping
		   					// video and for getCurrentPosition.
		   					if(baseTimestamp < 0) {
		   						baseTimestamp = headAudio.pts;
		   					}
		   					if(!firstFrameDump) {
		   						firstFrameDump = true;
		   						Logger.log_error("LIVE playback First Audio Timestamp = " + headAudio.pts + " First Video Timestamp = " + headVideo.pts);
		   						Logger.log_error("baseTimestamp = " + baseTimestamp);
		   					}
		   					
		   					// Video that would start before the base is moved up to it. Example:
		   					// with a base of 90000, a video head at 88200 is sent as 90000.
		   					if(headVideo.pts < baseTimestamp) {
		   						headVideo.pts = baseTimestamp;
		   					}
		   					// Detect audio discontinuity and accumulate the jump
		   	   				if((lastAudioTimestamp > 0)) {
			   	   				// The expected gap is audioTimestampDiff. Example: with a step of
			   	   				// 1920 and a last audio pts of 90000, a head at 91920 gives 0,
			   	   				// while a head at 181920 gives 90000, which is added to
			   	   				// discontinuity and later taken off every pushed pts.
			   	   				long diff = (headAudio.pts - lastAudioTimestamp) - audioTimestampDiff;
			   	   				
			   	   				if(diff != 0) {
			   	   					Logger.log_warn("Audio discontinuity = " + diff + " lets handle it by resetting again and starting with new sync Jump time Audio = " + headAudio.pts);
			   	   					Logger.log_warn("Head Audio time = " + headAudio.pts + " Head video time = " + headVideo.pts);
			   	   					discontinuity += diff;
			   	   					Logger.log_error("Discontinuity = " + discontinuity);
			   	   					lastAudioTimestamp = headAudio.pts;
			   	   				}
		   	   				}
		   					
		   					// Send whichever head frame comes first
		   					if(headAudio.pts <= headVideo.pts) {
		   						// On equal pts audio goes first; lastAudioTimestamp tracks the
		   						// last audio frame actually sent.
		   						frame = headAudio;
		   						
		   						lastAudioTimestamp = frame.pts;
		   						
		   						audioQueue.removeElementAt(0);
		   						completeFrame.add(frame);
		   					} else {
		   						// An access unit may span several queued frames, parameter sets
		   						// included; all of them go out together up to the frame_complete
		   						// one, which canSend has already confirmed is queued.
		   						do {
		   							frame = videoQueue.remove(0);
			   						completeFrame.add(frame);
			   						if(frame.pts < baseTimestamp) {
				   						frame.pts = baseTimestamp;
				   					}
		   						} while(!frame.frame_complete);
		   						Logger.log_assert((completeFrame.lastElement().frame_complete), "Last packet should have frame complete flag on");
		   					}
		   				}
		   			}

	   				// Sleeps only when this round produced nothing; dataCallback, setAudioParams,
	   				// start, seekTo and stopPusher wake it.
	   				if(running && completeFrame.isEmpty()) {
		   				try {
		   					thread.wait();
		   				} catch (InterruptedException e) {
		   					Logger.log_exception(e);
		   				}
		   			}
	   			}
	   			
	   			while(running && !completeFrame.isEmpty()) {
	   				frame = completeFrame.remove(0);
					// Serialised with the player stop and replacement in onPause and stopPlayback,
					// which lock the activity too.
					synchronized (MediaActivity.this) {
						if (player != null) {
							// Taking off the accumulated jumps keeps the pts the player sees
							// continuous across audio discontinuities.
							frame.pts -= discontinuity;
							player.pushData(frame);
						}
					}
	   			}
	   			// Wakes dataCallback if it is blocked on the 500 ms limit, since the queues have
	   			// just shrunk.
	   			synchronized (thread) {
	   				thread.notify();
				}
	   		}
	   		// Frames picked but not pushed before the stop are freed here.
	   		for(int index=0;index<completeFrame.size();index++) {
	   			frame = completeFrame.elementAt(index);
	   			frame.free();
	   		}
	   		completeFrame.removeAllElements();
		}
	}

	/**
	 * Receives each demuxed frame and always returns 0. Every frame it does not queue is freed,
	 * and it may block in the backpressure loop while holding back its caller.
	 */
	@Override
	public int dataCallback(InputFrame inputframe) {
		
		// NOTE :: TODO :::: Put some timeout here if the below if loop goes to wait....

		// Synchronize queues with thread
		synchronized (thread) {
		
			if(running) { // Dont put any data after playback is stopped...
				
				// absolutePts keeps the demuxer's original value, since pts is later clamped and
				// shifted by the discontinuity.
				inputframe.absolutePts = inputframe.pts;
				
				if(inputframe.isVideoFrame()) {
					 
					 inputframe.flags &= Parser.NAL_TYPE_BIT_MASK; // The H264 NAL type is in the low 5 bits; the upper bits are nal_ref_idc and the forbidden bit
	
					if(inputframe.flags == Parser.NAL_TYPE_SPS) {
						 
						// A repeat of the stored SPS only refreshes the stored pts; the duplicate
						// is freed and not queued.
						if(Array.equals(sps, inputframe, 0)) {
				    		sps.pts = inputframe.pts;
				    		inputframe.free();
				    		return 0;
				    	}
						Logger.log_warn("SPS is changed lets update it");
						if(sps != null) {
							sps.free();
						}
						// The stored SPS takes an extra reference, so it outlives the copy that is
						// queued or freed below; the PPS is dropped, so a matching one has to
						// arrive after this SPS.
						sps = inputframe;
						inputframe.addRef();
						if(pps != null) {
							pps.free();
							pps = null;
						}
					} else if(inputframe.flags == Parser.NAL_TYPE_PPS) {
			    		// Same rule for the PPS: a repeat only refreshes pts, and a changed one
			    		// replaces the stored copy with its own extra reference.
			    		if(Array.equals(pps, inputframe, 0)) {
			    			
				    		pps.pts = inputframe.pts;
				    		inputframe.free();
				    		return 0;
				    	}
						if(pps != null) {
				    		pps.free();
				    	} 
						Logger.log_warn("PPS is changed lets update it");
			    		pps = inputframe;
			    		inputframe.addRef();
			    	} else if(inputframe.flags == Parser.NAL_TYPE_ACCESS_UNIT_DELIMITTER) {
			    		// Access unit delimiters are dropped outright.
			    		inputframe.free();
			    		return 0;
			    	}
						
					// Do not enqueue until we get a key frame for video and no more uploading for running == false for fastest stop response.
					if (waitForKeyFrame && isKeyFrame(inputframe.flags, true) && sps != null && pps != null) {
							 
						// At the first usable IDR, copies of the parameter sets stamped with the
						// IDR's pts go in ahead of it, so the decoder gets SPS and PPS right
						// before the key frame; only the SPS copy is flagged as a discontinuity.
						InputFrame frame = VideoInputFrame.getVideoFrame();
						System.arraycopy(sps.inp_frame, 0, frame.inp_frame, 0, sps.size);
						frame.pts = inputframe.pts;
						frame.absolutePts = inputframe.absolutePts;
						frame.discontinuity = true;
						frame.frame_size = sps.frame_size;
						frame.size = sps.size;
						frame.flags = sps.flags;
						frame.frame_complete = sps.frame_complete;
						videoQueue.addElement(frame);
						
						frame = VideoInputFrame.getVideoFrame();
						System.arraycopy(pps.inp_frame, 0, frame.inp_frame, 0, pps.size);
						frame.pts = inputframe.pts;
						frame.absolutePts = inputframe.absolutePts;
						frame.discontinuity = false;
						frame.frame_size = pps.frame_size;
						frame.size = pps.size;
						frame.flags = pps.flags;
						frame.frame_complete = pps.frame_complete;
						videoQueue.addElement(frame);
						
						waitForKeyFrame = false;
					}
					
					// Once the gate is open, SPS and PPS that arrive later are queued like any
					// other NAL as well as stored.
					if(!waitForKeyFrame) {
						videoQueue.addElement(inputframe);
						if(searchBestSync) {
							searchForBestSync();
						}
					} else {
						inputframe.free();
					}
				} else if(inputframe.isAudioFrame()) {
					// Audio has no key-frame gate. While video is still blocked it piles up, and
					// searchForBestSync trims it as soon as the first video frame is queued.
					audioQueue.addElement(inputframe);
					if(searchBestSync) {
						searchForBestSync();
					}
				} else {
					// Just free if packet is not video or audio.
					Logger.log("Inavlid frame type " + inputframe.type);
					inputframe.free();
				}
				
				// Wakes the pusher as soon as a complete unit can be sent.
				if(canSend(false)) {
					thread.notify();
				}
				
				// This is the backpressure wait. pts values are 90 kHz ticks, so 500 here means
				// 500 ms between the first and last frame of a queue. The wait ends on the
				// pusher's notify after each push round, on notifyAll from seekTo, setAudioParams
				// or start, or on stopPusher once running is false. There is no wait while a key frame
				// is awaited: nothing can be pushed then, and searchForBestSync drops the audio before it.
				while(running && !waitForKeyFrame && (getBufferingAmount(audioQueue) > 500 || getBufferingAmount(videoQueue) > 500)) {
					Logger.log("Segment Pusher going to wait " + getBufferingAmount(audioQueue) + "/" +getBufferingAmount(videoQueue));
					try {
						thread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Logger.log("Segment Pusher came out of wait " + getBufferingAmount(audioQueue) + "/" +getBufferingAmount(videoQueue));
				}
			} else {
				// After a stop, frames are freed at once and the caller is not held up.
				inputframe.free();
			}
	    }
		
		return 0;
	}

	/**
	 * Left empty: revision changes, space waits and size notices need no handling here, and
	 * update() reads the video size straight from the player.
	 */
	@Override
	public void revisionChanged(int mediaType) {
	}

	@Override
	public void waitForSpace() {
	}
	
	@Override
	public void onVideoSizeChanged(int width, int height) {
	}
	
	/**
	 * Expected pts step between consecutive audio frames in 90 kHz ticks, computed from
	 * AudioRenderer.AUDIO_FRAME_DURATION and the sampling rate each time a player is built.
	 */
	private long audioTimestampDiff = 0;
	private long lastAud = -1;
	/**
	 * pts of the last audio frame sendFrame has seen, and -1 before the first, so the first frame
	 * never counts as a jump.
	 */
	private long lastAudioTimestamp = -1;
	/**
	 * Sum of the audio pts jumps since the player was built, taken off every pushed frame's pts.
	 */
	private int discontinuity = 0;
	@Override
	public void setAudioParams(final int samplingRate, final int channelCount) {
		Logger.log("Got Audio Params " + samplingRate + "/" + channelCount);
		this.samplingRate = samplingRate;
		this.channelCount = channelCount;
		
		if(player == null && isPaused == false) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					synchronized (this) {
						audioTimestampDiff = (AudioRenderer.AUDIO_FRAME_DURATION * 90000)/samplingRate;
						discontinuity = 0;
						lastAudioTimestamp = -1;
						lastAud = -1;
						isInitializing = true;
						// The surface must be attached before its holder's surface is handed to
						// the player.
						if(baseLayout.getChildAt(0) != surfaceView) {
							Logger.log("Adding surface..");
							baseLayout.addView(surfaceView, 0);
						}
						
						if(player == null) {
							player = new Player(MediaActivity.this, MediaActivity.this.samplingRate,
									MediaActivity.this.channelCount, surfaceView.getHolder()
									.getSurface(), true);
							player.play();
						}
						
						// The controller is attached only once; later calls keep the existing
						// binding.
						if(controller.getMediaPlayer() == null) {
							controller.setMediaPlayer(MediaActivity.this);
							controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
						}
						
						// Wakes the pusher, which cannot send anything while the player is null.
						synchronized (thread) {
							thread.notifyAll();
						}
					}
				}
			});
		}	
	}
	
	/**
	 * True from seekTo until seekComplete; isPlaying reports false in between.
	 */
	boolean seekStarted = false;
	
	@Override
	public long getCurrentBufferingAmount(boolean max) {
		long amount = 0;
		synchronized (this) {
			if(player != null) {
				long aud = player.getAudioBuffering();
				long vid = player.getVideoBuffering();
				if(max) {
					amount = aud > vid ? aud : vid;
				} else {
					amount = aud < vid ? aud : vid;
				}
			}
		}
		return amount;
	}

	/**
	 * State of the one segment file open for writing: startSegment opens it, copyDataFromBuffer
	 * appends to it and endSegment closes it, so only one segment can be open at a time.
	 */
	private RandomAccessFile writer = null;
	private String uri = null;
	private long segmentIndex = -1;
	/**
	 * Chooses external storage over the app's files directory for segments, the decrypt work file
	 * and the key file used in decryption.
	 */
	private boolean useExternalMemory = false;
	@Override
	public void startSegment(long index, String fileUri) throws IOException {
		Logger.log_assert((writer == null), "We must not have open handle here segmentIndex = " + index + " URI = " + fileUri + " last seg index " + index);
		uri = fileUri;
		segmentIndex = index;
		if(useExternalMemory) {
			writer = new RandomAccessFile(Environment.getExternalStorageDirectory().getPath()
					+ File.separator + uri, "rw");
		} else {
			Context app = getApplicationContext();
			File dir = app.getFilesDir();
			dir.mkdirs(); // create the folders if not exists
			writer = new RandomAccessFile(dir.getPath()
					+ File.separator + uri, "rw");
		}
	}

	@Override
	public void endSegment(long index, String fileUri) throws IOException{
		if (segmentIndex == -1 || uri == null || !uri.equals(fileUri) || index != segmentIndex) {
			Logger.log_error("Segment started with URI = " + uri + " End caled with URI = " + fileUri + "... FIXMEEEE");
			Logger.log_error("Segment started with index = " + segmentIndex + " End called with index = " + index);
		}
		if(writer != null) {
			writer.close();
		} else {
			Logger.log_error("End segment called without starting new segment. FIXME??????");
		}
		writer = null;
	}

	@Override
	public int copyDataFromBuffer(byte[] buffer, int len) throws IOException {
		if(writer != null) {
			writer.write(buffer, 0, len);
		}
		return len;
	}
	
	@Override
	public boolean deleteSegment(long segmentIndex, String uri, boolean discontinuity) throws IOException {
		boolean retval = false;
		if(discontinuity) {
			endSegment(segmentIndex, uri);
		}
		if(useExternalMemory) {
			File file = new File(
					Environment.getExternalStorageDirectory().getPath() + File.separator + uri);
			if (file != null) {
				retval = file.delete();
			}
		} else {
			retval = getApplicationContext().deleteFile(uri);
		}
		return retval;
	}

	@Override
	public InputStream openSegment(long index, String fileUri) throws IOException {
		InputStream fileStream = null;
		if(useExternalMemory) {
			fileStream = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
				+ File.separator + fileUri);
		} else {
			Context app = getApplicationContext();
			File dir = app.getFilesDir();
			dir.mkdirs(); // create the folders if not exists
			fileStream = app.openFileInput(fileUri);
		}
		return fileStream;
	}
	
	@Override
	public void decryptSegment(long segmentIndex, String fileName) {
		PlaylistParser.KeyDetails keyDetails = playlistManager.getKeyDetails();
		try {
			if(keyDetails != null) {
				
				File keyFile, fEncripted, fDecripted;
				BufferedInputStream reader;
				BufferedOutputStream writer;
				
				if(useExternalMemory) {
					keyFile = new File(
							Environment.getExternalStorageDirectory().getPath() + File.separator + "keyfile.p12");
					
					fEncripted = new File(Environment.getExternalStorageDirectory().getPath()
							+ File.separator + fileName);
					reader = new BufferedInputStream(new FileInputStream(fEncripted));
					
					fDecripted = new File(
							Environment.getExternalStorageDirectory().getPath() + File.separator + "decrypt.ts");   
					
					writer = new BufferedOutputStream((new FileOutputStream(fDecripted)));
				} else {
					Context app = getApplicationContext();
					File dir = app.getFilesDir();
					dir.mkdirs(); // create the folders if not exists
					
					keyFile = getApplicationContext().getFileStreamPath("keyfile.p12");
					
					fEncripted = new File(dir, fileName);
					reader = new BufferedInputStream(app.openFileInput(fileName));
					
					fDecripted = new File(dir, "decrypt.ts");
					writer = new BufferedOutputStream(app.openFileOutput("decrypt.ts", 0));
				}
				   
				Logger.log("Decrypting segment..." + segmentIndex);
				
				// The whole key file becomes the raw AES key, so its length has to be 16, 24 or 32
				// bytes for cipher.init to accept it.
				SecretKeySpec sks = loadKey(keyFile, "AES");
				
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] iv = decodeHex(keyDetails.iv.toCharArray());
				Logger.log("iv " +  keyDetails.iv + "/" + iv + " len " +  iv.length);
				IvParameterSpec ivps = new IvParameterSpec(iv, 1, 16);
		
				cipher.init(Cipher.DECRYPT_MODE, sks, ivps);
				
				CipherInputStream cis = new CipherInputStream(reader, cipher);
				
				// Copies in 2 KiB chunks until the cipher stream ends; the padding is stripped as
				// the last block is read.
				byte[] buffer = new byte[2048];
				int len = 0;
				while((len=cis.read(buffer, 0, buffer.length)) != -1) {
					writer.write(buffer, 0, len);
				}
				
				writer.flush();
				writer.close();
				
				cis.close();
				
				// The encrypted copy is deleted, then the decrypted file takes over its name.
				fEncripted.delete();
				fDecripted.renameTo(fEncripted);
				
				Logger.log("Decrypting segment complete..." + segmentIndex);
			}
		} catch (Exception e) {
			Logger.log("FIXMEE:: Unable to decrypt segment " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the file's bytes as a key for the given algorithm.
	 */
	private SecretKeySpec loadKey(File file, String algo) throws IOException {
		byte[] data = readFileToByteArray(file);
		return new SecretKeySpec(data, algo);
	}
	
	/**
	 * Turns each pair of hex digits into one byte, high digit first; example: "0a1f" gives 0x0a
	 * and 0x1f. The input must have an even length, as an odd final digit makes the second read
	 * run past the array and throw.
	 */
	private static byte[] decodeHex(char[] data) {

        int len = data.length;

        byte[] out = new byte[len>>1];

        for (int i = 0, j = 0; j < len; i++) {
            int f = Character.digit(data[j], 16) << 4;
            j++;
            f = f | Character.digit(data[j], 16);
            j++;
            out[i] = (byte) (f & 0xFF);
        }

        return out;
    }
	
	/**
	 * Sizes the buffer to the file's length and reads into it with a single read call.
	 */
	private byte[] readFileToByteArray(File file) throws IOException {
		
		InputStream fileStream = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(fileStream);
		byte[] buffer = new byte[(int) file.length()];
		bis.read(buffer);
		fileStream.close();
		return buffer;
	}

	@Override
	public long lastModified(long segmentIndex, String fileName, boolean force) throws IOException {
		long lm = 0;
		if(useExternalMemory) {
			File file = new File(
					Environment.getExternalStorageDirectory().getPath() + File.separator + fileName);
			if (file != null) {
				lm = file.lastModified();
			}
		} else {
			File file = getApplicationContext().getFileStreamPath(fileName);
			if (file != null && file.exists()) {
				lm = file.lastModified();
			}
		}
		return lm;
	}
	
	/**
	 * 512 KiB copy buffer, created on the first upload and, being static, shared by every
	 * instance.
	 */
	private static byte[] uploadBuffer = null;
	
	@Override
	public boolean uploadSegment(OutputStream writer, String uri,
			long segmentIndex, long start, long end) throws IOException {
		boolean retval = false;
		InputStream reader = null;
		try {
			
			if(uploadBuffer == null) {
				uploadBuffer = new byte[512 * 1024];
			}
			
			if(uri.contains("/")) {
				uri = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
			}
			if(useExternalMemory) {
				reader = new FileInputStream(Environment.getExternalStorageDirectory().getPath()
						+ File.separator + uri);
			} else {
				Context app = getApplicationContext();
				reader = app.openFileInput(uri);
			}
			
			reader.skip(start);
			
			int len = 0;
			while (start < end) {
				len = (int) (end - start);
				len = len >= uploadBuffer.length ? uploadBuffer.length : len;
				reader.read(uploadBuffer, 0, len);
				writer.write(uploadBuffer, 0, len);
				start += len;
			}
			retval = true;
			
		} catch (Exception e) {
			Logger.log_exception(e);
			Logger.log_error("Failed to open file or write to output stream. Critical...");
		} finally {
			if(reader != null) {
				reader.close();
			}
			writer.flush();
		}
		return retval;
	}

	
	@Override
	public long getSegmentLength(String uri, long segmentIndex) {
		File file = null;
		if(uri.contains("/")) {
			uri = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
		}
		if(useExternalMemory) {
			file = new File(Environment.getExternalStorageDirectory().getPath()
					+ File.separator + uri);
		} else {
			Context app = getApplicationContext();
			File dir = app.getFilesDir();
			file = new File(dir, uri);
		}
		return (file != null) ? file.length() : 0;
	}
	
	@Override
	public void cleanAllSegments() {
		File dir = null;
		if(useExternalMemory) {
			dir = Environment.getExternalStorageDirectory();
		} else {
			Context app = getApplicationContext();
			dir = app.getFilesDir();
		}
		File[] list = dir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".ts");
			}
		});
		for(int i=0;list != null && i<list.length;i++) {
			boolean retval = list[i].delete();
			if(!retval) {
				Logger.log_error("Failed::: Deleting file with name " + list[i].getName());
			}
		}
	}

	@Override
	public boolean uploadKeyFile(OutputStream outstream, String keyFile, long start, long end) throws IOException {
		boolean retval = false;
		try {
			
			Context app = getApplicationContext();
			
			BufferedInputStream bStream = new BufferedInputStream(app.openFileInput(keyFile));
			byte[] bytes = new byte[4096];
			int len;
			while((len = bStream.read(bytes)) > 0){
			    outstream.write(bytes, 0, len);
			}
			outstream.flush();
			outstream.close();
			bStream.close();
			
			retval = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	@Override
	public long getKeyFileLength(String keyFile) {
		Context app = getApplicationContext();
		File dir = app.getFilesDir();
		File file = new File(dir, keyFile);
		return (file != null) ? file.length() : 0;
	}
	
	@Override
	public void update(final boolean bufferingStarted) {
		
		Logger.log("Buffering " + bufferingStarted + " is End of stream " + eos);
		
		currentBufferingStatus = bufferingStarted;
		
		if(bufferingStarted) {
			startBufferingTimeoutChecker();
		} else {
			stopBufferingTimeoutChecker();
		}
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(prepared == false) {
					prepared = true;
					isInitializing = false;
					int w = 0, h = 0;
					synchronized (this) {
						if(MediaActivity.this.player != null) {
							w = MediaActivity.this.player.getWidth();
							h = MediaActivity.this.player.getHeight();
						}
					}
					Logger.log_error("mp.getVideoWidth() = " + w);
					Logger.log_error("mp.getVideoHeight() = " + h);
					
					// With known video dimensions the window is fitted to them in aspect mode 3;
					// otherwise changeVideoSize uses the same mode without dimensions.
					if(w > 0 && h > 0) {
						initializeDisplay();
						window = VideoWindowInfo.getWindowSize(3,
								DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight(), w,
								h, false);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						lp.setMargins(window.xOffset, window.yOffset, 0, 0);
						baseLayout.setLayoutParams(lp);
						baseLayout.requestLayout();
					} else {
						changeVideoSize(3, false);
					}
					
					// Attaches the controller here too, in case setAudioParams has not done so
					// yet.
					if(MediaActivity.this.controller.getMediaPlayer() == null) {
						MediaActivity.this.controller.setMediaPlayer(MediaActivity.this);
						MediaActivity.this.controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
					}
					// Hides the overlay once playback is ready.
					hideUi();
				}
				
				if(MediaActivity.this.controller != null) {
					MediaActivity.this.controller.updatePausePlay();
				}
				
				if(bufferingStarted) {
					// The stream has ended once the last segment is pushed and a queue is drained, so that
					// no more frames can reach the player.
					if(eos && (audioQueue.isEmpty() || videoQueue.isEmpty())) {
						MediaActivity.this.finish();
					} else {
						progressBar.setVisibility(View.VISIBLE);
					}
				} else {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void notifyLowBuffer() {
		if(playlistManager != null) {
			playlistManager.notifyLowBuffer();
		}
	}
	
	/**
	 * Keeps the overlay up while the user scrolls the program strip during playback, pushing the
	 * hide timer back 10 s on each selection.
	 */
	class VideoProgramGallerySelectedListener extends ProgramGallerySelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			super.onItemSelected(parent, view, position, id);
			// ** Reset the hide timer as long as user hovers the prgm gallery
			if (isPlaying()) {
				handler.removeCallbacks(mHideUiRunnable);
				handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT);
			}
		}

	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.videoContainer:
    	case R.id.icon_channel_layout:
			if (!isUiShowing) {
				showUi();
			}
			else {
				hideUi();
			}
			break;
			
		case R.id.icon_channel: {
			if (prgGalleryAdapter.getCurrentProgram() != null
					&& callingActivity != CALLING_ACTIVITY_DVR) {
				isPaused = false;
				progressBar.setVisibility(View.VISIBLE);
				hideUiAfterChannelChange();
				
				// ** Next stream url request needs to know if it is for old
				// PRG channel.
				prgGalleryAdapter.setCurrentProgram(null);

				stopPlayback();

				getSelectedVideoUrl();
			}
		}
			break;
		}
	}
	
	AlertDialog genericDialog = null;
	/**
	 * Builds an OK dialog that does not close on outside touches; back still cancels it, which
	 * runs the cancel listener.
	 */
	private AlertDialog ErrorAlert(String title, String message,
			DialogInterface.OnClickListener click,
			DialogInterface.OnCancelListener cancel) {
		AlertDialog alt_bld = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.label_ok),
						click).setOnCancelListener(cancel);
		alt_bld = builder.create();
		alt_bld.setCanceledOnTouchOutside(false);
		return alt_bld;
	}

	/**
	 * OK and cancel both lead to the subscription options screen and finish this activity.
	 */
	private void showSubsExpiredDialog() {
		AlertDialog dialog = ErrorAlert(
				getResources().getString(R.string.label_subscribe),
				getResources()
						.getString(R.string.err_msg_renew_expired_subscription),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						Intent intent = new Intent();
						intent.setClass(MediaActivity.this,
								OptionsSummarizedActivity.class);
						startActivity(intent);
						dialog.dismiss();
						MediaActivity.this.finish();
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Intent intent = new Intent();
						intent.setClass(MediaActivity.this,
								OptionsSummarizedActivity.class);
						startActivity(intent);
						dialog.dismiss();
						MediaActivity.this.finish();
					}
				});
		dialog.show();
	}
	
	private void showGenericErrorDialog(String message) {
		// At most one generic error shows at a time, and none once the activity is finishing;
		// dismissing it either way stops playback and finishes.
		if((genericDialog == null || genericDialog.isShowing()==false) && !isFinishing()) {
			genericDialog = ErrorAlert(
					getResources().getString(R.string.label_error),
					message,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int arg1) {
							dialog.dismiss();
							stopPlayback();
							MediaActivity.this.finish();
						}
					}, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							stopPlayback();
							MediaActivity.this.finish();
						}
					});
			genericDialog.show();
		}
	}
	
	/**
	 * Asks the server for the subscription end time; the reply is handled in mcheckSubsValidity.
	 */
	private void checkSubsValidity() {
		Logger.log_info("Checking subscription validity...");
		httpManager = new HttpManager(
				9,
				PUBLIC_SERVER_ADDR,
				mcheckSubsValidity,
				getApplicationContext(),
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");

		httpManager.execute();
	}
	
	private HttpManagerFunction mcheckSubsValidity = new HttpManagerFunction() {

		// Request setters
		@Override
		public int setRequestData(HttpRequestData reqData) {
			// Resets the shared stop flag before attaching it to this request.
			httpStopper.bStop = false;

			((HttpCheckSubsValidityRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpCheckSubsValidityRequestData) reqData).respFormat = "xml";

			showDialog(
					getResources().getString(R.string.msg_please_wait),
					getResources().getString(
							R.string.msg_checking_subs_validity),
					dialogCancelListener);

			reqData.SetStopReference(httpStopper);

			return 0;
		}

		// Response getters
		@Override
		public int getResponseData(HttpResponseData resData) {
			// Stores the new end time and, when the remaining time is at or below the threshold
			// below, stops playback and shows the expired dialog. A non-zero responseCode or
			// status only dismisses the wait dialog.
			if (resData != null) {
				Logger.log_info("User subs validity status " + resData.status);
				dismissDialog();
				if (resData.responseCode == 0
						&& resData.status == 0) {

					long endTime = ((HttpCheckSubsValidityResponseData) resData).epochEndTime;
					PrefUtils.setSubscriptionValidity(getApplicationContext(),
							endTime);

					// Current server time in seconds
					long currentTimeInUTC = DateUtils.currentServerTimeInMillis() / 1000;

					long subsTimeLeft = endTime - currentTimeInUTC;
					// Treat the subscription as expired when little time is left
					if (subsTimeLeft <= 5 * 1000L) {

						Logger.log_info("Subscription Expired...");

						stopPlayback();
						
						showSubsExpiredDialog();
					}
				}
			}

			return 0;
		}

		@Override
		public void onCancelled() {
		}
	};
	
	/**
	 * Requests the live URL for the ChannelData selected in ga; any request still held in
	 * httpManager is cancelled first. With nothing selected, it only logs.
	 */
	private void getSelectedVideoUrl() {
		// Get currently selected channel
		ChannelData currChannelData = (ChannelData) ga.getSelectedItem(); 
		if(currChannelData != null) {
			 
			// Make very sure that we got nothing from previous pending query
			if (httpManager != null) {
				httpManager.cancel();
			}
			Logger.log_info("Getting video url for " + currChannelData.channelName);
			
			httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_VIDEO_URL,
					PUBLIC_SERVER_ADDR,
					mGetVideoUrl,
					getApplicationContext(),
					getResources().getString(R.string.msg_please_wait),
					"Validating user credentials...");

			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Requests the recording URL for the current program; any request still held in httpManager is
	 * cancelled first.
	 */
	private void getStreamUrl() {
		Logger.log_info("Gettin stream url ");
		// Make very sure that we got nothing from previous pending query
		if (httpManager != null) {
			httpManager.cancel();
		}
		
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_STREAM_URL,
				PUBLIC_SERVER_ADDR,
				mGetStreamUrl,
				getApplicationContext(),
				getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");

		httpManager.execute();
	}

	private HttpManagerFunction mGetVideoUrl = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData reqData) {
			httpStopper.bStop = false;

			((HttpGetVideoUrlRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpGetVideoUrlRequestData) reqData).respFormat = "xml";
			((HttpGetVideoUrlRequestData) reqData).channelId = ((ChannelData) ga
					.getSelectedItem()).channelId;
			 
			// If the video is live or PVR recording
			((HttpGetVideoUrlRequestData) reqData).lastChannelId = isLive ? PrefUtils.getLastPlayedChannel(getApplicationContext()) : null;
			PrefUtils.setLastPlayedChannel(getApplicationContext(), (((ChannelData) ga
					.getSelectedItem()).channelId));

			// ** Update current channel data here
			galleryAdapter.setCurrentChannel((ChannelData) ga.getSelectedItem());
			// The program strip must not be empty, as its last index is read without a check.
			prgGalleryAdapter.setCurrentProgram((ProgramData) prgGalleryAdapter.getItem(prgGalleryAdapter
					.getCount() - 1));

			progressBar.setVisibility(View.VISIBLE);
			
			reqData.SetStopReference(httpStopper);

			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resData) {
			if (resData != null) {
				Logger.log_info("video url status " + resData.status);
				progressBar.setVisibility(View.GONE);

				if (resData.responseCode == 0) {
					if (resData.status == 0) {
						hlsUrl = ((HttpGetVideoUrlResponseData) resData).hlsUrl;
						
						if (hlsUrl != null && !hlsUrl.equals("")) {
							Logger.log("URL is " + hlsUrl);
							isLive = true;
							progressBar.setVisibility(View.VISIBLE);
							startPlayback(hlsUrl);
						} else {
							showGenericErrorDialog(getResources().getString(R.string.err_msg_invalid_url));
						}
					} else if (resData.status == 5) {
						showSubsExpiredDialog();
					} else {
						showGenericErrorDialog(((HttpGetVideoUrlResponseData) resData).message);
					}
				} else {
					String connErrStr = HCommonUtils.getErrorString(
							getApplicationContext(), resData.responseCode);
					Logger.log_error("User Authentication error " + resData.responseCode);
					showGenericErrorDialog(connErrStr);
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}
	};

	private HttpManagerFunction mGetStreamUrl = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData reqData) {
			httpStopper.bStop = false;
			// ** This will contain current selected channel
			galleryAdapter.setCurrentChannel((ChannelData) ga.getSelectedItem());
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			// A current program must exist, as its times are read without a check. Example: an end
			// epoch of 7200 s and a duration of 3600 s send a start of 3600 s.
			ProgramData prgData = prgGalleryAdapter.getCurrentProgram();

			((HttpGetStreamUrlRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpGetStreamUrlRequestData) reqData).respFormat = "xml";
			((HttpGetStreamUrlRequestData) reqData).channelId = currChannelData.channelId;

			// If the video is live or PVR recording
			((HttpGetStreamUrlRequestData) reqData).lastChannelId = isLive ? PrefUtils.getLastPlayedChannel(getApplicationContext()) : null;

			// ** Program start time = program end time - program duration.
			((HttpGetStreamUrlRequestData) reqData).programStartTime = (prgData
					.getEndTimeEpoch() - prgData.getDuration());
			((HttpGetStreamUrlRequestData) reqData).programEndTime = prgData
					.getEndTimeEpoch();

			PrefUtils.setLastPlayedChannel(getApplicationContext(),
					((ChannelData) ga.getSelectedItem()).channelId);
			progressBar.setVisibility(View.VISIBLE);
			
			reqData.SetStopReference(httpStopper);

			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resData) {
			if (resData != null) {
				Logger.log_info("video url status " + resData.status);
				progressBar.setVisibility(View.GONE);

				if (resData.responseCode == 0) {
					if (resData.status == 0) {
						hlsUrl = ((HttpGetStreamUrlResponseData) resData).hlsUrl;
						if (hlsUrl != null && !hlsUrl.equals("")) {
							if (hlsUrl != null) {
								Logger.log("URL is " + hlsUrl);
								isLive = false;
								progressBar.setVisibility(View.VISIBLE);
								startPlayback(hlsUrl);
							}
						} else {
							showGenericErrorDialog(getResources().getString(R.string.err_msg_invalid_url));
						}
					} else if (resData.status == 5) {
						showSubsExpiredDialog();
					} else {
						showGenericErrorDialog(((HttpGetStreamUrlResponseData) resData).message);
					}
				} else {
					String errorStr = HCommonUtils.getErrorString(
							getApplicationContext(), resData.responseCode);
					Logger.log_error("get url err " + resData.responseCode);
					showGenericErrorDialog(errorStr);
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}

	};
	
	/**
	 * Starts a request to store the current program; mSaveRecording fills in the program and its
	 * times.
	 */
	private void saveRecording() {
		ChannelData currChannelData = galleryAdapter.getCurrentChannel();
		
		if (currChannelData != null) {
			
			Logger.log_info("Saving rec for " + currChannelData.getChannelName());
			
			httpManager = new HttpManager(
					HDefines.HTTP_REQUEST_SAVE_RECORDING,
					PUBLIC_SERVER_ADDR,
					mSaveRecording,
					getApplicationContext(),
					getResources().getString(R.string.msg_please_wait),
					"Validating user credentials...");

			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Starts a request to record the current program later; mScheduleRecording fills in the
	 * program and its times.
	 */
	private void scheduleRecording() {
		ChannelData currChannelData = galleryAdapter.getCurrentChannel();
		
		if (currChannelData  != null) {
			
			Logger.log_info("Scheduling rec for " + currChannelData.getChannelName());
			
			httpManager = new HttpManager(HDefines.HTTP_REQUEST_SCHEDULE_RECORDING,
					PUBLIC_SERVER_ADDR,
					mScheduleRecording,
					getApplicationContext(),
					getResources().getString(R.string.msg_please_wait),
					"Validating user credentials...");

			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Tells the server that viewing of the current channel has ended; the reply is ignored.
	 */
	private void notifyStreamingStop() {
		
		if (null != galleryAdapter) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();

			if (currChannelData != null) {

				Logger.log_info("Notifing stop for "
						+ currChannelData.getChannelName());

				httpManager = new HttpManager(
						HDefines.HTTP_REQUEST_STOPPED_STREAMING,
						PUBLIC_SERVER_ADDR,
						mNotifyStreamingStop,
						getApplicationContext(),
						getResources().getString(R.string.msg_please_wait),
						"Validating user credentials...");

				httpManager.execute();
			} else {
				Logger.log_error("CRITICAL::: No selected item in gallery....");
			}
		}
	}
	
	/**
	 * Sends one statistics report for the current channel, built by mSendStreamStatistics; the
	 * reply is only logged.
	 */
	private void sendStreamStatistics() {
		
		if (null != galleryAdapter) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			
			if (currChannelData != null) {

				Logger.log_info("Sending stream statistics for "
						+ currChannelData.getChannelName());

				httpManager = new HttpManager(HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS,
						PUBLIC_SERVER_ADDR,
						mSendStreamStatistics,
						getApplicationContext(),
						getResources().getString(R.string.msg_please_wait),
						"Validating user credentials...");

				httpManager.execute();
			} else {
				Logger.log_error("CRITICAL::: No selected item in gallery....");
			}
		}
	}

	private HttpManagerFunction mScheduleRecording = new HttpManagerFunction() {

		@Override
		public int setRequestData(HttpRequestData reqData) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();

			// The last program data in program gallery will be the correct one
			if (currEventData == null)
				currEventData = (ProgramData) prgGalleryAdapter
						.getItem(prgGalleryAdapter
								.getCount() - 1);

			httpStopper.bStop = false;
			((HttpScheduleRecordingRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpScheduleRecordingRequestData) reqData).respFormat = "xml";
			((HttpScheduleRecordingRequestData) reqData).channelId = currChannelData.channelId;
			((HttpScheduleRecordingRequestData) reqData).programStartTime = (currEventData
					.getEndTimeEpoch() - currEventData.getDuration());
			((HttpScheduleRecordingRequestData) reqData).programEndTime = currEventData
					.getEndTimeEpoch();

			showDialog(
					getResources().getString(R.string.msg_please_wait),
					getResources().getString(
							R.string.msg_scheduling_recording),
					dialogCancelListener);

			reqData.SetStopReference(httpStopper);

			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resData) {
			if (resData != null) {
				Logger.log_info("Schedule rec status " + resData.status);
				dismissDialog();
				if (resData.responseCode == 0) {
					if (resData.status == HDefines.STATUS_SUCCESS) {
						String succStr = getResources().getString(
								R.string.msg_rec_saved_successfully);
						Toast.makeText(getApplicationContext(), succStr,
								Toast.LENGTH_SHORT).show();
					} else if (resData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						String errStr = getResources().getString(
								R.string.err_msg_session_expired);
						Toast.makeText(getApplicationContext(), errStr,
								Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(),
								null);
					} else {
						String errStr = ((HttpScheduleRecordingResponseData) resData).msg;
						Toast.makeText(getApplicationContext(), errStr,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String errStr = HCommonUtils.getErrorString(
							getApplicationContext(), resData.responseCode);
					Logger.log_error("Sch save err " + resData.responseCode);
					Toast.makeText(getApplicationContext(), errStr,
							Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}

	};
	
	private HttpManagerFunction mNotifyStreamingStop = new HttpManagerFunction() {
		
		@Override
		public void onCancelled() {
			
		}
		
		// Carries only the token, format and channel id; a current channel must exist.
		@Override
		public int setRequestData(HttpRequestData requestData) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();

			// The last program data in program gallery will be the correct one
			if (currEventData == null)
				currEventData = (ProgramData) prgGalleryAdapter.getItem(prgGalleryAdapter
								.getCount() - 1);

			httpStopper.bStop = false;
			((HttpStoppedStreamingRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpStoppedStreamingRequestData) requestData).respFormat = "xml";
			((HttpStoppedStreamingRequestData) requestData).channelId = currChannelData.channelId;
			
			requestData.SetStopReference(httpStopper);

			return 0;
		}
		
		@Override
		public int getResponseData(HttpResponseData responseData) {
			return 0;
		}
	};
	
	private HttpManagerFunction mSendStreamStatistics = new HttpManagerFunction() {
		
		@Override
		public void onCancelled() {
			
		}
		
		@Override
		public int getResponseData(HttpResponseData responseData) {
			
			if (responseData != null) {
				Logger.log_info("Send stream statistics status " + responseData.status);
			}
			
			return 0;
		}
		
		@Override
		public int setRequestData(HttpRequestData requestData) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();
			long startTime = 0;
			long endTime = 0;

			if (currEventData != null && !isLive) {
				startTime = currEventData.getEndTimeEpoch() - currEventData.getDuration();
				endTime = currEventData.getEndTimeEpoch();
			}
			
			httpStopper.bStop = false;
			((HttpSendStreamStatisticsRequestData) requestData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpSendStreamStatisticsRequestData) requestData).channelId = currChannelData.channelId;
			((HttpSendStreamStatisticsRequestData) requestData).isLive = isLive;
			((HttpSendStreamStatisticsRequestData) requestData).startTime = startTime;
			((HttpSendStreamStatisticsRequestData) requestData).endTime = endTime;
			((HttpSendStreamStatisticsRequestData) requestData).count = statisticsSentCount;
			
			requestData.SetStopReference(httpStopper);

			return 0;
		}
	};

	private HttpManagerFunction mSaveRecording = new HttpManagerFunction() {

		// Same fallback and outcome handling as scheduling, but for a program that has already
		// ended.
		@Override
		public int setRequestData(HttpRequestData reqData) {
			ChannelData currChannelData = galleryAdapter.getCurrentChannel();
			ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();

			// The last program data in program gallery will be the correct one
			if (currEventData == null)
				currEventData = (ProgramData) prgGalleryAdapter
						.getItem(prgGalleryAdapter
								.getCount() - 1);

			httpStopper.bStop = false;
			((HttpSaveRecordingRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpSaveRecordingRequestData) reqData).respFormat = "xml";
			((HttpSaveRecordingRequestData) reqData).channelId = currChannelData.channelId;
			((HttpSaveRecordingRequestData) reqData).programStartTime = (currEventData
					.getEndTimeEpoch() - currEventData.getDuration());
			((HttpSaveRecordingRequestData) reqData).programEndTime = currEventData
					.getEndTimeEpoch();

			showDialog(
					getResources().getString(R.string.msg_please_wait),
					getResources().getString(
							R.string.msg_saving_recording),
					dialogCancelListener);

			reqData.SetStopReference(httpStopper);

			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData resData) {
			if (resData != null) {
				Logger.log_info("Save rec status " + resData.status);
				dismissDialog();
				if (resData.responseCode == 0) {
					if (resData.status == HDefines.STATUS_SUCCESS) {
						String succStr = getResources().getString(
								R.string.msg_rec_saved_successfully);
						Toast.makeText(getApplicationContext(), succStr,
								Toast.LENGTH_SHORT).show();
					} else if (resData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						String errStr = getResources().getString(
								R.string.err_msg_session_expired);
						Toast.makeText(getApplicationContext(), errStr,
								Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(),
								null);
					} else {
						String errStr = ((HttpSaveRecordingResponseData) resData).msg;
						Toast.makeText(getApplicationContext(), errStr,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					String errStr = HCommonUtils.getErrorString(
							getApplicationContext(), resData.responseCode);
					Logger.log_error("Rec save err " + resData.responseCode);
					Toast.makeText(getApplicationContext(), errStr,
							Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}

		@Override
		public void onCancelled() {
		}

	};

	/**
	 * Does nothing, so cancelling the wait dialog just dismisses it while the request carries on.
	 */
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// ** Don't do anything.
		}
	};

	/**
	 * Reuses one ProgressDialog: the title and text are replaced, and show() is called only when
	 * it is not already visible, so several requests share one dialog.
	 */
	public void showDialog(String Title, String Text,
			DialogInterface.OnCancelListener dialogCancelListener) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (dialogCancelListener != null) {
			progressDialog.setOnCancelListener(dialogCancelListener);
		}
		progressDialog.setTitle(Title);
		progressDialog.setMessage(Text);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Dropping the reference makes the next showDialog build a fresh dialog.
	 */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		progressDialog = null;
	}
	
	/**
	 * Only a network failure is reported, on the UI thread; other server errors are ignored.
	 */
	@Override
	public void onServerError(int error) {
		switch(error) {
		case HLSServer.SERVER_ERROR_NETWORK_FAILURE:
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showGenericErrorDialog(getResources().getString(R.string.err_msg_cant_play_video_io_error));
				}
			});
			break;
		default:
			break;
		}
	}
	
	/**
	 * Debug switch read by every dump method; with ENABLE_DUMP_MODE false they do nothing.
	 */
	protected boolean dumpMode() {
		return ENABLE_DUMP_MODE;
	}
	
	private boolean ENABLE_DUMP_MODE = false;
	
    private FileOutputStream m2tsStream = null;
    private DataOutputStream videoStream = null;
    private FileOutputStream audioStream = null;
    private byte[] temp = null;
    
    /**
     * Opens the three dump files and the 4 KiB scratch buffer used by dumpData.
     */
    public void startDumping() {
    	if(dumpMode()) {
	    	try {
	    		m2tsStream = new FileOutputStream("/sdcard/m2tsDump.ts");
	    		audioStream = new FileOutputStream("/sdcard/rawAudio.bin");
	    		videoStream = new DataOutputStream(new FileOutputStream("/sdcard/rawVideo.h264"));
	    		temp = new byte[4096];
	    	} catch(Exception e) {
	    		Logger.log_exception(e);
	    	}
    	}
    }
    
    /**
     * Copies whole 188-byte transport packets without consuming them, since mark and reset leave
     * the stream where it was. Example: 1000 available bytes give 1000 - 1000 % 188 = 940 bytes,
     * five packets.
     */
    public void dumpData(DataInputStream stream) {
    	if(dumpMode()) {
    		try {
    			if(m2tsStream != null) {
    				int size = stream.available();
    				size = size - (size%188);
    				stream.mark(size);
    				size = stream.read(temp, 0, size);
    				m2tsStream.write(temp, 0, size);
    				stream.reset();
    			}
    		} catch(Exception e) {
    			Logger.log_exception(e);
    		}
		}
    }
    
    /**
     * Appends the frame's payload to the audio or the video dump file, by frame type.
     */
    public void dumpRawStream(InputFrame frame) {
    	if(dumpMode()) {
	    	try {
	    		if(frame.isAudioFrame()) {
	    			if(audioStream != null) {
	    				audioStream.write(frame.inp_frame, frame.offset, frame.size);
	    			}
	    		} else {
	    			if(videoStream != null) {
	    				videoStream.write(frame.inp_frame, frame.offset, frame.size);
	    			}
	    		}
	    	} catch(Exception e) {
	    		Logger.log_exception(e);
	    	}
    	}
    }
    
    /**
     * Each stream is closed on its own, so one failure does not leave the others open.
     */
    public void stopDumping() {
    	if(dumpMode()) {
	    	try {
	    		if(m2tsStream != null) {
	    			m2tsStream.close();
	    			m2tsStream = null;
	    		}
	    	} catch(Exception e) {
	    		Logger.log_exception(e);
	    	}
	    	try {
	    		if(audioStream != null) {
	    			audioStream.close();
	    			audioStream = null;
	    		}
	    	} catch(Exception e) {
	    		Logger.log_exception(e);
	    	}
	    	try {
	    		if(videoStream != null) {
	    			videoStream.close();
	    			videoStream = null;
	    		}
	    	} catch(Exception e) {
	    		Logger.log_exception(e);
	    	}
    	}
    }

	/**
	 * The player takes the holder's surface when it is built in setAudioParams or start.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.log("surfaceCreated");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.log("surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.log("surfaceDestroyed");
	}

	/**
	 * Checks the stored expiry every minute; once it has passed, it asks the server through
	 * checkSubsValidity and does not re-post itself.
	 */
	private Runnable expiryChecker = new Runnable() {
		public void run() {
			if (checkSubsExpiry()) {
				checkSubsValidity();
			} else {
				handler.removeCallbacks(expiryChecker);
				handler.postDelayed(expiryChecker, 60 * 1000);
			}
		}
	};

	/**
	 * Stored validity is in seconds and server time in milliseconds. Example: a stored 5000
	 * becomes 5000000 ms, so a server time of 5000000 or later counts as expired.
	 */
	private boolean checkSubsExpiry() {

		// Convert Expiry to milli seconds
		long expiry = PrefUtils.getSubscriptionValidity(getApplicationContext()) * 1000L;
		long current = DateUtils.currentServerTimeInMillis();

		if (current >= expiry) {
			Logger.log_error("Cur " + current + " Exp " + expiry);
		}

		return (current >= expiry);
	}

	@Override
	public void start() {
		
		if(isPaused) {
    		isPaused = false;
    		isInitializing = true;
			
			if(baseLayout.getChildAt(0) != surfaceView) {
				baseLayout.addView(surfaceView, 0);
			}
			
			if(player == null) {
				synchronized (this) {
					audioTimestampDiff = (AudioRenderer.AUDIO_FRAME_DURATION * 90000)/samplingRate;
					discontinuity = 0;
					lastAudioTimestamp = -1;
					lastAud = -1;
					
					Logger.log("Init player.." + searchBestSync + "/" + waitForKeyFrame);
					if(player == null) {
						player = new Player(MediaActivity.this, MediaActivity.this.samplingRate,
								MediaActivity.this.channelCount, surfaceView.getHolder()
								.getSurface(), true);
					}
				}
				synchronized (thread) {
					thread.notifyAll();
				}
			}
			
			progressBar.setVisibility(View.VISIBLE);
		}
		
		synchronized (this) {
			player.play();
		}
	}

	@Override
	public void pause() {
		synchronized (this) {
			player.pause();
		}
	}

	@Override
	public int getDuration() {
		int totalDuration = 0;
		try {
			totalDuration = (int) playlistManager.getTotalDuration();
		} catch (Exception e) {
		}

		return totalDuration;
	}

	@Override
	public int getCurrentPosition() {

		int retval = -1;
		long audTs = 0;
	    
		try {
			
			synchronized (this) {
				audTs = player.getLastQueuedAudioTimestamp();
			}
			
			if(baseTimestamp >= 0 && audTs > 0) {
				
				int offset = (int) ((audTs-baseTimestamp)/90);
				retval = (int) playlistManager.getFirstSegmentOffsetDuration() + offset;
				
	            if (isLive) {
	                // Enable the live button only when more than a minute behind the live edge
	                if (playlistManager.getTotalDuration() - (long) retval > 60 * 1000) {
	                    controller.setControlButtonsEnabled(true, true, true, true);
	                } else {
	                    controller.setControlButtonsEnabled(true, true, true, false);
	                }
	            }
	        }

		} catch (Exception ex) {
		}
		return retval;
	}
	
	@Override
	public void seekTo(final int percent) {
		
		seekStarted = true;
		keyFrameFound = false;
		eos = false;
		
		try {
			if (playlistManager != null) {
				Logger.log("Seeking.." + percent);
				keyFrameFound = false;
				seekType = playlistManager.seek(percent)?SEEK_TYPE_FORWARD:SEEK_TYPE_BACKWARD;
				synchronized (thread) {
					clean(true, true);
					firstFrameDump = false;
					baseTimestamp = -1;
					isInitializing = false;
					waitForKeyFrame = true;
					searchBestSync = true;
					if(sps != null) {
						sps.free();
						sps = null;
					}
					if(pps != null) {
						pps.free();
						pps = null;
					}
					thread.notifyAll();
				}
				// The player is told to play and then flushed, so frames queued before the seek
				// are discarded.
				synchronized (this) {
					if(player != null) {
						player.play();
						player.flush();
					}
				}
				progressBar.setVisibility(View.VISIBLE);
				
				showUi();
			}
		} catch (Exception e) {
			Logger.log_error("Exc seek " + e.getMessage());
		}
	}

	@Override
	public boolean isPlaying() {
		boolean isPlaying = false;
		if(isPaused) {
			isPlaying =  false;
		} else {
			try {
				synchronized (this) {
					if(player != null) {
						isPlaying = (!seekStarted && player.isPlaying());		
					}
				}
			} catch (Exception e) {
			}
		}
		return (isPlaying || isInitializing);
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
	}

	@Override
	public void progressChanged(int progress) {
		showUi();
	}
	
	/**
	 * Acts only on a click on the program already selected: it makes that program current, stops
	 * playback, then plays it as a recording if it has ended and asks for the live URL otherwise.
	 */
	private AdapterView.OnItemClickListener programItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ProgramData selectedProgramData = (ProgramData) prgGallery.getSelectedItem();
			if (((Adapter) parent.getAdapter()).getItem(position) == selectedProgramData) {
				isPaused = false;
				progressBar.setVisibility(View.VISIBLE);
				hideUiAfterChannelChange();
				prgGalleryAdapter.setCurrentProgram(selectedProgramData);
				stopPlayback();
				if (selectedProgramData != null) {
					// Finished programs are played as recordings, others from live
					if (selectedProgramData.endTimeEpoch < (DateUtils.currentServerTimeInMillis() / 1000)) {
						getStreamUrl();
					} else {
						getSelectedVideoUrl();
					}
				}
			}
		}
	};
	
	/**
	 * Stops playback, reports the stop if live, and opens the EPG screen with the channel list
	 * above any earlier copy before finishing.
	 */
	private View.OnClickListener mGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopPlayback();
            if (isLive) {
                notifyStreamingStop();
            }
            Intent intent = new Intent();
			intent.putExtra("channel_list", channelList);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(MediaActivity.this, BulkEPG.class);
			startActivity(intent);
            MediaActivity.this.finish();
        }
    };

     /**
      * Shows the current program's details in a dialog and does nothing unless both a current
      * channel and a current program exist.
      */
     private View.OnClickListener mInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChannelData currentChannelData = galleryAdapter.getCurrentChannel();
            ProgramData currentEventData = prgGalleryAdapter.getCurrentProgram();
            if (currentChannelData == null || currentEventData == null ) {
                return;
            }
            
            final Dialog dialog = new Dialog(MediaActivity.this);
            dialog.setContentView(R.layout.show_info_detail);
            dialog.setTitle(getResources().getString(R.string.label_program_details));
            
            // Hide buttons
            Button record_button = (Button)dialog.findViewById(R.id.record_button);
			record_button.setVisibility(View.GONE);
			Button second_button = (Button)dialog.findViewById(R.id.second_button);
			second_button.setVisibility(View.GONE);
			
			// Set contents
			TextView title = (TextView) dialog.findViewById(R.id.title);
	        TextView channelName = (TextView) dialog.findViewById(R.id.channel_name);
	        TextView timeOfShow = (TextView) dialog.findViewById(R.id.timeofshow);
	        TextView duration = (TextView) dialog.findViewById(R.id.duration);
	        TextView summary = (TextView) dialog.findViewById(R.id.summary);
	        summary.setVisibility(View.GONE);
	        TextView description = (TextView) dialog.findViewById(R.id.description);
	        TextView rating = (TextView) dialog.findViewById(R.id.ratingBar); rating.setVisibility(View.GONE);
	        TextView genre = (TextView) dialog.findViewById(R.id.genre);
	        TextView profile = (TextView) dialog.findViewById(R.id.profile); profile.setVisibility(View.GONE);
	        
	        channelName.setText(currentChannelData.getChannelName());
	        // Program name and description are rendered from HTML.
	        title.setText(Html.fromHtml(currentEventData.getProgramName()));
	        String programDateStr = currentEventData.getProgramDate();
	        String programTimeStr = currentEventData.getProgramTime();
	        try {
	        	Calendar gmtTime =  DateUtils.convertToLocalCal(programDateStr + " " + programTimeStr, DateUtils.epgOffsetFromGMTInMin);
	        	timeOfShow.setText(DateUtils.convertToCustomDatetime(gmtTime));
	        } catch (ParseException pe) {
	        	timeOfShow.setText(programDateStr + " " + programTimeStr + " GMT");
	        }
	        duration.setText("" + DateUtils.convertSecondsToDuration(currentEventData.getDuration()));
	        logoUtils.setChannelLogoImage(dialog.findViewById(R.id.channel_icon),
					 currentChannelData, getApplicationContext());
	        description.setText(Html.fromHtml(currentEventData.getProgramDesc()));
	        
    	    if (currentEventData.getGenre() != null) {
                genre.setText(getString(R.string.show_genre, currentEventData.getGenre()));
            }
	        
	        dialog.show();
	        
	        Window window = dialog.getWindow();
	        Drawable drw = getResources().getDrawable(android.R.color.black);
	        // An alpha of 100 out of 255 gives a mostly see-through black backdrop.
	        drw.setAlpha(100);
	        window.setBackgroundDrawable(drw);
	        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
	        
           hideUi();
        }
    };

    /**
     * Programs that have ended by server time are saved as recordings; current or future ones are
     * scheduled.
     */
    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChannelData currChannelData = galleryAdapter.getCurrentChannel();
            ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();

            // The last program data in program gallery will be the correct one
            if (currEventData == null) {
                currEventData = (ProgramData) prgGalleryAdapter
                	.getItem(prgGalleryAdapter.getCount() - 1);
            }

            // With the epoch value of the program data, 
    		// decide whether to save the recording now or schedule it
            if (currChannelData != null && currEventData != null) {
                if (currEventData.endTimeEpoch < (DateUtils.currentServerTimeInMillis() / 1000)) {
                    saveRecording();
                } else {
                    scheduleRecording();
                }
            }
        }
    };
    
    /**
     * While live it seeks to 100 percent; on a recording it drops the current program and switches
     * to the channel's live URL.
     */
    private View.OnClickListener mLiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isPaused = false;
            if (isLive) {
                seekTo(100);
            } else {
                prgGalleryAdapter.setCurrentProgram(null);
                stopPlayback();
                getSelectedVideoUrl();
            }
        }
    };

	private boolean keyFrameFound = false;
	
}
