/*
 * Runs in the background and warns the user through a notification as a subscription's stored
 * expiry draws near. A timer task fires every interval and first checks the saved alert stage
 * against the time left, without showing anything. Only when that stage's threshold is crossed
 * does it refresh subscription data from the server and check again. That second check posts the
 * notification and moves the stored stage to the next, smaller threshold. When no threshold is
 * crossed, the stage is recomputed from the time left; it lives in preferences, so it survives
 * restarts of the service.
 */
package com.evnetia.android.bollywicket.notification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.request.HttpAuthenticateAndGetDetailsRequestData;
import com.evnetia.android.bollywicket.http.response.HttpAuthenticateAndGetDetailsResponseData;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class NotificationService extends Service {

	/**
	 * Minutes between checks, read once in onCreate; 15 gives a period of 15 * 60 * 1000 = 900000
	 * ms.
	 */
	public static int SUBS_NOTIFICATION_CHECK_INTERVAL_IN_MINS = 15;
	
	/**
	 * Static so isRunning() can report without an instance; set in onCreate and cleared in
	 * onDestroy.
	 */
	private static boolean isRunning = false;
	
	private Timer mTimer = new Timer(); 

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.log("Notification service started..");
		
		 // Zero delay makes the first check run at once; fixed-rate scheduling keeps the period
		 // measured from that first run.
		 mTimer.scheduleAtFixedRate(
				 new SubscriptionNotificationTimerTask(), 0L,
				 SUBS_NOTIFICATION_CHECK_INTERVAL_IN_MINS * 60 * 1000);
		 
		 isRunning = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops further checks; a cancelled Timer cannot be reused, but a new service
		// instance builds a new one.
		if (mTimer != null) { mTimer.cancel(); }
		
		Logger.log_info("Notifications Service Stopped.");
		
		isRunning = false;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("Received start id " + startId + ": " +  intent);
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate and restarts the timer.
        return START_STICKY; // run until explicitly stopped.
    }
	
	public static boolean isRunning()
	{
	    return isRunning;
	}
	
	// Inner Class

	private class SubscriptionNotificationTimerTask extends TimerTask {

		/**
		 * Alert stages stored in preferences. Each names the remaining-time threshold that
		 * triggers the next alert, and -1 means no alert is pending.
		 */
		public static final int NOTIFICATION_BEFORE_INAVLID = -1;
		public static final int NOTIFICATION_BEFORE_7_DAYS = 0;
		public static final int NOTIFICATION_BEFORE_4_DAYS = 1;
		public static final int NOTIFICATION_BEFORE_2_DAYS = 2;
		public static final int NOTIFICATION_BEFORE_1_DAY = 3;
		public static final int NOTIFICATION_BEFORE_4_HRS = 4;
		public static final int NOTIFICATION_BEFORE_3_HRS = 5;
		public static final int NOTIFICATION_BEFORE_2_HRS = 6;
		public static final int NOTIFICATION_BEFORE_1_HRS = 7;
		
		/**
		 * Durations in milliseconds: one day is 86400000, so DAYS_7 is 604800000, which still fits
		 * in an int.
		 */
		public static final int DAYS_1 = 86400000;
		public static final int DAYS_2 = DAYS_1 * 2;
		public static final int DAYS_4 = DAYS_1 * 4;
		public static final int DAYS_7 = DAYS_1 * 7;
		
		public static final int HRS_1 = 3600000;
		public static final int HRS_2 = HRS_1 * 2;
		public static final int HRS_3 = HRS_1 * 3;
		public static final int HRS_4 = HRS_1 * 4;
		/**
		 * Checks whether the stored stage's threshold has been crossed and, when showUi is true,
		 * posts the alert and advances the stage. Example: stage NOTIFICATION_BEFORE_2_DAYS with
		 * 40 hours left gives 144000000 ms, below 172800000, so it returns true; with showUi the
		 * stage becomes NOTIFICATION_BEFORE_1_DAY. A stage of -1 or an unknown value matches no
		 * case, so it returns false.
		 */
		private boolean showNotification(boolean showUi) {

			Logger.log("Show UI " + showUi);
			boolean showNotif = false;

			int when = PrefUtils
					.getSubscriptionNotificationWhen(getApplicationContext());
			long expiry = PrefUtils
					.getSubscriptionValidity(getApplicationContext()) * 1000L;
			long current = DateUtils.currentServerTimeInMillis();
			// Negative once the expiry has passed, which is below every threshold.
			long validity = expiry - current;
			Logger.log("validity " + validity + " when is " + when);
			switch (when) {
			case NOTIFICATION_BEFORE_7_DAYS:
				if (validity < DAYS_7) {
					showNotif = true;
				}
				// With showUi the stage advances even if the threshold was not crossed, for
				// example after a refresh pushed the expiry out; the recompute below then
				// overwrites it.
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_4_DAYS);
				}
				break;

			case NOTIFICATION_BEFORE_4_DAYS:
				if (validity < DAYS_4) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_2_DAYS);
				}
				break;

			case NOTIFICATION_BEFORE_2_DAYS:
				if (validity < DAYS_2) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_1_DAY);
				}
				break;

			case NOTIFICATION_BEFORE_1_DAY:
				if (validity < DAYS_1) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_4_HRS);
				}
				break;

			case NOTIFICATION_BEFORE_4_HRS:
				if (validity < HRS_4) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_3_HRS);
				}
				break;

			case NOTIFICATION_BEFORE_3_HRS:
				if (validity < HRS_3) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_2_HRS);
				}
				break;

			case NOTIFICATION_BEFORE_2_HRS:
				if (validity < HRS_2) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_1_HRS);
				}
				break;

			case NOTIFICATION_BEFORE_1_HRS:
				if (validity < HRS_1) {
					showNotif = true;
				}
				if (showUi) {
					PrefUtils
							.setSubscriptionNotificationWhen(
									getApplicationContext(),
									NOTIFICATION_BEFORE_INAVLID);
				}
				break;
			}

			if (showNotif && showUi) {
				NotificationHandler handler = Notifications
						.getNotificationHandler(
								NotificationHandler.NOTIFICATION_ID_SUBSCRIPTION_ALERT,
								getApplicationContext());
				// The expiry goes back to seconds for formatting, with 24-hour style following the
				// device setting.
				String endDate = DateUtils.convertToOptionsDateFormat(
						expiry / 1000,
						DateFormat.is24HourFormat(getApplicationContext()));
				handler.displayNotification(
						getResources().getString(R.string.label_subs_expiry),
						getResources().getString(R.string.msg_subs_expires)
								+ " " + endDate, getResources().getString(
								R.string.label_subs_alert));
			}

			// When no threshold is crossed, the stage is rebuilt from the time left, so a renewal
			// moves it back to an earlier stage such as seven days.
			if (!showNotif) {
				computeSubsNotificationWhen(current, expiry);
			}

			return showNotif;
		}

		/**
		 * Sends the stored username, password and access token in one request, then saves the
		 * returned access token and subscription end. A positive server time also sets the clock
		 * offset in seconds: a server time of 1000 with a device time of 990 gives 10.
		 */
		private void updateSubscriptionDetails() throws IOException,
				ParserConfigurationException, SAXException {
			Logger.log_info("Updating subs details..");
			HttpAuthenticateAndGetDetailsRequestData subsRequest = new HttpAuthenticateAndGetDetailsRequestData();
			subsRequest.userName = PrefUtils
					.getUsername(getApplicationContext());
			subsRequest.password = PrefUtils
					.getPassword(getApplicationContext());
			subsRequest.accessToken = PrefUtils
					.getAccessToken(getApplicationContext());
			HttpAuthenticateAndGetDetailsResponseData responseData = (HttpAuthenticateAndGetDetailsResponseData) subsRequest
					.sendHttpRequestData("https://www.service.example/html/api.php");

			PrefUtils.setAccessToken(getApplicationContext(),
					responseData.accessToken);
			PrefUtils.setSubscriptionValidity(getApplicationContext(),
					responseData.subsEndTime);
			long epochTime = responseData.serverTime;
			if (epochTime > 0) {
				long offset = epochTime - System.currentTimeMillis() / 1000;
				Logger.log("OFF " + offset);
				DateUtils.setTimeOffset(offset);
			}
		}

		/**
		 * Picks the largest threshold that the time left still exceeds, using strict comparison: 5
		 * days left gives NOTIFICATION_BEFORE_4_DAYS, and exactly 7 days also gives that stage.
		 * One hour or less leaves -1, which is logged as an error and stored.
		 */
		private void computeSubsNotificationWhen(long current, long expiry) {
			int when = NOTIFICATION_BEFORE_INAVLID;
			long validity = expiry - current;
			if (validity > DAYS_7) {
				when = NOTIFICATION_BEFORE_7_DAYS;
			} else if (validity > DAYS_4) {
				when = NOTIFICATION_BEFORE_4_DAYS;
			} else if (validity > DAYS_2) {
				when = NOTIFICATION_BEFORE_2_DAYS;
			} else if (validity > DAYS_1) {
				when = NOTIFICATION_BEFORE_1_DAY;
			} else if (validity > HRS_4) {
				when = NOTIFICATION_BEFORE_4_HRS;
			} else if (validity > HRS_3) {
				when = NOTIFICATION_BEFORE_3_HRS;
			} else if (validity > HRS_2) {
				when = NOTIFICATION_BEFORE_2_HRS;
			} else if (validity > HRS_1) {
				when = NOTIFICATION_BEFORE_1_HRS;
			} else {
				Logger.log_error("Invalid subs when " + when);
			}
			Logger.log("Computed when " + when + " validity " + validity);
			PrefUtils.setSubscriptionNotificationWhen(getApplicationContext(),
					when);
		}

		@Override
		public void run() {
			Logger.log("Checking validity..");
			if (showNotification(false)) {
				try {
					updateSubscriptionDetails();
				} catch (Exception e) {
					Logger.log_error("Failed to update subscriptiin details "
							+ e.getMessage());
					e.printStackTrace();
				}
				showNotification(true);
			}
		}

	}
}
