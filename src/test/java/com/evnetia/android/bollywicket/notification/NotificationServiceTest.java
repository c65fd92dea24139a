/*
 * Drives NotificationService under Robolectric as a started service, for accounts whose paid
 * subscription ends three days from now. Each test creates an account, marks it paid through
 * Server, signs in, and resets the stored alert marker to 0. It then starts the service with
 * startCommand and always destroys it in a finally block, so a failed wait does not leave it
 * running. The first test waits for notification 100, then checks its title and text and that
 * tapping it opens the account summary. The second test renews on the server first, and then
 * expects refreshed details, no notification and an unchanged marker.
 */
package com.evnetia.android.bollywicket.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.TestApp;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.LoginActivity;
import com.evnetia.android.bollywicket.view.OptionsSummarizedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import standin.Host;
import standin.Server;

/** The subscription-expiry alerts of NotificationService, run as the host runs a started service. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@Test
	public void crossingAStageRaisesTheAlertThatOpensTheAccountSummary() throws Exception {
		String user = TestApp.newAccount();
		// The end time is in epoch seconds, not millis: 3 × 86400 = 259200 s from now. This is the
		// unit PrefUtils stores, as the assert after sign-in checks.
		long end = System.currentTimeMillis() / 1000 + 3 * 86400;
		Server.markPaid(user, end);
		LoginActivity login = TestApp.signIn(user, TestApp.NEW_PASSWORD);
		assertEquals(end, PrefUtils.getSubscriptionValidity(login));
		PrefUtils.setSubscriptionNotificationWhen(login, 0); // stored by an earlier check: the alert 7 days before the end

		NotificationManager manager = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class)
				.create().startCommand(0, 1);
		try {
			// Polls for up to 10 s rather than checking once, since the alert appears only after
			// the service has done its work.
			assertTrue("alert raised", Host.runUntil(10000, () -> shadowOf(manager).getNotification(100) != null));
		} finally {
			service.destroy();
		}
		List<Map<String, String>> logins = Server.received("getDetailsBulk");
		// The newest getDetailsBulk request must carry this account in its n field.
		assertEquals("details refreshed first", user, logins.get(logins.size() - 1).get("n"));
		Notification alert = shadowOf(manager).getNotification(100);
		assertEquals("Subscription expiry", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The expected text is built with the same DateUtils formatter and the context's 24-hour
		// setting, so it matches whichever clock format the run uses.
		assertEquals("Your subscription expires on " + DateUtils.convertToOptionsDateFormat(end,
				DateFormat.is24HourFormat(login)), alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Sending the PendingIntent directly acts as the user's tap, and the started activity is
		// recorded on the application rather than on login.
		alert.contentIntent.send();
		Intent tap = shadowOf(login.getApplication()).getNextStartedActivity();
		assertEquals(OptionsSummarizedActivity.class.getName(), tap.getComponent().getClassName());
		// The captured intent is replayed into a real activity, so the summary's own loading can
		// be checked.
		OptionsSummarizedActivity summary = Robolectric.buildActivity(OptionsSummarizedActivity.class, tap).setup().get();
		TextView status = summary.findViewById(R.id.subscription_status);
		assertTrue(Host.runUntil(10000, () -> status.getVisibility() == View.VISIBLE));
		assertTrue(status.getText().toString().contains("Package: Subscription"));
	}

	@Test
	public void aRenewedSubscriptionRaisesNoAlert() throws Exception {
		String user = TestApp.newAccount();
		Server.markPaid(user, System.currentTimeMillis() / 1000 + 3 * 86400);
		LoginActivity login = TestApp.signIn(user, TestApp.NEW_PASSWORD);
		PrefUtils.setSubscriptionNotificationWhen(login, 0); // stored by an earlier check: the alert 7 days before the end
		// Thirty days ahead is far beyond the three-day end stored at sign-in, so a refresh must
		// bring a later validity.
		long renewed = System.currentTimeMillis() / 1000 + 30 * 86400;
		Server.markPaid(user, renewed);

		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class)
				.create().startCommand(0, 1);
		try {
			// Waits until the renewed validity reaches prefs. The extra 500 ms gives the service
			// time to post an alert before the service is destroyed.
			assertTrue("details refreshed", Host.runUntil(10000, () -> PrefUtils.getSubscriptionValidity(login) == renewed));
			Host.runFor(500);
		} finally {
			service.destroy();
		}
		NotificationManager manager = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		// The marker is still 0, so no alert stage was recorded as raised.
		assertEquals(0, PrefUtils.getSubscriptionNotificationWhen(login));
	}
}
