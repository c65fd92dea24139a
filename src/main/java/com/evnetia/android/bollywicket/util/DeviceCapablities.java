/*
 * Reports media-codec support from the API level alone: true on KitKat and newer.
 */
package com.evnetia.android.bollywicket.util;

import android.os.Build;

public class DeviceCapablities {

	public static boolean isMediaCodecSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return true;
		} else {
			return false;
		}
	}
}
