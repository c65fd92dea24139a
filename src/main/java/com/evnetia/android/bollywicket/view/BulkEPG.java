/*
 * Shows the EPG grid screen: the channel list from the intent gives the rows, and a time bar of 48
 * half-hour slots per EPG day gives the columns. Program lists arrive per day from BulkEPGClient
 * in onCompletion and are kept in programData by day and channel id. fillProgramData builds each
 * visible row's ProgramListAdapter from that data. All horizontal lists share one offset,
 * prevListLeft, which the scroll listener keeps in step. A tap fills the info panel or opens
 * ShowInfoDetails, and watch, save and record go to the video screens or through HttpManager
 * requests.
 */
package com.evnetia.android.bollywicket.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.data.EPGProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGClient;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGData;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGManager;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGObserver;
import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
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
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.http.request.HttpSaveRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpScheduleRecordingRequestData;
import com.evnetia.android.bollywicket.http.response.HttpSaveRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpScheduleRecordingResponseData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DeviceCapablities;
import com.evnetia.android.bollywicket.util.HShowcardFetcher;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.ChannelListAdapter;
import com.evnetia.android.bollywicket.view.adapter.FavoritesManager;
import com.evnetia.android.bollywicket.view.adapter.ProgramListAdapter;
import com.evnetia.android.bollywicket.view.adapter.TimeListAdapter;
import com.evnetia.android.bollywicket.view.horizontallist.Dynamics;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;
import com.evnetia.sdk.Logger;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

/**
 * The EPG grid: one row per channel and one half-hour cell per 30 minutes, over the EPG days
 * around today (HDefines.EPG_DATA_DAY_OFFSET, NUMBER_OF_DAYS_OF_EPG_DATA). The time bar and
 * every row scroll together.
 */
