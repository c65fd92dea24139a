package com.evnetia.sdk;

/**
 * Holds the display size, stored so that width is never smaller than height.
 */
public class DisplayHWSwapper {
	
	private static int width  = 0;
	private static int height = 0;

	public DisplayHWSwapper() 
	{
	}
	
	public static void initialize(int x, int y) 
	{
		
		// A non-positive width or height leaves the previous values unchanged.
		if (( x > 0) && (y > 0))
		{
			width = x;
			height = y;
			
			// Swapping keeps the larger side as width. For example, 720x1280 is stored as
			// 1280x720.
			if (height > width)
			{
				int temp = height;

				height = width;
				width = temp;		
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
