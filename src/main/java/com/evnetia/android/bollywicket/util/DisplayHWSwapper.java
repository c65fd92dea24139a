package com.evnetia.android.bollywicket.util;

/**
 * Holds the screen height and width independent of the orientation: the
 * larger side is always stored as width.
 */
public class DisplayHWSwapper
{

	private static int width = 0;
	private static int height = 0;

	/**
	 * Initialize Screen Height and Width values. If the height is larger than
	 * the width, the two values are swapped. Non-positive values are ignored.
	 * 
	 * @param viewWidth
	 *            Screen Width in px
	 * @param viewHeight
	 *            Screen Height in px
	 */
	public static void initialize(int viewWidth, int viewHeight)
	{
		// Both sides must be positive; otherwise the previous values, initially 0, stay in place.
		if (viewHeight > 0 && viewWidth > 0)
		{
			DisplayHWSwapper.width = viewWidth;
			DisplayHWSwapper.height = viewHeight;

			// Keep the larger side as width, so 480x800 is stored as width 800, height 480.
			if (viewHeight > viewWidth)
			{
				int wTmp = DisplayHWSwapper.width;
				DisplayHWSwapper.width = DisplayHWSwapper.height;
				DisplayHWSwapper.height = wTmp;
			}
		}

	}

	public static int getWidth()
	{
		return width;
	}

	public static int getHeight()
	{
		return height;
	}
}
