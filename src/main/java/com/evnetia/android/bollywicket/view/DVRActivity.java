/*
 * Shows the user's saved or scheduled recordings as a vertical list of channel rows, each holding
 * a horizontal strip of programs, with a side panel for the selected program where the layout has
 * one. onCreate wires the views and starts the saved-recordings fetch. Each server call builds an
 * HttpManager with one of the HttpManagerFunction callbacks: setRequestData fills the request and
 * shows the progress bar, and getResponseData resets the selection, stores the result in
 * currRecordingsData and rebinds the channel adapter. The selection lives in prgPos, currEventData
 * and the shared SelectedDataHolder, and playback, deletion and the details screen read it from
 * there. All rows scroll together through one shared scroll listener and the prevListLeft offset.
 */
package com.evnetia.android.bollywicket.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.data.DVRProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.http.HCommonUtils;
import com.evnetia.android.bollywicket.http.HDefines;
import com.evnetia.android.bollywicket.http.HttpManager;
import com.evnetia.android.bollywicket.http.HttpManagerFunction;
import com.evnetia.android.bollywicket.http.HttpRequestData;
import com.evnetia.android.bollywicket.http.HttpResponseData;
import com.evnetia.android.bollywicket.http.HttpStopObject;
import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ChannelList;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.ScheduleRecordingsData;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.http.request.HttpCheckSubsValidityRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDeleteSavedRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpDeleteScheduledRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetSavedRecordingsRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetScheduledRecordingsRequestData;
import com.evnetia.android.bollywicket.http.response.HttpCheckSubsValidityResponseData;
import com.evnetia.android.bollywicket.http.response.HttpDeleteSavedRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpDeleteScheduledRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetSavedRecordingsResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetScheduledRecordingsResponseData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DeviceCapablities;
import com.evnetia.android.bollywicket.util.HShowcardFetcher;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.DVRChannelListAdapter;
import com.evnetia.android.bollywicket.view.adapter.RecordingsListAdapter;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;
import com.evnetia.sdk.Logger;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Vector;

