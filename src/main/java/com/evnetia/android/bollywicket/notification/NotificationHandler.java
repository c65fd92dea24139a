/*
 * Posts, replaces and removes one status-bar notification under a fixed ID for a given context.
 * displayNotification and updateNotification build the same notification: title, text, ticker, an
 * icon chosen by build flag, a running count, and a tap action that opens
 * OptionsSummarizedActivity with the extra notification=true. Both post it under notificationID,
 * so a later post replaces the earlier one, and they differ only in that display makes the
 * notification dismiss on tap. cancelNotification resets the count and removes the notification;
 * it needs a display or update to have run first, since only those fetch the notification manager.
 */
package com.evnetia.android.bollywicket.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.compilation.CompilationFlags;
import com.evnetia.android.bollywicket.view.OptionsSummarizedActivity;
import com.evnetia.sdk.Logger;

public class NotificationHandler{

	public static final int NOTIFICATION_ID_INVALID = -1;
	public static final int NOTIFICATION_ID_SUBSCRIPTION_ALERT = 100;

	private Context context;

	/**
	 * Set only by displayNotification or updateNotification; null until one of them runs.
	 */
	private NotificationManager mNotificationManager;

	private int notificationID = NOTIFICATION_ID_INVALID;

	/**
	 * Shown as the notification's number. It rises by one on each display or update, so three
	 * posts show 3, and cancel sets it back to 0.
	 */
	private int numMessages = 0;

	public NotificationHandler(Context ctx, int notificationID) {
		context = ctx;
		this.notificationID = notificationID;
	}

	public int getNotificationID() {
		return notificationID;
	}

	public void displayNotification(String title, String content, String ticker) {
		Logger.log_info("Start notification display " + title);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setTicker(ticker);
		// Auto-cancel removes the notification once the user taps it; updateNotification does not
		// set this.
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(CompilationFlags.isMicromaxBuild ? R.drawable.ic_launcher_micromax
				: R.drawable.ic_launcher);
		mBuilder.setNumber(++numMessages);

		// Start target activity from notification
		Intent resultIntent = new Intent(context, OptionsSummarizedActivity.class);
		resultIntent.putExtra("notification", true);
		// From Honeycomb on, the pending intent carries a back stack built from the activity's
		// declared parents, so Back from the opened activity goes to its parent; older versions
		// get a plain activity intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(OptionsSummarizedActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		} else {
			PendingIntent in = PendingIntent.getActivity(context, 0,
					resultIntent, 0);
			mBuilder.setContentIntent(in);
		}
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationID allows the notification to be updated or cancelled later on.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}

	public void cancelNotification() {
		Logger.log_info("Cancel notification display");
		numMessages = 0;
		// Throws NullPointerException if neither display nor update has run on this handler.
		mNotificationManager.cancel(notificationID);
	}

	/**
	 * Same as displayNotification except auto-cancel is left off, so the replaced notification
	 * stays after a tap.
	 */
	public void updateNotification(String title, String content, String ticker) {
		Logger.log_info("Update notification display " + title);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		mBuilder.setTicker(ticker);
		mBuilder.setSmallIcon(CompilationFlags.isMicromaxBuild ? R.drawable.ic_launcher_micromax
				: R.drawable.ic_launcher);
		mBuilder.setNumber(++numMessages);

		// Start target activity from notification
		Intent resultIntent = new Intent(context, OptionsSummarizedActivity.class);
		resultIntent.putExtra("notification", true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(OptionsSummarizedActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		} else {
			PendingIntent in = PendingIntent.getActivity(context, 0,
					resultIntent, 0);
			mBuilder.setContentIntent(in);
		}
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationID allows the notification to be updated or cancelled later on.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}
}
