/*
 * Holds shared typefaces loaded from app assets and applies them to text views and buttons. The
 * load methods must run before the matching setters, since each setter passes the stored static
 * field, which stays null until loaded. Setters change the typeface only on API levels below
 * KitKat; on KitKat and later they do nothing.
 */
package com.evnetia.android.bollywicket.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Button;
import android.widget.TextView;

public class CustomFont {

	static private Typeface calibriRegular = null;

	static private Typeface robotoRegular = null;
	static private Typeface robotoBold = null;

    static private Typeface helveticaNormal = null;
    static private Typeface helveticaBold = null;
	
	/**
	 * Loads Calibri once; later calls keep the first typeface.
	 */
	public static void loadCalibriFonts(AssetManager manager) {
		if (calibriRegular == null) {
			calibriRegular = Typeface.createFromAsset(manager, "calibri.ttf");
		}
	}

	/**
	 * Unlike the Calibri loader, the Roboto and Helvetica loaders create new typefaces on every
	 * call, replacing the stored ones.
	 */
	public static void loadRobotoFonts(AssetManager manager) {
		robotoRegular = Typeface
				.createFromAsset(manager, "Roboto-Regular.ttf");
		robotoBold = Typeface
				.createFromAsset(manager, "Roboto-Bold.ttf");
	}

    public static void loadHelveticaFonts(AssetManager manager) {
        helveticaNormal = Typeface
                .createFromAsset(manager, "Helvetica-Normal.ttf");
        helveticaBold = Typeface
                .createFromAsset(manager, "Helvetica-Bold.ttf");
    }

	/**
	 * On KitKat and newer the view keeps whatever typeface it already has.
	 */
	public static void setRobotoRegular(TextView textBox) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			textBox.setTypeface(robotoRegular);
	}

	public static void setRobotoBold(TextView textBox) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			textBox.setTypeface(robotoBold);
	}

    public static void setHelveticaNormal(TextView textBox) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            textBox.setTypeface(helveticaNormal);
    }

    public static void setHelveticaBold(TextView textBox) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            textBox.setTypeface(helveticaBold);
    }

	public static void setCalibriRegular(TextView text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			text.setTypeface(calibriRegular);
	}

	public static void setCalibriRegular(Button button) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			button.setTypeface(calibriRegular);
	}
}
