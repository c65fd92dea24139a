/*
 * Tests BulkEPGSearch, the EPG search screen, after signing in with a fresh account. Before each
 * test, signIn waits for the EPG days and captures the intent started by the channels button;
 * search() copies that intent's channel_list extra into every search it opens. search() also
 * records each controller so that close() can destroy every screen afterwards. The tests read
 * results from the searchList ListView by building each row from the adapter, and they load
 * further pages by scrolling until the footer disappears. They also follow a result into
 * ShowInfoDetails and hand its answer back, then check what reached Server, the alert dialogs, the
 * toasts and the search-history suggestions.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Host;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The application context, used to resolve string resources and to query the suggestions
	 * provider.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set in signIn; only its channel_list extra is used.
	 */
	private Intent channels;
	/**
	 * Every controller opened by search(), so that close() can tear them all down.
	 */
	private final List<ActivityController<BulkEPGSearch>> screens = new ArrayList<ActivityController<BulkEPGSearch>>();

	/**
	 * Signs in with a new account (the recordings of the seed account are shared by every test in this JVM), waits
	 * for the EPG days and takes the channel list that the favourites view gives the EPG grid. An EPG client left by
	 * an earlier test in this JVM is stopped first, so that this app downloads its own days.
	 */
	@Before
	public void signIn() throws Exception {
		LoginActivity login = TestApp.signIn(TestApp.newAccount(), TestApp.NEW_PASSWORD);
		TestApp.awaitEpgDays();
		login.findViewById(R.id.button_channels).performClick();
		// shadowOf records the intent instead of starting the activity, so the list the grid would
		// receive can be taken from its extras.
		channels = shadowOf(login).getNextStartedActivity();
	}

	/** Closes the screens, so that they take no more replies of the EPG client, which lives on in this JVM. */
	@After
	public void close() {
		for (ActivityController<BulkEPGSearch> screen : screens) {
			// The calls follow the lifecycle order, because a controller cannot be destroyed
			// before it is paused and stopped.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void resultsCoverTheEPGDaysAndMoreComeOnScrolling() throws Exception {
		ListView list = results(search(TestApp.day(-1), "night").get());
		// Before any scrolling, the list holds only its first page of 6 results.
		assertEquals("yesterday's until scrolled", 6, texts(list, R.id.dateTime).size());
		// Each pass selects the last row, which asks for the next page; a footer row means more
		// results are pending, so the loop ends when no footer remains, or after 10 s.
		assertTrue("more while scrolling, until the last day", Host.runUntil(10000, () -> {
			list.setSelection(list.getCount() - 1);
			return list.getFooterViewsCount() == 0;
		}));
		List<String> times = texts(list, R.id.dateTime);
		// All four EPG days together give 24 results.
		assertEquals(24, times.size());
		Set<String> days = new LinkedHashSet<String>();
		for (String t : times) {
			// For a text that starts with EEE, MMM dd, the weekday's comma is at index 3, so the
			// search from index 5 finds the comma after the two-digit day at index 11, and the cut
			// keeps only the day.
			days.add(t.substring(0, t.indexOf(",", 5)));
		}
		List<String> expected = new ArrayList<String>();
		// The expected days run from yesterday to the day after tomorrow. The LinkedHashSet above
		// keeps first-seen order, so the comparison also checks that the results come day by day
		// in order.
		for (int d = -1; d <= 2; d++) {
			expected.add(format("EEE, MMM dd", d));
		}
		assertEquals(expected, new ArrayList<String>(days));
	}

	@Test
	public void aResultShowsItsDetailsWhoseWatchAndRecordAnswersReachTheSearch() throws Exception {
		BulkEPGSearch screen = search(TestApp.day(-1), "Cricket").get();
		ShowInfoDetails details = details(screen, 0);
		assertEquals("Cricket Live", ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals("Sports Live", ((TextView) details.findViewById(R.id.channel_name)).getText().toString());
		assertEquals(app.getString(R.string.show_genre, "Cricket"), ((TextView) details.findViewById(R.id.genre)).getText().toString());
		// The first Cricket result has already aired, so the record button offers label_save.
		assertEquals(app.getString(R.string.label_save), ((Button) details.findViewById(R.id.record_button)).getText().toString());
		// The watch button finishes the details screen; once its answer is handed back, the search
		// starts MediaActivity for channel 104.
		details.findViewById(R.id.second_button).performClick();
		answer(screen, details);
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertTrue(player.getComponent().getClassName().endsWith("MediaActivity"));
		assertEquals("104", player.getStringExtra("channel_id"));

		details = details(screen, 3);
		// Result 3 has not aired yet: its watch button is hidden and the record button shows
		// program_detail_record_button.
		assertEquals(View.INVISIBLE, details.findViewById(R.id.second_button).getVisibility());
		Button record = (Button) details.findViewById(R.id.record_button);
		assertEquals(app.getString(R.string.program_detail_record_button), record.getText().toString());
		record.performClick();
		// The count is taken before the answer is handed back, so the wait ends only on a new
		// schedrec request, and get(sent) is exactly that new request.
		int sent = Server.received("schedrec").size();
		answer(screen, details);
		assertTrue(Host.runUntil(5000, () -> Server.received("schedrec").size() > sent));
		Map<String, String> scheduled = Server.received("schedrec").get(sent);
		assertEquals("104", scheduled.get("cid"));
		assertTrue(Host.runUntil(5000, () -> ShadowToast.showedToast(app.getString(R.string.msg_rec_saved_successfully))));
	}

	@Test
	public void noResultsAndShortQueriesGiveTheirMessages() throws Exception {
		ActivityController<BulkEPGSearch> none = search(TestApp.day(0), "xyz");
		// "xyz" matches nothing, and the alert about it appears only once the search has run, so
		// the test waits for it.
		assertTrue(Host.runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.bulk_epg_search_msg_no_results, "xyz"), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("OK closes the search", Host.runUntil(1000, () -> none.get().isFinishing()));

		ActivityController<BulkEPGSearch> some = search(TestApp.day(0), "night");
		// A new ACTION_SEARCH intent with a two-letter query shows the minimum-length alert at
		// once, without running the looper; its message ends in " 3".
		some.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ab"));
		AlertDialog shortQuery = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shortQuery.isShowing());
		assertEquals(app.getString(R.string.bulk_epg_search_msg_min_length) + " 3", shadowOf(shortQuery).getMessage());
	}

	@Test
	public void aSubmittedQueryRunsAndIsOfferedAsARecentQuery() throws Exception {
		ActivityController<BulkEPGSearch> screen = search(TestApp.day(0), "night");
		ListView list = results(screen.get());
		// The submitted query replaces the results in the same ListView, so the list fetched
		// before it is still the one to scroll.
		screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Cricket"));
		assertTrue(Host.runUntil(10000, () -> {
			list.setSelection(list.getCount() - 1);
			return list.getFooterViewsCount() == 0;
		}));
		assertEquals(Arrays.asList("Cricket Live", "Cricket Live", "Cricket Live"), texts(list, R.id.programName));
		// The suggestions path of the search-history provider, asked with "cri" as the selection
		// argument, as a search box would ask for a typed prefix.
		Uri uri = Uri.parse("content://com.evnetia.epg.bulk.search.SearchHistoryProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		List<String> offered = new ArrayList<String>();
		// Retried until something is offered, because the query may be stored after the search has
		// already run.
		assertTrue(Host.runUntil(5000, () -> {
			offered.clear();
			try (Cursor c = app.getContentResolver().query(uri, null, " ?", new String[] { "cri" }, null)) {
				while (c.moveToNext()) {
					offered.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
				}
			}
			return !offered.isEmpty();
		}));
		assertEquals("Cricket", offered.get(0));
	}

	/** Taps the result at that position and opens the details screen it asks for. */
	private static ShowInfoDetails details(BulkEPGSearch screen, int position) {
		ListView list = results(screen);
		// getChildAt counts from the first visible row, hence the subtraction; performItemClick
		// calls the list's item listener as a tap would.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		return TestApp.follow(screen, ShowInfoDetails.class);
	}

	/** Hands the details screen's answer back to the search, as the platform does when it finishes. */
	private static void answer(BulkEPGSearch screen, ShowInfoDetails details) {
		// The screen must already have finished, otherwise it has no result to deliver.
		assertTrue(details.isFinishing());
		// Robolectric matches the details intent to the request that started it and calls the
		// search's onActivityResult with that result code and no data; runFor then lets posted
		// work run.
		shadowOf(screen).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
		Host.runFor(100);
	}

	/** Opens the search as the EPG grid does. */
	private ActivityController<BulkEPGSearch> search(String startDate, String query) {
		Intent intent = new Intent(app, BulkEPGSearch.class).putExtra("start_date", startDate).putExtra("search_string", query)
				.putExtra("channel_list", channels.getSerializableExtra("channel_list"));
		ActivityController<BulkEPGSearch> screen = Robolectric.buildActivity(BulkEPGSearch.class, intent).setup();
		screens.add(screen);
		// Gives the first page of results 300 ms of looper time to arrive before the tests read
		// the list.
		Host.runFor(300);
		return screen;
	}

	private static ListView results(BulkEPGSearch search) {
		return (ListView) search.findViewById(R.id.searchList);
	}

	private static List<String> texts(ListView list, int id) {
		List<String> l = new ArrayList<String>();
		// Footer rows are loading markers, not results, so they are left out of the count. Calling
		// getView with no recycled view builds a fresh row for each position, so rows that are off
		// screen can be read too.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return l;
	}


	private static String format(String pattern, int dayOffset) {
		// The date uses the default time zone and locale, moved by dayOffset whole days from
		// today.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, dayOffset);
		return new SimpleDateFormat(pattern).format(c.getTime());
	}
}
