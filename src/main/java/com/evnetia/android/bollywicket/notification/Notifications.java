/*
 * Keeps one NotificationHandler per notification ID in a static map, so repeated requests get the
 * same handler and its message count. getNotificationHandler creates and registers a handler on
 * first use. Adding a second handler for an ID already present logs an error and keeps the first,
 * and clear empties the map.
 */
package com.evnetia.android.bollywicket.notification;

import android.content.Context;

import com.evnetia.sdk.Logger;

import java.util.HashMap;

public class Notifications {

	private static HashMap<Integer, NotificationHandler> notifications = new HashMap<Integer, NotificationHandler>();

	public static NotificationHandler getNotificationHandler(int notificationID, Context context) {
		NotificationHandler handler = notifications.get(notificationID);
		if (handler == null) {
			handler = new NotificationHandler(context, notificationID);
			addNotificationHandler(handler);
		}
		
		return handler;
	}
	
	public static void addNotificationHandler(NotificationHandler handler) {
		if (notifications.containsKey(handler.getNotificationID())) {
			Logger.log_error("FIXME::: Handler with notification ID already exists.. " + handler.getNotificationID());
		} else {
			notifications.put(handler.getNotificationID(), handler);
		}
	}
	
	public static void clear() {
		notifications.clear();
	}
}
