/*
 * Turns an HDefines error code into a user-facing message taken from the app's string resources,
 * looked up through the given Context.
 */
package com.evnetia.android.bollywicket.http;

import android.content.Context;

import com.evnetia.android.bollywicket.R;

public class HCommonUtils {

    /**
     * Codes without a case, including 0 and -3, fall to the unknown-error string; -1 gets the
     * server-error text, which HTTP_REQUEST_INVALID also equals.
     */
    public static String getErrorString(final Context context, final int error) {
        switch (error) {
            case HDefines.HTTP_NETWORK_CONNECTION_ERROR:
                return context.getString(R.string.http_network_connection_error);
            case HDefines.HTTP_NETWORK_ERROR:
                return context.getString(R.string.http_network_error);
            case HDefines.HTTP_SERVER_ERROR:
                return context.getString(R.string.http_server_error);
            case HDefines.HTTP_INTERNET_NOT_AVAILABLE:
                return context.getString(R.string.network_timeout_error);
            default:
                return context.getString(R.string.http_unknown_error);
        }
    }
}
