/*
 * Computes where a video rectangle sits on a device display: width, height and centring offsets.
 * The mode-based getWindowSize takes a height-to-width multiplier from preset PAL or NTSC
 * constants. The other overload uses the source's own s_h / s_w. Both then fit the ratio inside
 * the device when isAnimation is false, or fill the device and overflow when it is true, and
 * centre the result. FIT_TO_SCREEN and unknown modes return the full device size at offset zero.
 */
package com.evnetia.sdk;

public class VideoWindowInfo {

	public static final int ORIGINAL_ASPECT_RATIO = 0;
	public static final int SD_ASPECT_RATIO = 1;
	public static final int HD_ASPECT_RATIO = 2;
	public static final int FIT_TO_SCREEN = 3;

	private static final int NTSC_SD_SOURCE_HEIGHT = 480;
	private static final int PAL_SD_SOURCE_HEIGHT = 576;

	public int xOffset = 0, yOffset = 0, width = 0, height = 0;

	private VideoWindowInfo() {
		width = height = xOffset = yOffset = 0;
	}

	/**
	 * Offsets stay 0, so returning this directly gives the full device area at the origin.
	 */
	private VideoWindowInfo(int w, int h) {
		height = h;
		width = w;
	}

	private static double getMultiplierForPAL(boolean res) {
		return res == true ? 0.73333333333333 : 0.55;
	}

	private static double getMultiplierForNTSC(boolean res) {
		return res == true ? 0.74074074074074 : 0.55096419;
	}

	public static VideoWindowInfo getWindowSize(int which_aspect, int d_w, int d_h, int s_w, int s_h, boolean isAnimation) {
		double doubledevicewidth = (double) d_w;
		double doubledeviceheight = (double) d_h;
		VideoWindowInfo info = new VideoWindowInfo(d_w, d_h);
		double multiplier = 0.0;
		boolean isPAL;
		boolean isSD;
		// A source is PAL when its height is 576, 288, 192 or 144; any other height is treated as
		// NTSC.
		isPAL = ((s_h == PAL_SD_SOURCE_HEIGHT || s_h == PAL_SD_SOURCE_HEIGHT / 2 || s_h == PAL_SD_SOURCE_HEIGHT / 3 || s_h == PAL_SD_SOURCE_HEIGHT / 4)) ? true : false;
		// Widths up to 720 count as SD, which decides the multiplier only in ORIGINAL_ASPECT_RATIO
		// mode.
		isSD = (s_w <= 720) ? true : false;

		switch (which_aspect) {
		case HD_ASPECT_RATIO: {
			// HD uses the smaller multiplier, giving a wider, shorter picture.
			multiplier = isPAL ? getMultiplierForPAL(false) : getMultiplierForNTSC(false);
		}
			break;

		case SD_ASPECT_RATIO: {
			multiplier = isPAL ? getMultiplierForPAL(true) : getMultiplierForNTSC(true);
		}
			break;

		case ORIGINAL_ASPECT_RATIO: {
			multiplier = isPAL ? getMultiplierForPAL(isSD) : getMultiplierForNTSC(isSD);
		}
			break;

		case FIT_TO_SCREEN:
		default:
			return info;

		}

		// For a 1280x720 device with NTSC SD (0.7407), 1280*0.7407≈948 exceeds 720, so without
		// animation the width is 972 and the height 720, with xOffset 154. With animation the size
		// is 1280x948, with yOffset -114, overflowing and centred.
		if ((doubledevicewidth * multiplier) > doubledeviceheight) {
			if (isAnimation == false) {
				info.width = (int) (doubledeviceheight / multiplier);
				info.height = d_h;
			} else {

				info.width = d_w;
				info.height = (int) (doubledevicewidth * multiplier);
			}
		} else {
			if (isAnimation == false) {
				info.width = d_w;
				info.height = (int) (doubledevicewidth * multiplier);
			} else {
				info.height = d_h;
				info.width = (int) (doubledeviceheight / multiplier);
			}
		}

		info.xOffset = (d_w - info.width) / 2;
		info.yOffset = (d_h - info.height) / 2;

		return info;
	}

	public static VideoWindowInfo getWindowSize(int d_w, int d_h, int s_w, int s_h, boolean isAnimation) {
		double doubledevicewidth = (double) d_w;
		double doubledeviceheight = (double) d_h;
		VideoWindowInfo info = new VideoWindowInfo(d_w, d_h);

		double multiplier = 0.0;

		// The division is in double, so an s_w of zero yields an infinite or NaN multiplier
		// instead of throwing.
		multiplier = (double) s_h / s_w;

		Logger.log_warn("Multiplier after calculation = " + multiplier);
		if ((doubledevicewidth * multiplier) > doubledeviceheight) {
			if (isAnimation == false) {
				info.width = (int) (doubledeviceheight / multiplier);
				info.height = d_h;
			} else {

				info.width = d_w;
				info.height = (int) (doubledevicewidth * multiplier);
			}
		} else {
			if (isAnimation == false) {
				info.width = d_w;
				info.height = (int) (doubledevicewidth * multiplier);
			} else {
				info.height = d_h;
				info.width = (int) (doubledeviceheight / multiplier);
			}
		}

		// Integer division centres the rectangle; offsets are negative when it is larger than the
		// device.
		info.xOffset = (d_w - info.width) / 2;
		info.yOffset = (d_h - info.height) / 2;

		return info;
	}

	public static VideoWindowInfo getWindowSizeAsPerVideoResolution(int d_w, int d_h, int s_w, int s_h) {

		// Keeps the source size unscaled; a 1920x1080 source on a 1280x720 device gives offsets
		// -320 and -180.
		VideoWindowInfo info = new VideoWindowInfo(s_w, s_h);

		info.xOffset = (d_w - info.width) / 2;
		info.yOffset = (d_h - info.height) / 2;

		return info;
	}
}