public class BulkEPG extends Activity implements BulkEPGObserver,
		AbsListView.OnScrollListener, View.OnClickListener {

	/**
	 * One half-hour slot of the time bar. dateOffset is the slot's day relative to today.
	 */
	public static class TimeData {
		public String timeText;
		public int dateOffset;
	}

	/**
	 * A day's width in pixels is SLOTS_PER_DAY * halfHourWidth, the unit of the day jumps and of
	 * the date shown.
	 */
	private static final int SLOTS_PER_DAY = 48;

	private ChannelList channelList;
	/**
	 * Finds the ChannelData of a tapped program from the channel id its row adapter carries.
	 */
	private HashMap<String, ChannelData> channelMap = new HashMap<String, ChannelData>();
	/**
	 * Ids of every channel, in the order they are asked for; a program list reply has one entry
	 * per id in this order.
	 */
	private Vector<String> channelIds = new Vector<String>();
	private FavoritesManager favoritesManager;
	private ChannelListAdapter channelAdapter;
	private BulkEPGClient epgClient;

	/**
	 * Today's date in the EPG database format; it names the day whose arrival hides the progress
	 * bar and the day a search starts on.
	 */
	private String currDateInGMT;
	/**
	 * Midnight of the first EPG day; every slot position and offset counts from it.
	 */
	private Calendar initCal;
	/**
	 * Midnight after the last EPG day; every row adapter spans initCal to endCal.
	 */
	private Calendar endCal;
	/**
	 * The EPG days in ascending order, so each row's adapter gets them appended one after the
	 * other.
	 */
	private Vector<String> epgDates = new Vector<String>();
	/**
	 * Per EPG day, the programs of each channel id.
	 */
	private HashMap<String, HashMap<String, Vector<ProgramData>>> programData = new HashMap<String, HashMap<String, Vector<ProgramData>>>();

	private ListView channelListView;
	private HorizontalListView timeListView;
	private TextView dateText;
	private ImageView favIcon;
	private ProgressBar epgProgress;
	/**
	 * Width in pixels of one half-hour cell, used in every offset computation.
	 */
	private int halfHourWidth;
	/**
	 * Shared horizontal offset, zero or negative: 0 shows the start of the first day, and -48 *
	 * halfHourWidth the start of the second.
	 */
	private int prevListLeft = 0;

	/**
	 * horScroll and the start point track whether the current gesture has turned sideways; see
	 * dispatchTouchEvent.
	 */
	private boolean horScroll = false;
	private int initEventX;
	private int initEventY;

	/**
	 * The selected program and its channel; play, save and record act only on these.
	 */
	private ProgramData currEventData;
	private ChannelData currChannelData;
	/**
	 * The cell whose highlight is shown, so that the next tap can hide it.
	 */
	private View currSelView;

	private LinearLayout programInfoLayout;
	private ImageView programInfoShowcard;
	private ProgressBar showcardPrgBar;
	/**
	 * Written by the showcard callback, which may run off the UI thread, and read in the Runnable
	 * that callback posts.
	 */
	private String currShowcardPath = null;
	private TextView programInfoTitle, programInfoTime, programInfoGenre, programInfoDesc;
	private LinearLayout programInfoWatchButton, programInfoRecordButton;
	private HShowcardFetcher showcardFetcher;

	private HttpManager httpManager;
	/**
	 * Shared by every save or schedule request; bStop is cleared each time a request is filled.
	 */
	private HttpStopObject httpStopper = new HttpStopObject();
	private ProgressDialog progressDialog;

	/**
	 * Keeps the time bar and every visible row at the offset of the list the user scrolls, and
	 * keeps that offset in prevListLeft for rows bound later.
	 */
	private HorizontalListView.OnScrollListener horizontalListScrollListener = new HorizontalListView.OnScrollListener() {

		@Override
		public void onScroll(HorizontalListView view, int listLeft) {

			// Only rows on screen are moved here; rows bound later take prevListLeft in
			// fillProgramData.
			for (int childIndex = 0; childIndex < channelListView.getChildCount(); ++childIndex) {
				HorizontalListView listView = (HorizontalListView) channelListView.getChildAt(childIndex).findViewById(R.id.programListView);
				// The list that produced the scroll is skipped, so it is not moved a second time.
				if (listView != view) {
					listView.scrollTo(listLeft, false);
				}
			}
			if (timeListView != view) {
				timeListView.scrollTo(listLeft, false);
			}
			prevListLeft = listLeft;

			// The date shown is the day at the left edge of the grid.
			Calendar dayCal = (Calendar) initCal.clone();
			// -listLeft over one day's width gives the whole days scrolled: with halfHourWidth 100
			// a day is 4800 pixels, so listLeft -7200 gives day 1. The min caps it at the last EPG
			// day.
			dayCal.add(Calendar.DATE, Math.min(-listLeft / (SLOTS_PER_DAY * halfHourWidth), epgDates.size() - 1));
			dateText.setText(DateUtils.convertToSearchDatetime(dayCal));
		}
	};

	/**
	 * A tap selects a program: it moves the highlight, publishes the selection through
	 * SelectedDataHolder and shows it in the info panel. A second tap on the selected program,
	 * or a layout with no panel, opens the details screen.
	 */
	private AdapterView.OnItemClickListener horizontalListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			ProgramData data = (ProgramData) parent.getAdapter().getItem(position);
			// The placeholder cells at both ends of a row have no end time.
			if (data == null || data.getEndTimeEpoch() <= 0) {
				return;
			}
			// Checked before currEventData is replaced, so a repeat tap on the same event is
			// detected.
			boolean selectedAgain = currEventData != null && currEventData.getEventId().equals(data.getEventId());

			// The previous cell's highlight is hidden before the tapped cell's highlight is shown.
			if (currSelView != null) {
				((ProgramListAdapter.ViewHolder) currSelView.getTag()).background.setVisibility(View.INVISIBLE);
			}
			currSelView = view;
			((ProgramListAdapter.ViewHolder) view.getTag()).background.setVisibility(View.VISIBLE);

			currEventData = data;
			// The row adapter holds its channel id, set in fillProgramData, which maps back to the
			// ChannelData.
			currChannelData = channelMap.get(((ProgramListAdapter) parent.getAdapter()).getChannelId());

			SelectedDataHolder dataHolder = SelectedDataHolder.getInstance();
			SelectedDataHolder.HighlightedEvent highEvent = dataHolder.new HighlightedEvent();
			highEvent.highlightedEventId = data.getEventId();
			dataHolder.setHighlightedEvent(highEvent);
			dataHolder.setSelectedChannelData(currChannelData);
			dataHolder.setSelectedEventData(data);
			dataHolder.setSelectedProgramData(data);

			if (selectedAgain || !updateShowInfoDetails(data)) {
				launchShowInfoDetails();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below API 11 the title bar is removed here; from API 11 the action bar carries the
		// search bar instead.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.bulk_epg);

		// The channel_list extra is required, because every row and channel id comes from it.
		channelList = (ChannelList) getIntent().getSerializableExtra("channel_list");
		for (int i = 0; i < channelList.channelList.size(); i++) {
			ChannelData cdata = channelList.channelList.elementAt(i);
			channelMap.put(cdata.getChannelId(), cdata);
			// channelIds keeps the intent order, which program list replies follow; sorting the
			// rows later does not change it.
			channelIds.add(cdata.getChannelId());
		}

		// Rows and time slots are laid out in the device time zone from midnight of the first EPG
		// day; today is the server's date, in the same format the EPG databases are named by.
		SimpleDateFormat dateFormat = new SimpleDateFormat(BulkEPGManager.EPGDB_DATE_FORMAT);
		initCal = Calendar.getInstance();
		initCal.setTimeInMillis(DateUtils.currentServerTimeInMillis());
		currDateInGMT = dateFormat.format(initCal.getTime());
		initCal.set(Calendar.HOUR_OF_DAY, 0);
		initCal.set(Calendar.MINUTE, 0);
		initCal.set(Calendar.SECOND, 0);
		initCal.set(Calendar.MILLISECOND, 0);
		// EPG_DATA_DAY_OFFSET moves the start away from today's midnight; a negative offset starts
		// the grid on an earlier day.
		initCal.add(Calendar.DATE, HDefines.EPG_DATA_DAY_OFFSET);

		Vector<TimeData> timeList = new Vector<TimeData>();
		endCal = (Calendar) initCal.clone();
		// Each day adds its database date and 48 slots, and endCal finishes one day past the last
		// EPG day.
		for (int day = 0; day < HDefines.NUMBER_OF_DAYS_OF_EPG_DATA; day++) {
			epgDates.add(dateFormat.format(endCal.getTime()));
			for (int slot = 0; slot < SLOTS_PER_DAY; slot++) {
				TimeData time = new TimeData();
				// Slot n shows n/2 hours and 0 or 30 minutes: slot 0 is 00:00, slot 3 is 01:30 and
				// slot 47 is 23:30.
				time.timeText = String.format("%02d:%02d", slot / 2, (slot % 2) * 30);
				// Relative to today: with a start offset of -1, the first day's slots carry -1 and
				// the next day's carry 0.
				time.dateOffset = day + HDefines.EPG_DATA_DAY_OFFSET;
				timeList.add(time);
			}
			endCal.add(Calendar.DATE, 1);
		}
		// Rounded once, so all offset arithmetic stays in whole pixels.
		halfHourWidth = Math.round(getResources().getDimension(R.dimen.epg_program_halfhr_grid_width));

		timeListView = (HorizontalListView) findViewById(R.id.timeListView);
		timeListView.setAdapter(new TimeListAdapter(this, R.layout.time_text_layout, timeList, currDateInGMT, HDefines.EPG_TIME_FORMAT));
		// Friction 0.8 and snap factor 1.0; the rows get the same dynamics, so the time bar and
		// the rows glide alike.
		timeListView.setDynamics(new SimpleDynamics(.8f, 1.0f));
		// The time bar shares the rows' listener, so scrolling it moves the whole grid.
		timeListView.setOnScrollListener(horizontalListScrollListener);

		dateText = (TextView) findViewById(R.id.dateText);
		epgProgress = (ProgressBar) findViewById(R.id.epg_progress);
		favIcon = (ImageView) findViewById(R.id.favIcon);
		favIcon.setOnClickListener(this);
		findViewById(R.id.prev_button).setOnClickListener(this);
		findViewById(R.id.guide).setOnClickListener(this);
		findViewById(R.id.next_button).setOnClickListener(this);

		favoritesManager = new FavoritesManager(getFilesDir().getAbsolutePath());
		channelAdapter = new ChannelListAdapter(this, R.layout.channel_layout, channelList.channelList, favoritesManager);
		channelListView = (ListView) findViewById(R.id.channelListView);
		channelListView.setDividerHeight(0);
		// Lets focus reach views inside the rows, such as their horizontal program lists.
		channelListView.setItemsCanFocus(true);
		channelListView.setAdapter(channelAdapter);
		// Scrolling the channel list binds adapters to rows coming into view, through onScroll.
		channelListView.setOnScrollListener(this);

		// From API 11 the sort buttons sit in the action bar and search is the options menu's
		// SearchView; below that the search bar in the layout holds both.
		View searchBar;
		if (android.os.Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
			getActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bulk_epg_time_bkgnd));
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.bulk_epg_search_bar);
			searchBar = getActionBar().getCustomView();
		} else {
			searchBar = findViewById(R.id.epg_search_bar);
			searchBar.setVisibility(View.VISIBLE);
			searchBar.findViewById(R.id.search_edit_text).setVisibility(View.VISIBLE);
			final EditText searchText = (EditText) searchBar.findViewById(R.id.searchText);
			searchText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of Enter starts a search; the key-up of Enter and other
					// keys are left unhandled.
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
						startSearch(searchText.getText().toString());
						return true;
					}
					return false;
				}
			});
		}
		// Both variants of the search bar hold the sort buttons, which are looked up in whichever
		// view searchBar refers to.
		searchBar.findViewById(R.id.button_sort_by_name).setOnClickListener(this);
		searchBar.findViewById(R.id.button_sort_by_number).setOnClickListener(this);

		programInfoLayout = (LinearLayout) findViewById(R.id.program_info_layout);
		// Only some layouts have the info panel; without it, all panel fields stay null.
		if (programInfoLayout != null) {
			programInfoShowcard = (ImageView) programInfoLayout.findViewById(R.id.showcard);
			showcardPrgBar = (ProgressBar) programInfoLayout.findViewById(R.id.showcard_progress);
			programInfoWatchButton = (LinearLayout) programInfoLayout.findViewById(R.id.watch_button);
			programInfoRecordButton = (LinearLayout) programInfoLayout.findViewById(R.id.record_button);
			programInfoWatchButton.findViewById(R.id.play_button).setOnClickListener(this);
			programInfoRecordButton.findViewById(R.id.record_btn_view).setOnClickListener(this);

			programInfoTitle = (TextView) programInfoLayout.findViewById(R.id.title);
			CustomFont.setHelveticaBold(programInfoTitle);
			programInfoTime = (TextView) programInfoLayout.findViewById(R.id.time);
			CustomFont.setHelveticaBold(programInfoTime);
			programInfoGenre = (TextView) programInfoLayout.findViewById(R.id.genre);
			CustomFont.setHelveticaNormal(programInfoGenre);
			programInfoDesc = (TextView) programInfoLayout.findViewById(R.id.description);
			CustomFont.setHelveticaNormal(programInfoDesc);
		}
		showcardFetcher = HShowcardFetcher.getInstance(getApplicationContext());

		// The grid opens at the half hour of the current time.
		scrollGrid(-(int) ((DateUtils.currentServerTimeInMillis() - initCal.getTimeInMillis()) / (1800 * 1000L)) * halfHourWidth);

		DatabaseManager.initialize(getApplicationContext());
		epgClient = BulkEPGClient.getInstance();
		// An existing client is reused; otherwise one is started with the application context.
		if (epgClient == null) {
			epgClient = BulkEPGClient.startClient(getApplicationContext(), null);
		}
		// Registration comes before the first request, so its replies reach onCompletion.
		epgClient.registerCallback(this);
		requestProgramData();
	}

	@Override
	protected void onDestroy() {
		// The client outlives this screen, so the callback is removed before the activity goes
		// away.
		if (epgClient != null) {
			epgClient.unregisterCallback(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// SearchView exists only from API 11; below that the menu stays empty and the layout's
		// search bar is used.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			getMenuInflater().inflate(R.menu.options_menu, menu);
			SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			// Shown expanded rather than as an icon.
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					startSearch(query);
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the SearchView's own handling; only submit
					// starts a search.
					return false;
				}
			});
		}
		return true;
	}

	/**
	 * Asks for the programs of every channel on each EPG day not loaded yet. A day with no
	 * database yet comes back with no data, and is asked for again at the next status update,
	 * which the service also sends after each day it loads.
	 */
	private void requestProgramData() {
		for (int i = 0; i < epgDates.size(); i++) {
			// Days already in programData are not asked for again, so repeated status updates
			// fetch only the missing days.
			if (!programData.containsKey(epgDates.elementAt(i))) {
				epgClient.getProgramList(epgDates.elementAt(i), channelIds);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCompletion(int command, Object data) {
		switch (command) {
		case BulkEPGObserver.COMMAND_TYPE_GET_PROGRAM_LIST: {
			BulkEPGData prgData = (BulkEPGData) data;
			// A reply with no data, or for a date outside the grid, is ignored; that day stays
			// missing and is asked for again later.
			if (prgData != null && prgData.data != null && epgDates.contains(prgData.date)) {
				Vector<BulkEPGProgramData> bc = (Vector<BulkEPGProgramData>) prgData.data;
				HashMap<String, Vector<ProgramData>> dayPrograms = new HashMap<String, Vector<ProgramData>>();
				// The i-th entry belongs to the i-th id in channelIds; the double bound stops at
				// the shorter of the reply and the id list.
				for (int i = 0; i < bc.size() && i < channelIds.size(); i++) {
					dayPrograms.put(channelIds.elementAt(i), bc.elementAt(i).getPrograms());
				}
				// A repeated reply for the same day replaces that day's map.
				programData.put(prgData.date, dayPrograms);
				Logger.log("EPG grid got programs for " + prgData.date);
				// The progress bar hides once today's programs are in, even if other days are
				// still missing.
				if (programData.containsKey(currDateInGMT)) {
					epgProgress.setVisibility(View.GONE);
				}
				// refresh rebuilds every visible row, because rows already bound do not have the
				// new day.
				fillProgramData(true);
			}
			break;
		}
		case BulkEPGObserver.COMMAND_TYPE_UPDATE_STATUS:
			requestProgramData();
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		fillProgramData(false);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Gives each visible row with no program adapter (all rows when refresh is set) a new one
	 * holding its channel's programs of the loaded days, at the shared offset.
	 */
	private void fillProgramData(boolean refresh) {
		for (int childIndex = 0; childIndex < channelListView.getChildCount(); ++childIndex) {
			// Rows are recycled views, and the holder gives the current row's own horizontal list.
			ChannelListAdapter.ViewHolder holder = (ChannelListAdapter.ViewHolder) channelListView.getChildAt(childIndex).getTag();
			HorizontalListView listView = holder.listView;
			// Without refresh, a row that already has an adapter is only brought to the shared
			// offset.
			if (refresh || listView.getAdapter() == null) {
				// The star's tag holds the row's ChannelData at index 1.
				ChannelData cdata = (ChannelData) ((Vector<?>) holder.favIcon.getTag()).elementAt(1);
				ProgramListAdapter adapter = new ProgramListAdapter(this, R.layout.program_item_layout, initCal, endCal, null);
				adapter.setChannelId(cdata.getChannelId());
				try {
					for (int i = 0; i < epgDates.size(); i++) {
						// A day not loaded yet, or a channel with no programs on that day, adds
						// nothing to the row.
						HashMap<String, Vector<ProgramData>> dayPrograms = programData.get(epgDates.elementAt(i));
						Vector<ProgramData> programs = dayPrograms != null ? dayPrograms.get(cdata.getChannelId()) : null;
						if (programs != null && programs.size() > 0) {
							adapter.setEvents(programs);
						}
					}
				} catch (ParseException e) {
					// On a parse failure the row keeps the days added so far, and the adapter is
					// still set.
					e.printStackTrace();
				}
				listView.setAdapter(adapter);
				listView.setDynamics(new SimpleDynamics(.8f, 1.0f));
				listView.setOnScrollListener(horizontalListScrollListener);
				listView.setOnItemClickListener(horizontalListItemClickListener);
				// A new adapter is placed straight at the shared offset rather than scrolled
				// there.
				listView.setListLeft(prevListLeft);
			} else if (listView.getListLeft() != prevListLeft) {
				listView.scrollTo(prevListLeft, false);
			}
		}
	}

	/**
	 * Scrolls the time bar, which moves the rows through its scroll listener. The offset is kept
	 * between the start of the first day and the start of the last one.
	 */
	private void scrollGrid(int listLeft) {
		// The lowest offset shows the start of the last day: with 7 days and halfHourWidth 100 it
		// is -6 * 48 * 100 = -28800.
		int minListLeft = -(epgDates.size() - 1) * SLOTS_PER_DAY * halfHourWidth;
		// Clamped so that 0 is the highest offset and minListLeft the lowest.
		timeListView.scrollTo(Math.min(0, Math.max(minListLeft, listLeft)), true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.prev_button:
			// prev and next move by one day's width, and scrollGrid stops them at the first and
			// last day.
			scrollGrid(prevListLeft + SLOTS_PER_DAY * halfHourWidth);
			break;
		case R.id.next_button:
			scrollGrid(prevListLeft - SLOTS_PER_DAY * halfHourWidth);
			break;
		case R.id.guide:
			// Whole half hours since initCal times the cell width: 10:40 on the first day is 21
			// slots, so the offset is -21 * halfHourWidth.
			scrollGrid(-(int) ((DateUtils.currentServerTimeInMillis() - initCal.getTimeInMillis()) / (1800 * 1000L)) * halfHourWidth);
			break;
		case R.id.button_sort_by_name:
			sortChannels(HDefines.SORT_BY_NAME);
			break;
		case R.id.button_sort_by_number:
			sortChannels(HDefines.SORT_BY_NUMBER);
			break;
		case R.id.favIcon: {
			// Toggles the favorites filter; turning it on with no favorites shows a message and
			// leaves the filter off.
			boolean showFavorites = !channelAdapter.getShowOnlyFavorites();
			if (showFavorites && favoritesManager.getFavorites().size() == 0) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.err_msg_no_favorites),
						Toast.LENGTH_SHORT).show();
				break;
			}
			channelAdapter.setShowOnlyFavorites(showFavorites);
			favIcon.setImageResource(showFavorites ? R.drawable.btn_heart_favorite : R.drawable.btn_heart_not_favorite);
			break;
		}
		case R.id.play_button:
			playVideo();
			break;
		case R.id.record_btn_view:
			saveOrRecord();
			break;
		}
	}

	/**
	 * Sorts the channel rows by name, or by channel id as a number, and makes the favorites
	 * list follow the same order.
	 */
	private void sortChannels(final int sortBy) {
		favoritesManager.setSortBy(sortBy);
		// Sorting works on a copy, so channelList and channelIds keep the original order that
		// program list replies rely on.
		Vector<ChannelData> sorted = new Vector<ChannelData>(channelList.channelList);
		Collections.sort(sorted, new Comparator<ChannelData>() {
			public int compare(ChannelData channel1, ChannelData channel2) {
				if (sortBy == HDefines.SORT_BY_NAME) {
					return channel1.getChannelName().compareToIgnoreCase(channel2.getChannelName());
				}
				// Ids are compared as numbers, so 9 comes before 10, unlike a string compare.
				return Integer.parseInt(channel1.getChannelId()) - Integer.parseInt(channel2.getChannelId());
			}
		});
		channelAdapter.setChannelList(sorted);
	}

	/**
	 * Starts the search screen on today's EPG day. Searches need at least 3 characters.
	 */
	private void startSearch(String query) {
		// A null or shorter query only shows a message.
		if (query == null || query.length() < 3) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.bulk_epg_search_msg_min_length),
					Toast.LENGTH_SHORT).show();
			return;
		}
		// As a search intent, so the search screen also keeps the query in its recent history.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(this, BulkEPGSearch.class);
		intent.putExtra(SearchManager.QUERY, query);
		// start_date is today's EPG date, in the same format as the database names.
		intent.putExtra("start_date", currDateInGMT);
		intent.putExtra("search_string", query);
		intent.putExtra("channel_list", channelList);
		startActivity(intent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every gesture starts as not sideways, with its start point as the reference for
			// later moves.
			horScroll = false;
			initEventX = (int) event.getX();
			initEventY = (int) event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a drag is mostly sideways, Y is pinned to where it started so the channel list
			// does not scroll while a row is dragged.
			if (Math.abs(initEventX - (int) event.getX()) >= Math.abs(initEventY - (int) event.getY())) {
				// A move at least as wide as it is tall counts, so an exact diagonal is sideways;
				// once set, horScroll stays true until the next ACTION_DOWN.
				horScroll = true;
				event.setLocation(event.getX(), initEventY);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (horScroll) {
				// The release of a sideways gesture is also given the starting Y.
				event.setLocation(event.getX(), initEventY);
			}
			break;
		}
		// The possibly changed event is then dispatched to the views as usual.
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Fills the info panel for eventData. Returns false when the layout has no panel.
	 */
	private boolean updateShowInfoDetails(ProgramData eventData) {
		if (programInfoLayout == null) {
			return false;
		}
		programInfoLayout.setVisibility(View.VISIBLE);

		// getShowcard returns a stored file at once, or null and the file later through the
		// callback, which may run off the UI thread. A late image for another program is dropped.
		String showcardPath = showcardFetcher.getShowcard(eventData,
				new HShowcardFetcher.HShowcardFetcherCallback() {

					@Override
					public void showcard(ProgramData prgData, String showcardPath) {
						currShowcardPath = showcardPath;
						// currShowcardPath is written before this check, so it holds the latest
						// callback's path whichever program that was for.
						if (currEventData != null && currEventData.eventId.equals(prgData.eventId)) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (currShowcardPath != null) {
										setShowcard(currShowcardPath);
									} else {
										programInfoShowcard.setImageResource(R.drawable.dummy_showcard);
									}
									programInfoShowcard.setVisibility(View.VISIBLE);
									showcardPrgBar.setVisibility(View.GONE);
								}
							});
						}
					}
				});
		// A stored file shows at once; otherwise the spinner stays until the callback runs.
		if (showcardPath != null) {
			programInfoShowcard.setVisibility(View.VISIBLE);
			showcardPrgBar.setVisibility(View.GONE);
			setShowcard(showcardPath);
		} else {
			programInfoShowcard.setVisibility(View.GONE);
			showcardPrgBar.setVisibility(View.VISIBLE);
		}

		programInfoTitle.setText(Html.fromHtml(eventData.getProgramName()));
		String timeText = "";
		try {
			// The start is the program's date and time shifted by the EPG offset from GMT, and the
			// end adds the duration in seconds; on failure the text stays empty or partial.
			Calendar cal = DateUtils.convertToLocalCal(
					eventData.getProgramDate() + " " + eventData.getProgramTime(),
					DateUtils.epgOffsetFromGMTInMin);
			timeText += DateUtils.convertToCustomTime(cal);
			cal.add(Calendar.SECOND, (int) eventData.getDuration());
			timeText += " - " + DateUtils.convertToCustomTime(cal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		programInfoTime.setText(timeText);
		String genreStr = eventData.getGenre();
		// Genre is shown in upper case, or as empty text when missing.
		programInfoGenre.setText(genreStr != null ? genreStr.toUpperCase() : "");
		programInfoDesc.setText(Html.fromHtml(eventData.getProgramDesc()));

		// Epochs are in seconds. A live program can be played and recorded, a future one only
		// recorded, and one that has ended played and saved.
		long now = DateUtils.currentServerTimeInMillis() / 1000;
		boolean ended = eventData.getEndTimeEpoch() < now;
		// The start is end minus duration, and play is enabled once it has passed: end 5000 and
		// duration 1800 enable it from second 3200.
		programInfoWatchButton.findViewById(R.id.play_button).setEnabled(
				eventData.getEndTimeEpoch() - eventData.getDuration() <= now);
		((TextView) programInfoRecordButton.findViewById(R.id.rec_text)).setText(
				getResources().getString(ended ? R.string.label_save : R.string.program_detail_record_button));
		((ImageView) programInfoRecordButton.findViewById(R.id.record_btn_view)).setImageResource(
				ended ? R.drawable.bulk_epg_btn_save_multistate : R.drawable.bulk_epg_btn_recording_multistate);
		return true;
	}

	private void setShowcard(String showcardPath) {
		try {
			// Opens the stored file by its name in the app's private files; a missing file leaves
			// the current image.
			programInfoShowcard.setImageBitmap(BitmapFactory.decodeStream(
					getApplicationContext().openFileInput(showcardPath)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void launchShowInfoDetails() {
		Intent startShowInfoDetails = new Intent(Intent.ACTION_MAIN, null);
		startShowInfoDetails.setClass(this, ShowInfoDetails.class);
		startShowInfoDetails.putExtra("channel_list", channelList);
		startShowInfoDetails.putExtra("calling_activity", MediaActivity.CALLING_ACTIVITY_EPG);
		// Started for a result, which comes back through onActivityResult.
		startActivityForResult(startShowInfoDetails, 0);
	}

	/**
	 * Result code 4 from the details screen saves or records the selected program and 5 plays it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is used; requestCode is 0 from launchShowInfoDetails.
		switch (resultCode) {
		case ShowInfoDetails.ACTIVTY_RESULT_SAVE_OR_RECORD:
			saveOrRecord();
			break;
		case ShowInfoDetails.ACTIVTY_RESULT_WATCH_RECORDING:
			playVideo();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void playVideo() {
		// Does nothing until a program has been selected.
		if (currEventData != null && currChannelData != null) {
			// Playback reads the channel, event and program provider from shared holders, so they
			// are set before the activity starts. The player asks for the URL itself.
			SelectedDataHolder.getInstance().setSelectedChannelData(currChannelData);

			EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(this);

			Intent startVideoScreen = new Intent();
			// MediaActivity is used where media codecs are supported, and VideoActivity otherwise.
			startVideoScreen.setClass(this, DeviceCapablities.isMediaCodecSupported() ? MediaActivity.class : VideoActivity.class);
			startVideoScreen.putExtra("channel_id", currChannelData.channelId);
			startVideoScreen.putExtra("channel_list", channelList);

			SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
			ProgramDataProviderHolder.setProvider(epgDataProvider);
			startActivity(startVideoScreen);
		}
	}

	/**
	 * A program that has ended is saved (type 12); one still running or in the future is
	 * scheduled (type 13).
	 */
	private void saveOrRecord() {
		if (currEventData != null && currChannelData != null) {
			// Compared in seconds: an end of 5000 with the current time at second 6000 chooses
			// save.
			int type = currEventData.endTimeEpoch < DateUtils.currentServerTimeInMillis() / 1000 ? HDefines.HTTP_REQUEST_SAVE_RECORDING : HDefines.HTTP_REQUEST_SCHEDULE_RECORDING;
			Logger.log_info("Save or record (" + type + ") for " + currChannelData.getChannelName());
			// mSaveOrRecord fills the request of the chosen type and receives its reply.
			httpManager = new HttpManager(type, HDefines.HTTP_SERVER_URL,
					mSaveOrRecord, getApplicationContext(), getResources()
							.getString(R.string.msg_please_wait), "Validating user credentials...");
			httpManager.execute();
		}
	}

	private HttpManagerFunction mSaveOrRecord = new HttpManagerFunction() {
		@Override
		public void onCancelled() {
		}

		@Override
		public int setRequestData(HttpRequestData reqData) {
			// Both requests send the channel and the program's start and end in seconds, the start
			// being the end minus the duration.
			httpStopper.bStop = false;
			String accessToken = PrefUtils.getAccessToken(getApplicationContext());
			long endTime = currEventData.getEndTimeEpoch();
			long startTime = endTime - currEventData.getDuration();
			// The request's class shows which type was built; anything that is not a save request
			// is filled as a schedule request.
			if (reqData instanceof HttpSaveRecordingRequestData) {
				HttpSaveRecordingRequestData saveData = (HttpSaveRecordingRequestData) reqData;
				saveData.accessToken = accessToken;
				saveData.respFormat = "xml";
				saveData.channelId = currChannelData.channelId;
				saveData.programStartTime = startTime;
				saveData.programEndTime = endTime;
				// Cancelling this dialog cancels httpManager through dialogCancelListener.
				showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_saving_recording), dialogCancelListener);
			} else {
				HttpScheduleRecordingRequestData scheduleData = (HttpScheduleRecordingRequestData) reqData;
				scheduleData.accessToken = accessToken;
				scheduleData.respFormat = "xml";
				scheduleData.channelId = currChannelData.channelId;
				scheduleData.programStartTime = startTime;
				scheduleData.programEndTime = endTime;
				showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_scheduling_recording), dialogCancelListener);
			}
			// The shared stopper lets the request be stopped through bStop.
			reqData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData respData) {
			// A null reply is ignored.
			if (respData != null) {
				Logger.log_info("Save or record status " + respData.status);
				dismissDialog();
				boolean saved = respData instanceof HttpSaveRecordingResponseData;
				// A non-zero responseCode is shown as the text HCommonUtils gives for it; with
				// zero, the server status decides the message.
				if (respData.responseCode == 0) {
					if (respData.status == HDefines.STATUS_SUCCESS) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(saved ? R.string.msg_rec_saved_successfully : R.string.msg_rec_scheduled_successfully),
								Toast.LENGTH_SHORT).show();
					} else if (respData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.err_msg_session_expired),
								Toast.LENGTH_SHORT).show();
						// An expired session clears the stored access token.
						PrefUtils.setAccessToken(getApplicationContext(), null);
					} else {
						// Other statuses show the server's own msg, read from the reply's class.
						String msg = saved ? ((HttpSaveRecordingResponseData) respData).msg
								: ((HttpScheduleRecordingResponseData) respData).msg;
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), respData.responseCode);
					Logger.log_error("Save or record err " + respData.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
	};

	public void showDialog(String title, String message,
			DialogInterface.OnCancelListener listener) {
		// One dialog is reused while it exists; dismissDialog drops it, so the next call makes a
		// new one.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (listener != null)
			progressDialog.setOnCancelListener(listener);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		// When the dialog is already showing, a second call only updates its title and message.
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (httpManager != null) {
				// Cancels the running HttpManager, allowing it to be interrupted.
				httpManager.cancel(true);
			}
		}
	};

	/**
	 * Scroll physics of the rows and the time bar: the velocity is pulled back by the distance
	 * to the scroll limit, the position moves by velocity times elapsed time, and friction then
	 * decays the velocity.
	 */
	private static class SimpleDynamics extends Dynamics {
		private float mFrictionFactor;
		private float mSnapToFactor;

		public SimpleDynamics(float frictionFactor, float snapToFactor) {
			mFrictionFactor = frictionFactor;
			mSnapToFactor = snapToFactor;
		}

		@Override
		protected void onUpdate(int dt) {
			// With friction 0.8, a velocity of 1000 px/s over a dt of 16 ms moves 16 pixels and
			// then falls to 800.
			mVelocity += getDistanceToLimit() * mSnapToFactor;
			mPosition += (mVelocity * dt) / 1000;
			mVelocity *= mFrictionFactor;
		}
	}
}