/** Shows the user's saved and scheduled recordings */
public class DVRActivity extends Activity implements 
													 AbsListView.OnScrollListener, View.OnClickListener {
    
	/**
	 * Values for currentView. INVALID holds until the first fetch succeeds, and while it does,
	 * confirming a delete sends no request.
	 */
	private static final int CURRENT_VIEW_INVALID 				= -1;
	private static final int CURRENT_VIEW_SAVED_RECORDINGS 		= 0;
	private static final int CURRENT_VIEW_SCHEDULED_RECORDINGS	= 1;
	
	/**
	 * Vertical list with one row per channel. Each row contains a HorizontalListView with id
	 * programListView, which the code below looks up in every row.
	 */
	private ListView channelListView;
	/**
	 * Set only inside a successful fetch handler. The delete confirmation reads it to choose
	 * between the saved and the scheduled delete request.
	 */
	private int currentView = CURRENT_VIEW_INVALID;

	// current horizontal scrolling views
	View focusedChild = null;
	/**
	 * The strip and the item that last had D-pad focus. onKeyUp finds them on each arrow key
	 * release and regainFocus restores them. The select keys and scrollHorizontally act on them.
	 */
	HorizontalListView focusedListView = null;
	/**
	 * Set in dispatchTouchEvent once a move is mostly sideways, so the ACTION_UP that ends the
	 * same gesture is also pinned to the starting Y.
	 */
	private boolean horScroll = false;
	/**
	 * Last horizontal offset reported by any program strip, shared by all rows. Keyboard scrolling
	 * starts from it, and every fetch resets it to 0.
	 */
	private int prevListLeft = 0;
	/**
	 * Pixel size of a half-hour grid cell, read from resources in onCreate. onKeyUp subtracts the
	 * width from the table width to find the right edge that a focused item must stay inside.
	 */
	private float width;
	private float height;
	
	/**
	 * Channel of each row in currRecordingsData, rebuilt in the same order after every non-empty
	 * successful fetch and passed to the details and player screens.
	 */
	private Vector <ChannelData> channelList;
	/**
	 * Latest fetched recordings. A row's position in bulkProgramData equals its position in the
	 * channel list, so prgPos.yPos and getPositionForView index straight into it.
	 */
	private ScheduleRecordingsData currRecordingsData;
	/**
	 * Request started most recently. Each new request replaces it, so the back key, a tab switch
	 * and a dialog cancel can stop only this one.
	 */
	private HttpManager httpManager;
	
	/**
	 * Touch-down point of the current gesture. It is the origin for isHorizontalScroll and the Y
	 * value that horizontal drags are pinned to.
	 */
	private int initEventX;
	private int initEventY;

	/**
	 * Given to every row through the adapter. When one strip scrolls, each other visible strip
	 * jumps to the same offset without animation, so the program columns stay lined up across
	 * channels.
	 */
	private HorizontalListView.OnScrollListener horizontalListScrollListener = new HorizontalListView.OnScrollListener() {
		
		@Override
		public void onScroll(HorizontalListView view, int listLeft) {
			
			// getChildAt gives null for an index that has no child, and the null check below skips
			// it.
			for(int childIndex = 0; childIndex <= channelListView.getChildCount(); ++childIndex) {
				
				View v = channelListView.getChildAt(childIndex);
				
				if(v != null) {
					HorizontalListView listView = (HorizontalListView)v.findViewById(R.id.programListView);
					
					// The strip that reported the scroll is already at listLeft, so it is left
					// alone.
					if(listView != view) {
						
						listView.scrollTo(listLeft, false);
					}
				}
			}
			// Stored so that keyboard scrolling computes its next target from this offset.
			prevListLeft = listLeft;
		}
	};

	/**
	 * prgPos is the row (yPos) and item (xPos) of the clicked program; fetches reset it to 0,0,
	 * and playback uses yPos to find the channel. focusedPrgPos is the D-pad focus position
	 * captured in onKeyUp.
	 */
	private ProgramPosition prgPos = null;
	private ProgramPosition focusedPrgPos = null;
	
	/**
	 * Program shown in the panel and acted on by play and delete. After a fetch it is the first
	 * program of the first row, or null when the list is empty or the fetch failed.
	 */
	private ProgramData currEventData;
	private AdapterView<?> currListView;
	
	/**
	 * Handles a program pick from touch, or from the select keys through onKeyUp. It records the
	 * position, moves the highlight and publishes the choice in SelectedDataHolder. It then fills
	 * the side panel, or opens the details screen when the layout has no panel.
	 */
	private AdapterView.OnItemClickListener horizontalListItemClickListener = 
			new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			ProgramData data = (ProgramData)((Adapter)parent.getAdapter()).getItem(position);
						
			if(data != null) {
				
				currListView = parent;
				
				// Row position of this strip in the channel list. It indexes bulkProgramData, so
				// list rows and data rows must stay in the same order.
				int parentPos = channelListView.getPositionForView(parent);
				boolean showWatch = false;				
				ChannelData cdata = currRecordingsData.bulkProgramData.elementAt(parentPos).getChannelData();
				
				try {
					String eventDate = data.getProgramDate();
					String eventTime = data.getProgramTime();
					// Turns the program's date and time strings into a local Calendar using the
					// EPG offset. Any parse failure falls into the empty catch and leaves
					// showWatch false.
					Calendar cal = DateUtils.convertToLocalCal(eventDate + " " + eventTime, DateUtils.epgOffsetFromGMTInMin);
					long eventTimeInMillis = cal.getTimeInMillis();
					long durationMillis = data.getDuration()*1000L;

					long currentTimeInMillis = System.currentTimeMillis() + DateUtils.epgOffsetFromGMTInMin;
					
					// A start at or before the adjusted current time marks the program as
					// playable. Example: a computed start one minute earlier gives showWatch true,
					// and one minute later leaves it false.
					if(eventTimeInMillis <= currentTimeInMillis) {
						showWatch = true; // program has already started
					}
				}
				catch(Exception e) {
				}
				
				// Clears the selection background on the item at the previous prgPos, looked up
				// first by row and then by item within that row.
				if(prgPos != null) {
					
					View chView = getViewFromListAtPos(channelListView, prgPos.yPos);
					if(chView != null) {
						
						HorizontalListView horView = 
								(HorizontalListView)chView.findViewById(R.id.programListView);
						
						View currSelectedView = getViewFromListAtPos(horView, prgPos.xPos);
						
						if(currSelectedView != null) {
							// Row items keep a RecordingsListAdapter.ViewHolder in their tag, and
							// it holds the selection and focus backgrounds.
							RecordingsListAdapter.ViewHolder holder = (RecordingsListAdapter.ViewHolder)currSelectedView.getTag();
							holder.background.setVisibility(View.INVISIBLE);
						}
					}
				}
					
				// The new position is stored only after the old highlight is cleared, because that
				// lookup reads the old values.
				prgPos.xPos = position;
				prgPos.yPos = parentPos;
				
				// Selected look: the selection background is shown and the focus background is
				// hidden.
				RecordingsListAdapter.ViewHolder viewHolder = (RecordingsListAdapter.ViewHolder)view.getTag();
				viewHolder.background.setVisibility(View.VISIBLE);
				viewHolder.focusBackground.setVisibility(View.INVISIBLE);
				
				currEventData = data;
				
				// Publishes the pick for other screens: the highlighted event with its play flag,
				// the channel, and the same program as both event data and program data.
				SelectedDataHolder dataHolder = SelectedDataHolder.getInstance();
				SelectedDataHolder.HighlightedEvent highEvent = dataHolder.new HighlightedEvent();
				highEvent.highlightedEventId = currEventData.getEventId();
				highEvent.play = showWatch;
				dataHolder.setHighlightedEvent(highEvent);
				dataHolder.setSelectedChannelData(cdata);
				dataHolder.setSelectedEventData(currEventData);
				dataHolder.setSelectedProgramData(data);

				// updateShowInfoDetails returns false when programInfoLayout is null, that is,
				// when the layout has no side panel, and the full details screen opens instead.
				if(!updateShowInfoDetails(data)) {

					launchShowInfoDetails();
				}

				// Puts D-pad focus back on the item recorded in focusedPrgPos, since the click and
				// the highlight changes may have moved it.
				regainFocus();
			}
		}
	};
	
	/**
	 * Side panel with showcard, title, time, description and the watch and delete buttons. Only
	 * some layouts have it, so every use checks it for null.
	 */
	private LinearLayout programInfoLayout;
	private ImageView programInfoShowcard;
	/**
	 * Path delivered by the asynchronous showcard callback and read on the UI thread to load the
	 * image.
	 */
	private String currShowcardPath = null;

	private TextView programInfoTitle;
	private TextView programInfoTime;
	private TextView programInfoDesc;
    
	/**
	 * Button containers in the panel. The record one is reused as delete, with its label and icon
	 * swapped in onCreate.
	 */
	private LinearLayout programInfoWatchButton;
	private LinearLayout programInfoRecordButton;

	/**
	 * Play action shared by the panel's play button and the touch listener below.
	 */
	private View.OnClickListener playOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			playRecording();
		}
	};
	
	/**
	 * Runs the play action on finger lift and returns true for every event, so the view itself
	 * consumes the whole touch.
	 */
	private View.OnTouchListener playOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(event.getAction() == MotionEvent.ACTION_UP) {
				playOnClickListener.onClick(v);
			}
			
			return true;
		}
	};

	/**
	 * Delete always asks first. The confirmation dialog then picks the saved or the scheduled
	 * request from currentView.
	 */
	private View.OnClickListener deleteOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			AlertDialog dialog = ConfirmDelete();
			dialog.show();
		}
	};
	
	/**
	 * Same finger-lift handling as playOnTouchListener, applied to delete.
	 */
	private View.OnTouchListener deleteOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if(event.getAction() == MotionEvent.ACTION_UP) {
				deleteOnClickListener.onClick(v);
			}
			
			return true;
		}
	};
	
	/**
	 * Spinner shown in place of the showcard while the image is still being fetched.
	 */
	private ProgressBar showcardPrgBar;
	private TextView statusText;
	/**
	 * Tab buttons. Their backgrounds mark which list is active, and they come from either the
	 * action bar or the in-layout top panel.
	 */
	private Button recordedShowsButton;
	private Button scheduledShowsButton;
	private HShowcardFetcher showcardFetcher;
    
	/**
	 * Stop flag shared by every request. Each setRequestData clears bStop before attaching the
	 * flag to its request.
	 */
	private HttpStopObject httpStopper = new HttpStopObject();

	/**
	 * Window features are requested before setContentView, the views are found, and the position
	 * objects are created before the first fetch, because the response handler writes prgPos and
	 * touches the views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
		
        // Below Honeycomb there is no action bar, so the title bar is removed and the tab buttons
        // come from the top panel in the layout.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) { 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
        } 
        else{
        	Logger.log("Enabling Action Bar...");
        	this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dvr);

		// Grid cell size in pixels, taken from dimension resources.
		width = getResources().getDimension(R.dimen.epg_program_halfhr_grid_width);
		height = getResources().getDimension(R.dimen.epg_program_halfhr_grid_height);

		channelListView = (ListView)findViewById(R.id.channelListView);
		channelListView.setOnScrollListener(this);
		channelListView.setDividerHeight(0);
		// setItemsCanFocus lets D-pad focus enter the program strips inside each row instead of
		// stopping at the row.
		channelListView.setItemsCanFocus(true);
		
		dvrProgress = (ProgressBar)findViewById(R.id.dvr_progress);
		
		statusText = (TextView)findViewById(R.id.status);
		
		programInfoLayout = (LinearLayout)findViewById(R.id.program_info_layout);
		
		if(programInfoLayout != null) {
			
			programInfoShowcard = (ImageView)programInfoLayout.findViewById(R.id.showcard);
			programInfoWatchButton = (LinearLayout)programInfoLayout.findViewById(R.id.watch_button);
			// The record container is turned into a delete button: the next statements set its
			// label to the delete text and its icon to the stop drawable.
			programInfoRecordButton = (LinearLayout)programInfoLayout.findViewById(R.id.record_button);
			
			((TextView)programInfoRecordButton.findViewById(R.id.rec_text)).setText(getResources().getString(R.string.label_delete));
			((ImageView)programInfoRecordButton.findViewById(R.id.record_btn_view)).
					setImageDrawable(getResources().getDrawable(R.drawable.bulk_epg_btn_recording_stop_multistate));

			// Clicks are attached to the inner play and record views, not to their containers.
			programInfoWatchButton.findViewById(R.id.play_button).setOnClickListener(playOnClickListener);
			programInfoRecordButton.findViewById(R.id.record_btn_view).setOnClickListener(deleteOnClickListener);

			programInfoTitle = (TextView)programInfoLayout.findViewById(R.id.title);
			CustomFont.setHelveticaBold(programInfoTitle);
			
			programInfoTime = (TextView)programInfoLayout.findViewById(R.id.time);
			CustomFont.setHelveticaBold(programInfoTime);
			
			programInfoDesc = (TextView)programInfoLayout.findViewById(R.id.description);
			CustomFont.setHelveticaNormal(programInfoDesc);
		}
		// On Honeycomb and later, when an action bar exists, the tabs live in a custom action bar
		// view and the background drawable is set on it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
			getActionBar().setBackgroundDrawable(
								getResources().getDrawable(R.drawable.bulk_epg_time_bkgnd));
			
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.dvr_action_bar_view);
			
			recordedShowsButton = (Button)getActionBar().getCustomView().
											findViewById(R.id.button_recorded_shows);
			scheduledShowsButton = (Button)getActionBar().getCustomView().
											findViewById(R.id.button_scheduled_shows);
		}
		else {
			// Otherwise the top panel inside the layout is made visible to hold the tabs.
			View topPanel = findViewById(R.id.dvr_top_panel);
			topPanel.setVisibility(View.VISIBLE);
			
			recordedShowsButton = (Button)findViewById(R.id.button_recorded_shows);
			scheduledShowsButton = (Button)findViewById(R.id.button_scheduled_shows);
		}
		recordedShowsButton.setOnClickListener(this);
		scheduledShowsButton.setOnClickListener(this);
        
		// Saved recordings are loaded first, so their tab starts selected.
		recordedShowsButton.setBackgroundResource(R.drawable.dvr_button_selected_multistate);
		scheduledShowsButton.setBackgroundResource(R.drawable.dvr_button_normal_multistate);
		
		showcardPrgBar = (ProgressBar)findViewById(R.id.showcard_progress);
		
		// Created before getSavedRecordings runs, because its response handler resets prgPos.
		prgPos = new ProgramPosition();		
		prgPos.xPos = 0;
		prgPos.yPos = 0;
		focusedPrgPos = new ProgramPosition();
		
		showcardFetcher = HShowcardFetcher.getInstance(getApplicationContext());
		
		// First load. The list stays empty until the response arrives.
		getSavedRecordings();
	}
	
	/**
     * Below function is called on activity destroy 
     */
    @Override
	protected void onDestroy() {
    	
		super.onDestroy();
	}
    
    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    }
     
    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
	
	private void fillProgramData() {
	}
	
	/**
	 * Handles D-pad input on key release. Arrow keys locate the focused strip item and scroll its
	 * strip to keep the item in view, select keys click it, and back cancels the running request
	 * before the default handling.
	 */
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

    	if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
    	   keyCode == KeyEvent.KEYCODE_DPAD_LEFT  ||
    	   keyCode == KeyEvent.KEYCODE_DPAD_UP    ||
    	   keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
    		
    		// Scans the visible rows for the strip that holds focus, records it with its item and
    		// their positions, and stops at the first one found.
    		for(int childIndex = 0; childIndex <= channelListView.getChildCount(); ++childIndex) {
    			
    			View v = channelListView.getChildAt(childIndex);
    			if(v != null) {
    				
    				focusedListView = (HorizontalListView)v.findViewById(R.id.programListView);
    				focusedChild = focusedListView.getFocusedChild();
    				if(focusedChild != null) {
    					focusedPrgPos.xPos = focusedListView.getPositionForView(focusedChild);
    					focusedPrgPos.yPos = channelListView.getPositionForView(focusedListView);
    					break;
    				}
    			}
    		}
    	}
    	
    	if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
    	   keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
    		
    		// focusedChild keeps its last value if no row holds focus now, so scrolling acts on
    		// the previous item.
    		if(focusedChild != null) {
    			
 	    		int childRight = focusedChild.getRight();
 	    		
 	    		// The right limit is the table width minus one grid cell. Example: a 1200 px table
 	    		// with 200 px cells gives parentRight 1000.
 	    		int prgTableWidth = 0;
 	    		View prgTable = findViewById(R.id.dvr_table);
 	    		if(prgTable != null) {
 	    			prgTableWidth = prgTable.getWidth();
 	    		}
 	    		
 	    		int parentRight = (int)(prgTableWidth - width);

 	    		int childLeft = focusedChild.getLeft();
 	    		int parentLeft = 0;
 	    		
 	    		if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {

	 	    		// Scrolls by the overshoot plus 10 px, capped just below parentRight. Example:
	 	    		// with parentRight 1000, childRight 1150 scrolls 160 px, while childRight 2500
	 	    		// gives 1500, which is cut to 980 and scrolls 990.
	 	    		if(childRight > parentRight) {
	 	    			int widthToScroll = childRight - parentRight;
	 		    		if(widthToScroll > parentRight) {
	 		    			widthToScroll = (parentRight - 20);
	 		    		}
	 	    			scrollHorizontally(widthToScroll + 10);
	 	    		}
 	    		}
 	    		else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
 	    		
	 	    		// Mirror of the right case with negative amounts. Example: childLeft -150
	 	    		// scrolls -160, and childLeft -1500 is capped at -980 and scrolls -990.
	 	    		if(childLeft < parentLeft) {
	 	    			int widthToScroll = childLeft - parentLeft;
	 		    		if(Math.abs(widthToScroll) > parentRight) {
	 		    			widthToScroll = -(parentRight - 20);
	 		    		}
	 	    			scrollHorizontally(widthToScroll - 10);
	 	    		}
 	    		}
    		}
    	}
    	
    	if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
     	   keyCode == KeyEvent.KEYCODE_ENTER	   ||
     	   keyCode == KeyEvent.KEYCODE_SPACE) {
     		
     		// These are set only after an arrow key has found focus, or by regainFocus. Before
     		// that, select keys fall through to the default handling.
     		if(focusedListView != null && focusedChild != null) {
     			
     			int position = focusedListView.getPositionForView(focusedChild);
     			// getPositionForView returns INVALID_POSITION (-1) for a view that is not in the
     			// list. The key is still consumed, but no click happens.
     			if(position >= 0) {
     				
     				long id = focusedListView.getAdapter().getItemId(position);
     				horizontalListItemClickListener.onItemClick(focusedListView, focusedChild, position, id);
     			}
     			
     			return true;
     		}
         }
    	
		// Cancelling here stops a pending response from acting on a screen that is closing.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(httpManager != null) {
				httpManager.cancel(true);
			}
		}
                
		return super.onKeyUp(keyCode, event);
    }
	
	/**
	 * Moves the focused strip by the given pixels relative to the last shared offset, so a
	 * positive amount lowers the offset. Example: prevListLeft 0 and 160 give a target of -160,
	 * animated.
	 */
	private void scrollHorizontally(int width) {

		int listLeft = prevListLeft - width;
		if(focusedListView != null) {
			focusedListView.scrollTo(listLeft, true);
		}
	}
	
	/**
	 * A tab press cancels the request in flight, swaps the tab backgrounds and fetches the chosen
	 * list. currentView changes only once that fetch succeeds.
	 */
	@Override
	public void onClick(View view) {

		switch(view.getId()) {
		
			case R.id.button_recorded_shows:
			{
				if(httpManager != null) {
					httpManager.cancel(true);
				}
				recordedShowsButton.setBackgroundResource(R.drawable.dvr_button_selected_multistate);
				scheduledShowsButton.setBackgroundResource(R.drawable.dvr_button_normal_multistate);
				
				getSavedRecordings();
			}
				break;
				
			case R.id.button_scheduled_shows:
			{
				if(httpManager != null) {
					httpManager.cancel(true);
				}
				recordedShowsButton.setBackgroundResource(R.drawable.dvr_button_normal_multistate);
				scheduledShowsButton.setBackgroundResource(R.drawable.dvr_button_selected_multistate);
				
				getScheduledRecordings();
			}
				break;
		}
	}
	
    @Override
	protected void onResume() {
        super.onResume();
        
        // An empty EPG country code clears the stored username and password. It then opens login
        // with the country-mismatch popup, clearing the activities above login.
        if(PrefUtils.getCountryCodeEPG(getApplicationContext()).compareTo("") == 0) {
            PrefUtils.setUsername(getApplicationContext(), null);
            PrefUtils.setPassword(getApplicationContext(), null);
        	
			Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
			loginIntent.putExtra("show_popup_country_mismatch", true);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(loginIntent);
        }
    }

    /**
     * A move counts as horizontal when its X distance from the touch-down point is at least its Y
     * distance, so ties count too. Example: start (100,100) and now (130,120) give 30 against 20,
     * which is horizontal.
     */
    private boolean isHorizontalScroll(MotionEvent ev) {
    	
    	boolean horScroll = false;
    	int scrollX = Math.abs(initEventX - (int)ev.getX());
    	int scrollY = Math.abs(initEventY - (int)ev.getY());
    	
    	if(scrollX >= scrollY) {
    		horScroll = true;
    	}
    	
    	return horScroll;
    }
    
    /**
     * Runs before any child sees the touch, so it can reshape the gesture for the whole screen.
     */
    @Override
	public boolean dispatchTouchEvent(MotionEvent event) {
    	
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
            {
            	// Each new gesture starts vertical and records its origin.
            	horScroll = false;
            	
            	initEventX = (int)event.getX();
            	initEventY = (int)event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            { 
            	if(isHorizontalScroll(event)) {
            		horScroll = true;
            		// Pins Y to where the gesture started once the drag is mostly sideways, so the
            		// vertical channel list does not scroll while a row is dragged horizontally.
            		// This changes the incoming event itself.
            		event.setLocation(event.getX(), initEventY);
            	}
            	
                break;
            }

            case MotionEvent.ACTION_UP:
            {
            	// The release is pinned to the starting Y as well, so the list sees the whole
            	// gesture with no vertical travel.
            	if(horScroll) {
            		event.setLocation(event.getX(), initEventY);
            	}

                break;
            }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Current shared horizontal offset, exposed to callers outside this class.
     */
    public int getListLeft() {
    	
    	return prevListLeft;
    }
    
    /**
     * Largest program count in any row, passed to the adapter. It is 0 for an empty list. Example:
     * rows with 3, 7 and 5 programs give 7.
     */
    private int getMaxPrograms(ScheduleRecordingsData schData) {
		
		Vector <BulkEPGProgramData> programs = schData.bulkProgramData;
		int maxPrograms = 0;
		
		for(int i=0; i<programs.size(); ++i) {
			BulkEPGProgramData program = programs.elementAt(i);
			if(program.getPrograms().size() > maxPrograms) {
				maxPrograms = program.getPrograms().size();
			}
		}

		return maxPrograms;
	}
    
    /**
     * Maps an adapter position to an on-screen child by subtracting the first visible position.
     * Positions before the first visible one clamp to child 0, and positions past the last visible
     * child return null. Example: first visible 4 and wanted 6 give child 2.
     */
    private View getViewFromListAtPos(AdapterView<?> listView, int adapterPos) {
    	
    	View view = null;
    	
    	int firstPosition = listView.getFirstVisiblePosition();
    	int wantedChild = adapterPos - firstPosition;
    	
    	if(wantedChild < 0) {
    		wantedChild = 0;
    	}

    	if (wantedChild < listView.getChildCount()) {

    		view = listView.getChildAt(wantedChild);
    	}
    	
    	return view;
    }

    /**
     * Grid coordinate: xPos is the item index within a strip and yPos is the row index in the
     * channel list.
     */
    private class ProgramPosition {
    	
    	public int xPos;
    	public int yPos;
    }
    
	/**
	 * Looks up the row and then the item from focusedPrgPos, requests focus on it and makes it the
	 * current focus target. It does nothing if the row or the item is not on screen.
	 */
	private void regainFocus() {
		
		if(focusedPrgPos != null) {
			
			View chView = getViewFromListAtPos(channelListView, focusedPrgPos.yPos);
			if(chView != null) {
				
				HorizontalListView horView = 
						(HorizontalListView)chView.findViewById(R.id.programListView);
				
				View currSelectedView = getViewFromListAtPos(horView, focusedPrgPos.xPos);
				
				if(currSelectedView != null) {
					
					currSelectedView.requestFocus();
					focusedChild = currSelectedView;
					focusedListView = horView;
				}
			}
		}
	}

	/**
	 * Fills the side panel for one program and returns true. It returns false without filling when
	 * there is no panel or no program, and a null program also hides the panel. A cached showcard
	 * is shown at once; otherwise a spinner shows until the fetcher's callback delivers the image.
	 */
	private boolean updateShowInfoDetails(ProgramData eventData) {
		
		boolean infoShown = false;

		if(programInfoLayout != null) {
			if(eventData == null) {
				programInfoLayout.setVisibility(View.INVISIBLE);
			}
			else {
				programInfoLayout.setVisibility(View.VISIBLE);
			}
		}

			if(eventData != null && programInfoLayout != null) {
				
				// getShowcard returns a path when the image is ready now. Otherwise the callback
				// fires later, possibly off the UI thread, which is why the view update goes
				// through runOnUiThread.
				String showcardPath = showcardFetcher.getShowcard(eventData, 
						new HShowcardFetcher.HShowcardFetcherCallback() {
					
						@Override
						public void showcard(ProgramData prgData, String showcardPath) {
							
							currShowcardPath = showcardPath;

							// A late image for an event that is no longer on display is not drawn,
							// so a slow fetch cannot replace the current showcard.
							if(currEventData != null && 
							   currEventData.eventId.equals(prgData.eventId)) {
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										// A null path from the fetcher falls back to the bundled
										// dummy showcard.
										if(currShowcardPath != null) {
											try {
									    		Logger.log("SHOWCARD " + currShowcardPath);
												programInfoShowcard.setImageBitmap(
														BitmapFactory.decodeStream(
																getApplicationContext().openFileInput(currShowcardPath)));
											} catch (FileNotFoundException e) {
												e.printStackTrace();
											}
										}
										else {
											programInfoShowcard.setImageResource(R.drawable.dummy_showcard);
										}
										
										programInfoShowcard.setVisibility(View.VISIBLE);
										showcardPrgBar.setVisibility(View.GONE);
									}
								});
							}
						}
					});
	        	
				// A cached path is decoded immediately. With no path, the spinner replaces the
				// image until the callback runs.
				if(showcardPath != null) {
					try {
						programInfoShowcard.setVisibility(View.VISIBLE);
						programInfoShowcard.setImageBitmap(
								BitmapFactory.decodeStream(
										getApplicationContext().openFileInput(showcardPath)));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				else {
					showcardPrgBar.setVisibility(View.VISIBLE);
					programInfoShowcard.setVisibility(View.GONE);
				}
	        	
	        	// Title and description can hold HTML markup, so Html.fromHtml parses them before
	        	// display.
	        	programInfoTitle.setText(Html.fromHtml(eventData.getProgramName()));

    			// The time line reads start to end, where end is the start plus the duration in
    			// seconds. Example: a 20:00 start with duration 1800 ends 30 minutes later. A
    			// parse failure leaves the text empty.
    			String timeText = "";

    			try {
    				Calendar cal = DateUtils.convertToLocalCal(
    									eventData.getProgramDate() + " " + eventData.getProgramTime(), 
    									DateUtils.epgOffsetFromGMTInMin);
    				
    				timeText += DateUtils.convertToCustomTime(cal);
    				
        			cal.add(Calendar.SECOND, (int)eventData.getDuration());
        			timeText += " - " + DateUtils.convertToCustomTime(cal);
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    			}

    			String timeTextStr = timeText;
    			String genreStr = eventData.getGenre();
	        	// The genre goes on a second line in upper case, or stays blank when missing.
	        	programInfoTime.setText(timeTextStr + "\n" + 
	        			(genreStr != null ? genreStr.toUpperCase() : ""));
	        	programInfoDesc.setText(Html.fromHtml(eventData.getProgramDesc()));

				infoShown = true;
			}
		
		return infoShown;
    }
	
	/**
	 * Opens the full details screen with the channel list and the current recordings. Its result
	 * code comes back to onActivityResult.
	 */
	private void launchShowInfoDetails() {
		
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setClass(this, ShowInfoDetails.class);

		ChannelList clist = new ChannelList();
		
		clist.channelList = channelList;

		intent.putExtra("channel_list", clist);   
		intent.putExtra("schedule_list", currRecordingsData);
		intent.putExtra("calling_activity", MediaActivity.CALLING_ACTIVITY_DVR);
		startActivityForResult(intent, 0);
	}

	/**
	 * Branches only on the details screen's result code, and requestCode is not checked. A
	 * deletion made there reloads the matching list, while watch and delete requests run here
	 * against the current selection.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
		switch (resultCode) {

	        case ShowInfoDetails.ACTIVTY_RESULT_DELETED_SAVED_RECORDING:
	        {
	        	getSavedRecordings();
	        	break;
	        }
	        case ShowInfoDetails.ACTIVTY_RESULT_DELETED_SCHEDULED_RECORDING:
	        {
	        	getScheduledRecordings();
	        	break;
	        }
	        case ShowInfoDetails.ACTIVTY_RESULT_WATCH_RECORDING:
	        {
	        	playRecording();
				break;
	        }
	        case ShowInfoDetails.ACTIVTY_RESULT_DELETE_RECORDING:
	        {
	    		AlertDialog dialog = ConfirmDelete();
	    		dialog.show();
	        	break;
	        }
		}
        
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Uses the cached subscription end time, in epoch seconds, to skip the server check while that
	 * time is still ahead. Example: an end 1000 s after now leaves 1000, so playback starts at
	 * once.
	 */
	private void playRecording() {
		
		long endTime = PrefUtils.getSubscriptionValidity(getApplicationContext());
		long remainingSeconds = endTime - System.currentTimeMillis()/1000;
		
		// A stored validity with no time left sends a check to the server first. mcheckSubsValidity
		// then starts playback itself when time remains.
		if(remainingSeconds > 0) {
			
			{
				// prgPos.yPos picks the channel row, and currEventData supplies the stream URL.
				ChannelData channelData = currRecordingsData.bulkProgramData.elementAt(prgPos.yPos).getChannelData();
				ChannelList clist = new ChannelList();
				
				clist.channelList = channelList;
				
				Intent intent = new Intent();
				
				// The player activity is chosen by whether the device supports MediaCodec.
				intent.setClass(
						DVRActivity.this, 
						DeviceCapablities.isMediaCodecSupported() ? MediaActivity.class : VideoActivity.class);
				
				intent.putExtra("channel_id", channelData.getChannelId());
				intent.putExtra("video_url", currEventData.getHlsUrl());
				intent.putExtra("channel_list", clist);
				intent.putExtra("calling_activity", 2);
				
				SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
				
				// The player reads the recordings through this provider, which is registered
				// globally before the player starts.
				DVRProgramDataProvider provider = new DVRProgramDataProvider(currRecordingsData);
				ProgramDataProviderHolder.setProvider(provider);
				
				startActivity(intent);
			}
		}
		else {
			checkSubsValidity();
		}
	}
	
	/** Display dialogbox with given title and msg string */
    private AlertDialog ErrorAlert(String title, String message, 
								   DialogInterface.OnClickListener clickListener, 
								   DialogInterface.OnCancelListener cancelListener) {
    	 
    	// Builds the dialog but does not show it; callers call show(). A touch outside does not
    	// dismiss it.
    	AlertDialog dialogBox = new AlertDialog.Builder(DVRActivity.this).
        setTitle(title).
        setMessage(message).
        setPositiveButton(getResources().getString(R.string.label_ok), clickListener).
        setOnCancelListener(cancelListener).
        create();

    	dialogBox.setCanceledOnTouchOutside(false);
    	
    	return dialogBox;
    }
    
    /** Asks the user to confirm deleting the selected recording */
    private AlertDialog ConfirmDelete() {
    	 
    	// Yes sends the delete for the active list type, using the program id of currEventData,
    	// and No only closes the dialog. A touch outside does not dismiss it.
    	AlertDialog delDialogBox = new AlertDialog.Builder(DVRActivity.this).
        setTitle(getResources().getString(R.string.label_delete)).
        setMessage(getResources().getString(R.string.msg_confirm_deleting_recording)).
        setPositiveButton(getResources().getString(R.string.label_yes), new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int whichButton) {

		    		 // With currentView still INVALID neither branch matches, and the dialog just
		    		 // closes.
		    		 if(DVRActivity.this.currentView == CURRENT_VIEW_SAVED_RECORDINGS) {
		    			 deleteSavedRecording();
		    		 }
		    		 else if(DVRActivity.this.currentView == CURRENT_VIEW_SCHEDULED_RECORDINGS){
		    			 deleteScheduledRecording();
		    		 }
		    		 
		    		 dialog.dismiss();
		         }
		     }).
        setNegativeButton(getResources().getString(R.string.label_no), new DialogInterface.OnClickListener() {
		    	 public void onClick(DialogInterface dialog, int which) {
		    		 dialog.dismiss();
		         }
		     }).
        create();
        
    	delDialogBox.setCanceledOnTouchOutside(false);
    	
    	return delDialogBox;
    }
    
	/** Fetches the scheduled recordings from the server */
	private  HttpManagerFunction mGetScheduledRecordings = new HttpManagerFunction() {
        // Runs before sending. It clears the stop flag, fills in the access token and the XML
        // response format, shows the progress bar and attaches the stop flag.
        @Override
        public int setRequestData(HttpRequestData requestData) {

        	httpStopper.bStop = false;

            ((HttpGetScheduledRecordingsRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
            ((HttpGetScheduledRecordingsRequestData)requestData).respFormat = "xml";

            // The finish-activity listener is passed for list fetches, but showDialog as written
            // only shows the inline progress bar.
            showDialog(getResources().getString(R.string.msg_please_wait), 
            		   getResources().getString(R.string.msg_fetching_scheduled_recordings),
            		   dialogCancelListenerFinishActivity);
            
            requestData.SetStopReference(httpStopper);
            
            return 0;
        }

		@Override
		public void onCancelled() {
		}
        
        // Handles the reply. A null response skips everything, including hiding the progress bar.
        @Override
        public int getResponseData(HttpResponseData responseData) {
            
        	if(responseData!=null) {
        		
        		Logger.log_info("Get scheduled recording status "+
        							responseData.status);
        			
        		dismissDialog();
        		
        		// The selection is reset before the result is examined, so a failed fetch leaves
        		// no program selected.
        		currEventData = null;
            	prevListLeft = 0;
               	prgPos.xPos = 0;
               	prgPos.yPos = 0;
           		
           		if(programInfoLayout != null) {

                	// For scheduled recordings play is disabled, and delete stays hidden until a
                	// non-empty result shows it.
                	programInfoWatchButton.findViewById(R.id.play_button).setEnabled(false);
       	        	programInfoRecordButton.setVisibility(View.INVISIBLE);
               	}
        		
        		// no response code error
            	if(responseData.responseCode == 0){
            		
                	if(responseData.status==HDefines.STATUS_SUCCESS){

                		currentView = CURRENT_VIEW_SCHEDULED_RECORDINGS;

                		currRecordingsData = 
                		((HttpGetScheduledRecordingsResponseData)responseData).scheduledData;
                		
                		// The status text combines the total count with the more count in
                		// brackets.
                		String totalText = getResources().
                				getString(R.string.msg_total_scheduled, currRecordingsData.count);
                		String availText = " (" + getResources().
                				getString(R.string.msg_num_schedules_available, currRecordingsData.more)+")";
                		
        	        	statusText.setText(totalText + availText);
                		
                		// The first program of the first row becomes the initial selection,
                		// matching prgPos at 0,0.
                		if(currRecordingsData.bulkProgramData.size() > 0) {
                			
                			currEventData = currRecordingsData.
									bulkProgramData.elementAt(0).getPrograms().elementAt(0);

	                		SelectedDataHolder dataHolder = SelectedDataHolder.getInstance();
	    					SelectedDataHolder.HighlightedEvent highEvent = 
	    							dataHolder.new HighlightedEvent();
	    					
	    					highEvent.highlightedEventId = currEventData.getEventId();
	    					highEvent.play = true;
	    					SelectedDataHolder.getInstance().setHighlightedEvent(highEvent);

                			if(programInfoLayout != null) {
	        	        		programInfoRecordButton.setVisibility(View.VISIBLE);
                			}
                			
	                		// Rebuilt in row order so that list positions line up with channels.
	                		channelList = new Vector<ChannelData>();
	                		for(int i=0; i<currRecordingsData.bulkProgramData.size(); ++i) {
	                			channelList.add(currRecordingsData.bulkProgramData.get(i).getChannelData());
	                		}
                		}
                		else {
                			
                    		ErrorAlert(getResources().getString(R.string.label_mydvr), 
                    				   getResources().getString(R.string.msg_no_schedules), null, null).show();
                		}
                		
                		// The adapter is replaced even for an empty result, so the list empties
                		// instead of keeping old rows.
                		DVRChannelListAdapter channelAdapter = new DVRChannelListAdapter(DVRActivity.this, R.layout.channel_layout,
                        		currRecordingsData.bulkProgramData,
                        		horizontalListScrollListener,
                        		horizontalListItemClickListener,
                        		getMaxPrograms(currRecordingsData));
                		
                		channelListView.setAdapter(channelAdapter);
                	}
                	else if(responseData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.err_msg_session_expired), 
				        	Toast.LENGTH_SHORT).show();
	        			PrefUtils.setAccessToken(getApplicationContext(),null);
                	}
                	else if(responseData.status==HDefines.STATUS_COUNTRY_NOT_SUPPORTING){
                        PrefUtils.setUsername(getApplicationContext(), null);
                        PrefUtils.setPassword(getApplicationContext(), null);
                    	
            			Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
            			loginIntent.putExtra("show_popup_country_mismatch", true);
            			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			
            			startActivity(loginIntent);
                	}
                	else{
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.err_msg_invalid_user_credentials), 
				        	Toast.LENGTH_SHORT).show();
               	}
        		}
        		else
        		{
        			String responseDetail = HCommonUtils.getErrorString(
        					getApplicationContext(), responseData.responseCode);
        			
        			Logger.log_error("User Authentication error "+responseData.responseCode);
            		Toast.makeText(getApplicationContext(), 
			        	responseDetail, 
			        		Toast.LENGTH_SHORT).show();
        		}

           		// Refreshes the panel for the new selection, or hides it when there is none.
           		updateShowInfoDetails(currEventData);
            }
        	return 0;
        }
    };
    
     /** Fetches the saved recordings from the server */
  	private  HttpManagerFunction mGetSavedRecordings = new HttpManagerFunction() {
          // Same request setup as the scheduled fetch, using the saved-recordings request type and
          // message.
          @Override
          public int setRequestData(HttpRequestData requestData) {

          	httpStopper.bStop = false;

              ((HttpGetSavedRecordingsRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
              ((HttpGetSavedRecordingsRequestData)requestData).respFormat = "xml";

              showDialog(getResources().getString(R.string.msg_please_wait), 
            		  	 getResources().getString(R.string.msg_fetching_saved_recordings),
            		  	 dialogCancelListenerFinishActivity);
              
              requestData.SetStopReference(httpStopper);
              
              return 0;
          }

		@Override
		public void onCancelled() {
		}

		@Override
          public int getResponseData(HttpResponseData responseData) {
              
        	  if(responseData!=null) {
          		
          		Logger.log_info("Get saved recording status "+responseData.status);
          		
          		dismissDialog();
            	
          		currEventData = null;
            	prevListLeft = 0;
               	prgPos.xPos = 0;
               	prgPos.yPos = 0;

               	// For saved recordings play stays enabled, but both buttons stay hidden until a
               	// non-empty result shows them.
               	if(programInfoLayout != null) {
                	programInfoWatchButton.setVisibility(View.INVISIBLE);
                	programInfoRecordButton.setVisibility(View.INVISIBLE);
                	programInfoWatchButton.findViewById(R.id.play_button).setEnabled(true);
               	}
          		
                // no response code error
              	if(responseData.responseCode == 0){
              		
                  	if(responseData.status==HDefines.STATUS_SUCCESS){

                		currentView = CURRENT_VIEW_SAVED_RECORDINGS;
                		
                  		currRecordingsData = 
                  		((HttpGetSavedRecordingsResponseData)responseData).scheduledData;
                  		
                  		String totalText = 
                  			getResources().getString(R.string.msg_total_recorded, currRecordingsData.count);
                  		// The saved status text also appends the delete24 count inside the
                  		// brackets.
                  		String availText = " (" + 
                  			getResources().getString(R.string.msg_num_recordings_available, currRecordingsData.more)+
                  			", ";
                  		availText += 
                  				getResources().getString(R.string.msg_num_recordings_deleted, currRecordingsData.delete24)+")";

                  		statusText.setText(totalText + availText);
                  		
                  		if(currRecordingsData.bulkProgramData.size() > 0) {
                  			
                  			currEventData = currRecordingsData.
  									bulkProgramData.elementAt(0).getPrograms().elementAt(0);

  	                		SelectedDataHolder dataHolder = SelectedDataHolder.getInstance();
  	    					SelectedDataHolder.HighlightedEvent highEvent = 
  	    							dataHolder.new HighlightedEvent();
  	    					
  	    					highEvent.highlightedEventId = currEventData.getEventId();
  	    					highEvent.play = true;
  	    					SelectedDataHolder.getInstance().setHighlightedEvent(highEvent);

  	        	    	   	if(programInfoLayout != null) {
  	        	        		programInfoWatchButton.setVisibility(View.VISIBLE);
  	        	        		programInfoRecordButton.setVisibility(View.VISIBLE);
  	        	    	   	}

                      		channelList = new Vector<ChannelData>();
                      		for(int i=0; i<currRecordingsData.bulkProgramData.size(); ++i) {
                      			channelList.add(currRecordingsData.bulkProgramData.get(i).getChannelData());
                      		}
                  		}
                  		else {

                      		ErrorAlert(getResources().getString(R.string.label_mydvr), 
                      				   getResources().getString(R.string.msg_no_recordings), null, null).show();
                  		}

                  		DVRChannelListAdapter channelAdapter = new DVRChannelListAdapter(DVRActivity.this, R.layout.channel_layout,
                  				currRecordingsData.bulkProgramData,
                          		horizontalListScrollListener,
                          		horizontalListItemClickListener,
                          		getMaxPrograms(currRecordingsData));
                  		
                  		channelListView.setAdapter(channelAdapter);
                  	}
                  	else if(responseData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                  		Toast.makeText(getApplicationContext(), 
  				        	getResources().getString(R.string.err_msg_session_expired), 
  				        	Toast.LENGTH_SHORT).show();
  	        			PrefUtils.setAccessToken(getApplicationContext(),null);
                  	}
                  	else if(responseData.status==HDefines.STATUS_COUNTRY_NOT_SUPPORTING){
                        PrefUtils.setUsername(getApplicationContext(), null);
                        PrefUtils.setPassword(getApplicationContext(), null);
                    	
            			Intent loginIntent = new Intent(getApplicationContext(),LoginActivity.class);
            			loginIntent.putExtra("show_popup_country_mismatch", true);
            			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			
            			startActivity(loginIntent);
                	}
                  	else{
                  		Toast.makeText(getApplicationContext(), 
  				        	getResources().getString(R.string.err_msg_invalid_user_credentials), 
  				        	Toast.LENGTH_SHORT).show();
                 	}
          		}
          		else
          		{
          			String responseDetail = HCommonUtils.getErrorString(
          					getApplicationContext(), responseData.responseCode);
          			
          			Logger.log_error("User Authentication error "+responseData.responseCode);
          			 
              		Toast.makeText(getApplicationContext(), 
  			        	responseDetail, 
  			        		Toast.LENGTH_SHORT).show();
          		}
              }
          	// Runs for every call, including a null response, where currEventData keeps its
          	// previous value.
          	updateShowInfoDetails(currEventData);
          	return 0;
          }
	};
	
	/** Deletes the selected saved recording on the server */
	private  HttpManagerFunction mDeleteSavedRecording = new HttpManagerFunction() {
        // Sends the program id of currEventData, so a program must be selected before a delete is
        // confirmed.
        @Override
        public int setRequestData(HttpRequestData requestData) {

        	httpStopper.bStop = false;

            ((HttpDeleteSavedRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
            ((HttpDeleteSavedRecordingRequestData)requestData).respFormat = "xml";
            ((HttpDeleteSavedRecordingRequestData)requestData).programId = currEventData.getProgramId();

            // This listener only cancels the request and keeps the screen open.
            showDialog(getResources().getString(R.string.msg_please_wait), 
            		   getResources().getString(R.string.msg_deleting_recording),
            		   dialogCancelListener);
            
            requestData.SetStopReference(httpStopper);
            
            return 0;
        }
        
		@Override
		public void onCancelled() {
		}

        @Override
        public int getResponseData(HttpResponseData responseData) {
            
        	if(responseData!=null) {
        		
        		Logger.log_info("Del Saved rec status "+
        							responseData.status);
        		
        		dismissDialog();
        		
        		// no response code error
            	if(responseData.responseCode == 0){
            		
                	// Success reloads the saved list, so the deleted recording disappears and the
                	// selection resets.
                	if(responseData.status==HDefines.STATUS_SUCCESS){
                		
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.msg_rec_deleted_successfully), 
				        	Toast.LENGTH_SHORT).show();
                		
                		getSavedRecordings();
                	}
                	else if(responseData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.err_msg_session_expired), 
				        	Toast.LENGTH_SHORT).show();
	        			PrefUtils.setAccessToken(getApplicationContext(),null);
                	}
                	else{
                		// Any other status shows the message text carried in the server's
                		// response.
                		Toast.makeText(getApplicationContext(), 
                				((HttpDeleteSavedRecordingResponseData)responseData).msg, 
				        	    Toast.LENGTH_SHORT).show();
                	}
        		}
        		else
        		{
        			String responseDetail = HCommonUtils.getErrorString(
        					getApplicationContext(), responseData.responseCode);
        			
        			Logger.log_error("Del Rec err "+responseData.responseCode);
            		Toast.makeText(getApplicationContext(), 
			        	responseDetail, 
	        		Toast.LENGTH_SHORT).show();        			
        		}
            }
        	return 0;
        }
    };
        
	/** Deletes the selected scheduled recording on the server */
	private  HttpManagerFunction mDeleteScheduledRecording = new HttpManagerFunction() {
        // Mirror of the saved delete, using the scheduled request type. Success reloads the
        // scheduled list.
        @Override
        public int setRequestData(HttpRequestData requestData) {

        	httpStopper.bStop = false;

            ((HttpDeleteScheduledRecordingRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
            ((HttpDeleteScheduledRecordingRequestData)requestData).respFormat = "xml";
            ((HttpDeleteScheduledRecordingRequestData)requestData).programId = currEventData.getProgramId();

            showDialog(getResources().getString(R.string.msg_please_wait), 
            		   getResources().getString(R.string.msg_deleting_recording),
            		   dialogCancelListener);
            
            requestData.SetStopReference(httpStopper);
            
            return 0;
        }
        
		@Override
		public void onCancelled() {
		}
		
        @Override
        public int getResponseData(HttpResponseData responseData) {
            
        	if(responseData!=null) {
        		
        		Logger.log_info("Del Sch rec status "+
        				responseData.status);
        		
        		dismissDialog();
        		
        		// no response code error
            	if(responseData.responseCode == 0){
            		
                	if(responseData.status==HDefines.STATUS_SUCCESS){
                		
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.msg_rec_deleted_successfully), 
				        	Toast.LENGTH_SHORT).show();
                		
                		// The reload replaces the list and resets the selection to the first
                		// program.
                		getScheduledRecordings();
                	}
                	else if(responseData.status==HDefines.STATUS_AUTHENTICATION_FAILED){
                		Toast.makeText(getApplicationContext(), 
				        	getResources().getString(R.string.err_msg_session_expired), 
				        	Toast.LENGTH_SHORT).show();
	        			PrefUtils.setAccessToken(getApplicationContext(),null);
                	}
                	else{
                		Toast.makeText(getApplicationContext(), 
                				((HttpDeleteScheduledRecordingResponseData)responseData).msg, 
				        	    Toast.LENGTH_SHORT).show();
                 	}
        		}
        		else
        		{
        			String responseDetail = HCommonUtils.getErrorString(
        					getApplicationContext(), responseData.responseCode);
        			
        			Logger.log_error("Del Sch err "+responseData.responseCode);
            		Toast.makeText(getApplicationContext(), 
			        	responseDetail, 
	        		Toast.LENGTH_SHORT).show();        			
        		}
           }
        	return 0;
        }
    };
	
    /** Checks the subscription validity and starts playback if it is still valid */
	private  HttpManagerFunction mcheckSubsValidity = new HttpManagerFunction() {
        // Asks the server for the subscription end time, used when the cached one has no time
        // left.
        @Override
        public int setRequestData(HttpRequestData requestData) {

        	httpStopper.bStop = false;

            ((HttpCheckSubsValidityRequestData)requestData).accessToken = PrefUtils.getAccessToken(getApplicationContext());
            ((HttpCheckSubsValidityRequestData)requestData).respFormat = "xml";
            
            showDialog(getResources().getString(R.string.msg_please_wait), 
         		   	   getResources().getString(R.string.msg_checking_subs_validity),
         		   	   dialogCancelListener);
            
            requestData.SetStopReference(httpStopper);

            return 0;
        }

		@Override
		public void onCancelled() {
		}
        
        @Override
        public int getResponseData(HttpResponseData responseData) {
            
        	if(responseData!=null) {
        		
        		Logger.log_info("User subs validity status "+
       					responseData.status);
        		
        		dismissDialog();

            	// no response code error
            	if(responseData.responseCode == 0){
                	// Only status 0 counts as a valid answer; any other status reports the
                	// subscription as expired.
                	if(responseData.status==0){
        				
        				long endTime = 
        						((HttpCheckSubsValidityResponseData)responseData).epochEndTime;
        				
						// The fresh end time is cached, so playRecording can skip this check while
						// the time remains.
						PrefUtils.setSubscriptionValidity(getApplicationContext(), endTime);
						
						// Seconds left before the end time. Example: an end 3600 s after now
						// leaves 3600 and playback starts, while 0 or less shows the expired
						// message.
						long remainingSeconds = endTime - System.currentTimeMillis()/1000;
						
						if(remainingSeconds > 0) {
							
							// Same player launch as in playRecording, using the same row, program
							// and provider.
							ChannelData channelData = currRecordingsData.bulkProgramData.elementAt(prgPos.yPos).getChannelData();
							ChannelList clist = new ChannelList();
							
							clist.channelList = channelList;
							
							Intent intent = new Intent();
							
							intent.setClass(
									DVRActivity.this, 
									DeviceCapablities.isMediaCodecSupported() ? MediaActivity.class : VideoActivity.class);
							
							intent.putExtra("channel_id", channelData.getChannelId());
							intent.putExtra("video_url", currEventData.getHlsUrl());
							intent.putExtra("channel_list", clist);
							intent.putExtra("calling_activity", 2);
							
							SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
							
							DVRProgramDataProvider provider = new DVRProgramDataProvider(currRecordingsData);
							ProgramDataProviderHolder.setProvider(provider);
							
							startActivity(intent);
						}
						else {
							Toast.makeText(getApplicationContext(), 
									getResources().getString(R.string.msg_subs_status_expired), 
									Toast.LENGTH_SHORT).show();
						}
                     }
            		else
            		{
                		Toast.makeText(getApplicationContext(), 
    							getResources().getString(R.string.msg_subs_status_expired), 
    							Toast.LENGTH_SHORT).show();
            		}
                }
            }
        	return 0;
        }
    };
    
	/**
     * Cancel event for dialog. Used to cancel the ongoing operation.
     */
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			if(httpManager != null) {
				httpManager.cancel(true);
			}
		}
	};
	
	/**
     * Cancel event for dialog. Used to cancel the ongoing operation.
     */
	protected DialogInterface.OnCancelListener dialogCancelListenerFinishActivity = new DialogInterface.OnCancelListener() {

		// Used by both list fetches. Cancelling also closes the screen, since without the list it
		// would have nothing to show.
		@Override
		public void onCancel(DialogInterface dialog) {

			if(httpManager != null) {
				httpManager.cancel(true);
			}
			
			finish();
		}
	};

	/**
	 * Each request helper replaces httpManager with a new manager for its request type and
	 * callback, then starts it. The reply arrives in that callback's getResponseData.
	 */
	private void getScheduledRecordings() {

		Logger.log_info("Getting scheduled recordings ");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_SCHEDULED_RECORDINGS, "https://www.service-host.example", mGetScheduledRecordings,
				getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	private void getSavedRecordings() {

		Logger.log_info("Getting saved recordings ");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_GET_SAVED_RECORDINGS, "https://www.service-host.example", mGetSavedRecordings,
				getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	private void deleteSavedRecording() {

		Logger.log_info("Delete Saved rec");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_DELETE_SAVED_RECORDING, "https://www.service-host.example", mDeleteSavedRecording,
				getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	private void deleteScheduledRecording() {

		Logger.log_info("Delete Sched rec");
		httpManager = new HttpManager(HDefines.HTTP_REQUEST_DELETE_SCHEDULED_RECORDING, "https://www.service-host.example", mDeleteScheduledRecording,
				getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}

	private void checkSubsValidity() {

		Logger.log_info("Checking subscription validity...");
		// Same pattern as the other request helpers, with mcheckSubsValidity as the callback.
		httpManager = new HttpManager(9, "https://www.service-host.example", mcheckSubsValidity,
				getApplicationContext(), getResources().getString(R.string.msg_please_wait),
				"Validating user credentials...");
		httpManager.execute();
	}
    
	private ProgressDialog progressDialog;
	private ProgressBar dvrProgress;
	
	/**
	 * Shows only the inline dvr_progress bar and does not use its arguments, so no dialog appears.
	 */
	public void showDialog(String title, String message,
			DialogInterface.OnCancelListener dialogCancelListener) {

		dvrProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the inline progress bar. Each response handler calls it for a non-null response.
	 */
	public void dismissDialog() {

		dvrProgress.setVisibility(View.GONE);
	}
}
