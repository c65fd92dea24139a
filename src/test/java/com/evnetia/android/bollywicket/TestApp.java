/*
 * Drives the app under Robolectric from a cold launch to a signed-in state, with Host.setUp run
 * before each launch or registration. start clears singletons left in the JVM and launches
 * LoginActivity, and signIn builds on it. newAccount registers through the app's request class
 * without the UI. awaitEpgDays relies on day for the dd-MM-yyyy names of DatabaseManager, and
 * follow turns a recorded activity start into a running activity.
 */
package com.evnetia.android.bollywicket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetia.android.bollywicket.epg.bulk.BulkEPGClient;
import com.evnetia.android.bollywicket.epg.bulk.db.DatabaseManager;
import com.evnetia.android.bollywicket.epg.bulk.db.EPGDatabaseHelper;
import com.evnetia.android.bollywicket.http.data.RegistrationData;
import com.evnetia.android.bollywicket.http.request.HttpRegisterRequestData;
import com.evnetia.android.bollywicket.util.HShowcardFetcher;
import com.evnetia.android.bollywicket.view.LoginActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StartApp;

/** The app as a person starts it: from the launcher, against the stand-in, under the host. */
public final class TestApp {
	public static final String USER = "demo";
	public static final String PASSWORD = "demo1234";
	/** The password of the accounts that newAccount registers. */
	public static final String NEW_PASSWORD = "secret12";

	private TestApp() {
	}

	/**
	 * Launches the app as a new process would find it: app singletons left by an earlier test in this JVM (the EPG
	 * client, the showcard fetcher) are dropped first.
	 */
	public static LoginActivity start() throws Exception {
		// Stops a client left running by an earlier test, so the launch below creates a fresh one.
		if (BulkEPGClient.getInstance() != null) {
			BulkEPGClient.stopClient(RuntimeEnvironment.getApplication());
		}
		// Reflection clears the private static field. If that field is renamed, getDeclaredField
		// throws NoSuchFieldException and every test that calls start fails.
		Field fetcher = HShowcardFetcher.class.getDeclaredField("showcardFetcher");
		fetcher.setAccessible(true);
		fetcher.set(null, null);
		Host.setUp();
		return (LoginActivity) StartApp.launch();
	}

	/** Signs in as the seed account with typed credentials and waits for the favourites view. */
	public static LoginActivity signIn() throws Exception {
		return signIn(USER, PASSWORD);
	}

	/** Signs in with typed credentials and waits for the favourites view with the channel carousel. */
	public static LoginActivity signIn(String user, String password) throws Exception {
		LoginActivity login = start();
		((EditText) login.findViewById(R.id.edit_username)).setText(user);
		((EditText) login.findViewById(R.id.edit_passwd)).setText(password);
		login.findViewById(R.id.button_authenticate).performClick();
		// Sign-in completes asynchronously, so the test polls through Host.runUntil with a 30000
		// ms limit instead of checking once.
		assertTrue("favourites view after sign-in", Host.runUntil(30000,
				() -> login.findViewById(R.id.favorites_view).getVisibility() == View.VISIBLE));
		return login;
	}

	/**
	 * A new unpaid account of the stand-in with a card on file, registered through the app's own request: the seed
	 * account's recordings and paid state are shared by every test in the JVM, a new one's are its own.
	 */
	public static String newAccount() throws Exception {
		Host.setUp();
		RegistrationData data = new RegistrationData();
		// nanoTime keeps the user names of separate calls in one run distinct, so registration
		// does not hit an existing name.
		data.userName = "tb" + System.nanoTime();
		data.password = NEW_PASSWORD;
		data.firstName = "Asha";
		data.lastName = "Rao";
		data.email = "asha@example.com";
		data.phone = "9800000001";
		data.addressFirst = "2 Hill Road";
		data.city = "Pune";
		data.state = "Maharashtra";
		data.zip = "411001";
		data.countryCode = "IN";
		data.cardNumber = "4111111111111111";
		data.cardType = "Visa";
		data.expiryDate = "1230";
		HttpRegisterRequestData request = new HttpRegisterRequestData();
		request.regData = data;
		// The status must be 0, or the assertion fails before the name is returned.
		assertEquals(0, request.sendHttpRequestData("https://www.video-portal.example").status);
		return data.userName;
	}

	/** Waits until the EPG days, yesterday to two days ahead, are in their databases. */
	public static void awaitEpgDays() {
		assertTrue("EPG days loaded", Host.runUntil(30000, () -> {
			// Offsets -1 to 2 cover four days, yesterday through two days ahead. A missing or not
			// yet loaded helper for any of them keeps the wait going.
			for (int d = -1; d <= 2; d++) {
				EPGDatabaseHelper h = DatabaseManager.getInstance().getHelper(day(d));
				if (h == null || h.getState() != EPGDatabaseHelper.STATE_LOADED) {
					return false;
				}
			}
			return true;
		}));
	}

	/** The EPG day so many days from today, as the app names it (dd-MM-yyyy). */
	public static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, offset);
		// Calendar.add rolls over month and year ends, so offsets across a boundary still give the
		// right day.
		return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the next activity that the given one started, as the platform would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Intents started for other activities are consumed and skipped here, so a later call
		// cannot follow them.
		while (intent != null && !expected.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(from).getNextStartedActivity();
		}
		assertTrue("started " + expected.getSimpleName(), intent != null);
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// fully shown.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
