/*
 * Exercises the account summary screen reached from the signed-in login activity's options button.
 * openSummary clicks the button, follows the started activity and waits up to 20 s for the
 * subscription status to become visible, and every test starts from it. Tests cover the unpaid and
 * paid status text, the renew link's view intent, and the help and settings screens. They also
 * cover sign-out, which must finish the summary, send a logout carrying the stored access token
 * and leave the login activity showing its form.
 */
package com.evnetia.android.bollywicket.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Server;

/** The account summary (OptionsSummarizedActivity), from the favourites view's options button. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static OptionsSummarizedActivity openSummary(LoginActivity login) {
		login.findViewById(R.id.button_options).performClick();
		OptionsSummarizedActivity summary = TestApp.follow(login, OptionsSummarizedActivity.class);
		TextView status = summary.findViewById(R.id.subscription_status);
		// The status view is polled, because it only turns visible once the summary has loaded the
		// account.
		assertTrue("subscription status shown", Host.runUntil(20000, () -> status.getVisibility() == View.VISIBLE));
		return summary;
	}

	@Test
	public void unpaidSummaryShowsNoSubscriptionAndRenewLink() throws Exception {
		String user = TestApp.newAccount();
		OptionsSummarizedActivity summary = openSummary(TestApp.signIn(user, TestApp.NEW_PASSWORD));

		// An unpaid account gets three lines ending at the renew prompt, and the address itself
		// comes from the separate link view.
		assertEquals("Username: " + user + "\nYou have no active subscription.\nPlease renew your subscription at",
				TestApp.text(summary, R.id.subscription_status));
		View link = summary.findViewById(R.id.subscription_link);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		// The intent is read from the summary's shadow, because the link is clicked inside that
		// activity.
		Intent browser = shadowOf(summary).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.subscriptions.example", browser.getDataString());
	}

	@Test
	public void paidSummaryShowsPackageAndEndDate() throws Exception {
		String user = TestApp.newAccount();
		long end = System.currentTimeMillis() / 1000 + 30 * 86400;
		Server.markPaid(user, end);
		OptionsSummarizedActivity summary = openSummary(TestApp.signIn(user, TestApp.NEW_PASSWORD));

		// The end date comes from the same formatter in 12-hour form and is trimmed, because the
		// status text holds it without surrounding whitespace.
		assertEquals("Username: " + user + "\nPackage: Subscription\nEnds on: "
				+ DateUtils.convertToOptionsDateFormat(end, false).trim(), TestApp.text(summary, R.id.subscription_status));
		// The renew link is hidden once a subscription is active.
		assertEquals(View.GONE, summary.findViewById(R.id.subscription_link).getVisibility());
	}

	@Test
	public void helpIconOpensHelp() throws Exception {
		OptionsSummarizedActivity summary = openSummary(TestApp.signIn());
		summary.findViewById(R.id.help_icon).performClick();
		TestApp.follow(summary, HelpActivity.class);
	}

	@Test
	public void settingsChangeTheProfileThePlayersRead() throws Exception {
		OptionsSummarizedActivity summary = openSummary(TestApp.signIn());
		summary.findViewById(R.id.button_settings).performClick();
		SettingsActivity settings = TestApp.follow(summary, SettingsActivity.class);
		// Gives the settings screen 100 ms before its preference list is read by position.
		Host.runFor(100);
		ListView list = settings.findViewById(android.R.id.list);

		choose(list, 1, 2); // profile: Medium
		assertEquals(3, PrefUtils.getProfileSelection(settings));
		choose(list, 2, 3); // maximum bitrate: 300 kbps
		// The bitrate choice is read back through the same getProfileSelection getter, which now
		// returns 300 in place of the earlier 3.
		assertEquals(300, PrefUtils.getProfileSelection(settings));
	}

	/** Opens a list preference and picks an entry, letting each dialog reach the screen as a user sees it. */
	private static void choose(ListView list, int preference, int entry) {
		// The list position selects the preference, and each 100 ms idle lets a dialog open or
		// close before the next step.
		list.performItemClick(null, preference, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The latest alert dialog is the one the first click opened, and its list positions are
		// the preference's entries counted from 0.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void signOutLogsOutAndLeavesTheLoginForm() throws Exception {
		LoginActivity login = TestApp.signIn();
		// The token is read before sign-out, because the logout request is matched against it
		// afterwards.
		String token = PrefUtils.getAccessToken(login);
		OptionsSummarizedActivity summary = openSummary(login);
		summary.findViewById(R.id.button_signout).performClick();
		// Finishing is checked right after the click, while the logout request may arrive later,
		// hence the wait that follows.
		assertTrue(summary.isFinishing());
		assertTrue("logout reached the stand-in", Host.runUntil(10000, () -> {
			List<Map<String, String>> logouts = Server.received("logout");
			return !logouts.isEmpty() && token.equals(logouts.get(logouts.size() - 1).get("access_token"));
		}));

		// Resuming the login activity by hand acts as returning to it, after which it must show
		// the login view instead of favourites.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(login);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_view).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.favorites_view).getVisibility());
	}
}
