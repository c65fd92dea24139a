/*
 * Searches the bulk program guide for a text query and shows the matches as a paged list, with a
 * detail panel for the selected program that can start playback or save or schedule a recording.
 * Each search begins at the given start day and asks the shared BulkEPGClient for pages of ten.
 * Replies arrive in onCompletion, which appends them or, on an empty page, moves on to the next
 * day until three days past the start. Scrolling down to the loading footer requests the next
 * page. The selected program is kept in currEventData and also published to SelectedDataHolder,
 * where the playback and recording requests read it back. Recording and URL calls go through
 * HttpManager, with callback objects that fill in the request and handle the reply.
 */
package com.evnetia.android.bollywicket.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGObserver;
import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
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
import com.evnetia.android.bollywicket.http.request.HttpGetStreamUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpGetVideoUrlRequestData;
import com.evnetia.android.bollywicket.http.request.HttpSaveRecordingRequestData;
import com.evnetia.android.bollywicket.http.request.HttpScheduleRecordingRequestData;
import com.evnetia.android.bollywicket.http.response.HttpGetStreamUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpGetVideoUrlResponseData;
import com.evnetia.android.bollywicket.http.response.HttpSaveRecordingResponseData;
import com.evnetia.android.bollywicket.http.response.HttpScheduleRecordingResponseData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.DeviceCapablities;
import com.evnetia.android.bollywicket.util.HShowcardFetcher;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.util.LogoUtils;
import com.evnetia.sdk.Logger;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The activity is its own search observer, list click handler and scroll listener, so the search
 * bar, scrolling and the client callback all work on the same search fields.
 */
