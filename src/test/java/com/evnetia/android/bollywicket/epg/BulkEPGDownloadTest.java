/*
 * Checks the bulk EPG path end to end under Robolectric. Signing in must load today's programmes
 * into the day database keyed dd-MM-yyyy and end LoginActivity's wait. A day that Server refuses
 * (named ddMMyyyy on its side) must raise the network error dialog, drop that day's database, wake
 * a reader blocked on it and report the failure through errorOccured.
 */
package com.evnetia.android.bollywicket.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPG;
import com.evnetia.android.bollywicket.epg.bulk.BulkEPGManager;
import com.evnetia.android.bollywicket.epg.bulk.EPGBase;
import com.evnetia.android.bollywicket.epg.bulk.EPGCallback;
import com.evnetia.android.bollywicket.epg.bulk.EPGResponse;
import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Host;
import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class BulkEPGDownloadTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same dd-MM-yyyy key that DatabaseManager uses and that TestApp.day(0) builds.
	 */
	private final String today = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());

	@Test
	public void todaysProgrammesReachTheDayDatabaseAndTheLoginWaitEnds() throws Exception {
		LoginActivity login = TestApp.signIn();
		assertTrue("today's EPG loaded", Host.runUntil(30000, () -> DatabaseManager.getInstance().getHelper(today) != null
				&& DatabaseManager.getInstance().getHelper(today).getState() == EPGDatabaseHelper.STATE_LOADED));
		// A single channel id is requested, and the test reads only elementAt(0).
		Vector<BulkEPGProgramData> rows = new BulkEPGManager().getProgramList(today, new Vector<String>(Arrays.asList("101")), -1L, -1L);
		List<String> names = new ArrayList<String>();
		for (ProgramData p : rows.elementAt(0).getPrograms()) {
			names.add(p.getProgramName());
		}
		// The list is compared in order, so a change in sorting fails this just as a missing
		// programme would.
		assertEquals(Arrays.asList("Night Bulletin", "Morning Headlines", "Noon Report", "Business Today", "Prime Time Debate"), names);
		assertFalse("type 24 sent", Server.received("check_epg_changed").isEmpty());
		// The wait shows nothing (LoginActivity.showDialog is empty), so its flag is read.
		Field wait = LoginActivity.class.getDeclaredField("waitForData");
		wait.setAccessible(true);
		// Reflection reads the private flag on each poll; renaming waitForData makes
		// getDeclaredField throw before the wait starts.
		assertTrue("login stops waiting for the EPG", Host.runUntil(10000, () -> !wait.getBoolean(login)));
	}

	@Test
	public void aDayThatDoesNotLoadIsReportedAsAnErrorAndLeavesNothingWaiting() throws Exception {
		// Server names days without dashes, unlike the app's dd-MM-yyyy keys, so the same date is
		// formatted twice.
		String day = new SimpleDateFormat("ddMMyyyy").format(Calendar.getInstance().getTime());
		Server.refuseEpgDay(day);
		try {
			TestApp.start();
			assertTrue("error shown", Host.runUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.http_network_connection_error), shadowOf(error).getMessage());
			assertNull("the failed day is dropped", DatabaseManager.getInstance().getHelper(today));

			// A reader waiting on a day that then fails to load is woken, and the failure reaches errorOccured.
			assertTrue(DatabaseManager.getInstance().allocateDb(today, -1));
			Thread reader = new Thread(() -> DatabaseManager.getInstance().getHelper(today).getProgramList(new Vector<String>(), -1L, -1L));
			reader.start();
			// Polls in 5 ms steps until the reader parks in WAITING, so the failure below arrives
			// while it is blocked and not before. If the reader ends first, the next assertion
			// fails.
			while (reader.isAlive() && reader.getState() != Thread.State.WAITING) {
				Thread.sleep(5);
			}
			assertTrue("reader waits for the day", reader.isAlive());
			BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
			BulkEPG epg = BulkEPG.openInstance(app);
			epg.start();
			epg.getBulkChannels(new EPGCallback() {
				public void epgCallback(int querytype, EPGResponse response) {
					answers.add("loaded " + querytype);
				}

				public void errorOccured(int querytype, EPGResponse response) {
					answers.add("error " + querytype);
				}
			}, Calendar.getInstance(), 0);
			// poll returns null after 10 seconds, which also fails the comparison; a success
			// callback fails it with a different string.
			assertEquals("error " + EPGBase.QUERYTYPE_BULK_CHANNELS, answers.poll(10, TimeUnit.SECONDS));
			reader.join(10000);
			assertFalse("reader woken", reader.isAlive());
		} finally {
			// Runs even when an assertion fails: the refusal is lifted and today's database is
			// truncated, so later tests in the JVM do not inherit them.
			Server.refuseEpgDay(null);
			DatabaseManager.getInstance().truncateDb(today);
		}
	}
}
