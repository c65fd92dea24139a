package com.evnetia.android.bollywicket.view.video;

import com.evnetia.sdk.Logger;

/**
 * Size and centring offset of a video inside a window; offsets go negative when zoom makes the
 * video larger than the window, so it is cropped.
 */
public class VideoWindowInfo {

    public static final int ORIGINAL_ASPECT_RATIO = 0;
    public static final int SD_ASPECT_RATIO = 1;
    public static final int HD_ASPECT_RATIO = 2;
    public static final int FIT_TO_SCREEN = 3;

    public int xOffset = 0;
    public int yOffset = 0;
    public int width = 0;
    public int height = 0;

    private VideoWindowInfo()
    {

    }

    private VideoWindowInfo(int width,int height)
    {
        this.width = width;
        this.height = height;
    }

    private static final int PAL_SD_SOURCE_HEIGHT = 576;
    private static final int NTSC_SD_SOURCE_HEIGHT = 480;

    private static double getMultiplierForPAL(boolean SD) {
        return SD ? 0.73333333333333 : 0.55;
    }

    private static double getMultiplierForNTSC(boolean SD) {
        return SD ? 0.74074074074074 : 0.55096419;
    }

    /**
     * Uses the source's own ratio. Zoom fills the window and crops; otherwise the video fits and
     * is centred. Example: 1000x1000 window, 640x480 source, multiplier 0.75: no zoom gives
     * 1000x750, yOffset 125; zoom gives 1333x1000, xOffset -166.
     */
    static public VideoWindowInfo getWindowSize(int windowWidth, int windowHeight, int sourceWidth, int sourceHeight, boolean zoom) {
        double WW = windowWidth;
        double WH = windowHeight;
        VideoWindowInfo videoWindow = new VideoWindowInfo();
        videoWindow.width = windowWidth;
        videoWindow.height = windowHeight;
        // Height-to-width ratio of the source, computed in floating point.
        double multiplier;
        multiplier = (double) sourceHeight / sourceWidth;
        Logger.log_warn("Multiplier after calculation = " + multiplier);
        // If the video is relatively taller than the window,
        if (WW * multiplier > WH) {
            // If the goal is to fill screen (which also requires trimming the video),
            // set video width to fill the window width and then trim the video
            // height to fit. Use WW instead of windowWidth to avoid integer
            // overflows
            if (zoom) {
                videoWindow.width = windowWidth;
                videoWindow.height = (int) (WW * multiplier);

            } else {
                // Otherwise fit the whole video to the window height and scale the width.
                videoWindow.width = (int) (WH / multiplier);
                videoWindow.height = windowHeight;
            }

        } else {
            // If the goal is to fill screen (which also requires trimming the video),
            // set video height to fill the window height and then trim the video
            // width to fit. Use WH instead of windowHeight to avoid integer
            // overflows.
            if (!zoom) {
                videoWindow.width = windowWidth;
                videoWindow.height = (int) (WW * multiplier);
            } else {
                videoWindow.height = windowHeight;
                videoWindow.width = (int) (WH / multiplier);

            }

        }
        videoWindow.xOffset = (windowWidth - videoWindow.width) / 2;
        videoWindow.yOffset = (windowHeight - videoWindow.height) / 2;

        return videoWindow;
    }

    /**
     * Like the other overload, but the ratio is a fixed multiplier picked by whichAspect, PAL and
     * SD. FIT_TO_SCREEN and unknown values return the full window with zero offsets.
     */
    static public VideoWindowInfo getWindowSize(int whichAspect,int windowWidth, int windowHeight, int sourceWidth, int sourceHeight, boolean zoom) {
        double WW = windowWidth;
        double WH = windowHeight;
        VideoWindowInfo videoWindow = new VideoWindowInfo(windowWidth,windowHeight);
        boolean isPal = false;
        boolean isSD = false;

        // Only these exact heights count as PAL; every other height, including 480, uses the NTSC
        // multipliers.
        if( (sourceHeight == PAL_SD_SOURCE_HEIGHT) ||
            (sourceHeight == 288) ||
            (sourceHeight == 192) ||
            (sourceHeight == 144) ) {
                isPal = true;
        }

        // Width at or below 720 counts as SD; this only affects ORIGINAL_ASPECT_RATIO.
        if( (sourceWidth <= 720) ) {
            isSD = true;
        }

        double multiplier;

        switch (whichAspect) {
            case ORIGINAL_ASPECT_RATIO :
                multiplier = isPal ? getMultiplierForPAL(isSD) : getMultiplierForNTSC(isSD);
                break;

            case SD_ASPECT_RATIO:
                multiplier = isPal ? getMultiplierForPAL(true) : getMultiplierForNTSC(true);
                break;

            case HD_ASPECT_RATIO:
                multiplier = isPal ? getMultiplierForPAL(false) : getMultiplierForNTSC(false);
                break;

            case FIT_TO_SCREEN:
                return videoWindow;


            default :
                return videoWindow;
        }



        // If the video is relatively taller than the window,
        if (WW * multiplier > WH) {
            // If the goal is to fill screen (which also requires trimming the video),
            // set video width to fill the window width and then trim the video
            // height to fit. Use WW instead of windowWidth to avoid integer
            // overflows
            if (!zoom) {
                // Without zoom the video always fits inside the window; with zoom it always fills
                // it and overflows one axis.
                videoWindow.width = (int) (WH / multiplier);
                videoWindow.height = windowHeight;
            } else {
                videoWindow.width = windowWidth;
                videoWindow.height = (int) (WW * multiplier);

            }

        } else {

            if (!zoom) {
                videoWindow.width = windowWidth;
                videoWindow.height = (int) (WW * multiplier);
            } else {
                videoWindow.height = windowHeight;
                videoWindow.width = (int) (WH / multiplier);
            }

        }

        // Example: HD_ASPECT_RATIO, 1920x1080 source (NTSC, 0.55096419) in a 1920x1080 window
        // without zoom gives 1920x1057 and yOffset 11.
        videoWindow.xOffset = (windowWidth - videoWindow.width) / 2;
        videoWindow.yOffset = (windowHeight - videoWindow.height) / 2;

        return videoWindow;
    }
}
