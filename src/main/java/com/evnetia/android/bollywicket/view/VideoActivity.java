/*
 * Plays a channel's live stream or a finished program's recording. It first fetches a stream URL
 * over HTTP, then builds a PlayListManager and HLSServer for it, and points a VideoView at the
 * server's loopback playlist. The server stores and serves segment files through this activity's
 * segment callbacks. Channel and program galleries and a controller view form an overlay that
 * opens and closes on timers. One Handler runs those timers plus the buffering, statistics and
 * subscription-expiry checks. Lifecycle callbacks, MediaPlayer listeners and the controller
 * interface share the flags isPaused, isInitializing, restartedPlaybackForSeek and seekStarted.
 * stopPlayback must run before a new URL request so the old player and server are torn down.
 */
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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.compilation.CompilationFlags;
import com.evnetia.android.bollywicket.data.ProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.data.ProgramDataReceiver;
import com.evnetia.android.bollywicket.hls.HLSServer;
import com.evnetia.android.bollywicket.hls.PlayListManager;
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
import com.evnetia.sdk.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Vector;

/**
 * Acts as the MediaPlayer listener, the controller's MediaPlayerControl, the provider's data
 * receiver and the HLS server's callback, all at once. The server and player therefore both report
 * back into this one object, and every piece of state they touch lives in its fields.
 */