public class BulkEPGSearch extends Activity implements BulkEPGObserver,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private LayoutInflater layoutInflater;
	private ListView searchListView;
	private BulkEPGClient epgClient;
	private EditText searchText;
	private String startDate;
	private String searchString;
	private LogoUtils logoUtils;
	/**
	 * Built on the first alert and then reused; its OK button closes the activity.
	 */
	private AlertDialog minAlertDialog;
	/**
	 * Backing store of the adapter; pages are appended in reply order, so earlier days come first.
	 */
	private Vector<ProgramData> searchList;
	/**
	 * Channels of the start day's database, keyed by the part of an event id before its first
	 * underscore, as getChannelOf extracts it.
	 */
	private HashMap<String, ChannelData> channelMap;
	private SearchlListAdapter adapter;
	/**
	 * Day, as dd-MM-yyyy, that is currently being paged; it starts at startDate and onCompletion
	 * moves it forward.
	 */
	private String searchDate;
	/**
	 * Offset of the next page within searchDate; reset to 0 for each new day and each new search.
	 */
	private int searchIndex;
	/**
	 * True while a page request is out; it blocks a second scroll fetch and stops handleIntent
	 * from starting a new search.
	 */
	private boolean isSearching = false;
	/**
	 * Number of outstanding replies that belong to a replaced search; onCompletion drops that many
	 * replies before it handles any again.
	 */
	private int staleSearchReplies = 0;
	/**
	 * Set once every day has been searched; it stops further scroll fetches.
	 */
	private boolean isSearchCompleted = true;
	private final int MAX_ITEMS_PER_PAGE = 10;
	/**
	 * Row shown below the results with a loading text; when it scrolls into view, the next page is
	 * fetched.
	 */
	private View footer;

	private LinearLayout programInfoLayout;
	private LinearLayout programInfoWatchButton,programInfoRecordButton;
	private TextView programInfoTitle, programInfoTime, programInfoDesc;
	private ImageView programInfoShowcard;
	private ProgressBar showcardPrgBar;
	/**
	 * Program shown in the detail panel and used by play, save and record; it is null until the
	 * first page of a search arrives.
	 */
	private ProgramData currEventData;
	/**
	 * Row view that was last highlighted, so its background can be hidden on the next click.
	 */
	private View currSelItem;
	/**
	 * Written by the showcard callback and read inside the Runnable it posts to the UI thread.
	 */
	private String currShowcardPath;
	private HShowcardFetcher showcardFetcher;

	private SearchView searchView;

	private ProgressDialog progressDialog;

	/**
	 * index and top hold the list position and pixel offset that are restored after each reply;
	 * starting at zero keeps the first search at the top.
	 */
	public BulkEPGSearch() {
		index = 0;
		top = 0;
		currEventData = null;
		currSelItem = null;
		currShowcardPath = null;

	}

	/**
	 * Order matters here: the list, footer and adapter must exist before startSearch runs, because
	 * it uses all three.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Below API 11 there is no action bar, so the title bar is removed and the in-layout
		// search bar of the else branch is used instead.
		if(Build.VERSION.SDK_INT < 11)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.bulk_epg_search);
		// The channel list is only handed on to the detail and playback activities started from
		// here.
		channelList = (ChannelList) getIntent().getSerializableExtra(
				"channel_list");

		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The client is a shared instance; registering makes this activity receive onCompletion
		// for its search pages.
		epgClient = BulkEPGClient.getInstance();
		epgClient.registerCallback(this);
		logoUtils = new LogoUtils();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The caller supplies both extras; start_date must use the dd-MM-yyyy form that
		// incrementDate and daysBetween parse.
		startDate = bundle.getString("start_date");
		searchString = bundle.getString("search_string");

		// From API 11 the action bar carries the custom bar, and the SearchView from
		// onCreateOptionsMenu sends queries back as ACTION_SEARCH intents.
		if (android.os.Build.VERSION.SDK_INT >= 11 && getActionBar() != null) {
			getActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.bulk_epg_time_bkgnd));
			getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			getActionBar().setCustomView(R.layout.bulk_epg_search_bar);
			getActionBar().getCustomView().findViewById(R.id.sort_layout)
					.setVisibility(View.INVISIBLE);
		}
		else
		{
			findViewById(R.id.epg_search_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.search_edit_text).setVisibility(View.VISIBLE);
			findViewById(R.id.sort_layout).setVisibility(View.INVISIBLE);
			searchText = (EditText) findViewById(R.id.searchText);
			// Enter starts a new search when the text has at least three characters; shorter text
			// shows the minimum-length alert, whose OK closes the screen.
			searchText.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean consumed = false;
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						switch (keyCode)
						{
							case KeyEvent.KEYCODE_ENTER:
							{
								String searchStr = searchText.getText().toString();
								if (searchStr != null && searchStr.length() >= 3)
								{
									searchString = searchStr;
									// The page still pending belongs to the old search.
									if (isSearching) {
										staleSearchReplies++;
									}
									startSearch();
								}
								else
								{
									showAlertDialog(getResources().getString(R.string.bulk_epg_search_msg_min_length)+ " " + 3);
								}
								hideImFocus();
								consumed = true;
								break;
							}
						}
					}
					return consumed;
				}
			});
		}

		// Channels come from the start day's database only, and results from later days are looked
		// up in it too.
		channelMap = DatabaseManager.getInstance().getHelper(startDate)
				.getAllChannelsMap();
		searchList = new Vector<ProgramData>();

		adapter = new SearchlListAdapter(this, R.layout.bulk_epg_search_item);

		// The detail panel exists only in some layouts. When it is absent, all panel fields stay
		// null and a click opens ShowInfoDetails instead.
		programInfoLayout = (LinearLayout) findViewById(R.id.program_info_layout);
		if (programInfoLayout != null) {
			programInfoShowcard = (ImageView) programInfoLayout
					.findViewById(R.id.showcard);
			programInfoWatchButton = (LinearLayout) programInfoLayout
					.findViewById(R.id.watch_button);
			programInfoRecordButton = (LinearLayout) programInfoLayout
					.findViewById(R.id.record_button);
			
			programInfoWatchButton.findViewById(R.id.play_button).setOnClickListener(playOnClickListener);
			programInfoRecordButton.findViewById(R.id.record_btn_view).setOnClickListener(saveOrRecordOnClickListener);

			programInfoTitle = (TextView) programInfoLayout
					.findViewById(R.id.title);
			CustomFont.setHelveticaBold(programInfoTitle);
			programInfoTime = (TextView) programInfoLayout
					.findViewById(R.id.time);
			CustomFont.setHelveticaBold(programInfoTime);
			programInfoDesc = (TextView) programInfoLayout
					.findViewById(R.id.description);
			CustomFont.setHelveticaNormal(programInfoDesc);
		}
		searchListView = (ListView) findViewById(R.id.searchList);

		searchListView.setOnItemClickListener(this);
		searchListView.setOnScrollListener(this);
		// The footer reuses the result row layout, with its name field set to the loading text.
		footer = layoutInflater.inflate(R.layout.bulk_epg_search_item, null,
				false);
		((TextView) footer.findViewById(R.id.programName)).setText(getResources().getString(R.string.epg_program_loading));
		showcardFetcher = HShowcardFetcher.getInstance(getApplicationContext());
		showcardPrgBar = (ProgressBar) findViewById(R.id.showcard_progress);

		// startSearch runs first, so if the launching intent is itself a search, handleIntent
		// finds isSearching set and only records the query among recent suggestions.
		startSearch();
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A search intent delivered to the running activity is handled the same way as the
		// launching one.
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the play and record buttons, because the selected program may have started or
		// ended while the screen was away.
		refreshIconsAndListeners();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending page request and removes this activity from the client's callbacks.
		if (epgClient != null) {
			epgClient.cancelCurrentSearch();
			epgClient.unregisterCallback(this);
		}
		minAlertDialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(android.os.Build.VERSION.SDK_INT >= 11)
		{
			getMenuInflater().inflate(R.menu.options_menu, menu);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView = (SearchView) menu.findItem(R.id.search).getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setIconifiedByDefault(false);
			// Fills the SearchView with the current query.
			menu.findItem(R.id.search).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			searchView.setQuery(searchString, false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.search:
			onSearchRequested();
			break;

		default:
			consumed = false;
		}
		return consumed;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.search)
			searchView.setIconified(false);
		return true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fetches the next page when the last row, the footer, comes into view. Example: 10
		// results plus the footer give totalItemCount 11; with first visible 3 and 8 visible rows,
		// 3 + 8 = 11 triggers a fetch.
		int loadedItems = firstVisibleItem + visibleItemCount;
		// The guards allow one request at a time, none after the last day, and none before the
		// first page arrives, since startSearch requests that page itself.
		if ((loadedItems == totalItemCount) && !isSearching
				&& !isSearchCompleted && searchList.size() > 0) {
			Logger.log("Fetching items " + searchIndex + "-"
					+ (searchIndex + MAX_ITEMS_PER_PAGE) + "/" + searchDate);
			// Saves the first visible position and its top offset so onCompletion can put the list
			// back in place after it refreshes.
			index = searchListView.getFirstVisiblePosition();
			View v = searchListView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			isSearching = true;
			epgClient
					.getSearchList(searchDate, searchString, searchIndex, MAX_ITEMS_PER_PAGE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Scroll position saved in onScroll and applied by onCompletion after each reply.
	 */
	int index, top;

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Queries shorter than three characters show the alert. Accepted queries are saved to
			// recent suggestions even while a search is running, but in that case they do not
			// start a new search.
			if (query != null && query.length() >= 3) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this, "com.evnetia.epg.bulk.search.SearchHistoryProvider",
						1);
				suggestions.saveRecentQuery(query, null);
				if (!isSearching) {
					searchString = query;
					startSearch();
				}
			} else {
				showAlertDialog(getResources().getString(R.string.bulk_epg_search_msg_min_length)
						+ " " + 3);
			}
		}
	}

	/**
	 * Only the first call builds the dialog; later calls reuse it with the message it was built
	 * with, and show it only if it is not already showing.
	 */
	private void showAlertDialog(String msg) {
		if (minAlertDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						// Any alert ends the search screen.
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			minAlertDialog = builder.create();
			minAlertDialog.setTitle(getResources().getString(R.string.bulk_epg_search_label));
			minAlertDialog.setMessage(msg);
		}
		if (!minAlertDialog.isShowing()) {
			minAlertDialog.show();
		}
	}

	private void hideImFocus() {
		// Hides the soft keyboard from whichever view has focus; does nothing when no view has
		// focus.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Resets to the start day and offset 0, clears the results and the selection, then requests
	 * the first page, whose reply lands in onCompletion. A reply still pending from an earlier
	 * search must be counted in staleSearchReplies by the caller, or it would be appended to the
	 * new results.
	 */
	private void startSearch() {
		searchDate = startDate;
		searchIndex = 0;
		currEventData = null;
		currSelItem = null;

		// The footer is added before setAdapter because older ListView versions accept footer
		// views only before an adapter is set.
		if (searchListView.getFooterViewsCount() < 1) {
			searchListView.addFooterView(footer);
		}
		if (searchListView.getAdapter() == null) {
			searchListView.setAdapter(adapter);
		}
		// Clearing the shared Vector also empties the adapter, which was built on this same list.
		searchList.clear();
		adapter.notifyDataSetChanged();
		isSearching = true;
		isSearchCompleted = false;
		epgClient
				.getSearchList(searchDate, searchString, searchIndex, MAX_ITEMS_PER_PAGE);
	}

	private void setRecordingState(ImageView iv, int state) {
	}

	/**
	 * Turns an adapter position into an index among the rows on screen. Example: with first
	 * visible 5, position 7 gives child 2. Positions above the screen are clamped to child 0, and
	 * positions past the last child give null.
	 */
	private View getViewFromListAtPos(AdapterView<?> parent, int position) {
		View view = null;
		int firstPos = parent.getFirstVisiblePosition();
		int wantedChild = position - firstPos;
		if (wantedChild < 0) {
			wantedChild = 0;
		}
		if (wantedChild < parent.getChildCount()) {
			view = parent.getChildAt(wantedChild);
		}
		return view;
	}

	/**
	 * Shows searchList rows; getCount reads the vector directly and getView reuses rows through
	 * ViewHolder tags.
	 */
	private class SearchlListAdapter extends ArrayAdapter<ProgramData> {
		public SearchlListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId, searchList);
		}

		@Override
		public int getCount() {
			return searchList.size();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			View row = v;
			try {
				final ViewHolder holder;
				// A new row has its views looked up once and stored as a ViewHolder tag; a
				// recycled row reuses that tag.
				if (row == null) {
					row = layoutInflater.inflate(
							R.layout.bulk_epg_search_item, parent, false);
					holder = new ViewHolder();
					holder.channelNumber = (TextView) row
							.findViewById(R.id.channelNumber);
					holder.callLetters = (TextView) row
							.findViewById(R.id.callLetter);
					holder.channelLogo = (ImageView) row
							.findViewById(R.id.channelIcon);
					holder.programName = (TextView) row
							.findViewById(R.id.programName);
					holder.dateTime = (TextView) row.findViewById(R.id.dateTime);
					holder.desc = (TextView) row.findViewById(R.id.desc);
					holder.background = (ImageView) row
							.findViewById(R.id.background);
					holder.recStatus = (ImageView) row.findViewById(R.id.ic_recording_status);
					CustomFont.setHelveticaNormal(holder.channelNumber);
					row.setTag(holder);
				} else {
					holder = (ViewHolder) row.getTag();
				}

				ProgramData event = searchList.elementAt(position);
				// With no underscore or an unknown key this throws, and the outer catch returns
				// the row with the remaining fields not set.
				ChannelData cdata = getChannelOf(event);
				holder.channelNumber.setText(cdata.getChannelId());
				logoUtils.setChannelLogoImage(holder.channelLogo, cdata,
						getApplicationContext());
				holder.programName.setText(Html.fromHtml(event
						.getProgramName()));
				// Builds "search date, start - end", where the end is the start plus the duration
				// in seconds. If a conversion fails, the text stays empty or only partly built.
				String tmpDateTime = "";
				try {
					Calendar calendar = DateUtils
							.convertToLocalCal(
									event.getProgramDate() + " "
											+ event.getProgramTime(),
											DateUtils.epgOffsetFromGMTInMin);
					tmpDateTime = tmpDateTime
							+ DateUtils.convertToSearchDatetime(calendar) + ", ";
					tmpDateTime = tmpDateTime
							+ DateUtils.convertToCustomTime(calendar);
					calendar.add(Calendar.SECOND, (int) event.getDuration());
					tmpDateTime = tmpDateTime
							+ " - "
							+ DateUtils.convertToCustomTime(calendar);
				} catch (Exception e) {
					e.printStackTrace();
				}

				holder.dateTime.setText(tmpDateTime);
				holder.desc.setText(Html.fromHtml(event.getProgramDesc()));
				// Highlights the row whose event id matches the selected program, so the highlight
				// follows the data and not a recycled view.
				if(currEventData != null && currEventData.getEventId().equals(event.getEventId())) {
					holder.background.setVisibility(View.VISIBLE);
				}
				else 
					holder.background.setVisibility(View.INVISIBLE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return row;
		}

	}

	/**
	 * Per-row view cache kept in the row's tag; onItemClick reads background from it to move the
	 * highlight.
	 */
	public class ViewHolder {
		public TextView channelNumber;
		public TextView callLetters;
		public ImageView channelLogo;
		public TextView programName;
		public TextView dateTime;
		public TextView desc;
		public ImageView background;
		public ImageView recStatus;
	}

	/**
	 * Appends one page, advances searchIndex by its size so the next request continues after it,
	 * and selects the first result if nothing is selected yet. Example: after pages of 10 and 4
	 * items, searchIndex is 14.
	 */
	private void fillSearchData(Vector<ProgramData> pdata) {
		searchIndex += pdata.size();
		searchList.addAll(pdata);
		adapter.notifyDataSetChanged();
		// currEventData is reset to null only by startSearch, so only the first non-empty page of
		// a search selects its first row and shows it in the panel.
		if (currEventData == null && searchList.size() > 0) {
			ProgramData event = searchList.elementAt(0);
			currEventData = event;
			updateShowInfoDetails(event);
			searchListView.requestFocus();
		}
	}

	@Override
	public void onCompletion(int command, Object obj) {
		// Only search replies are handled; any other command is ignored.
		switch (command) {
		case BulkEPGObserver.COMMAND_TYPE_SEARCH: {
			// Pages come back in the order they were asked for.
			if (staleSearchReplies > 0) {
				// Example: two quick new searches leave the counter at 2, so the next two replies
				// are dropped and the third one is handled.
				staleSearchReplies--;
				break;
			}
			// This reply belongs to the current search; clearing isSearching lets scrolling or the
			// day step below ask for more.
			isSearching = false;
			Vector<ProgramData> pdata = (Vector<ProgramData>) obj;
			if (pdata != null && pdata.size() > 0) {
				fillSearchData(pdata);
			} else {
				// nothing more on this day: continue with the next one, up to 3 days ahead
				if (daysBetween(startDate, searchDate) < 3) {
					searchDate = incrementDate(searchDate, 1);
					searchIndex = 0;
					isSearching = true;
					epgClient.getSearchList(searchDate, searchString,
							searchIndex, MAX_ITEMS_PER_PAGE);
				} else {
					Logger.log("Search completed. " + searchList.size());
					isSearchCompleted = true;
					// Removing the footer, together with isSearchCompleted, ends scroll fetching;
					// startSearch adds the footer back.
					searchListView.removeFooterView(footer);
					if (searchList.size() < 1) {
						showAlertDialog(getResources().getString(R.string.bulk_epg_search_msg_no_results, searchString));
					}
				}
			}
			// Restores the scroll position saved in onScroll after every current reply, including
			// when only the day was stepped.
			searchListView.setSelectionFromTop(index, top);
			break;
		}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// With no remembered row, the first visible row is taken as the one to un-highlight.
			if (currSelItem == null) {
				currSelItem = getViewFromListAtPos(parent, 0);
			}
			((ViewHolder) currSelItem.getTag()).background
					.setVisibility(View.INVISIBLE);
			// Refreshing rebinds every row from currEventData, which is why the new selection is
			// stored right after this.
			adapter.notifyDataSetChanged();
			
			ProgramData currEventData = searchList.elementAt(position);
			this.currEventData = currEventData;
			ChannelData cdata = getChannelOf(currEventData);
			// The published selection is read back by saveOrRecord and by the recording and URL
			// requests below.
			SelectedDataHolder.getInstance().setSelectedChannelData(cdata);
			SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
				SelectedDataHolder.getInstance().setSelectedProgramData(searchList.elementAt(position));

			((ViewHolder) view.getTag()).background
					.setVisibility(View.VISIBLE);
			currSelItem = view;
			// Shows the program in the side panel; when the layout has no panel, opens
			// ShowInfoDetails, whose chosen action comes back through onActivityResult.
			if(!updateShowInfoDetails(currEventData))
				launchShowInfoDetails();
		} catch (Exception e) {
			// Failures are logged and swallowed, so any step that already ran, such as hiding the
			// old highlight, stays done.
			e.printStackTrace();
		}
	}

	private String incrementDate(String date, int nDays) {
		// Returns null when the date does not parse as dd-MM-yyyy. Adding days crosses month and
		// year ends, e.g. the last day of a month plus 1 is the first of the next.
		String tmpDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sdf.parse(date));
			calendar.add(Calendar.DAY_OF_MONTH, nDays);
			tmpDate = sdf.format(calendar.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tmpDate;
	}

	/**
	 * Counts whole days from startDate up to endDate by stepping a GMT calendar one day at a time.
	 * It returns 0 when endDate is not after startDate, and -1 when either date is null or does
	 * not parse. Example: a date and the date two days later give 2.
	 */
	private int daysBetween(String startDate, String endDate) {
		int dateDiff = -1;
		if (startDate != null && endDate != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				Calendar sdc = Calendar.getInstance();
				sdc.setTime(sdf.parse(startDate));
				Calendar edc = Calendar.getInstance();
				edc.setTime(sdf.parse(endDate));
				dateDiff = 0;
				while (sdc.before(edc)) {
					sdc.add(Calendar.DAY_OF_MONTH, 1);
					dateDiff++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dateDiff;
	}

	private void launchShowInfoDetails() {
		// Started for a result so that the action chosen there comes back to onActivityResult.
		Intent startShowInfoDetails = new Intent(Intent.ACTION_MAIN, null);
		startShowInfoDetails.setClass(this, ShowInfoDetails.class);
		startShowInfoDetails.putExtra("channel_list", channelList);
		startShowInfoDetails.putExtra("calling_activity", MediaActivity.CALLING_ACTIVITY_EPG);
		startActivityForResult(startShowInfoDetails, 0);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		// Dispatches on resultCode alone; any other result, such as a plain back, does nothing.
		switch (resultCode) {
			case ShowInfoDetails.ACTIVTY_RESULT_SAVE_OR_RECORD: {
				saveOrRecord();
				break;
			}
			case ShowInfoDetails.ACTIVTY_RESULT_WATCH_RECORDING: {
				playVideo();
				break;
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the detail panel for the given program and returns true. It returns false without
	 * changes when the program is null or there is no panel, which makes onItemClick fall back to
	 * ShowInfoDetails.
	 */
	private boolean updateShowInfoDetails(ProgramData currEventData) {
		boolean isUpdated = false;
		if (currEventData != null && programInfoLayout != null) {
			// getShowcard returns a path when the image is already at hand and null otherwise; in
			// that case the callback supplies the path later and posts its UI changes with
			// runOnUiThread.
			String showcardPath = showcardFetcher.getShowcard(
					currEventData, new HShowcardFetcher.HShowcardFetcherCallback() {

						@Override
						public void showcard(ProgramData prgData,
								String showcardPath) {
							currShowcardPath = showcardPath;
							runOnUiThread(new Runnable() {
								public void run() {
									// A null path from the fetcher shows the placeholder showcard.
									if (currShowcardPath != null) {
										try {
											programInfoShowcard.setImageBitmap(BitmapFactory
													.decodeStream(getApplicationContext()
															.openFileInput(
																	currShowcardPath)));
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
									} else {
										programInfoShowcard
												.setImageResource(R.drawable.dummy_showcard);
									}
									programInfoShowcard
											.setVisibility(View.VISIBLE);
									showcardPrgBar
											.setVisibility(View.GONE);
								}
							});
						}
					});
			if (showcardPath != null) {
				try {
					programInfoShowcard.setVisibility(View.VISIBLE);
					programInfoShowcard.setImageBitmap(BitmapFactory
							.decodeStream(getApplicationContext().openFileInput(
									showcardPath)));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// While the image is pending, it is hidden and the progress bar is shown; the
				// callback reverses both.
				programInfoShowcard.setVisibility(View.GONE);
				showcardPrgBar.setVisibility(View.VISIBLE);
			}
			
			programInfoTitle.setText(Html.fromHtml(currEventData.getProgramName()));
			String time = "";
			try {
				// Start time is the guide date and time converted with the EPG offset, and the end
				// adds the duration in seconds; on failure the time text stays empty.
				Calendar eventCal = DateUtils.convertToLocalCal(
						currEventData.getProgramDate() + " "
								+ currEventData.getProgramTime(),
								DateUtils.epgOffsetFromGMTInMin);
				time += DateUtils.convertToCustomTime(eventCal);
				eventCal.add(Calendar.SECOND, (int) currEventData
						.getDuration());
				time += " - " + DateUtils.convertToCustomTime(eventCal);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String category = currEventData.getGenre();
			// The second line is the genre in upper case, or empty when there is none.
			programInfoTime.setText(time
					+ "\n"
					+ (category != null ? category.toUpperCase()
							: ""));
			programInfoDesc.setText(Html.fromHtml(currEventData.getProgramDesc()));
			refreshIconsAndListeners();
			isUpdated = true;
		}
		return isUpdated;
	}
	
	private void refreshSelectedItemState() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Sets the panel buttons from the selected program's start and end: play and save once it has
	 * started, record while it has not ended.
	 */
	public void refreshIconsAndListeners() {
		LinearLayout recordlayout = (LinearLayout)findViewById(R.id.program_info_layout);
		// Nothing to do without the panel or a selection; this runs from onResume and after each
		// panel update.
		if(recordlayout == null || currEventData == null)
			return;
		
		String pDate = currEventData.getProgramDate();
		String pTime = currEventData.getProgramTime();
		
		boolean isPlayEnabled = false;
		boolean isRecordEnabled = false;
		try {
    		Calendar eventCal = DateUtils.convertToLocalCal(pDate + " " + pTime, DateUtils.epgOffsetFromGMTInMin);
    		long startTime = eventCal.getTimeInMillis();
    		long duration = currEventData.getDuration() * 1000L;
    			
    		// Example: a duration of 1800 s becomes 1,800,000 ms, so the record button stays
    		// enabled until currTime reaches startTime + 1,800,000.
    		long currTime = System.currentTimeMillis() + DateUtils.epgOffsetFromGMTInMin;
    		// A started program can be watched and saved, so the label and icon switch to Save
    		// here.
    		if(startTime <= currTime) {
    				isPlayEnabled = true;
    				isRecordEnabled = true;
    				((TextView)programInfoRecordButton.findViewById(R.id.rec_text)).setText(getResources().getString(R.string.label_save));
    				((ImageView)programInfoRecordButton.findViewById(R.id.record_btn_view)).setImageResource(R.drawable.bulk_epg_btn_save_multistate);
    		}
    		
    		// A program that has not ended can still be recorded; for a running program, the
    		// Record label replaces the Save label set above.
    		if(currTime < (startTime + duration)) {
    			isRecordEnabled = true;
    			((TextView)programInfoRecordButton.findViewById(R.id.rec_text)).setText(getResources().getString(R.string.program_detail_record_button));
    			((ImageView)programInfoRecordButton.findViewById(R.id.record_btn_view)).setImageResource(R.drawable.bulk_epg_btn_recording_multistate);
    		}
		} catch (Exception e) {
				// If the time conversion fails, both buttons end up visible but disabled.
				e.printStackTrace();
		}

		programInfoRecordButton.setVisibility(View.VISIBLE);
		programInfoWatchButton.setVisibility(View.VISIBLE);
		if(isRecordEnabled)
			programInfoRecordButton.findViewById(R.id.record_btn_view).setEnabled(true);
		else
			programInfoRecordButton.findViewById(R.id.record_btn_view).setEnabled(false);
			
		if(isPlayEnabled)
			programInfoWatchButton.findViewById(R.id.play_button).setEnabled(true);
		else
			programInfoWatchButton.findViewById(R.id.play_button).setEnabled(false);
	}
	
	/**
	 * Passes only ACTION_UP on to the play click handler, and consumes every touch event.
	 */
	private View.OnTouchListener playOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP)
				playOnClickListener.onClick(v);
			return true;
		}
	};

	private View.OnClickListener playOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			playVideo();
		}
	};
	
	/**
	 * Starts the player for the selected program's channel without fetching a URL first. It picks
	 * MediaActivity when the device supports MediaCodec and VideoActivity otherwise, and puts the
	 * program and a new EPGProgramDataProvider in the shared holders before starting.
	 */
	private void playVideo() {
		ChannelData selectedChannelData = null;
		if (currEventData != null) {

			selectedChannelData = getChannelOf(currEventData);
			SelectedDataHolder.getInstance().setSelectedChannelData(selectedChannelData);

			EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(this);

			Intent startVideoScreen = new Intent();
			startVideoScreen.setClass(this,DeviceCapablities.isMediaCodecSupported()? MediaActivity.class :VideoActivity.class );
			startVideoScreen.putExtra("channel_id",
					selectedChannelData.channelId);
			startVideoScreen.putExtra("channel_list", channelList);
			
			SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
			ProgramDataProviderHolder.setProvider(epgDataProvider);
			startActivity(startVideoScreen);
		}
	}

	private View.OnClickListener saveOrRecordOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			saveOrRecord();
		}
	};
	/**
	 * Received in onCreate and passed on to every activity started from here.
	 */
	private ChannelList channelList;

	/**
	 * The channel key is the part of the event id before the first underscore, e.g. "12_345"
	 * gives "12". With no underscore this throws.
	 */
	private ChannelData getChannelOf(ProgramData event) {
		String eventId = event.getEventId();
		// A key that is not in the map yields null.
		return channelMap.get(eventId.substring(0, eventId.indexOf("_")));
	}

	/**
	 * Needs a selected program, and uses the server clock: a program whose end, in seconds, is
	 * before now is saved, otherwise it is scheduled. Example: endTimeEpoch 5000 and server time
	 * 5,001,000 ms give 5001 > 5000, so it is saved.
	 */
	private void saveOrRecord() {
		SelectedDataHolder.getInstance().setSelectedChannelData(getChannelOf(currEventData));
		if(currEventData.endTimeEpoch < DateUtils.currentServerTimeInMillis()/1000) {
			saveRecording();
		}
		else {
			scheduleRecording();
		}
	}
	
	/**
	 * Shared by all four request callbacks; each one resets bStop before sending and hands it to
	 * its request as the stop reference.
	 */
	private HttpStopObject httpStopper = new HttpStopObject();
	/**
	 * Video URL callback. setRequestData fills in the token, format and channel from
	 * SelectedDataHolder and shows the progress dialog; getResponseData closes the dialog and
	 * starts the player with the returned HLS URL, or shows a toast.
	 */
	private HttpManagerFunction mGetVideoUrl = new HttpManagerFunction() {
		@Override
		public void onCancelled() {
		}

		@Override
		public int setRequestData(HttpRequestData reqData) {
			ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
			
			httpStopper.bStop = false;
			((HttpGetVideoUrlRequestData) reqData).accessToken = PrefUtils
							.getAccessToken(getApplicationContext());
			((HttpGetVideoUrlRequestData) reqData).respFormat = "xml";
			((HttpGetVideoUrlRequestData) reqData).channelId = selectedChannelData.channelId;
			
			showDialog(getResources().getString(
					R.string.msg_please_wait), getResources().getString(
					R.string.msg_fetching_video_url), dialogCancelListener);

			reqData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData respData) {
			if (respData != null) {
				Logger.log_info("Get video url status "
						+ respData.status);
				// Transport errors, a responseCode other than 0, are checked before the service
				// status.
				dismissDialog();
				if (respData.responseCode == 0) {
					if (respData.status == HDefines.STATUS_SUCCESS) {
						
						ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
						String hlsUrl = ((HttpGetVideoUrlResponseData) respData).hlsUrl;
						if (hlsUrl != null && !hlsUrl.equals("")) {

							Logger.log("URL is " + hlsUrl);
							
							EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(BulkEPGSearch.this);
							
							Intent startVideoScreen = new Intent();
							startVideoScreen.setClass(BulkEPGSearch.this, DeviceCapablities.isMediaCodecSupported()? MediaActivity.class :VideoActivity.class);
							startVideoScreen.putExtra("channel_id", selectedChannelData.channelId);
							startVideoScreen.putExtra("video_url", hlsUrl);
							startVideoScreen.putExtra("channel_list", channelList);
							
							startActivity(startVideoScreen);
							ProgramDataProviderHolder.setProvider(epgDataProvider);
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.err_msg_invalid_url),
									Toast.LENGTH_SHORT).show();
						}
					} else if (respData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(
										R.string.err_msg_session_expired),
								Toast.LENGTH_SHORT).show();
						// When the session is rejected, the stored access token is cleared after
						// the user is told.
						PrefUtils.setAccessToken(getApplicationContext(), null);
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.err_msg_invalid_user_credentials),
								Toast.LENGTH_SHORT).show();
					}
				} else {

					String errorMessage = HCommonUtils.getErrorString(
							getApplicationContext(),
							respData.responseCode);
					Logger.log_error("User Authentication error "
							+ respData.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
	};
	
	/**
	 * Starts the video URL request for the channel in SelectedDataHolder; when none is selected,
	 * it only logs.
	 */
	private void getSelectedVideoUrl() {
		ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
		if (selectedChannelData != null) {
			Logger.log_info("Getting video url for "
					+ selectedChannelData.getChannelName());
			// The field keeps the latest request so that dialogCancelListener can cancel it.
			httpManager = new HttpManager(
					HDefines.HTTP_REQUEST_GET_VIDEO_URL,
					"https://www.tv-service.example", mGetVideoUrl,
					getApplicationContext(), getResources().getString(
							R.string.msg_please_wait),
					"Validating user credentials...");

			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}

	/**
	 * Works like the video URL callback, but asks for a stream of the selected program's time
	 * window, so currEventData must be set; a failed status shows the server's own message.
	 */
	private HttpManagerFunction mGetStreamUrl = new HttpManagerFunction() {
		@Override
		public void onCancelled() {
		}

		@Override
		public int setRequestData(HttpRequestData reqData) {
			// The window runs from end minus duration to end, in seconds. Example: end 7200 and
			// duration 1800 give 5400 to 7200.
			ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
			
			httpStopper.bStop = false;
			((HttpGetStreamUrlRequestData) reqData).accessToken = PrefUtils
							.getAccessToken(getApplicationContext());
			((HttpGetStreamUrlRequestData) reqData).respFormat = "xml";
			((HttpGetStreamUrlRequestData) reqData).channelId = selectedChannelData.channelId;
			
			((HttpGetStreamUrlRequestData)reqData).programStartTime = (currEventData.getEndTimeEpoch() - currEventData.getDuration());
			((HttpGetStreamUrlRequestData)reqData).programEndTime = (currEventData.getEndTimeEpoch());
			
			showDialog(getResources().getString(
					R.string.msg_please_wait), getResources().getString(
					R.string.msg_fetching_video_url), dialogCancelListener);

			reqData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData respData) {
			if (respData != null) {
				Logger.log_info("video url status "
						+ respData.status);
				dismissDialog();
				if (respData.responseCode == 0) {
					if (respData.status == HDefines.STATUS_SUCCESS) {
						
						ChannelData selectedChannelData = SelectedDataHolder
								.getInstance().getSelectedChannelData();
						String hlsUrl = ((HttpGetStreamUrlResponseData) respData).hlsUrl;
						Logger.log("URL is " + hlsUrl);
						if (hlsUrl != null && !hlsUrl.equals("")) {

							EPGProgramDataProvider epgDataProvider = new EPGProgramDataProvider(
									BulkEPGSearch.this);
							
							Intent startVideoScreen = new Intent();
							startVideoScreen.setClass(BulkEPGSearch.this, DeviceCapablities.isMediaCodecSupported()? MediaActivity.class :VideoActivity.class);
							startVideoScreen.putExtra("channel_id",
									selectedChannelData.channelId);
							startVideoScreen.putExtra("video_url", hlsUrl);
							startVideoScreen.putExtra("channel_list", channelList);
							
							SelectedDataHolder.getInstance().setSelectedEventData(currEventData);
							ProgramDataProviderHolder.setProvider(epgDataProvider);

							startActivity(startVideoScreen);
						} else {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(
											R.string.err_msg_invalid_url),
									Toast.LENGTH_SHORT).show();
						}
					} else if (respData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(
										R.string.err_msg_session_expired),
								Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					} else {
						String msg = ((HttpGetStreamUrlResponseData) respData).message;
		    						Toast.makeText(
										getApplicationContext(),
										msg,
										Toast.LENGTH_SHORT).show();
					}

				} else {

					String errorMessage = HCommonUtils.getErrorString(
							getApplicationContext(),
							respData.responseCode);
					Logger.log_error("get url err "
							+ respData.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
	};
	
	/**
	 * Unlike the other starters, this one does not check SelectedDataHolder first, although
	 * setRequestData reads the channel from it.
	 */
	private void getStreamUrl() {
		Logger.log_info("Gettin stream url ");
		httpManager = new HttpManager(
				HDefines.HTTP_REQUEST_GET_STREAM_URL, "https://www.tv-service.example", mGetStreamUrl,
				getApplicationContext(), getResources().getString(
						R.string.msg_please_wait),
				"Validating user credentials...");

		httpManager.execute();
	}
	
	/**
	 * Saves an already aired program for the selected channel, using the same time window as the
	 * stream request; the result is reported only through toasts.
	 */
	private HttpManagerFunction mSaveRecording = new HttpManagerFunction() {
		@Override
		public void onCancelled() {
		}

		@Override
		public int setRequestData(HttpRequestData reqData) {
			ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
			
			httpStopper.bStop = false;
			((HttpSaveRecordingRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpSaveRecordingRequestData) reqData).respFormat = "xml";
			((HttpSaveRecordingRequestData) reqData).channelId = selectedChannelData.channelId;
			((HttpSaveRecordingRequestData)reqData).programStartTime = (currEventData.getEndTimeEpoch() - currEventData.getDuration());
			((HttpSaveRecordingRequestData)reqData).programEndTime = (currEventData.getEndTimeEpoch());
			
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_saving_recording), dialogCancelListener);
			
			reqData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData respData) {
			if (respData != null) {
				Logger.log_info("Save rec status "
						+ respData.status);
				
				dismissDialog();
				
				if (respData.responseCode == 0) {
					if (respData.status == HDefines.STATUS_SUCCESS) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(R.string.msg_rec_saved_successfully),
									Toast.LENGTH_SHORT).show();
					} else if (respData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(
										R.string.err_msg_session_expired),
								Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					} else {
						String msg = ((HttpSaveRecordingResponseData) respData).msg;
	    						Toast.makeText(
									getApplicationContext(),msg,
									Toast.LENGTH_SHORT).show();
					}
				} else {
					
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), respData.responseCode);
					Logger.log_error("Rec save err " + respData.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
	};
	
	/**
	 * Called from saveOrRecord once the program has ended; saveOrRecord sets the channel in
	 * SelectedDataHolder just before.
	 */
	private void saveRecording() {
		ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
		if (selectedChannelData != null) {
			Logger.log_info("Saving rec for " + selectedChannelData.getChannelName());
			httpManager = new HttpManager(HDefines.HTTP_REQUEST_SAVE_RECORDING, "https://www.tv-service.example",
					mSaveRecording, getApplicationContext(), getResources()
							.getString(R.string.msg_please_wait), "Validating user credentials...");
			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}
	
	/**
	 * Same flow as the save callback, for a program that has not ended; its success toast uses the
	 * same saved message.
	 */
	private HttpManagerFunction mScheduleRecording = new HttpManagerFunction() {
		@Override
		public void onCancelled() {
		}

		@Override
		public int setRequestData(HttpRequestData reqData) {
			ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
			
			httpStopper.bStop = false;
			((HttpScheduleRecordingRequestData) reqData).accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			((HttpScheduleRecordingRequestData) reqData).respFormat = "xml";
			((HttpScheduleRecordingRequestData) reqData).channelId = selectedChannelData.channelId;
			((HttpScheduleRecordingRequestData)reqData).programStartTime = (currEventData.getEndTimeEpoch() - currEventData.getDuration());
			((HttpScheduleRecordingRequestData)reqData).programEndTime = (currEventData.getEndTimeEpoch());
			
			showDialog(getResources().getString(R.string.msg_please_wait), getResources().getString(R.string.msg_scheduling_recording), dialogCancelListener);
			
			reqData.SetStopReference(httpStopper);
			return 0;
		}

		@Override
		public int getResponseData(HttpResponseData respData) {
			if (respData != null) {
				Logger.log_info("Schedule rec status "
						+ respData.status);
				
				dismissDialog();
				
				if (respData.responseCode == 0) {
					if (respData.status == HDefines.STATUS_SUCCESS) {
							Toast.makeText(
									getApplicationContext(),
									getResources().getString(R.string.msg_rec_saved_successfully),
									Toast.LENGTH_SHORT).show();
					} else if (respData.status == HDefines.STATUS_AUTHENTICATION_FAILED) {
						Toast.makeText(getApplicationContext(),
								getResources().getString(
										R.string.err_msg_session_expired),
								Toast.LENGTH_SHORT).show();
						PrefUtils.setAccessToken(getApplicationContext(), null);
					} else {
						String msg = ((HttpScheduleRecordingResponseData) respData).msg;
    						Toast.makeText(
								getApplicationContext(),msg,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					
					String errorMessage = HCommonUtils.getErrorString(getApplicationContext(), respData.responseCode);
					Logger.log_error("Sch save err " + respData.responseCode);
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
	};
	
	/**
	 * Called from saveOrRecord for a program that has not ended yet.
	 */
	private void scheduleRecording() {
		ChannelData selectedChannelData = SelectedDataHolder.getInstance().getSelectedChannelData();
		if (selectedChannelData != null) {
			Logger.log_info("Scheduling rec for " + selectedChannelData.getChannelName());
			httpManager = new HttpManager(HDefines.HTTP_REQUEST_SCHEDULE_RECORDING, "https://www.tv-service.example",
					mScheduleRecording, getApplicationContext(), getResources()
							.getString(R.string.msg_please_wait), "Validating user credentials...");
			httpManager.execute();
		} else {
			Logger.log_error("CRITICAL::: No selected item in gallery....");
		}
	}

	private HttpManager httpManager;

	/**
	 * Reuses one progress dialog per request and updates its title, message and cancel listener. A
	 * touch outside does not close it, but back cancels it, which stops the request.
	 */
	public void showDialog(String title, String message,
			DialogInterface.OnCancelListener listener) {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		if (listener != null)
			progressDialog.setOnCancelListener(listener);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Also drops the dialog, so the next showDialog builds a new one.
	 */
	public void dismissDialog() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		progressDialog = null;
	}

	/**
	 * Reformats a date string from one SimpleDateFormat pattern to another; returns null when
	 * parsing fails.
	 */
	private String convertFormat(String strDate, String inFormat,
			String outFormat) {
		String dateStr = null;
		try {
			SimpleDateFormat inSDF = new SimpleDateFormat(inFormat);
			SimpleDateFormat outSDF = new SimpleDateFormat(outFormat);
			Date date = inSDF.parse(strDate);
			dateStr = outSDF.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dateStr;
	}

	/**
	 * Cancelling the progress dialog calls cancel(true) on httpManager, which always holds the
	 * most recently started request.
	 */
	protected DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			if (httpManager != null) {
				httpManager.cancel(true);
			}
		}
	};
}
