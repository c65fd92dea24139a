/*
 * Exercises the DVR screen for new accounts. The @Before method signs in a fresh account and waits
 * for the EPG days. record saves or schedules a programme by taking a yesterday search in
 * BulkEPGSearch through to its details screen and passing the result back, then waits for the
 * server request and the success toast. open reaches DVRActivity from the favourites view, and
 * delete confirms the delete dialog and waits for its request. The tests check status counts, the
 * details panel, deleting from both lists, and that playback is refused until the account is paid.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import standin.Host;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class DVRTest {

	/**
	 * The application context, used to resolve the string resources the expected texts are built
	 * from.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private String user;
	private LoginActivity login;

	/**
	 * A new account (its recordings and billing are its own), signed in, with the EPG days downloaded. An EPG client
	 * left by an earlier test in this JVM is stopped first, so that this app downloads (and stores its EPG country).
	 */
	@Before
	public void signIn() throws Exception {
		user = TestApp.newAccount();
		login = TestApp.signIn(user, TestApp.NEW_PASSWORD);
		TestApp.awaitEpgDays();
	}

	@Test
	public void savedAndScheduledListsShowTheirCountsDetailsAndDeleteFromEach() throws Exception {
		record("Story Hour", 0, "saverec"); // yesterday's, ended: saved
		record("Cricket", 0, "saverec");
		record("Story Hour", 3, "schedrec"); // two days ahead: scheduled
		DVRActivity dvr = open();
		// The expected status is assembled from the same string resources the screen uses, so the
		// check follows their wording.
		assertEquals(app.getString(R.string.msg_total_recorded, 2) + " (" + app.getString(R.string.msg_num_recordings_available, 17) + ", "
				+ app.getString(R.string.msg_num_recordings_deleted, 0) + ")", TestApp.text(dvr, R.id.status));
		assertEquals("Story Hour", TestApp.text(dvr, R.id.title));
		// Row 1 of the channel list holds the second saved recording, and clicking its first cell
		// selects it for the panel.
		HorizontalListView row = (HorizontalListView) ((ListView) dvr.findViewById(R.id.channelListView)).getChildAt(1)
				.findViewById(R.id.programListView);
		row.performItemClick(row.getChildAt(0), 0, 0);
		assertEquals("Cricket Live", TestApp.text(dvr, R.id.title));
		// The time range and the upper-cased genre share one view, separated by a newline.
		assertEquals("10:00am - 6:00pm\nCRICKET", TestApp.text(dvr, R.id.time));
		assertEquals("A day of cricket.", TestApp.text(dvr, R.id.description));

		delete(dvr, "delsaved");
		// After the delete, the recorded count and the deleted count each change by one, and
		// startsWith leaves the text after the deleted count unchecked.
		assertTrue(Host.runUntil(10000, () -> TestApp.text(dvr, R.id.status).startsWith(app.getString(R.string.msg_total_recorded, 1) + " ("
				+ app.getString(R.string.msg_num_recordings_available, 18) + ", " + app.getString(R.string.msg_num_recordings_deleted, 1))));
		assertEquals("Story Hour", TestApp.text(dvr, R.id.title));

		tabs(dvr).findViewById(R.id.button_scheduled_shows).performClick();
		assertTrue(Host.runUntil(10000, () -> TestApp.text(dvr, R.id.status).equals(app.getString(R.string.msg_total_scheduled, 1) + " ("
				+ app.getString(R.string.msg_num_schedules_available, 18) + ")")));
		assertEquals("Story Hour", TestApp.text(dvr, R.id.title));
		delete(dvr, "delsched");
		assertTrue(Host.runUntil(10000, () -> TestApp.text(dvr, R.id.status).startsWith(app.getString(R.string.msg_total_scheduled, 0))));
		// With no schedules left, the screen shows a dialog, read here as the latest alert dialog.
		assertEquals(app.getString(R.string.msg_no_schedules), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void aRecordingPlaysOnlyWhileTheSubscriptionIsValid() throws Exception {
		record("Story Hour", 0, "saverec");
		DVRActivity dvr = open();
		// Drains every queued started activity, so the null checks below see only what the play
		// button starts.
		while (shadowOf(dvr).getNextStartedActivity() != null) {
			// what was started before, such as the help pager
		}
		// Two presses show that each press asks the server again.
		for (int press = 1; press <= 2; press++) {
			// The count is taken before each press so the wait needs a new checkSubsValidity
			// request, and resetting toasts keeps an earlier expiry toast from passing the check.
			int sent = Server.received("checkSubsValidity").size();
			ShadowToast.reset();
			dvr.findViewById(R.id.play_button).performClick();
			assertTrue("checked on press " + press, Host.runUntil(10000, () -> Server.received("checkSubsValidity").size() > sent));
			assertTrue(Host.runUntil(10000, () -> ShadowToast.showedToast(app.getString(R.string.msg_subs_status_expired))));
			assertNull(shadowOf(dvr).getNextStartedActivity());
		}

		// One hour of paid time from now, in epoch seconds.
		Server.markPaid(user, System.currentTimeMillis() / 1000 + 3600);
		dvr.findViewById(R.id.play_button).performClick();
		// peek leaves the intent queued for the get that follows.
		assertTrue(Host.runUntil(10000, () -> shadowOf(dvr).peekNextStartedActivity() != null));
		Intent player = shadowOf(dvr).getNextStartedActivity();
		assertTrue(player.getComponent().getClassName().endsWith("MediaActivity"));
		assertEquals("103", player.getStringExtra("channel_id"));
		// The video_url must end in rec/103/, two digit runs joined by a hyphen, then index.m3u8.
		assertTrue(player.getStringExtra("video_url").matches("http://hls\\.videoservice\\.example/rec/103/\\d+-\\d+/index\\.m3u8"));
	}

	/** Saves or schedules the result at that position of a search from yesterday, from its details, as the search does. */
	private void record(String query, int position, String request) {
		login.findViewById(R.id.button_channels).performClick();
		// The grid activity is never built; its intent is read only to reuse its channel_list
		// extra.
		Intent grid = shadowOf(login).getNextStartedActivity();
		Intent intent = new Intent(app, BulkEPGSearch.class).putExtra("start_date", TestApp.day(-1)).putExtra("search_string", query)
				.putExtra("channel_list", grid.getSerializableExtra("channel_list"));
		ActivityController<BulkEPGSearch> screen = Robolectric.buildActivity(BulkEPGSearch.class, intent).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.searchList);
		// Each pass scrolls to the last item so more results can load, and the list counts as
		// complete once no footer view remains.
		assertTrue(Host.runUntil(10000, () -> {
			list.setSelection(list.getCount() - 1);
			return list.getFooterViewsCount() == 0;
		}));
		list.setSelection(position);
		Host.runFor(50);
		// getChildAt needs an index among the visible children, so the first visible position is
		// subtracted.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		ShowInfoDetails details = TestApp.follow(screen.get(), ShowInfoDetails.class);
		details.findViewById(R.id.record_button).performClick();
		// The count is taken before the result is delivered, because the request follows the
		// result.
		int sent = Server.received(request).size();
		ShadowToast.reset();
		// The details' own intent and result code are handed to the search screen by hand.
		shadowOf(screen.get()).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
		assertTrue(request, Host.runUntil(10000, () -> Server.received(request).size() > sent));
		// Saving and scheduling alike are expected to show the saved-successfully toast.
		assertTrue(Host.runUntil(10000, () -> ShadowToast.showedToast(app.getString(R.string.msg_rec_saved_successfully))));
		// The search screen is torn down so the next record call builds a fresh one.
		screen.pause().stop().destroy();
	}

	/** Opens the DVR from the favourites view and waits for its saved list. */
	private DVRActivity open() {
		login.findViewById(R.id.button_mydvr).performClick();
		DVRActivity dvr = TestApp.follow(login, DVRActivity.class);
		// The DVR counts as ready once the status text is non-empty.
		assertTrue("saved list", Host.runUntil(10000, () -> TestApp.text(dvr, R.id.status).length() > 0));
		return dvr;
	}

	/** Deletes the selected recording from the details panel, confirming, and waits for the server's answer. */
	private void delete(DVRActivity dvr, String request) {
		int sent = Server.received(request).size();
		ShadowToast.reset();
		dvr.findViewById(R.id.record_btn_view).performClick();
		// The click opens a confirm dialog, and its positive button sends the delete.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_confirm_deleting_recording), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(request, Host.runUntil(10000, () -> Server.received(request).size() > sent));
		assertTrue(Host.runUntil(10000, () -> ShadowToast.showedToast(app.getString(R.string.msg_rec_deleted_successfully))));
	}

	private static android.view.View tabs(DVRActivity dvr) {
		// Uses the action bar's custom view when there is an action bar, otherwise the top panel,
		// so the tabs are found with either layout.
		return dvr.getActionBar() != null ? dvr.getActionBar().getCustomView() : dvr.findViewById(R.id.dvr_top_panel);
	}

}
