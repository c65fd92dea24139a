/*
 * Shows the details of one selected program and ends with a result code that tells the calling
 * screen which action the user picked. onCreate reads the channel and event from the
 * SelectedDataHolder singleton and the channel list, schedule list and caller kind from the intent
 * extras, then sets the show time, duration and text. It decides which buttons to show from the
 * event's start and end times, and onResume applies that choice on every resume. A second path
 * runs server calls through HttpManager callbacks: each fills its request, shows the one shared
 * progress dialog, then on the response dismisses it and either shows a toast, starts a player or
 * finishes with a result. All requests share httpStopper, and httpManager holds only the latest
 * request, so a cancel from the dialog stops only that one.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.data.DVRProgramDataProvider;
import com.evnetia.android.bollywicket.data.EPGProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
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
import com.evnetia.android.bollywicket.http.data.ScheduleRecordingsData;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.http.request.HttpDeleteSavedRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDeleteScheduledRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetStreamUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetVideoUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSaveRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpScheduleRecordingRequestData;
import com.evnetia.android.bollywicket.http.response.HttpDeleteSavedRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpDeleteScheduledRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetStreamUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetVideoUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSaveRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpScheduleRecordingResponseData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DeviceCapablities;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.util.LogoUtils;
import com.evnetia.sdk.Logger;

import java.text.ParseException;
import java.util.Calendar;

/**
 * Activity whose result code, one of the ACTIVTY_RESULT_* constants, tells the caller what to do
 * next; button clicks only report a choice, and only the delete callbacks act on the server before
 * finishing.
 */
public class ShowInfoDetails extends Activity 
{
	/**
	 * Channel and event from SelectedDataHolder; onCreate calls methods on both without a null
	 * check, so both must be set in the holder before this screen starts.
	 */
	ChannelData channelInfo ;
	ProgramData eventInfo;
	/**
	 * Selected program data from the holder, which may differ from eventInfo; onCreate checks it
	 * for null, but the request callbacks read its end time, duration and program id without a
	 * check.
	 */
	private ProgramData currEventData = null;
	
	/**
	 * recordButton's label and listener change in onCreate among save, record and delete;
	 * secondButton always gets playOnClickListener.
	 */
	Button recordButton;
	Button secondButton;
	
	TextView title;
	TextView channelName;
	TextView timeOfShow;
	TextView duration;
	TextView summary;
	TextView description;
	TextView rating;
	TextView genre;
	public TextView profile;
	
	ImageView schedulingStateIcon;
	private int state;
	
	/**
	 * Set in onCreate and applied to button visibility by refreshIconsAndListeners on each
	 * onResume; if the date does not parse, both keep the field default of false.
	 */
	private boolean showRecordButton; 
	private boolean showWatchButton; 
	
	/**
	 * Both lists come from the intent and are passed on unchanged: channelList goes into the
	 * player intent, and scheduleList feeds DVRProgramDataProvider.
	 */
	private ScheduleRecordingsData scheduleList;
	private ChannelList channelList ;
	private int callingActivity;
	
    /**
     * Result codes read by the caller. NONE is set first so leaving by back reports nothing; the
     * two DELETED codes are set only after the server confirms a delete; DELETE, SAVE_OR_RECORD
     * and WATCH are set by button clicks and leave the work to the caller.
     */
    public static final int ACTIVTY_RESULT_NONE = 0;
	public static final int ACTIVTY_RESULT_DELETED_SAVED_RECORDING = 1;
	public static final int ACTIVTY_RESULT_DELETED_SCHEDULED_RECORDING = 2;
	public static final int ACTIVTY_RESULT_DELETE_RECORDING = 3;
	public static final int ACTIVTY_RESULT_SAVE_OR_RECORD = 4; 
	public static final int ACTIVTY_RESULT_WATCH_RECORDING = 5; 
	

	 
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must come before setContentView, or Android throws, so the window
		// setup stays above the layout call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.show_info_detail);
	    
		getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.app_backround));
		
	    // Default result, so finishing without a button click returns ACTIVTY_RESULT_NONE.
	    setResult(ACTIVTY_RESULT_NONE);
		
		// Created before the channel logo is set further down in this method.
		logoUtils = new LogoUtils();

	    channelList = (ChannelList)getIntent().getSerializableExtra("channel_list");
	    scheduleList = (ScheduleRecordingsData)getIntent().getSerializableExtra("schedule_list");
	    // Without the extra, the screen acts as if the EPG opened it.
	    callingActivity = getIntent().getIntExtra("calling_activity", MediaActivity.CALLING_ACTIVITY_EPG);
	    
	    channelInfo = SelectedDataHolder.getInstance().getSelectedChannelData(); 
	    
	    eventInfo = SelectedDataHolder.getInstance().getSelectedEventData();
	
	    recordButton = (Button)findViewById(R.id.record_button);
		secondButton = (Button)findViewById(R.id.second_button);
		
		title = (TextView)findViewById(R.id.title);
		channelName = (TextView) findViewById(R.id.channel_name);
		timeOfShow = (TextView) findViewById(R.id.timeofshow);
		duration = (TextView)findViewById(R.id.duration);
		summary = (TextView) findViewById(R.id.summary);
		description = (TextView) findViewById(R.id.description);
		rating  = (TextView)findViewById(R.id.ratingBar);
		genre = (TextView)findViewById(R.id.genre);
		profile = (TextView)findViewById(R.id.profile);
		
		channelName.setText( channelInfo.getChannelName());
		title.setText(Html.fromHtml(eventInfo.getProgramName()));
		
        String eventDate = eventInfo.getProgramDate();
        String eventTime = eventInfo.getProgramTime();
        
        //let's find out the event date/time in local time for the client
        //but we have to take into account that epg itself is in some odd timezone
        try 
        {
			// The date and time strings are joined with a space and converted from the EPG's own
			// offset to a local Calendar; a ParseException skips all button logic and falls to the
			// GMT text below.
			Calendar cal = DateUtils.convertToLocalCal(eventDate + " " + eventTime, DateUtils.epgOffsetFromGMTInMin);
			
			timeOfShow.setText( DateUtils.convertToCustomDatetime( cal ));
			
			long eventTimeInMillis = cal.getTimeInMillis();
			// Duration is in seconds; the 1000L makes the product a long, so long programs cannot
			// overflow int. For example, 5400 s becomes 5,400,000 ms.
			long eventDurationInMillis = eventInfo.getDuration()*1000L;
			long currentTime = System.currentTimeMillis() + DateUtils.epgOffsetFromGMTInMin;
	
			showWatchButton = false;    
			showRecordButton = false; 
			
			
			
			// Program has started. Example with start 20:00 and a 3600 s duration: at 20:30 this
			// branch and the next both match, so the label ends as record; at 21:30 only this one
			// matches, so it stays save; at 19:00 only the next one matches.
			if( eventTimeInMillis <= currentTime )
			{
				showWatchButton = true;
				
				showRecordButton = true;
				
				recordButton.setText( getResources().getString(R.string.label_save));
				recordButton.setOnClickListener( saveOrRecordOnClickListener );
			}
			
			// Program has not ended yet, so the record label replaces save. Both branches install
			// the same listener, so only the label differs. For a nonnegative duration at least
			// one of the two branches always matches, so the record button is shown whenever the
			// date parses.
			if( currentTime < eventTimeInMillis + eventDurationInMillis )
			{
				showRecordButton = true;
				recordButton.setText( getResources().getString(R.string.program_detail_record_button) );
				recordButton.setOnClickListener( saveOrRecordOnClickListener );

			}
			
			// For DVR callers the label and listener become delete whatever the times are, and the
			// visibility from the branches above is kept.
			if( callingActivity == MediaActivity.CALLING_ACTIVITY_DVR )
			{
				//for dvr recording, show a delete button, and no play button while the event is still running
				recordButton.setText( getResources().getString(R.string.label_delete) );
				recordButton.setOnClickListener( deleteOnClickListener );

				// While the recording is still airing, the watch button is hidden; before the
				// start it is already hidden, and after the end it stays shown.
				if( eventTimeInMillis <= currentTime && currentTime < eventTimeInMillis + eventDurationInMillis )
				{
					showWatchButton = false;
				}
			}
		} 
        catch (ParseException e) 
		{
        	// Raw EPG date and time with a GMT suffix; the flags were never assigned in the try,
        	// so both buttons stay hidden.
        	timeOfShow.setText(eventDate + " " + eventTime + " " + "GMT");
		}
		
		// The empty-string prefix turns the converter's result into the text set on the view.
		duration.setText(""+ DateUtils.convertSecondsToDuration( eventInfo.getDuration()));
		
		logoUtils.setChannelLogoImage( findViewById(R.id.channel_icon), channelInfo, getApplicationContext());

		schedulingStateIcon = (ImageView)findViewById(R.id.scheduling_state);
		
		// Description comes from this object but genre from eventInfo; if it is null, both views
		// keep their layout text.
		currEventData = SelectedDataHolder.getInstance().getSelectedProgramData(); 
		
		if( currEventData != null )
		{
			description.setText(Html.fromHtml( currEventData.getProgramDesc() ));
			
			if( eventInfo.getGenre() != null )
				genre.setText( getString(R.string.show_genre, eventInfo.getGenre()) ); 
			
		}	
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Visibility is reapplied on every resume from the flags computed once in onCreate.
		refreshIconsAndListeners();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back clears the shared selected event so later screens do not see it, then the key goes
    	// to the default handling with the result still NONE unless it was changed.
    	if( keyCode == KeyEvent.KEYCODE_BACK)
    	{
    		SelectedDataHolder.getInstance().setSelectedEventData(null);
    		
    		clearBackgroundDrawables();
		}
		
    	
    	
    	return super.onKeyDown(keyCode, event);

    }
	
	private void clearBackgroundDrawables()
	{
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * INVISIBLE hides the buttons but keeps their space in the layout; the play listener is
	 * reattached on every call.
	 */
	public void refreshIconsAndListeners()
	{
		
		if( showRecordButton )
			recordButton.setVisibility(View.VISIBLE);
		else 
			recordButton.setVisibility(View.INVISIBLE);
		
		if( showWatchButton )
			secondButton.setVisibility(View.VISIBLE);
		else 
			secondButton.setVisibility(View.INVISIBLE);
		
		secondButton.setOnClickListener(playOnClickListener);
	}
	
	private LogoUtils logoUtils;
	
	/**
	 * Only reports that the user wants to watch; the caller does the playback.
	 */
	private View.OnClickListener playOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			setResult( ACTIVTY_RESULT_WATCH_RECORDING );
			
			finish();
		}
	};
	
	/**
	 * Save and record share this result code, so the caller must tell them apart by its own time
	 * check.
	 */
	private View.OnClickListener saveOrRecordOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			setResult( ACTIVTY_RESULT_SAVE_OR_RECORD );
			
			finish();
		}
	};
	
	/**
	 * Only reports a delete request; the server delete itself is done by the DVR delete callbacks
	 * below.
	 */
	private View.OnClickListener deleteOnClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) 
		{
			setResult( ACTIVTY_RESULT_DELETE_RECORDING );
			
			finish();
		}
	};
	
	/**
	 * One stop object shared by every request: each setRequestData clears bStop and attaches this
	 * object to its request.
	 */
	private HttpStopObject httpStopper = new HttpStopObject();
    
	/**
	 * Latest request only; each request method replaces it, and dialogCancelListener cancels
	 * whatever it holds at that moment.
	 */
	private HttpManager httpManager;
	
    /**
     * Live-channel URL request keyed only by channelId; on success it picks a player class and a
     * program provider and starts playback.
     */
    private HttpManagerFunction mGetVideoUrl = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			// The shared flag is cleared before this request takes httpStopper as its stop
			// reference at the end of this method.
			httpStopper.bStop = false;
			
			((HttpGetVideoUrlRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpGetVideoUrlRequestData)requestData).respFormat = "xml";
			((HttpGetVideoUrlRequestData)requestData).channelId = channelInfo.channelId;
			
			
			// Reuses the single progress dialog; cancelling it runs dialogCancelListener, which
			// cancels httpManager.
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_fetching_video_url), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(
				HttpResponseData responseData) 
		{
			// A null response skips everything, including dismissDialog, so the progress dialog
			// stays on screen.
			if(responseData != null)
			{
				Logger.log_info("Get video url status " + responseData.status);
				
				dismissDialog();
				
				// responseCode 0 means the call itself completed and the server status decides the
				// outcome; a nonzero code is turned into a message by HCommonUtils.getErrorString.
				if(responseData.responseCode == 0)
				{
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						String videoUrl = ((HttpGetVideoUrlResponseData)responseData).hlsUrl;
						// An empty or null URL only shows a toast; no player starts and this
						// screen stays open.
						if(videoUrl ==  null || videoUrl.equals(""))
						{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_invalid_url), Toast.LENGTH_SHORT).show();
						}
						else 
						{
							Logger.log("URL is " + videoUrl);
							
							Intent intent = new Intent();
							
							// MediaActivity if DeviceCapablities reports MediaCodec support,
							// otherwise VideoActivity.
							intent.setClass(ShowInfoDetails.this, 
									DeviceCapablities.isMediaCodecSupported()?MediaActivity.class:VideoActivity.class);
							
							intent.putExtra("channel_id", channelInfo.channelId);
							intent.putExtra("video_url", videoUrl);
							intent.putExtra("channel_list", channelList);
							intent.putExtra("calling_activity", callingActivity);
							
							ProgramDataProvider provider;
							
							// The provider matches the caller and is stored in the static holder
							// before startActivity, so the player finds it when it starts.
							if( callingActivity == MediaActivity.CALLING_ACTIVITY_DVR )
								provider = new DVRProgramDataProvider( scheduleList );
							else
								provider = new EPGProgramDataProvider( ShowInfoDetails.this );
							
							ProgramDataProviderHolder.setProvider( provider );
							
							ShowInfoDetails.this.startActivity(intent);
						}

					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						// On an authentication failure the stored access token is cleared after
						// the toast.
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpGetVideoUrlResponseData)responseData).message, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("User Authentication error " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
	
    /**
     * Saves a recording of currEventData on this channel; on a nonzero response or failed status
     * it only shows a toast and the screen stays open.
     */
    private HttpManagerFunction mSaveRecording = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			httpStopper.bStop = false;
			
			((HttpSaveRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpSaveRecordingRequestData)requestData).respFormat = "xml";
			((HttpSaveRecordingRequestData)requestData).channelId = channelInfo.channelId;
			
			((HttpSaveRecordingRequestData)requestData).programStartTime = currEventData.getEndTimeEpoch() - currEventData.getDuration() ;
			((HttpSaveRecordingRequestData)requestData).programEndTime = currEventData.getEndTimeEpoch() ;
			
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_saving_recording), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) 
		{
			if(responseData != null)
			{
				Logger.log_info("Save rec status " + responseData.status);
				
				dismissDialog();
				
				if(responseData.responseCode == 0)
				{
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_saved_successfully), Toast.LENGTH_SHORT).show();
					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpSaveRecordingResponseData)responseData).msg, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("Rec save err " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
	
    /**
     * Schedules a recording over the same end-minus-duration window as saving; on success it shows
     * the same saved message.
     */
    private HttpManagerFunction mScheduleRecording = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			httpStopper.bStop = false;
			
			((HttpScheduleRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpScheduleRecordingRequestData)requestData).respFormat = "xml";
			((HttpScheduleRecordingRequestData)requestData).channelId = channelInfo.channelId;
			
			((HttpScheduleRecordingRequestData)requestData).programStartTime = currEventData.getEndTimeEpoch() - currEventData.getDuration() ;
			((HttpScheduleRecordingRequestData)requestData).programEndTime = currEventData.getEndTimeEpoch() ;
			
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_scheduling_recording), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) 
		{
			if(responseData != null)
			{
				Logger.log_info("Schedule rec status " + responseData.status);
				
				dismissDialog();
				
				if(responseData.responseCode == 0)
				{					
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_saved_successfully), Toast.LENGTH_SHORT).show();
					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpScheduleRecordingResponseData)responseData).msg, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("Sch save err " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
	
    /**
     * Fetches a stream URL for the program window of currEventData rather than the live channel;
     * the success path matches mGetVideoUrl but also stores the program as the selected event.
     */
    private HttpManagerFunction mGetStreamUrl = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			httpStopper.bStop = false;
			
			((HttpGetStreamUrlRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpGetStreamUrlRequestData)requestData).respFormat = "xml";
			((HttpGetStreamUrlRequestData)requestData).channelId = channelInfo.channelId;
			
			((HttpGetStreamUrlRequestData)requestData).programStartTime = currEventData.getEndTimeEpoch() - currEventData.getDuration() ;
			((HttpGetStreamUrlRequestData)requestData).programEndTime = currEventData.getEndTimeEpoch() ;
						
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_fetching_video_url), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(
				HttpResponseData responseData) 
		{
			if(responseData != null)
			{
				Logger.log_info("video url status " + responseData.status);
				
				dismissDialog();
				
				if(responseData.responseCode == 0)
				{
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						String videoUrl = ((HttpGetStreamUrlResponseData)responseData).hlsUrl;
						
						Logger.log("URL is " + videoUrl);
						
						if(videoUrl ==  null || videoUrl.equals(""))
						{
							Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_invalid_url), Toast.LENGTH_SHORT).show();
						}
						else 
						{
							Intent intent = new Intent();
							
							intent.setClass(ShowInfoDetails.this, 
									DeviceCapablities.isMediaCodecSupported()?MediaActivity.class:VideoActivity.class);
							
							intent.putExtra("channel_id", channelInfo.channelId);
							intent.putExtra("video_url", videoUrl);
							intent.putExtra("channel_list", channelList);
							intent.putExtra("calling_activity", callingActivity);
							
							ProgramDataProvider provider;
							
							if( callingActivity == MediaActivity.CALLING_ACTIVITY_DVR )
								provider = new DVRProgramDataProvider( scheduleList );
							else
								provider = new EPGProgramDataProvider( ShowInfoDetails.this );
							
							ProgramDataProviderHolder.setProvider( provider );
							
							// The player gets currEventData through the shared holder, replacing
							// whatever the back key or earlier screens left there.
							SelectedDataHolder.getInstance().setSelectedEventData( currEventData );
							
							ShowInfoDetails.this.startActivity(intent);

						}

					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpGetStreamUrlResponseData)responseData).message, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("get url err " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
    
    /**
     * Deletes a saved recording by program id; only on success does it set
     * ACTIVTY_RESULT_DELETED_SAVED_RECORDING and finish, and failures keep this screen open.
     */
    private HttpManagerFunction mDeleteSavedRecording = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			httpStopper.bStop = false;
			
			((HttpDeleteSavedRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpDeleteSavedRecordingRequestData)requestData).respFormat = "xml";
			((HttpDeleteSavedRecordingRequestData)requestData).programId = currEventData.getProgramId(); 
			
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_deleting_recording), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(
				HttpResponseData responseData) 
		{
			if(responseData != null)
			{
				Logger.log_info("Del Saved rec status " + responseData.status);
				
				dismissDialog();
				
				if(responseData.responseCode == 0)
				{
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_deleted_successfully), Toast.LENGTH_SHORT).show();
						
						setResult( ACTIVTY_RESULT_DELETED_SAVED_RECORDING );
						
						finish();
					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpDeleteSavedRecordingResponseData)responseData).msg, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("Del Rec err " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
    
    /**
     * Same as the saved delete but for a scheduled recording, with its own result code on success.
     */
    private HttpManagerFunction mDeleteScheduledRecording = new HttpManagerFunction()
    {
		@Override
		public int setRequestData(HttpRequestData requestData) 
		{
			httpStopper.bStop = false;
			
			((HttpDeleteScheduledRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
			((HttpDeleteScheduledRecordingRequestData)requestData).respFormat = "xml";
			((HttpDeleteScheduledRecordingRequestData)requestData).programId = currEventData.getProgramId(); 
			
			showDialog(
					getResources().getString(R.string.msg_please_wait), 
					getResources().getString(R.string.msg_deleting_recording), 
					dialogCancelListener);
			
			requestData.SetStopReference(httpStopper);
			
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData responseData) 
		{
			if(responseData != null)
			{
				Logger.log_info("Del Sch rec status " + responseData.status);
				
				dismissDialog();
				
				if(responseData.responseCode == 0)
				{
					if(responseData.status == HDefines.STATUS_SUCCESS)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_rec_deleted_successfully), Toast.LENGTH_SHORT).show();
						
						setResult( ACTIVTY_RESULT_DELETED_SCHEDULED_RECORDING );
						
						finish();
					}
					else if(responseData.status == HDefines.STATUS_AUTHENTICATION_FAILED)
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_msg_session_expired), Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					}
					else
					{
						Toast.makeText(getApplicationContext(), ((HttpDeleteScheduledRecordingResponseData)responseData).msg, Toast.LENGTH_SHORT).show();
					}
				}
				else 
				{
					String responseDetail = HCommonUtils.getErrorString(getApplicationContext(), responseData.responseCode);
					Logger.log_error("Del Sch err " + responseData.responseCode);
					Toast.makeText(getApplicationContext(), responseDetail, Toast.LENGTH_SHORT).show();
				}
			}
			
			return 0;
		}

		@Override
		public void onCancelled() {
			
		}
    };
    
    
    /**
     * Cancels only the request currently in httpManager, passing true so a running call may be
     * interrupted; it does nothing if no request was made.
     */
    protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() 
	{
		@Override
		public void onCancel(DialogInterface dialog) 
		{
			if(httpManager != null)
			{
				httpManager.cancel( true/* mayInterruptIfRunning*/ );
			}
		}
	};
	
	
	/**
	 * Builds the delete confirmation dialog, which does not close on an outside touch. Yes picks
	 * the delete type by end time; both buttons dismiss the dialog themselves.
	 */
	private AlertDialog ConfirmDelete() 
	{
		AlertDialog delDialogBox = new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.label_delete))
			.setMessage(getResources().getString(R.string.msg_confirm_deleting_recording))
			.setPositiveButton(getResources().getString(R.string.label_yes), 
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// endTimeEpoch is in seconds, so the current time is divided by 1000. With
						// an end of 10,000 and now 12,000, the program is over and treated as
						// saved; otherwise it is treated as scheduled.
						if(currEventData.endTimeEpoch < (System.currentTimeMillis()/1000))
						{
							deleteSavedRecording();
						}
						else
						{
							deleteScheduledRecording();
						}
						dialog.dismiss();
					}
				}
			)
			.setNegativeButton(getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
					}
				}
			)
			.create();
		delDialogBox.setCanceledOnTouchOutside(false);
				
		return delDialogBox;
	}
	
	
	/**
	 * Guards channelInfo because mGetVideoUrl reads channelInfo.channelId; with no channel it only
	 * logs.
	 */
	private void getSelectedVideoUrl()
	{
		if(channelInfo != null)
		{
			Logger.log_info("Getting video url for " + channelInfo.getChannelName());
			
			httpManager = new HttpManager(
					HDefines.HTTP_REQUEST_GET_VIDEO_URL,
					"https://www.tvservice.example",
					mGetVideoUrl,
					getApplicationContext(), 
					getResources().getString(R.string.msg_please_wait), 
					"Validating user credentials...");

			httpManager.execute();
		}
		else
		{
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Same channelInfo guard as the video URL request; the callback also reads currEventData
	 * without a check.
	 */
	private void saveRecording()
	{
		if(channelInfo != null)
		{
			Logger.log_info("Saving rec for " + channelInfo.getChannelName());
			
			httpManager = new HttpManager(
					HDefines.HTTP_REQUEST_SAVE_RECORDING,
					"https://www.tvservice.example",
					mSaveRecording,
					getApplicationContext(), 
					getResources().getString(R.string.msg_please_wait), 
					"Validating user credentials...");

			httpManager.execute();
		}
		else
		{
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Same guard and flow as saveRecording, with the schedule request type and callback.
	 */
	private void scheduleRecording()
	{
		if(channelInfo != null)
		{
			Logger.log_info("Scheduling rec for " + channelInfo.getChannelName());
			
			httpManager = new HttpManager(
					HDefines.HTTP_REQUEST_SCHEDULE_RECORDING,
					"https://www.tvservice.example",
					mScheduleRecording,
					getApplicationContext(), 
					getResources().getString(R.string.msg_please_wait), 
					"Validating user credentials...");

			httpManager.execute();
		}
		else
		{
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * No channelInfo guard here, although mGetStreamUrl reads both channelInfo and currEventData.
	 */
	private void getStreamUrl()
	{

		Logger.log_info("Gettin stream url ");
			
		httpManager = new HttpManager(
				HDefines.HTTP_REQUEST_GET_STREAM_URL,
				"https://www.tvservice.example",
				mGetStreamUrl,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait), 
				"Validating user credentials...");
	
		httpManager.execute();
	
	}
	
	/**
	 * Usually reached from the confirmation dialog once the end time is past; the callback reads
	 * currEventData's program id.
	 */
	private void deleteSavedRecording()
	{
		Logger.log_info("Delete Saved rec");
			
		httpManager = new HttpManager(
				HDefines.HTTP_REQUEST_DELETE_SAVED_RECORDING,
				"https://www.tvservice.example",
				mDeleteSavedRecording,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait), 
				"Validating user credentials...");

		httpManager.execute();
	}
	
	/**
	 * Usually reached from the confirmation dialog while the end time is still ahead.
	 */
	private void deleteScheduledRecording()
	{
		Logger.log_info("Delete Sched rec");
			
		httpManager = new HttpManager(
				HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING,
				"https://www.tvservice.example",
				mDeleteScheduledRecording,
				getApplicationContext(), 
				getResources().getString(R.string.msg_please_wait), 
				"Validating user credentials...");

		httpManager.execute();
	}
	
	/**
	 * Single progress dialog, created lazily by showDialog and set to null by dismissDialog, so
	 * the next request builds a fresh one.
	 */
	private ProgressDialog progressDialog;

	/**
	 * If the dialog is already showing, only its title, message and listener change and show is
	 * not called again; a null listener keeps whatever listener was set before.
	 */
	public void showDialog(String title, String message, DialogInterface.OnCancelListener dialogCancelListener)
	{
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}			

		if(dialogCancelListener != null)
		{
			progressDialog.setOnCancelListener(dialogCancelListener);
		}

		progressDialog.setTitle(title);
		progressDialog.setMessage(message);

		if(!progressDialog.isShowing())
		{
			progressDialog.show();    	
		}
	}

	/**
	 * The reference is set to null even when the dialog was not showing, so every later showDialog
	 * starts with a new dialog.
	 */
	public void dismissDialog()
	{
		if(progressDialog != null)
		{
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		progressDialog = null;
	}
}
