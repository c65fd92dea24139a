/*
 * Exercises the BulkEPG programme grid opened from the favourites view, checking what it shows
 * against the seed file and the moment the grid opened. openGrid records openedAt and waits until
 * row 0's leftmost cell shows the programme slotAt expects for channel 101, so every test starts
 * with loaded rows. Helpers read rows and cells by layout: programAt takes the cell spanning x =
 * 1, and tap sends a down/up pair at (1, 30). slots, slotAt and slotAfter look up seed programmes
 * by clock time. Record and save actions are checked through the newest request Server received.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.data.EPGProgramDataProvider;
import com.evnetia.android.bollywicket.data.ProgramDataProviderHolder;
import com.evnetia.android.bollywicket.http.data.ChannelList;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class BulkEPGTest {

	/** When the grid last opened: it opens at that half hour, and the expected programmes and dates follow it. */
	private static long openedAt;

	@Test
	public void gridShowsTodaysProgrammesAndMovesByDay() throws Exception {
		BulkEPG grid = openGrid(TestApp.signIn());
		// Three rows, not all five channels, because rowNumbers reads only the child views laid
		// out on screen.
		assertEquals(Arrays.asList("101", "102", "103"), rowNumbers(grid));
		assertNotNull("the channel's logo", ((ImageView) grid.findViewById(R.id.channelIcon)).getDrawable());
		assertEquals(day(0), TestApp.text(grid, R.id.dateText));
		View now = programAt(grid, 0);
		// Index 3 of a seed slot is its programme name.
		assertEquals(slotAt("101")[3], title(now));
		assertFalse("live, not past", isPast(now));

		grid.findViewById(R.id.prev_button).performClick();
		// A condition that never holds makes runUntil a plain pause for the day change to redraw,
		// and its result is ignored.
		Host.runUntil(1000, () -> false);
		assertEquals(day(-1), TestApp.text(grid, R.id.dateText));
		// The slot matches today's because every day repeats the seed's slots, but this one is now
		// marked past.
		assertEquals(slotAt("101")[3], title(programAt(grid, 0)));
		assertTrue("yesterday's programme has ended", isPast(programAt(grid, 0)));

		grid.findViewById(R.id.next_button).performClick();
		// Two presses: the first returns to today, the second moves on to tomorrow.
		grid.findViewById(R.id.next_button).performClick();
		Host.runUntil(1000, () -> false);
		assertEquals(day(1), TestApp.text(grid, R.id.dateText));
		assertFalse(isPast(programAt(grid, 0)));
		tap(grid, 0);
		assertFalse("tomorrow's programme cannot be watched yet", grid.findViewById(R.id.play_button).isEnabled());

		// The guide button returns the grid to today at the current time.
		grid.findViewById(R.id.guide).performClick();
		Host.runUntil(1000, () -> false);
		assertEquals(day(0), TestApp.text(grid, R.id.dateText));
		assertEquals(slotAt("101")[3], title(programAt(grid, 0)));
		assertFalse(isPast(programAt(grid, 0)));
	}

	@Test
	public void sortByNameAndByNumberReorderTheRows() throws Exception {
		BulkEPG grid = openGrid(TestApp.signIn());
		View bar = grid.getActionBar().getCustomView();
		bar.findViewById(R.id.button_sort_by_name).performClick();
		Host.runUntil(1000, () -> false);
		// Cinema Plus, Kids Time, Music Box, News One, Sports Live.
		assertEquals(Arrays.asList("102", "103", "105"), rowNumbers(grid));
		assertEquals(slotAt("102")[3], title(programAt(grid, 0)));

		bar.findViewById(R.id.button_sort_by_number).performClick();
		Host.runUntil(1000, () -> false);
		assertEquals(Arrays.asList("101", "102", "103"), rowNumbers(grid));
		assertEquals(slotAt("101")[3], title(programAt(grid, 0)));
	}

	@Test
	public void starredRowsAreKeptAndShownAlone() throws Exception {
		LoginActivity login = TestApp.signIn();
		BulkEPG grid = openGrid(login);
		grid.findViewById(R.id.favIcon).performClick();
		// With no stars yet, the favourites toggle only shows a toast, and the grid keeps all
		// rows.
		assertEquals(grid.getString(R.string.err_msg_no_favorites), ShadowToast.getTextOfLatestToast());
		Host.runUntil(500, () -> false);
		assertEquals(Arrays.asList("101", "102", "103"), rowNumbers(grid));

		star(grid, 2);
		star(grid, 0);
		// Stars are written at once to fav.xml in the files dir. The raw text is searched for both
		// ProgramServiceID attributes rather than parsed.
		String kept = new String(Files.readAllBytes(new File(grid.getFilesDir(), "fav.xml").toPath()));
		assertTrue(kept, kept.contains("ProgramServiceID=\"103\"") && kept.contains("ProgramServiceID=\"101\""));

		// A new grid reads the stars from the file.
		BulkEPG again = openGrid(login);
		again.findViewById(R.id.favIcon).performClick();
		Host.runUntil(1000, () -> false);
		// Favourites come sorted by name: Kids Time, News One.
		assertEquals(Arrays.asList("103", "101"), rowNumbers(again));
		assertEquals(slotAt("103")[3], title(programAt(again, 0)));

		// Un-starring in favourites-only removes the row.
		star(again, 1);
		Host.runUntil(1000, () -> false);
		assertEquals(Arrays.asList("103"), rowNumbers(again));
		// Row 0 is now 103, the only one left, so un-starring it empties the list.
		star(again, 0);
		Host.runUntil(1000, () -> false);
		assertEquals(Arrays.asList(), rowNumbers(again));
	}

	@Test
	public void selectedProgrammeFillsInfoAndIsRecordedSavedOrWatched() throws Exception {
		BulkEPG grid = openGrid(TestApp.signIn());
		// The live slot is read before tapping, from the openedAt that openGrid set.
		String[] live = slotAt("101");
		tap(grid, 0);
		assertEquals(View.VISIBLE, grid.findViewById(R.id.program_info_layout).getVisibility());
		assertEquals(live[3], TestApp.text(grid, R.id.title));
		// The genre is slot index 4, shown upper-cased, and the description is index 6.
		assertEquals(live[4].toUpperCase(), TestApp.text(grid, R.id.genre));
		assertEquals(live[6], TestApp.text(grid, R.id.description));
		// The range runs from this slot's start to the next slot's start, so clock("18:00") gives
		// "6:00pm". slotAfter wraps to the day's first slot when this one is last.
		assertEquals(clock(live[2]) + " - " + clock(slotAfter("101", live)[2]), TestApp.text(grid, R.id.time));
		assertEquals(grid.getString(R.string.program_detail_record_button), TestApp.text(grid, R.id.rec_text));
		assertTrue(grid.findViewById(R.id.play_button).isEnabled());
		ImageView showcard = (ImageView) grid.findViewById(R.id.showcard);
		// Waits up to 10 s for the showcard bitmap to load and show. Its width is then checked and
		// the progress view must be gone.
		assertTrue("showcard downloaded", Host.runUntil(10000, () -> showcard.getVisibility() == View.VISIBLE
				&& showcard.getDrawable() instanceof BitmapDrawable));
		assertEquals(96, ((BitmapDrawable) showcard.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, grid.findViewById(R.id.showcard_progress).getVisibility());

		// A second tap opens the details; its watch answer plays the programme.
		tap(grid, 0);
		ShowInfoDetails details = TestApp.follow(grid, ShowInfoDetails.class);
		// The details screen receives calling_activity 1 from the grid.
		assertEquals(1, details.getIntent().getIntExtra("calling_activity", 0));
		details.findViewById(R.id.second_button).performClick();
		// Robolectric does not deliver activity results by itself, so returnResult passes the
		// details' result code back to the grid.
		returnResult(grid, details);
		Intent play = shadowOf(grid).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("101", play.getStringExtra("channel_id"));

		// Tomorrow: record (13) from the panel, and from the details.
		grid.findViewById(R.id.next_button).performClick();
		Host.runUntil(1000, () -> false);
		// One day after opening, in epoch seconds: the moment tomorrow's recorded slot must
		// contain.
		long tomorrow = openedAt / 1000 + 86400;
		tap(grid, 1);
		grid.findViewById(R.id.record_btn_view).performClick();
		assertToast(R.string.msg_rec_scheduled_successfully);
		assertRecording("schedrec", "102", tomorrow);
		tap(grid, 2);
		// The first tap selects the cell and the second opens its details, as at the start of this
		// test.
		tap(grid, 2);
		details = TestApp.follow(grid, ShowInfoDetails.class);
		details.findViewById(R.id.record_button).performClick();
		returnResult(grid, details);
		assertToast(R.string.msg_rec_scheduled_successfully);
		assertRecording("schedrec", "103", tomorrow);

		// Yesterday: an ended programme is saved (12).
		grid.findViewById(R.id.prev_button).performClick();
		// Two presses back: tomorrow to today, then today to yesterday.
		grid.findViewById(R.id.prev_button).performClick();
		Host.runUntil(1000, () -> false);
		tap(grid, 0);
		// An ended programme's button reads Save instead of Record.
		assertEquals(grid.getString(R.string.label_save), TestApp.text(grid, R.id.rec_text));
		grid.findViewById(R.id.record_btn_view).performClick();
		assertToast(R.string.msg_rec_saved_successfully);
		// The same clock time one day before opening, in seconds.
		assertRecording("saverec", "101", openedAt / 1000 - 86400);
	}

	@Test
	public void playAndSearchFromTheGrid() throws Exception {
		BulkEPG grid = openGrid(TestApp.signIn());
		tap(grid, 1);
		grid.findViewById(R.id.play_button).performClick();
		Intent play = shadowOf(grid).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("102", play.getStringExtra("channel_id"));
		// The player receives the full list of 5 channels, not just the rows laid out.
		assertEquals(5, ((ChannelList) play.getSerializableExtra("channel_list")).channelList.size());
		// Playing also stores the chosen channel and event in the SelectedDataHolder singleton and
		// sets an EPG provider in ProgramDataProviderHolder.
		assertEquals("102", SelectedDataHolder.getInstance().getSelectedChannelData().getChannelId());
		assertEquals(slotAt("102")[3], SelectedDataHolder.getInstance().getSelectedEventData().getProgramName());
		assertTrue(ProgramDataProviderHolder.getProvider() instanceof EPGProgramDataProvider);

		SearchView search = (SearchView) grid.findViewById(R.id.search);
		// "Ne" is rejected with the minimum-length toast, while "News" is accepted and opens
		// BulkEPGSearch.
		search.setQuery("Ne", true);
		assertEquals(grid.getString(R.string.bulk_epg_search_msg_min_length), ShadowToast.getTextOfLatestToast());
		search.setQuery("News", true);
		Intent found = TestApp.follow(grid, BulkEPGSearch.class).getIntent();
		// start_date is the opening day as dd-MM-yyyy, and format takes openedAt's millis
		// directly.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(openedAt), found.getStringExtra("start_date"));
		assertEquals("News", found.getStringExtra("search_string"));
		assertEquals(5, ((ChannelList) found.getSerializableExtra("channel_list")).channelList.size());
	}

	/** From the favourites view once the EPG days are in, until the first row shows its programmes. */
	private static BulkEPG openGrid(LoginActivity login) throws Exception {
		// The EPG days are awaited first so the grid has data, and openedAt is set just before the
		// click so slotAt matches the time the grid opens at.
		TestApp.awaitEpgDays();
		openedAt = System.currentTimeMillis();
		login.findViewById(R.id.button_channels).performClick();
		BulkEPG grid = TestApp.follow(login, BulkEPG.class);
		// The grid is ready only when row 0's leftmost cell holds the slot at openedAt, not merely
		// any programme.
		assertTrue("programmes in the grid", Host.runUntil(20000, () -> programAt(grid, 0) != null
				&& title(programAt(grid, 0)).equals(slotAt("101")[3])));
		return grid;
	}

	private static List<String> rowNumbers(BulkEPG grid) {
		ListView list = (ListView) grid.findViewById(R.id.channelListView);
		List<String> numbers = new ArrayList<String>();
		// Only child views laid out on screen are read, so rows below the visible area are absent
		// from the result.
		for (int i = 0; i < list.getChildCount(); i++) {
			numbers.add(((TextView) list.getChildAt(i).findViewById(R.id.channelNumber)).getText().toString());
		}
		return numbers;
	}

	private static HorizontalListView row(BulkEPG grid, int index) {
		// Each channel row holds its own HorizontalListView of programme cells.
		return (HorizontalListView) ((ListView) grid.findViewById(R.id.channelListView)).getChildAt(index).findViewById(R.id.programListView);
	}

	/** The programme cell at the left edge of a row: the grid's current time. */
	private static View programAt(BulkEPG grid, int index) {
		HorizontalListView row = row(grid, index);
		for (int i = 0; i < row.getChildCount(); i++) {
			// The cell whose span covers x = 1 is at the left edge, while a cell ending exactly at
			// 1 belongs before it. Null while no such cell exists, which openGrid's wait relies
			// on.
			if (row.getChildAt(i).getLeft() <= 1 && row.getChildAt(i).getRight() > 1) {
				return row.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(BulkEPG grid, int index) {
		HorizontalListView row = row(grid, index);
		long t = SystemClock.uptimeMillis();
		// Down and up share one event time at x = 1, y = 30 within the row, so the leftmost cell
		// receives the tap.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 30, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 30, 0));
		// A pause of up to 200 ms for the row's click handling, whose result is ignored.
		Host.runUntil(200, () -> false);
	}

	private static void star(BulkEPG grid, int index) {
		((ListView) grid.findViewById(R.id.channelListView)).getChildAt(index).findViewById(R.id.favIcon).performClick();
	}

	/** What a finished details screen hands back, as the platform delivers it. */
	private static void returnResult(BulkEPG grid, ShowInfoDetails details) {
		assertTrue(details.isFinishing());
		// The grid gets back the intent it started for a result, together with the code the
		// details set and no data.
		shadowOf(grid).receiveResult(shadowOf(grid).getNextStartedActivityForResult().intent,
				shadowOf(details).getResultCode(), null);
	}

	private static void assertToast(int message) {
		// Polls up to 10 s until the latest toast's text equals the resolved string.
		assertTrue(Host.runUntil(10000, () -> RuntimeEnvironment.getApplication().getString(message).equals(ShadowToast.getTextOfLatestToast())));
	}

	/** The newest request of that action is for the channel's programme airing at that time. */
	private static void assertRecording(String action, String cid, long at) {
		List<Map<String, String>> sent = Server.received(action);
		// Only the newest request counts, so a request of the same action made earlier in the test
		// cannot satisfy a later check.
		Map<String, String> last = sent.get(sent.size() - 1);
		assertEquals(cid, last.get("cid"));
		// st and et are epoch seconds, and the moment must lie in [st, et).
		assertTrue(last.toString(), Long.parseLong(last.get("st")) <= at && at < Long.parseLong(last.get("et")));
	}

	private static String title(View program) {
		return ((TextView) program.findViewById(R.id.programName)).getText().toString();
	}

	private static boolean isPast(View program) {
		return program.findViewById(R.id.background_past_show).getVisibility() == View.VISIBLE;
	}

	private static String day(int offset) {
		// Calendar.add rolls the month and year as needed, so offsets across a month boundary
		// still give the right day.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(openedAt);
		cal.add(Calendar.DATE, offset);
		return new SimpleDateFormat("EEE, MMM dd").format(cal.getTime());
	}

	/** "18:00" as the panel shows it: "6:00pm". */
	private static String clock(String hhmm) throws Exception {
		// The seed time is parsed as 24-hour HH:mm and formatted as h:mma, and the AM/PM marker is
		// lower-cased.
		return new SimpleDateFormat("h:mma").format(new SimpleDateFormat("HH:mm").parse(hhmm)).toLowerCase();
	}

	/** The seed's slots of a channel: slot|channel|HH:mm|name|genre|cast|description, in start order. */
	private static List<String[]> slots(String cid) {
		List<String[]> slots = new ArrayList<String[]>();
		try {
			// The path is relative to the working directory the tests run in, and the file is read
			// again on every call.
			for (String line : Files.readAllLines(new File("stubs/data/seed.txt").toPath())) {
				// Limit -1 keeps trailing empty fields, so a slot with an empty last field still
				// has seven entries.
				String[] f = line.split("\\|", -1);
				if (f[0].equals("slot") && f[1].equals(cid)) {
					slots.add(f);
				}
			}
		} catch (Exception e) {
			// Wrapped as unchecked so callers inside lambdas need no throws clause.
			throw new RuntimeException(e);
		}
		return slots;
	}

	/** The channel's slot airing when the grid opened, at that time of any day (every day has the same slots). */
	private static String[] slotAt(String cid) {
		// Zero-padded HH:mm strings compare correctly as text. In start order the last slot at or
		// before now wins, so slots at 06:00, 12:00 and 18:00 give 12:00 at 13:30. Null if now is
		// before the first slot.
		String hhmm = new SimpleDateFormat("HH:mm").format(openedAt);
		String[] found = null;
		for (String[] s : slots(cid)) {
			if (s[2].compareTo(hhmm) <= 0) {
				found = s;
			}
		}
		return found;
	}

	private static String[] slotAfter(String cid, String[] slot) {
		List<String[]> slots = slots(cid);
		// The loop stops one short of the end, so a last slot, or one not found, is followed by
		// the day's first slot.
		for (int i = 0; i < slots.size() - 1; i++) {
			if (slots.get(i)[2].equals(slot[2])) {
				return slots.get(i + 1);
			}
		}
		return slots.get(0);
	}
}