public class VideoActivity extends GalleryActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnCompletionListener,  MediaPlayer.OnBufferingUpdateListener,MediaPlayer.OnInfoListener,
        MediaPlayer.OnVideoSizeChangedListener, VideoControllerView.MediaPlayerControl, View.OnClickListener,
        AdapterView.OnItemClickListener, ProgramDataReceiver, UICallback, HLSServer.ServerCallback {
    /**
     * Values of the "calling_activity" intent extra, which defaults to the EPG value. onCreate
     * uses them to set isLive, onPrepared uses them to choose which controller buttons are
     * enabled, and channel or program clicks are ignored for the DVR caller.
     */
    public static final int CALLING_ACTIVITY_MAIN = 0;
    public static final int CALLING_ACTIVITY_EPG = 1;
    public static final int CALLING_ACTIVITY_DVR = 2;


    /**
     * Overlay holding both galleries. showUi sets it VISIBLE and hideUi sets it GONE. receiveData
     * refreshes the program gallery only while it is VISIBLE, so provider data that arrives while
     * the overlay is hidden is dropped.
     */
    private LinearLayout epgGallery=null;
    /**
     * Target video size and offsets from VideoWindowInfo. It stays null until changeVideoSize or
     * onPrepared sets it. The VideoView's onMeasure uses it only when both width and height are
     * positive.
     */
    private VideoWindowInfo window=null;

    // UI runnable handling
    private boolean isUiShowing=false;
    /**
     * The only handler for every delayed task in this activity. Callers run removeCallbacks before
     * postDelayed, so at most one copy of each runnable stays pending and re-posting restarts its
     * timer.
     */
    private Handler handler=new Handler();
    private static final int UI_SHOW_TIMEOUT=10000; // 10sec
    /**
     * Shorter hide delay used after a channel or program is clicked. It replaces the 10 second
     * timer, so the overlay closes half a second after the switch.
     */
    private static final int UI_SHOW_TIMEOUT_AFTER_TOUCH=500;
    /**
     * Debounce for program fetching. Each new channel selection cancels the pending fetch and
     * starts a new 1 second wait, so only a selection that holds for a full second reaches the
     * provider.
     */
    private static final int GET_PROGRAMS_DELAY=1000; // 1sec

    // Network
    private static final String BASE_URL="https://api.streaming.example";
    /**
     * The most recent request. getSelectedVideoUrl, getStreamUrl and stopPlayback cancel it, but
     * the recording, stop-notification and statistics senders replace it without cancelling.
     */
    private HttpManager httpManager=null;
    private ChannelList channelList=null;

    // Provider
    private ProgramDataProvider provider;

    // handle navigation bar
    private int mLastSystemUiVis=0;
    /**
     * Set once in onCreate. When false, showSystemUi changes nothing, so devices without a
     * navigation bar keep their default system UI.
     */
    private boolean hasNavBar=false;
    private int rootWidth = -1;
    private int rootHeight = -1;

    /**
     * Built in onCreate with custom measuring. onPause removes it from baseLayout. Every reload
     * re-adds it at index 0 before setting the URI, and getChildAt(0)==video is how the code tells
     * that it is attached.
     */
    private VideoView video;
    private RelativeLayout baseLayout;

    /**
     * Starts as the "video_url" intent extra. Each successful URL response replaces it, and
     * restartOnBuf replays whatever value it holds.
     */
    private String hlsUrl;
	/**
	 * Channel id of the last gallery selection, not of the channel that is playing. Both the
	 * delayed program fetch and showUi read it.
	 */
	private String currChannelId;

	// Player components and properties.
	private MediaPlayer mp;
    private VideoControllerView controller;
    /**
     * Decides whether Back finishes directly and notifies the server, whether completion finishes
     * the activity, and which buttons are enabled. It also decides whether statistics carry
     * program times. It is set to true by the live URL response and false by the recording URL
     * response.
     */
    boolean isLive=false;
    /**
     * Set by onError and cleared by startPlayback(String). It stops onCompletion from finishing a
     * non-live playback that ended because of an error.
     */
    private boolean errorInPlayback=false;

    // Activity that started the player
    private int callingActivity;

	private HLSServer hlsServer;
	private PlayListManager playlistManager;
	/**
	 * Stop flag shared by every request. Each setRequestData clears bStop before attaching it.
	 */
	private HttpStopObject httpStopper;
    private ProgressBar progressBar;

    // Hide UI after pre-specified interval on screen
    private Runnable mHideUiRunnable=new Runnable() {

        @Override
        public void run() {
            hideUi();
        }
    };

    private RelativeLayout videoRoot;

    // get programs after 1 sec of stable channel focus
    private Runnable mGetProgramsRunnable = new Runnable() {

        public void run() {
            getProgramData(currChannelId);
        }
    };

    private ProgressDialog progressDialog;

    private int videoPosition;

    /**
     * Polls every 200 ms after onPrepared posts it, and hides the progress bar once the position
     * moves away from videoPosition or playback is not reported as playing. For example, with
     * videoPosition 0, a reading of 0 while playing re-posts the poll, and a reading of 350 hides
     * the bar.
     */
    private Runnable mHideProgressRunnable=new Runnable() {

        @Override
        public void run() {
            // Removing itself first keeps a single pending copy even if onPrepared posted it more
            // than once.
            handler.removeCallbacks(this);
            try {
                int position = 0;
                if (mp != null) {
                    position = mp.getCurrentPosition();
                }
                if (videoPosition != position || !isPlaying()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    videoPosition = position;
                    handler.postDelayed(this, 200);
                }
            } catch (Exception e) {
                Log.d("MP", e.getMessage(), e);
            }
        }
    };

    /**
     * Position at the last statistics send. It is -1 until the first send and reset by
     * stopStreamStatisticsSender.
     */
    private int lastPlaybackTimeWhenStatisticsWasSent = -1;
    private int statisticsSentCount = 0;
    /**
     * Runs 1 second after playback starts and then every 60 seconds. It sends statistics only when
     * the position changed since the last send, so a stalled or failed player sends nothing. For
     * example, if the last send was at -1 and getCurrentPosition also returns -1 because no player
     * exists, the difference is 0 and nothing is sent.
     */
    private Runnable streamStatisticsSender = new Runnable() {
        public void run() {
            int currentPlaybackTime = getCurrentPosition();

            if (currentPlaybackTime - lastPlaybackTimeWhenStatisticsWasSent != 0) {
                // The count goes up before the request is built, so mSendStreamStatistics reads 1
                // on the first report.
                ++statisticsSentCount;
                // We have at least one playback time diff
                sendStreamStatistics();
                lastPlaybackTimeWhenStatisticsWasSent = currentPlaybackTime;
            }

            // Post the next request
            handler.removeCallbacks(streamStatisticsSender);
            handler.postDelayed(streamStatisticsSender, 60 * 1000);
        }
    };

    private int lastPosition = -1;
    /**
     * Every 400 ms while the player exists and isPlaying is true, it shows the progress bar if the
     * position did not move since the last tick and hides it otherwise. Because isPlaying also
     * returns true during initialization, the bar appears while a stream is still loading.
     */
    private Runnable bufferingChecker = new Runnable() {

        public void run() {
            if (mp != null && isPlaying()) {
                if (lastPosition != getCurrentPosition()) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                lastPosition = getCurrentPosition();
            }
            handler.removeCallbacks(bufferingChecker);
            handler.postDelayed(bufferingChecker, 400);
        }
    };
    private void startStreamStatisticsSender() {
        handler.removeCallbacks(streamStatisticsSender);
        handler.postDelayed(streamStatisticsSender, 1000);
    }

    /**
     * Resetting both counters makes the next playback session start counting and comparing from
     * scratch.
     */
    private void stopStreamStatisticsSender() {
        lastPlaybackTimeWhenStatisticsWasSent = -1;
        statisticsSentCount = 0;
        handler.removeCallbacks(streamStatisticsSender);
    }
    private void startBufferingChecker() {
        handler.removeCallbacks(bufferingChecker);
        handler.postDelayed(bufferingChecker, 1000);
    }
    /**
     * Set in onPause and cleared by user actions that start new playback. While it is true, the
     * startPlayback callback skips loading the URI, isPlaying reports false unless initializing,
     * and start() reloads the local playlist instead of calling the player.
     */
    private boolean isPaused=false;
    /**
     * True between a seek restart and the next reload. While set, onPause does not reset segment
     * buffering and onPrepared leaves the overlay showing.
     */
    private boolean restartedPlaybackForSeek=false;

    private Runnable mVideoRestartRunnable =new Runnable() {

        @Override
        public void run() {
            restartedPlaybackForSeek=false;
            isInitializing=true;
            isPaused=false;
            lastCurrentPos=0;
            // Re-attaches the video view at index 0 only if onPause removed it. Adding it a second
            // time would throw, because a view can have only one parent.
            if(baseLayout.getChildAt(0)!=video)
                baseLayout.addView(video,0);
            // Loads the playlist served by HLSServer on the loopback interface at its static port.
            // It does not load hlsUrl directly.
            video.setVideoURI(Uri.parse("http://localhost:"+HLSServer.serverPort+"/prog_index.m3u8"));
        }
    };

    /**
     * Resetting lastPosition to 0 makes the first tick after a restart compare against 0.
     */
    private void stopBufferingChecker() {
        handler.removeCallbacks(bufferingChecker);
        lastPosition = 0;
    }
    /**
     * Measures the visible rectangle of videoContainer and passes its size to DisplayHWSwapper.
     * For example, a rectangle from (0,0) to (1280,720) initializes it with 1280 by 720.
     */
    private void initializeDisplay() {
        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.videoContainer);

        Rect rect = new Rect();
        mainView.getGlobalVisibleRect(rect);

        DisplayHWSwapper.initialize(rect.right - rect.left, rect.bottom - rect.top);
	}

    /**
     * Passes a video size of 0 by 0, so VideoWindowInfo sizes from the display alone. The
     * resulting offsets become top and left margins that shift baseLayout.
     */
    @SuppressWarnings("deprecation")
    private void changeVideoSize(int whichAspect, boolean zoom) {
        initializeDisplay();

        window = VideoWindowInfo.getWindowSize(whichAspect, DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight(), 0 , 0, zoom);
        RelativeLayout.LayoutParams linp=new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        linp.setMargins(window.xOffset,window.yOffset,0,0);
        baseLayout.setLayoutParams(linp);
        baseLayout.requestLayout();
    }

	/**
	 * Order matters here. The window feature and attributes are set before setContentView, because
	 * Android rejects requestWindowFeature after content is set. Galleries are filled before
	 * isLive is derived, and all listeners and the video view are in place before the URL request
	 * starts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // hide title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen, match-parent window of type TYPE_SYSTEM_ALERT with a translucent pixel
        // format, applied to this activity's own window.
        WindowManager.LayoutParams mOverLayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_FULLSCREEN,PixelFormat.TRANSLUCENT);
        getWindow().setAttributes(mOverLayParams);

        setContentView(R.layout.video);
        initializeGallery();
		httpStopper = new HttpStopObject();

		hlsUrl = getIntent().getStringExtra("video_url");

        // Initialize channel id if passed from main ativity
        String channelId = getIntent().getStringExtra("channel_id");
        // Storing the passed channel as last played lets hideUi restore its selection and lets
        // mGetVideoUrl report it as lastChannelId.
        if(channelId!=null)
            PrefUtils.setLastPlayedChannel(getApplicationContext(), channelId);

        provider=ProgramDataProviderHolder.getProvider();

        if(provider==null){
            Logger.log_error("Provider is must...");
        }
		// If the list is missing, only an error is logged. hideUi checks channelList for null
		// before it uses it.
		channelList = (ChannelList) getIntent().getSerializableExtra("channel_list");
        if(channelList!=null){
            updateGallery(channelList.channelList);
        }
        else{
            Logger.log_error("CRITICAL:: channel list cannt be null...");
        }

        ProgramData currentProgram=SelectedDataHolder.getInstance().getSelectedEventData();

        // A null current program means live playback of the channel. receiveData and the live
        // paths set it back to null.
        prgGalleryAdapter.setCurrentProgram(currentProgram);
        callingActivity = getIntent().
                getIntExtra("calling_activity", CALLING_ACTIVITY_EPG);
        // The calling activity decides isLive. DVR is never live, the main activity is always
        // live, and EPG is live only when no program was selected or the selected one is airing
        // now.
        if(callingActivity==CALLING_ACTIVITY_DVR) {
            // From DVR Activity
            isLive=false;
        }
        else if(callingActivity==CALLING_ACTIVITY_EPG){
            // Check if program is currently being played
            if(currentProgram!=null){
                try {
                    String eventDate=currentProgram.getProgramDate();
                    String eventTime=currentProgram.getProgramTime();
                    // Live means start is at or before the current time and the current time is
                    // before the end. For example, start at 20:00 with duration 1800 seconds gives
                    // an end of 20:30, so a current time of 20:10 counts as live. A parse failure
                    // leaves isLive false.
                    Calendar cal=DateUtils.convertToLocalCal(eventDate + " " + eventTime,DateUtils.epgOffsetFromGMTInMin);
                    long eventStartTimeInMillis=cal.getTimeInMillis();
                    long eventDurationInMillis=(currentProgram.getDuration())*1000L;
                    long currentTimeInMillis=System.currentTimeMillis()+DateUtils.epgOffsetFromGMTInMin;
                    long eventEndTimeInMillis=eventStartTimeInMillis + eventDurationInMillis;
                    if(eventStartTimeInMillis<=currentTimeInMillis && currentTimeInMillis<eventEndTimeInMillis)
                        isLive=true;
                    else
                        isLive=false;
                } catch (Exception e) {
                }
            }
            else{
                isLive=true;
            }
        }
        else{
            // From main activity
            isLive=true;
        }

        progressBar=(ProgressBar)findViewById(R.id.video_progress);
        ga.setOnItemClickListener(this);
        findViewById(R.id.icon_channel_layout).setOnClickListener(this);
        videoRoot = (RelativeLayout) findViewById(R.id.videoContainer);
        videoRoot.setOnClickListener(this);
        // The listener XORs the old and new visibility to find flags that changed. If the
        // hide-navigation flag changed and is now clear, the user revealed the bars, and the
        // overlay opens. For example, going from HIDE_NAVIGATION|FULLSCREEN to 0 triggers showUi.
        if (Build.VERSION.SDK_INT >= 14) {
            videoRoot.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    int diff = mLastSystemUiVis ^ visibility;
                    mLastSystemUiVis = visibility;
                    if ((diff&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        // User brought up the navigation bar by tapping somewhere on the screen
                        showUi();
                    }
                }
            });
        }

        // check if navigation bar is present or not
        if(Build.VERSION.SDK_INT >= 14) {
            // A device without a permanent menu key is treated as having an on-screen navigation
            // bar.
            if (!ViewConfiguration.get(getApplicationContext()).hasPermanentMenuKey()) {
                Logger.log_info("Navigation bar present on the device");
                hasNavBar = true;
            } else {
                Logger.log_info("Navigation bar not present on the device");
                hasNavBar = false;
            }
        }
        else{
            Logger.log_info("Navigation bar not present on the device");
            hasNavBar=false;
        }

        videoRoot.setKeepScreenOn(true);

        epgGallery=(LinearLayout)findViewById(R.id.epg_gallery);
        epgGallery.setOnClickListener(this);
        // Init video controller view
        controller=new VideoControllerView(getApplicationContext(),false);
        controller.setControlButtonListeners(mGuideClickListener, 
                mInfoClickListener,
                mSaveClickListener,
                mLiveClickListener);
        epgGallery.findViewById(R.id.gallery_channels).setBackgroundResource(R.drawable.video_channel_scroll_background);
        epgGallery.setVisibility(View.GONE);
        prgGallery.setOnItemSelectedListener(new VideoProgramGallerySelectedListener());
        prgGallery.setOnItemClickListener(programItemClickListener);
        imageView.setOnClickListener(this);

        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)epgGallery.getLayoutParams();
        // The top margin of half the display height places the galleries in the lower half of the
        // screen.
        layoutParams.setMargins(0, DisplayHWSwapper.getHeight()/2, 0, 0);

        baseLayout=(RelativeLayout)findViewById(R.id.media_player_base);



        // The subclass forces the computed window size whenever one exists and falls back to
        // normal measuring otherwise.
        video=new VideoView(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if(window!=null && window.width>0 && window.height>0){
                    Logger.log_info("VIDEOVIEW: Desired Width = " + window.width + ", Desired Height = " + window.height);
                    setMeasuredDimension(window.width,window.height);
                }
                else{
                    Logger.log_info("VIDEOVIEW: Desired Width & Height are not non-zero");
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }

            // While playing and a controller exists, the system insets go to the controller and
            // are reported as consumed, so the video keeps its own layout. While paused, the
            // default inset handling applies.
            @Override
            protected boolean fitSystemWindows(Rect insets) {
                boolean retval=true;
                if (controller!=null&&!isPaused) {
                    controller.setSystemRect(insets);
                }
                else{
                    retval=super.fitSystemWindows(insets);
                }

                return retval;
            }
        };
        // Index 0 puts the video beneath baseLayout's other children. The attach checks elsewhere
        // rely on it being there.
        baseLayout.addView(video,0);
        handler.removeCallbacks(restartOnBuf);
        // The video view takes no focus, so key events reach the activity and the galleries.
        video.setFocusable(false);
        video.setFocusableInTouchMode(false);
        video.setOnPreparedListener(this);
        video.setOnErrorListener(this);
        video.setOnCompletionListener(this);

        isPaused=false;
        // endTimeEpoch is in seconds, so server time in milliseconds is divided by 1000. A program
        // that has already ended requests its recording, and anything else requests the live URL.
        if(currentProgram!=null && currentProgram.endTimeEpoch<DateUtils.currentServerTimeInMillis()/1000){
            getStreamUrl();
        }
        else
            getSelectedVideoUrl();

        // Shows the overlay and then cuts its timeout to 500 ms, so it only flashes at startup.
        showUi();
        hideUiAfterChannelChange();
	}
      
    /**
     * When the activity is not finishing, it saves the playback position into the server so
     * segments are buffered from that point on resume. It then stops the player and detaches the
     * video view. start() reloads and re-attaches it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused=true;
        hideUi();
        try{
        	if(!isFinishing()&&hlsServer!=null){
            	if(mp!=null){
            		
            			// Skipped during initialization and seek restarts, because the player
            			// position at those times does not reflect the stream.
            			if(!isInitializing && !restartedPlaybackForSeek){
            				// Reset segment buffering using this position
            				int pos=getCurrentPosition();
            				Logger.log("Resetting segment buffer..."+pos);
            				if(pos>0)
            					hlsServer.resetSegmentBuffering(pos < 0 ? 0 : pos);
            			}
                		
            		try {
            			mp.stop();
                		mp.reset();
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
            		Logger.log("Mp stooped");
            	}
            	// Clearing isInitializing stops isPlaying from reporting true while the activity
            	// is in the background.
            	isInitializing=false;
            	progressBar.setVisibility(View.GONE);
                		baseLayout.removeView(video);
        }
        }
        catch(Exception e){
        	Logger.log_error("Exception while pausing.." + e.getMessage());
        }
    }

    /**
     * Sizes the video to the full display and re-anchors the controller, but does not reload the
     * stream. Reloading waits for the controller to call start().
     */
    @Override
    protected void onResume() {
        super.onResume();
        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight());
        video.setLayoutParams(lp);
        if(controller!=null) {
            controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
            controller.updatePausePlay();
        }
            showUi();
    }

    /**
     * Releases the provider and clears the shared selection holders, so the next screen does not
     * reuse this session's channel, program or provider. The controller is nulled, and later
     * callbacks that check it for null skip their UI work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(provider!=null)
            provider.release();
        ProgramDataProviderHolder.setProvider(null);
        SelectedDataHolder.getInstance().setSelectedChannelData(null);
        SelectedDataHolder.getInstance().setSelectedProgramData(null);
        SelectedDataHolder.getInstance().setSelectedEventData(null);
        handler.removeCallbacks(restartOnBuf);
        controller=null;
        
    }
 
    /**
     * Deletes every file in the internal files directory whose name contains ".ts". This matches
     * on substring, while cleanAllSegments matches names ending in ".ts".
     */
    private void cleanUp(){
    	 Context con = getApplicationContext();
    	 File dirFiles = con.getFilesDir();
    	 String files[] = dirFiles.list();
    	 for (String strFile: files){
    		 if(strFile.contains(".ts")){
    			 File file = getApplicationContext().getFileStreamPath(strFile);
    			 if(file.exists()){
    				 boolean retval = file.delete();
    				 Logger.log ("Delete File Name " + strFile + " retval " + retval);
    			 }
    		 }
    	 }
    }
    /**
     * Enter opens or closes the overlay. Back stops playback and deletes segments. For a live
     * stream it then notifies the server, finishes and consumes the key. Otherwise super handles
     * Back.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret=false;
        switch(keyCode){
            case KeyEvent.KEYCODE_ENTER:
            	// Toggle player UI
                if(!isUiShowing)
                    showUi();
                else
                    hideUi();
                break;
            case KeyEvent.KEYCODE_BACK: 
            	stopPlayback();
            	cleanUp();
                if(isLive) {
                    notifyStreamingStop();
                    finish();
                    ret=true;
                }
                else{
                    ret = super.onKeyUp(keyCode, event);
                }
                break;
           default:
               ret = super.onKeyUp(keyCode, event);
                break;
        }
        return ret;
    }

    /**
     * Records the selected channel and restarts the 1 second program fetch debounce. While
     * playing, it also pushes the hide timeout back by 10 seconds so the overlay stays open while
     * browsing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        super.onItemSelected(parent, view, position, id);
        currChannelId=((ChannelData) parent.getItemAtPosition(position)).getChannelId();
        if(isPlaying()) {
            handler.removeCallbacks(mHideUiRunnable);
            handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT);
        }
        handler.removeCallbacks(mGetProgramsRunnable);
        handler.postDelayed(mGetProgramsRunnable, GET_PROGRAMS_DELAY);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_channel:
                // Tapping the channel icon while a specific program is playing, and not from DVR,
                // switches to the live stream of ga's selected item. The program is cleared before
                // stopPlayback so the request treats the playback as live.
                if (prgGalleryAdapter.getCurrentProgram() != null && callingActivity != CALLING_ACTIVITY_DVR) {
                    isPaused=false;
                    progressBar.setVisibility(View.VISIBLE);
                    hideUiAfterChannelChange();
                    prgGalleryAdapter.setCurrentProgram(null);
                    stopPlayback();
                    getSelectedVideoUrl();
                }
                break;
	    	// The video area and the channel icon layout both open or close the overlay.
	    	case R.id.videoContainer: 
            case R.id.icon_channel_layout:
                if(!isUiShowing)
                    showUi();
                else
                    hideUi();
                break;
            default:
                break;
        }
    }

    /**
     * Back on key-down only hides the overlay. The actual exit happens in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                hideUi();
                break;
            default:break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Periodic tasks, the pending request and the playlist are stopped at once, and the controller
     * is detached. The player and server are stopped 100 ms later on the handler.
     */
    private void stopPlayback() {
        stopStreamStatisticsSender();
        stopBufferingChecker();
        handler.removeCallbacks(expiryChecker);
        if(httpManager!=null)
            httpManager.cancel();
        if(playlistManager!=null)
            playlistManager.cleanPlaylist();
        isInitializing=false;
        controller.setMediaPlayer(null);
        // Capturing the server in a local variable means the delayed stop shuts down this server,
        // not one that startPlayback(String) may assign within the 100 ms.
        final HLSServer server=hlsServer;

        handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Logger.log("Stooping..");
				if(mp!=null){
					try {
							mp.stop();
							mp.reset();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.log("Mp stooped");
					mp = null;
				}
				else if(video!=null) {
					if(baseLayout.getChildAt(0)==video) {
                        Logger.log("Stooping playback");
                        video.stopPlayback();
                    }
				}
				Logger.log("Stooped..");
				if(server!=null){
					server.stopServer();
				}
			}
        
        }, 100);
    }
    /**
     * Resets per-session flags and the position-offset baseline, then builds a PlayListManager
     * with the saved profile selection and an HLSServer around it. The video is loaded from the
     * loopback playlist by the no-argument startPlayback callback.
     */
    private void startPlayback(String hlsUrl) {
		isInitializing=true;
        errorInPlayback=false;
		restartedPlaybackForSeek=false;
        lastCurrentPos=0;
		try {
			int profileSelection = PrefUtils.getProfileSelection(getApplicationContext());
			playlistManager=new PlayListManager(hlsUrl,getApplicationContext(),this,null, profileSelection,true);
			hlsServer=new HLSServer(playlistManager,this);
			if(controller.getMediaPlayer() == null){
                controller.setMediaPlayer(this);
                controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
				}
			
		} catch (Exception e) {
			Logger.log_error("CRITICAL:: Error while starting playback " + e.getMessage());
		}
    }
    /**
     * Posted to the handler so the work runs on the UI thread, wherever the caller is. While
     * paused it only re-attaches the controller, leaving the reload to start(). It arms the expiry
     * check after 2 seconds, and starts statistics and the buffering checker.
     */
    @Override
	public void startPlayback() {
		handler.post( new Runnable() {

			@Override
			public void run() {
                if(!isPaused) {
                    isInitializing = true;
                    isPaused = false;
                    lastCurrentPos = 0;
                    if(baseLayout.getChildAt(0)!=video)
                        baseLayout.addView(video, 0);
                    video.setVideoURI(Uri.parse("http://localhost:" + HLSServer.serverPort + "/prog_index.m3u8"));
                }
                if(controller.getMediaPlayer() == null){
					controller.setMediaPlayer(VideoActivity.this);
					controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
					}
                handler.postDelayed(expiryChecker, 2000);
                startStreamStatisticsSender();
                startBufferingChecker();
			}
		});
	}

    @Override
	public void segmentDownloadCompleted() {
	}

	@Override
	public void seekComplete() {
	}

    /**
     * Stops and discards the player and shows the progress bar. The flag keeps onPause from
     * resetting buffering and keeps onPrepared from hiding the overlay. This method does not load
     * the stream again.
     */
    private void restartPlaybackForSeek(){
    	restartedPlaybackForSeek=true;
    	progressBar.setVisibility(View.VISIBLE);
    	Logger.log("Stooping..");
		if(mp!=null){
			try {
				mp.stop();
				mp.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Logger.log("Mp stooped");
			mp = null;
		}
		Logger.log("Stooped..");
    }

    /**
     * System bars are restored at once and the overlay appears 100 ms later. The program gallery
     * stays invisible until receiveData fills it. The 10 second hide timer is re-armed even when
     * the overlay is already showing.
     */
    private void showUi() {
        if(!isUiShowing) {
            showSystemUi(0);
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if(controller!=null)
                        controller.show();
                    epgGallery.setVisibility(View.VISIBLE);
                    if(currChannelId!=null && !currChannelId.equals("")) {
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
     * After hiding, the selections are reset to the playing program and channel. Without a current
     * program, the last program item is selected. If the last-played channel cannot be selected,
     * the position equal to the channel list size is used.
     */
    private void hideUi() {
        if(isUiShowing){
            epgGallery.setVisibility(View.GONE);
            if(controller!=null)
                controller.hide();
            isUiShowing=false;
        }
        handler.removeCallbacks(mHideUiRunnable);
        showSystemUi(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if(!setSelectedProgram(prgGalleryAdapter.getCurrentProgram())){
            prgGallery.setSelection(prgGallery.getAdapter().getCount()-1);
        }
        
        if(channelList!=null){
            if(!setSelectedChannel(PrefUtils.getLastPlayedChannel(getApplicationContext()))){
                ga.setSelection(channelList.channelList.size());
            }
        }
    }
    /**
     * Replaces any pending hide with the 500 ms one.
     */
    private void hideUiAfterChannelChange() {
        handler.removeCallbacks(mHideUiRunnable);
        handler.postDelayed(mHideUiRunnable,UI_SHOW_TIMEOUT_AFTER_TOUCH);
    }

    /**
     * With 0, only the layout flags and sticky immersive mode are applied, so the bars stay
     * visible. Any nonzero value also hides the navigation and status bars and dims them.
     */
    private void showSystemUi(int setTo) {
        if(hasNavBar) {
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            if (setTo != 0)
                flag |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            videoRoot.setSystemUiVisibility(flag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click on the channel that is already selected switches from program playback to live.
        // The switch is skipped when no program is current, or when the caller is DVR.
        if (parent.getAdapter().getItem(position) == ga.getSelectedItem() && prgGalleryAdapter.getCurrentProgram() != null && callingActivity != CALLING_ACTIVITY_DVR) {
            isPaused=false;
            progressBar.setVisibility(View.VISIBLE);
            hideUiAfterChannelChange();
            prgGalleryAdapter.setCurrentProgram(null);
            stopPlayback();
            getSelectedVideoUrl();
        }
    }

    /**
     * The provider's answer comes back through receiveData.
     */
    private void getProgramData(String channelId) {
        if(provider!=null)
            provider.provideData(channelId, this);
    }

    /**
     * Only a click on the program that is already selected starts playback. An ended program
     * requests its recording and a current one requests the live stream. The current program is
     * set before stopPlayback because mGetStreamUrl reads it when building the request.
     */
    private AdapterView.OnItemClickListener programItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ProgramData currSelectedPrg=((ProgramData)prgGallery.getSelectedItem());
            if(parent.getAdapter().getItem(position) == currSelectedPrg){
                isPaused=false;
                progressBar.setVisibility(View.VISIBLE);
                hideUiAfterChannelChange();
                prgGalleryAdapter.setCurrentProgram(currSelectedPrg);
                stopPlayback();
                if(currSelectedPrg!=null){
                    if(currSelectedPrg.endTimeEpoch<DateUtils.currentServerTimeInMillis()/1000) {
                        getStreamUrl();
                    }
                    else
                        getSelectedVideoUrl();
                }
            }
        }
    };
	 private boolean startGuideAfterStop=false;
    /**
     * For a live stream, data for the playing channel clears the current program, which means
     * live. The gallery is refreshed only while the overlay is visible, and showUi hides the
     * program gallery until this makes it visible again.
     */
    @Override
	public void receiveData(String channelId,Object data){
		Vector<ProgramData> prgList=(Vector<ProgramData>)data;
		// Check currently selected channel and stream
        String currentChannelId=galleryAdapter.getCurrentChannel()!=null? galleryAdapter.getCurrentChannel().channelId :"";

        if(isLive&&currentChannelId.equals(channelId)){
            prgGalleryAdapter.setCurrentProgram(null);
        }
		if(epgGallery.getVisibility()==View.VISIBLE){
			prgGallery.setVisibility(View.VISIBLE);
			updateProgramGallery(prgList);
		}
	}

	/**
	 * Only a non-live playback that ended without error stops and closes the activity. Live
	 * streams and failed playback stay on screen.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.i("MP","Playback finished");
		if(!isLive&&!errorInPlayback){
			stopPlayback();
            finish();
		}
	}

        /**
         * Only a network failure is acted on. The error dialog is posted through runOnUiThread so
         * it runs on the UI thread when the server calls from another thread.
         */
        @Override
        public void onServerError(int err) {

            switch(err){
                case HLSServer.SERVER_ERROR_NETWORK_FAILURE:{
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            showGenericErrorDialog(getResources().getString(R.string.err_msg_cant_play_video_io_error));
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }

	/**
	 * Returning true marks the error handled. False lets MediaPlayer call onCompletion, and
	 * errorInPlayback keeps that from finishing the activity. An extra of 0 or MEDIA_ERROR_IO
	 * returns true. MEDIA_ERROR_MALFORMED returns true only when the playlist manager has already
	 * stopped. Other values return false.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int err, int type) {
		boolean retval=true;
		Logger.log_error("Error in media playback : error = " + err + " specific type = " + type);
        errorInPlayback=true;
            if(type!=0)
                retval=false;

            switch(type){
                case MediaPlayer.MEDIA_ERROR_IO:{
                    retval=true;
                    break;
                }
                case MediaPlayer.MEDIA_ERROR_MALFORMED:{
                	if(playlistManager!=null && !playlistManager.isRunning()){
                		Logger.log("Error is during playback stop. Ignoring it.");
                		retval=true;
                	}
                	break;
                }
                default:
                    break;
            }
		return retval;
	}

	/**
	 * Takes ownership of the prepared player and sizes the window from the real video dimensions,
	 * or from the display when they are zero. It enables buttons per mode, registers the remaining
	 * listeners, starts playback unless paused, and posts the progress-bar poll right away.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.log_info("Prepared... ");
		isInitializing=false;
		this.mp = mp;
		
		Logger.log_error("mp.getVideoWidth() = " + mp.getVideoWidth());
		Logger.log_error("mp.getVideoHeight() = " + mp.getVideoHeight());
		
        int width=mp.getVideoWidth();
        int height=mp.getVideoHeight();

        if(width>0&&height>0) {
            initializeDisplay();
            window = VideoWindowInfo.getWindowSize(3, DisplayHWSwapper.getWidth(), DisplayHWSwapper.getHeight(), width, height, false);
            RelativeLayout.LayoutParams linp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT);
            linp.setMargins(window.xOffset, window.yOffset, 0, 0);
            baseLayout.setLayoutParams(linp);
            baseLayout.requestLayout();
        }
        else{
            changeVideoSize(3, false);
        }
		
		if(controller.getMediaPlayer() == null){
			controller.setMediaPlayer(this);
			controller.setAnchorView((RelativeLayout) findViewById(R.id.videoContainer));
			}
        // DVR enables the first two buttons, live the first three, and recorded playback all four.
        // For live, getCurrentPosition later switches the fourth button based on how far playback
        // is behind.
        if(callingActivity==CALLING_ACTIVITY_DVR)
            controller.setControlButtonsEnabled(true,true,false,false);
        else if(isLive) {
            controller.setControlButtonsEnabled(true, true, true, false);
        }
        else
            controller.setControlButtonsEnabled(true,true,true,true);

		mp.setOnBufferingUpdateListener(this);
		mp.setOnInfoListener(this);
		mp.setOnVideoSizeChangedListener(this);
        // Start is skipped while paused, so a prepare that finishes in the background does not
        // play audio.
        if(!isPaused && !mp.isPlaying())
        	mp.start();
        // After a seek restart the overlay stays open, because seekTo has just shown it.
        if(!restartedPlaybackForSeek)
        	hideUi();
		handler.postDelayed(mHideProgressRunnable, 0);

	}

    @Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i("MP", "Video size changed... " + width + "X" + height);
		try {
			controller.updatePausePlay();
		} catch (Exception e) {
			e.printStackTrace();
		}
		progressBar.setVisibility(View.GONE);
    }
    
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.log_info("Info... " +what);
		return false;
	}
	
	private int buffPrecent=0;
	/**
	 * Re-registers ga's selected item as the last played and current channel, then rebuilds the
	 * server from the stored hlsUrl.
	 */
	private Runnable restartOnBuf=new Runnable() {
		
		@Override
		public void run() {
			Logger.log_error("Restarting playback as buffering didnt pickup");
			handler.removeCallbacks(restartOnBuf);
			progressBar.setVisibility(View.VISIBLE);
	        
	        PrefUtils.setLastPlayedChannel(getApplicationContext(), ((ChannelData)ga.getSelectedItem()).channelId);
	        galleryAdapter.setCurrentChannel((ChannelData)ga.getSelectedItem());
	        startPlayback(hlsUrl);
		}
	}; 
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		buffPrecent=percent;
	}

	/**
	 * Called by the controller. After onPause the player was reset and the view detached, so it
	 * reloads the local playlist and shows the progress bar. Otherwise it resumes the existing
	 * player, and a missing player only logs.
	 */
	@Override
	public void start() {
        if(isPaused) {
            isPaused=false;
            isInitializing = true;
            lastCurrentPos = 0;
            if (baseLayout.getChildAt(0) != video)
                baseLayout.addView(video, 0);
            video.setVideoURI(Uri.parse("http://localhost:" + HLSServer.serverPort + "/prog_index.m3u8"));
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            try {
                mp.start();
            } catch (Exception e) {
                Logger.log_error("Exc start " + e.getMessage());
            }
        }
	}

	@Override
	public void pause() {
        try {
            mp.pause();
        } catch (Exception e) {}
	}
	/**
	 * Player position at the first positive reading after each load or seek. It is subtracted so
	 * positions count from the server's first segment offset.
	 */
	private int posOffset=0;
	@Override
	public int getDuration() {
		int duration = 0;
		try {
			duration=(int)hlsServer.getTotalDuration();
		} catch (Exception e) {
		}
		return duration;
	}

	@Override
	public int getCurrentPosition() {
		int currentPos=-1;
		try {
            int playerPos=mp.getCurrentPosition();
            if(lastCurrentPos==0&&playerPos>0)
                posOffset=playerPos;
            currentPos = (int)(hlsServer.getFirstSegmentOffsetDuration() + playerPos - posOffset);
			if(isLive){

                // More than 60 seconds behind the end of a live stream enables the fourth button.
                // For example, a total of 600000 and a position of 530000 leaves 70000 and enables
                // it, while a position of 550000 leaves 50000 and disables it.
                if(hlsServer.getTotalDuration()-currentPos>60000)
					controller.setControlButtonsEnabled(true, true, true, true);
				else
					controller.setControlButtonsEnabled(true, true, true, false);
			} 
            if(playerPos>0)
                lastCurrentPos=playerPos;
		} catch (Exception e) {
		}
		return currentPos;
	}
    /**
     * True from loading a URI until onPrepared. isPlaying returns true throughout, so the checkers
     * and controller treat loading as playing.
     */
    private boolean isInitializing=false;
    /**
     * A value of 0 tells getCurrentPosition to capture a new posOffset. Every reload and seek
     * resets it.
     */
    private int lastCurrentPos=0;
	boolean seekStarted=false;
	/**
	 * Hands the target to the server and resets the offset baseline. It discards the player if one
	 * exists and opens the overlay. seekStarted makes isPlaying report false for the duration of
	 * the call.
	 */
	@Override
	public void seekTo(int progress) {
		seekStarted=true;
        try {
			if(hlsServer !=null){
				Logger.log("Seeking.." + progress);
                 lastCurrentPos=0;
    			hlsServer.seek(progress);
    			if(mp!=null){
    				restartPlaybackForSeek();
    			}
    			showUi();
			}


		} catch (Exception e) {
			
			Logger.log_error("Exc seek " + e.getMessage());
		}
        seekStarted=false;

		
	}

	/**
	 * Paused playback reports false unless it is initializing. While initializing it reports true
	 * whatever the player state. During seekTo it reports false.
	 */
	@Override
	public boolean isPlaying() {
		boolean retval=false;
        if(!isPaused) {
        		try {
        			if(mp!=null) {
                        retval = !seekStarted && mp.isPlaying();
                        }
        		} catch (Exception e) {
        			retval = false;
        		}
        } 
        return retval || isInitializing;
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

    /**
     * Each progress report from the HLS side keeps the overlay open for another 10 seconds.
     */
    @Override
	public void progressChanged(int percent) {
		showUi();
	}



    /**
     * The result goes to mcheckSubsValidity, which can stop playback and show the expiry dialog.
     */
    private void checkSubsValidity(){
        Logger.log_info("Checking subscription validity...");
        httpManager=new HttpManager(9,BASE_URL,mcheckSubsValidity,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
        httpManager.execute();
    }
    /**
     * Asks for the live URL of ga's selected item after cancelling the previous request. When the
     * build flag is set and the channel name matches, a fixed URL is used after 200 ms and no
     * request is sent.
     */
    private void getSelectedVideoUrl() {
        ChannelData selectedChannelData=null;
        selectedChannelData=(ChannelData)ga.getSelectedItem();
        if(selectedChannelData!=null) {
            if(httpManager!=null)
                httpManager.cancel();
            Logger.log_info("Getting video url for " + selectedChannelData.channelName);
            if(CompilationFlags.isMicromaxBuild&&selectedChannelData.channelName.equals("Colors")){
                // Only for colors in micromax home screen
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        hlsUrl = "http://cdn.streaming.example/live/16.smil/playlist.m3u8?DVR";
                        Logger.log("Hardcoded colors URL is " + hlsUrl);
                        isLive = true;
                        handler.removeCallbacks(restartOnBuf);
                        progressBar.setVisibility(View.VISIBLE);
                        startPlayback(hlsUrl);
                    }
                }, 200);
            }
            else {
                httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_VIDEO_URL, BASE_URL, mGetVideoUrl, getApplicationContext(), getResources().getString(R.string.msg_please_wait), "Validating user credentials...");
                httpManager.execute();
            }
        }
        else{
            Logger.log_error("CRITICAL::: No selected item in gallery....");
        }
    }

    /**
     * mGetStreamUrl reads the current program, so callers set it first.
     */
    private void getStreamUrl(){
        Logger.log_info("Gettin stream url ");
        if(httpManager!=null)
            httpManager.cancel();
        httpManager=new HttpManager(HDefines.HTTP_REQUEST_GET_STREAM_URL,BASE_URL,mGetStreamUrl,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
        httpManager.execute();
    }
    private void saveRecording(){
        ChannelData selectedChannelData=null;
        selectedChannelData=galleryAdapter.getCurrentChannel();
        if(selectedChannelData!=null) {
            Logger.log_info("Saving rec for " + selectedChannelData.getChannelName());
            httpManager=new HttpManager(HDefines.HTTP_REQUEST_SAVE_RECORDING,BASE_URL,mSaveRecording,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
            httpManager.execute();
        }
        else{
            Logger.log_error("CRITICAL::: No selected item in gallery....");
        }
    }
    private void scheduleRecording(){
        ChannelData selectedChannelData=null;
        selectedChannelData=galleryAdapter.getCurrentChannel();
        if(selectedChannelData!=null) {
            Logger.log_info("Scheduling rec for " + selectedChannelData.getChannelName());
            httpManager=new HttpManager(HDefines.HTTP_REQUEST_SCHEDULE_RECORDING,BASE_URL,mScheduleRecording,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
            httpManager.execute();
        }
        else{
            Logger.log_error("CRITICAL::: No selected item in gallery....");
        }
    }
    private void notifyStreamingStop(){
        if(galleryAdapter!=null){
            ChannelData selectedChannelData=null;
            selectedChannelData=galleryAdapter.getCurrentChannel();
            if(selectedChannelData!=null) {
                Logger.log_info("Notifing stop for " + selectedChannelData.getChannelName());
                httpManager=new HttpManager(HDefines.HTTP_REQUEST_STOPPED_STREAMING,BASE_URL,mNotifyStreamingStop,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
                httpManager.execute();
            }
            else{
                Logger.log_error("CRITICAL::: No selected item in gallery....");
            }
        }
    }
    private void sendStreamStatistics(){
        if(galleryAdapter!=null){
            ChannelData selectedChannelData=null;
            selectedChannelData=galleryAdapter.getCurrentChannel();
            if(selectedChannelData!=null) {
                Logger.log_info("Sending stream statistics for " + selectedChannelData.getChannelName());
                httpManager=new HttpManager(HDefines.HTTP_REQUEST_SEND_STREAM_STATISTICS,BASE_URL,mSendStreamStatistics,getApplicationContext(),getResources().getString(R.string.msg_please_wait),"Validating user credentials...");
                httpManager.execute();
            }
            else{
                Logger.log_error("CRITICAL::: No selected item in gallery....");
            }
        }
    }

    /**
     * Reuses one ProgressDialog, updating its title and message, and calls show only if it is not
     * already showing.
     */
    public void showDialog(String title, String message,DialogInterface.OnCancelListener cancelListener){
        if(progressDialog==null){
            progressDialog = new ProgressDialog(VideoActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if(cancelListener!=null)
            progressDialog.setOnCancelListener(cancelListener);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        if(!progressDialog.isShowing())
            progressDialog.show();

    }
    /**
     * Nulling the dialog makes the next showDialog build a fresh one.
     */
    public void dismissDialog(){
        if(progressDialog!=null&&progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog=null;
    }

    /**
     * Checks the stored expiry every minute. Once it has passed, it asks the server and stops
     * re-posting itself, leaving the next step to the response.
     */
    private Runnable expiryChecker=new Runnable() {

        @Override
        public void run() {
            if(checkSubsExpiry())
                checkSubsValidity();
            else {
                handler.removeCallbacks(this);
                handler.postDelayed(this, 1000 * 60);
            }
        }
    };
    /**
     * Validity is stored in seconds and compared in milliseconds. For example, a stored value of
     * 5000 becomes 5000000 and counts as expired when server time reaches it.
     */
    private boolean checkSubsExpiry(){
        boolean retval=false;
        long expiry=PrefUtils.getSubscriptionValidity(getApplicationContext())*1000L;
        long current= DateUtils.currentServerTimeInMillis();
        if(current>=expiry){
            retval=true;
            Logger.log_error("Cur "+current+" Exp "+expiry);
        }
        return retval;
    }
    AlertDialog genericDialog=null;

    /**
     * The dialog cannot be dismissed by tapping outside, but Back still cancels it and runs
     * cancelListener.
     */
    private AlertDialog ErrorAlert(String title, String message,DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener){
        AlertDialog dialogBox =null;

        dialogBox = new AlertDialog.Builder(VideoActivity.this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.label_ok), clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialogBox.setCanceledOnTouchOutside(false);
        return dialogBox;
    }
    /**
     * Both OK and cancel open OptionsSummarizedActivity and finish this screen, so playback cannot
     * continue after expiry.
     */
    private void showSubsExpiredDialog(){
        AlertDialog dialog= ErrorAlert(getResources().getString(R.string.label_subscribe),getResources().getString(R.string.err_msg_renew_expired_subscription),new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent();
                intent.setClass(VideoActivity.this, OptionsSummarizedActivity.class);
                startActivity(intent);
                dialogInterface.dismiss();
                finish();
            }
        },new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Intent intent = new Intent();
                intent.setClass(VideoActivity.this, OptionsSummarizedActivity.class);
                startActivity(intent);
                dialogInterface.dismiss();
                finish();
            }
        });
        dialog.show();

     }
    /**
     * At most one error dialog is shown at a time, and none while finishing. Both OK and cancel
     * stop playback and close the activity.
     */
    private void showGenericErrorDialog(String errMsg) {
        // Show only one generic error dialog at a time
        if((genericDialog==null||!genericDialog.isShowing()) && !isFinishing()){
                genericDialog=ErrorAlert(getResources().getString(R.string.label_error), errMsg, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        dialogInterface.dismiss();
                        stopPlayback();
                        finish();
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                        stopPlayback();
                        finish();
                    }
                });
                genericDialog.show();
        }

    }

    /**
     * Opens a stored segment for reading. Internal storage uses openFileInput, which takes a plain
     * file name, so uri must not contain a path separator there.
     */
    @Override
    public InputStream openSegment(long index,String uri) throws IOException{
    	InputStream retval=null;
    	if (useExternalMemory)
    		retval=new FileInputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + uri);
    	else{
    		Context con = getApplicationContext();
    		File dirFiles = con.getFilesDir();
    		dirFiles.mkdirs();
    		retval=con.openFileInput(uri);
    	}
    	return retval;
    }


    /**
     * Copy buffer of 512 KiB, static so every instance shares it.
     */
    private static byte[] uploadBuffer = null;
    /**
     * Index and name of the segment being written, paired with writer. startSegment sets them and
     * endSegment closes the file.
     */
    private long segmentIndex=-1;
    private RandomAccessFile writer = null;
    private String uri = null;
    /**
     * Selects the external storage root instead of the internal files directory for every segment
     * path in the segment callbacks.
     */
    private boolean useExternalMemory = false;
    /**
     * Asserts that no segment is open, then opens the file in "rw" mode. That mode keeps an
     * existing file and writes from offset 0.
     */
    @Override
    public void startSegment(long index,String uri) throws IOException{
        Logger.log_assert(writer==null,"We must not have open handle here segmentIndex = "+index+" URI = "+uri + " last seg index "+index);
        this.uri=uri; this.segmentIndex=index;
        if (useExternalMemory)
            writer = new RandomAccessFile(Environment.getExternalStorageDirectory().getPath() + File.separator + uri,"rw");
        else{
        	Context con = getApplicationContext();
    		File dirFiles = con.getFilesDir();
    		dirFiles.mkdirs();
    		writer = new RandomAccessFile(dirFiles.getPath() + File.separator + uri, "rw");
         }
    }

    /**
     * A mismatch of index or name is only logged. The open file is still closed and writer cleared
     * so the next startSegment passes its assert.
     */
    @Override
    public void endSegment(long index,String uri) throws IOException{
        if(segmentIndex==-1||this.uri==null||!this.uri.equals(uri)||index!=segmentIndex){
            Logger.log_error("Segment started with URI = "+this.uri+" End caled with URI = "+uri+"... FIXMEEEE");
            Logger.log_error("Segment started with index = "+segmentIndex+" End called with index = "+index);
        }
        if(writer!=null)
            writer.close();
        else
            Logger.log_error("End segment called without starting new segment. FIXME??????");
        writer=null;
    }

    /**
     * Appends to the open segment and reports dataSize as consumed, whether or not a writer is
     * open.
     */
    @Override
    public int copyDataFromBuffer(byte[] buffer, int dataSize) throws IOException {
        if(writer!=null)
            writer.write(buffer,0,dataSize);
        return dataSize;
    }

    /**
     * With endCurrentFile set, the open segment is closed first so it can be deleted. Returns
     * whether the delete succeeded.
     */
    @Override
    public boolean deleteSegment(long startSegmentIndex,String startSegmentUri,boolean endCurrentFile) throws IOException{
    	boolean retval=false;
    	if(endCurrentFile)
    		this.endSegment(startSegmentIndex, startSegmentUri);
    	    	
        if(useExternalMemory){
        	File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + startSegmentUri);
	    	if(f!=null){
	    		retval = f.delete();	
        	}
        }
        else
        	retval = getApplicationContext().deleteFile(startSegmentUri);
        return retval;
    }
    
    /**
     * Returns 0 when the internal file does not exist.
     */
    @Override
    public long lastModified(long startSegmentIndex, String startSegmentURI,boolean shouldCloseCurrentFile)throws IOException{
        long retval = 0;
    	if(useExternalMemory){
	    	File f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + startSegmentURI);
	    	if(f!=null){
	    		retval = f.lastModified();
	    	}
    	} else{
    		File f = getApplicationContext().getFileStreamPath(startSegmentURI);
    		if(f!=null && f.exists())
    			retval = f.lastModified();
    	}
		return retval;
    }

	/**
	 * Streams bytes from start up to end of a segment file to the output, dropping any directory
	 * prefix from uri. For example, start 0 and end 1200000 are sent as 524288, 524288 and 151424
	 * bytes. Returns false on any exception, and always flushes the output.
	 */
	@Override
	public boolean uploadSegment(OutputStream writer, String uri, long id, long start,
			long end) throws IOException {
		FileInputStream reader = null;
		boolean retval = false;
		int size=0;
		try {
			// Shared buffer, allocated once
			if(uploadBuffer==null)
				uploadBuffer = new byte[512*1024];
			if(uri.contains("/"))
				uri=uri.substring(uri.lastIndexOf("/")+1, uri.length());
			if (useExternalMemory)
			    reader = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + File.separator + uri);
		    else{
		    	Context con = getApplicationContext();
		    	reader = con.openFileInput(uri);
		     }
			reader.skip(start);
			for(long i=start;i<end;i+=size) {
				int spaceLeft=(int)(end-i);
				if(spaceLeft >= uploadBuffer.length ) {
					size = uploadBuffer.length;
				} else {
					size = spaceLeft;
				}	
				reader.read(uploadBuffer, 0,size);
				writer.write(uploadBuffer, 0, size);
			}
			retval = true;
		} catch (Exception e) {
		    Logger.log_exception(e);
		    Logger.log_error("Failed to open file or write to output stream. Critical...");
		} finally{
			if(reader!=null)
				reader.close();
			writer.flush();
		}
		return retval;
	}

	@Override
	public void decryptSegment(long id, String uri) {
	}
	
	/**
	 * Deletes every regular file ending in ".ts" in the storage directory. listFiles returns null
	 * for an unreadable directory, and the loop guard handles that.
	 */
	@Override
	public void cleanAllSegments() {
		File dir;
		if (useExternalMemory)
			 dir = Environment.getExternalStorageDirectory();
		 else{
		    	Context con = getApplicationContext();
	    		dir = con.getFilesDir();
	         }
		 File[] list = dir.listFiles(new FileFilter() {
		        public boolean accept(File pathname) {
		            return pathname.isFile() && pathname.getName().endsWith(".ts");
		        }
		    });
		 for(int i=0;list!=null&&i<list.length;i++){
		     if(!list[i].delete()){
		    	 Logger.log_error("Failed::: Deleting file with name "+list[i].getName());
		     }
		 }
	}

	/**
	 * Copies the key file in 4096-byte reads and then closes outstream, so the caller cannot write
	 * more to that stream afterwards.
	 */
	@Override
	public boolean uploadKeyFile(OutputStream outstream, String keyFile,
				long start, long end) throws IOException{
		boolean retval=false;
		try{
			Context con=getApplicationContext();
			BufferedInputStream keyFileStream=new BufferedInputStream(con.openFileInput(keyFile));
			byte[] buffer=new byte[4096];
			int count=-1;
			while((count=keyFileStream.read(buffer))>0){
				outstream.write(buffer, 0, count);
			}
			outstream.flush();
			outstream.close();
			keyFileStream.close();
			retval=true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retval;
	}


	/**
	 * File.length returns 0 for a missing file, so a missing key reports length 0.
	 */
	@Override
	public long getKeyFileLength(String keyFile){
		Context con = getApplicationContext();
		File dirFiles = con.getFilesDir();
		File f = new File(dirFiles, keyFile);
		long len = 0;
		if(f!=null){
			len = f.length();
		}
		return len;
	}
	/**
	 * Uses the last path component of uri as the file name, matching uploadSegment. A missing file
	 * reports 0.
	 */
	@Override
	public long getSegmentLength(String uri, long id) {
		if(uri.contains("/"))
			uri=uri.substring(uri.lastIndexOf("/")+1, uri.length());
		File f;
		if (useExternalMemory)
			f = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + uri);
		else{
			Context con = getApplicationContext();
			File dirFiles = con.getFilesDir();
	    	f = new File(dirFiles,uri);
	    	
	    }		
		long len = 0;	
		if(f!=null){
			len = f.length();
		}
		return len;
	}

    /**
     * Browsing programs while playing pushes the overlay timeout back by 10 seconds, as channel
     * browsing does.
     */
    class VideoProgramGallerySelectedListener extends ProgramGallerySelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            super.onItemSelected(parent,view,position,id);
            if(isPlaying()) {
                handler.removeCallbacks(mHideUiRunnable);
                handler.postDelayed(mHideUiRunnable, UI_SHOW_TIMEOUT);
            }
        }
    }
    // Save or schedule a recording of the current program
    private View.OnClickListener mSaveClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            Object currentProgram = prgGalleryAdapter.getCurrentProgram();
            // No current program means live, so the last gallery item is used. An ended program is
            // saved as a recording and any other is scheduled.
            ProgramData currEventData = (ProgramData) (currentProgram == null ? prgGalleryAdapter.getItem(prgGalleryAdapter.getCount()-1) : currentProgram);
            if(currChannelData!=null && currEventData!=null){
                if(currEventData.endTimeEpoch<DateUtils.currentServerTimeInMillis()/1000)
                    saveRecording();
                else
                    scheduleRecording();
            }

        }
    };
    /**
     * Shows program details only when a current program is set. The time is shown in local time,
     * or as raw GMT text if parsing fails. The background is black at alpha 100 of 255, and the
     * overlay is hidden afterwards.
     */
    private View.OnClickListener mInfoClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();

            if(currChannelData!=null&& currEventData!=null){
                Dialog dialog=new Dialog(VideoActivity.this);
                dialog.setContentView(R.layout.show_info_detail);
                dialog.setTitle(getResources().getString(R.string.label_program_details));
                Button recordButton=(Button)dialog.findViewById(R.id.record_button);
                recordButton.setVisibility(View.GONE);
                Button secondButton=(Button)dialog.findViewById(R.id.second_button);
                secondButton.setVisibility(View.GONE);
                TextView title=(TextView)dialog.findViewById(R.id.title);
                TextView channelName=(TextView)dialog.findViewById(R.id.channel_name);
                channelName.setText(currChannelData.getChannelName());
                TextView timeOfShow=(TextView)dialog.findViewById(R.id.timeofshow);
                TextView duration=(TextView)dialog.findViewById(R.id.duration);
                TextView summary=(TextView)dialog.findViewById(R.id.summary);
                summary.setVisibility(View.GONE);
                TextView description=(TextView)dialog.findViewById(R.id.description);
                TextView rating=(TextView)dialog.findViewById(R.id.ratingBar);
                rating.setVisibility(View.GONE);
                TextView genre=(TextView)dialog.findViewById(R.id.genre);
                TextView profile=(TextView)dialog.findViewById(R.id.profile);
                profile.setVisibility(View.GONE);
                title.setText(Html.fromHtml(currEventData.getProgramName()));
                String eventDate=currEventData.getProgramDate();
                String eventTime=currEventData.getProgramTime();
                try {
                    Calendar cal=DateUtils.convertToLocalCal(eventDate + " " + eventTime, DateUtils.epgOffsetFromGMTInMin);
                    timeOfShow.setText(DateUtils.convertToCustomDatetime(cal));
                } catch (ParseException e) {
                    timeOfShow.setText(eventDate+" "+eventTime+" GMT");
                }
                duration.setText(""+DateUtils.convertSecondsToDuration(currEventData.getDuration()));
                logoUtils.setChannelLogoImage(dialog.findViewById(R.id.channel_icon), currChannelData, getApplicationContext());
                description.setText(Html.fromHtml(currEventData.getProgramDesc()));
                if(currEventData.getGenre()!=null)
                    genre.setText(getString(R.string.show_genre,currEventData.getGenre()));
                dialog.show();
                Window window = dialog.getWindow();
                Drawable drw = getResources().getDrawable(android.R.color.black);
                drw.setAlpha(100);
                window.setBackgroundDrawable(drw);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                hideUi();
            }
        }
    };
    /**
     * Stops playback, notifies the server for live streams, then opens BulkEPG with the channel
     * list, clearing activities above it, and finishes.
     */
    private View.OnClickListener mGuideClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            startGuideAfterStop=true;
            stopPlayback();
            if(isLive)
                notifyStreamingStop();
            Intent intent = new Intent();
            intent.putExtra("channel_list", channelList);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(VideoActivity.this,BulkEPG.class);
            startActivity(intent);
            VideoActivity.this.finish();
        }
    };
    private View.OnClickListener mLiveClickListener=new View.OnClickListener() {

        // For a live stream, it calls seekTo with a fixed argument. For a recording, it clears the
        // program and switches to the live URL of ga's selected item.
        @Override
        public void onClick(View view) {
            isPaused=false;
            if(isLive){
                seekTo(100);
            }
            else{
                prgGalleryAdapter.setCurrentProgram(null);
                stopPlayback();
                getSelectedVideoUrl();
            }
        }
    };
    /**
     * Cancelling a progress dialog only closes it and leaves the request running.
     */
    protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

        public void onCancel(DialogInterface dialog) {

        }
    };

    private HttpManagerFunction mcheckSubsValidity=new HttpManagerFunction() {

        // The subscription check attaches the stored access token and asks for XML. The waiting
        // dialog opens before the request is sent.
        @Override
        public int setRequestData(HttpRequestData reqData) {
            httpStopper.bStop = false;
            ((HttpCheckSubsValidityRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpCheckSubsValidityRequestData)reqData).respFormat="xml";
            showDialog(getResources().getString(R.string.msg_please_wait),getResources().getString(R.string.msg_checking_subs_validity), dialogCancelListener);
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("User subs validity status " + resData.status);
                dismissDialog();
                if(resData.responseCode==0){
                    if(resData.status==0){
                        long endTime=((HttpCheckSubsValidityResponseData)resData).epochEndTime;
                        PrefUtils.setSubscriptionValidity(getApplicationContext(), endTime);
                        // Times are in seconds. For example, an end of 10000 with server time 6000
                        // leaves 4000, which is at most 5000, so playback stops and the renewal
                        // dialog opens.
                        if(endTime-DateUtils.currentServerTimeInMillis()/1000<=5000){
                            Logger.log_info("Subscription Expired...");
                            stopPlayback();
                            showSubsExpiredDialog();
                            return 0;
                        }
                    }
                }
            }
            return 0;
        }
    };
    private HttpManagerFunction mGetVideoUrl=new HttpManagerFunction() {

        @Override
        public int setRequestData(HttpRequestData reqData) {
            httpStopper.bStop = false;
            ((HttpGetVideoUrlRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpGetVideoUrlRequestData)reqData).respFormat="xml";
            ((HttpGetVideoUrlRequestData)reqData).channelId=((ChannelData)ga.getSelectedItem()).channelId;
            ((HttpGetVideoUrlRequestData)reqData).lastChannelId=isLive?PrefUtils.getLastPlayedChannel(getApplicationContext()):null;
            PrefUtils.setLastPlayedChannel(getApplicationContext(), ((ChannelData)ga.getSelectedItem()).channelId);
            galleryAdapter.setCurrentChannel((ChannelData)ga.getSelectedItem());
            // The last program item becomes current, and receiveData clears it to null once live
            // data for this channel arrives.
            prgGalleryAdapter.setCurrentProgram((ProgramData) prgGalleryAdapter.getItem(prgGalleryAdapter.getCount()-1));
            progressBar.setVisibility(View.VISIBLE);
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("video url status "+resData.status);
                progressBar.setVisibility(View.GONE);
                if(resData.responseCode==0){
                    if(resData.status==0){

                        // An empty URL shows an error. Otherwise the stream is marked live and the
                        // server is rebuilt. Status 5 opens the renewal dialog and any other
                        // status shows the server message.
                        hlsUrl = ((HttpGetVideoUrlResponseData) resData).hlsUrl;
                        if(hlsUrl==null||hlsUrl.equals("")){
                            showGenericErrorDialog(getResources().getString(R.string.err_msg_invalid_url));

                        }
                        else {
                            Logger.log("URL is " + hlsUrl);
                            isLive = true;
                            handler.removeCallbacks(restartOnBuf);
                            progressBar.setVisibility(View.VISIBLE);
                            startPlayback(hlsUrl);
                        }
                    }
                    else if(resData.status==5){
                        showSubsExpiredDialog();
                    }
                    else{
                        showGenericErrorDialog(((HttpGetVideoUrlResponseData)resData).message);
                    }
                }
                else{
                    String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), resData.responseCode);
                    Logger.log_error("User Authentication error " + resData.responseCode);
                    showGenericErrorDialog(responseDetail);
                }
            }
            return 0;
        }
    };
    private HttpManagerFunction mGetStreamUrl=new HttpManagerFunction() {

        @Override
        public int setRequestData(HttpRequestData reqData) {
            // Needs a current program. Start is its end minus its duration in seconds; for
            // example, end 7200 and duration 1800 give start 5400.
            httpStopper.bStop = false;
            galleryAdapter.setCurrentChannel((ChannelData)ga.getSelectedItem());
            ChannelData selectedChannelData=galleryAdapter.getCurrentChannel();
            ProgramData selectedProgramData= prgGalleryAdapter.getCurrentProgram();
            ((HttpGetStreamUrlRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpGetStreamUrlRequestData)reqData).respFormat="xml";
            ((HttpGetStreamUrlRequestData)reqData).channelId=selectedChannelData.channelId;
            ((HttpGetStreamUrlRequestData)reqData).lastChannelId=isLive?PrefUtils.getLastPlayedChannel(getApplicationContext()):null;
            ((HttpGetStreamUrlRequestData)reqData).programStartTime=selectedProgramData.getEndTimeEpoch()-selectedProgramData.getDuration();
            ((HttpGetStreamUrlRequestData)reqData).programEndTime=selectedProgramData.getEndTimeEpoch();
            PrefUtils.setLastPlayedChannel(getApplicationContext(), ((ChannelData)ga.getSelectedItem()).channelId);
            progressBar.setVisibility(View.VISIBLE);
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("video url status "+resData.status);
                progressBar.setVisibility(View.GONE);
                if(resData.responseCode==0){
                    if(resData.status==0){
                        // A URL here is a recording, so isLive becomes false before the server is
                        // rebuilt.
                        hlsUrl = ((HttpGetStreamUrlResponseData) resData).hlsUrl;
                        if(hlsUrl==null||hlsUrl.equals("")){
                            showGenericErrorDialog(getResources().getString(R.string.err_msg_invalid_url));
                        }
                        else if(hlsUrl!=null){
                            Logger.log("URL is " + hlsUrl);
                            isLive = false;
                            handler.removeCallbacks(restartOnBuf);
                            progressBar.setVisibility(View.VISIBLE);
                            startPlayback(hlsUrl);
                        }
                    }
                    else if(resData.status==5){
                        showSubsExpiredDialog();
                    }
                    else{
                        showGenericErrorDialog(((HttpGetStreamUrlResponseData)resData).message);
                    }
                }
                else{
                    String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), resData.responseCode);
                    Logger.log_error("get url err " + resData.responseCode);
                    showGenericErrorDialog(responseDetail);
                }
            }
            return 0;
        }
    };
    private HttpManagerFunction mSaveRecording=new HttpManagerFunction(){

        @Override
        public int setRequestData(HttpRequestData reqData) {
            // Uses the same fallback to the last program as the save button. Authentication
            // failure clears the stored token so later requests go out without it.
            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            Object currentProgram = prgGalleryAdapter.getCurrentProgram();
            ProgramData currEventData = (ProgramData) (currentProgram == null ? prgGalleryAdapter.getItem(prgGalleryAdapter.getCount()-1) : currentProgram);

            httpStopper.bStop = false;
            ((HttpSaveRecordingRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpSaveRecordingRequestData)reqData).respFormat="xml";
            ((HttpSaveRecordingRequestData)reqData).channelId=currChannelData.channelId;
            ((HttpSaveRecordingRequestData)reqData).programStartTime=currEventData.getEndTimeEpoch()-currEventData.getDuration();
            ((HttpSaveRecordingRequestData)reqData).programEndTime=currEventData.getEndTimeEpoch();
            showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_saving_recording), dialogCancelListener);
            reqData.SetStopReference(httpStopper);
            return 0;
        }

        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("Save rec status "+resData.status);
                dismissDialog();
                if(resData.responseCode==0){
                    if(resData.status==HDefines.STATUS_SUCCESS){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_saved_successfully), Toast.LENGTH_SHORT).show();
                    }
                    else if(resData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
                        PrefUtils.setAccessToken(getApplicationContext(), null);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), ((HttpSaveRecordingResponseData) resData).msg, Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), resData.responseCode);
                    Logger.log_error("Rec save err " + resData.responseCode);
                    Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
                }
            }
            return 0;
        }
    };
    private HttpManagerFunction mNotifyStreamingStop=new HttpManagerFunction() {

        @Override
        public int setRequestData(HttpRequestData reqData) {
            // Only the access token and channel id are sent. The response is ignored.
            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            Object currentProgram = prgGalleryAdapter.getCurrentProgram();
            ProgramData data = (ProgramData) (currentProgram == null ? prgGalleryAdapter.getItem(prgGalleryAdapter.getCount()-1) : currentProgram);
            httpStopper.bStop = false;
            ((HttpStoppedStreamingRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpStoppedStreamingRequestData)reqData).respFormat="xml";
            ((HttpStoppedStreamingRequestData)reqData).channelId=currChannelData.channelId;
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {

            return 0;
        }
    };
    private HttpManagerFunction mScheduleRecording=new HttpManagerFunction(){

        @Override
        public int setRequestData(HttpRequestData reqData) {
            // Same request fields as saving. The response is handled the same way, with the same
            // success message.
            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            Object currentProgram = prgGalleryAdapter.getCurrentProgram();
            ProgramData currEventData = (ProgramData) (currentProgram == null ? prgGalleryAdapter.getItem(prgGalleryAdapter.getCount()-1) : currentProgram);
            httpStopper.bStop = false;
            ((HttpScheduleRecordingRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpScheduleRecordingRequestData)reqData).respFormat="xml";
            ((HttpScheduleRecordingRequestData)reqData).channelId=currChannelData.channelId;
            ((HttpScheduleRecordingRequestData)reqData).programStartTime=currEventData.getEndTimeEpoch()-currEventData.getDuration();
            ((HttpScheduleRecordingRequestData)reqData).programEndTime=currEventData.getEndTimeEpoch();
            showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_scheduling_recording), dialogCancelListener);
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("Schedule rec status "+resData.status);
                dismissDialog();
                if(resData.responseCode==0){
                    if(resData.status==HDefines.STATUS_SUCCESS){
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_saved_successfully), Toast.LENGTH_SHORT).show();
                    }
                    else if(resData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
                        PrefUtils.setAccessToken(getApplicationContext(), null);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), ((HttpScheduleRecordingResponseData) resData).msg, Toast.LENGTH_SHORT).show();
                    }
                }
                else{
                    String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), resData.responseCode);
                    Logger.log_error("Sch save err " + resData.responseCode);
                    Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
                }
            }
            return 0;
        }
    };
    private HttpManagerFunction mSendStreamStatistics=new HttpManagerFunction(){

        @Override
        public int setRequestData(HttpRequestData reqData) {
            // Program start and end are sent only for a non-live program, and 0 otherwise. count
            // is the running send total for this session.
            ChannelData currChannelData=galleryAdapter.getCurrentChannel();
            ProgramData currEventData = prgGalleryAdapter.getCurrentProgram();
            long startTime=0;
            long endTime=0;
            if(currEventData != null && !isLive){
                startTime = currEventData.getEndTimeEpoch()-currEventData.getDuration();
                endTime = currEventData.getEndTimeEpoch();
            }
            httpStopper.bStop = false;
            ((HttpSendStreamStatisticsRequestData)reqData).accessToken =PrefUtils.getAccessToken(getApplicationContext());
            ((HttpSendStreamStatisticsRequestData)reqData).channelId=currChannelData.channelId;
            ((HttpSendStreamStatisticsRequestData)reqData).isLive=isLive;
            ((HttpSendStreamStatisticsRequestData)reqData).startTime=startTime;
            ((HttpSendStreamStatisticsRequestData)reqData).endTime=endTime;
            ((HttpSendStreamStatisticsRequestData)reqData).count=statisticsSentCount;
            reqData.SetStopReference(httpStopper);
            return 0;
        }
        @Override
        public void onCancelled() {
        }
        @Override
        public int getResponseData(HttpResponseData resData) {
            if(resData!=null) {
                Logger.log_info("Send stream statistics status "+resData.status);
            }
            return 0;
        }
    };

}
