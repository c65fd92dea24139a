/*
 * Drives OptionsActivity under Robolectric against the Server class, and each test first opens the
 * activity for a freshly created, signed-in account. open() sets the user and token fields. last()
 * then uses token to keep only this sign-in's requests from Server.received, so open() must run
 * before last(). Each test clicks a section button and waits with Host.runUntil for the
 * asynchronous load or toast. It then checks both the visible fields and the parameters the
 * activity sent.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.util.CountryList;
import com.evnetia.android.bollywicket.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.Host;
import standin.Server;

/** OptionsActivity, which nothing in the code starts: opened by intent after a sign-in. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class OptionsTest {
	/**
	 * Set by open(); token tells this test's requests apart from those of other accounts in
	 * Server's shared log.
	 */
	private String user, token;

	/**
	 * Makes an account and signs in through LoginActivity, which stores the access token read
	 * here. OptionsActivity is then built with an intent from that login activity and taken
	 * through setup() to the resumed state.
	 */
	private OptionsActivity open() throws Exception {
		user = TestApp.newAccount();
		LoginActivity login = TestApp.signIn(user, TestApp.NEW_PASSWORD);
		token = PrefUtils.getAccessToken(login);
		return Robolectric.buildActivity(OptionsActivity.class, new Intent(login, OptionsActivity.class)).setup().get();
	}

	/** The fields of the newest request r=action of this sign-in that reached the stand-in, once there is one. */
	private Map<String, String> last(String action) {
		// A one-element array lets the lambda assign the match, since a lambda may only capture
		// effectively final locals.
		Map<String, String>[] found = new Map[1];
		// Polls for up to 10 seconds. The loop overwrites found[0] on each match, so the last
		// matching entry in received order wins. The assert fails if no request with this token
		// ever arrives.
		assertTrue(action + " reached the stand-in", Host.runUntil(10000, () -> {
			for (Map<String, String> request : Server.received(action)) {
				if (token.equals(request.get("access_token"))) found[0] = request;
			}
			return found[0] != null;
		}));
		return found[0];
	}

	/**
	 * Passes only if the latest toast reads text within 10 seconds; an earlier toast with the same
	 * text would also pass.
	 */
	private static void awaitToast(String text) {
		assertTrue("toast " + text, Host.runUntil(10000, () -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void personalDetailsAreShownAndSaved() throws Exception {
		OptionsActivity options = open();
		options.findViewById(R.id.button_personal_details).performClick();
		// The details load asynchronously, so the email field is polled first and the other fields
		// are then read at once.
		assertTrue(Host.runUntil(10000, () -> TestApp.text(options, R.id.edit_email).equals("asha@example.com")));
		assertEquals("Asha Rao", TestApp.text(options, R.id.edit_fullname));
		assertEquals(user, TestApp.text(options, R.id.edit_username));
		assertEquals("Pune", TestApp.text(options, R.id.edit_city));
		assertEquals("IN", ((CountryList.Country) ((Spinner) options.findViewById(R.id.spinner_country))
				.getSelectedItem()).countryCode);

		((EditText) options.findViewById(R.id.edit_city)).setText("Nagpur");
		// The last wait expects the city to still read the new value after the screen has fetched
		// the details again.
		options.findViewById(R.id.button_update).performClick();
		Map<String, String> saved = last("setUserAddress");
		assertEquals("Nagpur", saved.get("c"));
		assertTrue("fetched again", Host.runUntil(10000, () -> TestApp.text(options, R.id.edit_city).equals("Nagpur")));
	}

	@Test
	public void subscriptionStatusFollowsTheAccount() throws Exception {
		OptionsActivity options = open();
		options.findViewById(R.id.button_subscription).performClick();
		assertTrue(Host.runUntil(10000,
				() -> TestApp.text(options, R.id.subscription_status).equals("You have no active subscription.")));

		// Paid until 3 days and 12 hours from now, in epoch seconds (302400 seconds ahead). The
		// extra half day keeps the whole-day count at 3 while the test runs.
		Server.markPaid(user, System.currentTimeMillis() / 1000 + 3 * 86400 + 12 * 3600);
		// Back, then the subscription button again, so that the status is read after markPaid has
		// changed the account.
		options.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		options.findViewById(R.id.button_subscription).performClick();
		assertTrue(Host.runUntil(10000,
				() -> TestApp.text(options, R.id.subscription_status).startsWith("Your subscription ends in 3 days ")));
	}

	@Test
	public void buyingAPackageIsDeclinedUntilTheAccountIsPaid() throws Exception {
		OptionsActivity options = open();
		options.findViewById(R.id.button_subscription).performClick();
		((RadioButton) options.findViewById(R.id.radioWeekly)).setChecked(true);
		subscribe(options);
		awaitToast("The payment was declined");

		// Paid until the current second; the second attempt with the same weekly choice must now
		// succeed.
		Server.markPaid(user, System.currentTimeMillis() / 1000);
		subscribe(options);
		awaitToast("Subscribed successfully. Amount charged: Rs. 50");
		// The weekly package goes out as index "2" in field pi.
		assertEquals("2", last("subscribePackage").get("pi"));
	}

	private static void subscribe(OptionsActivity options) {
		// Lets pending work run for 100 ms. The update click then shows the CVV dialog, which
		// getLatestAlertDialog returns as the most recently shown dialog.
		Host.runFor(100);
		options.findViewById(R.id.button_update).performClick();
		AlertDialog cvv = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) cvv.findViewById(R.id.editTextDialogCVVInput)).setText("123");
		cvv.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void creditCardIsUpdated() throws Exception {
		OptionsActivity options = open();
		options.findViewById(R.id.button_credit_info).performClick();
		((EditText) options.findViewById(R.id.edit_cardnumber)).setText("5500000000000004");
		options.findViewById(R.id.button_update).performClick();
		awaitToast("Updated successfully");
		// The card number must reach the server unchanged in field cn.
		assertEquals("5500000000000004", last("setCCInfo").get("cn"));
	}

	@Test
	public void logoutReturnsToLogin() throws Exception {
		OptionsActivity options = open();
		options.findViewById(R.id.button_more_details).performClick();
		options.findViewById(R.id.button_logout).performClick();
		// Also serves as a wait: it fails unless a logout request carrying this token arrives.
		last("logout");
		assertTrue("login started", Host.runUntil(10000, () -> {
			Intent next = shadowOf(options).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
		}));
		assertTrue("options closed", options.isFinishing());
		// Logging out clears both the stored username and the access token.
		assertNull(PrefUtils.getUsername(options));
		assertNull(PrefUtils.getAccessToken(options));
	}
}
