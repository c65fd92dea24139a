/*
 * Drives two linked Gallery widgets, one for channels and an optional one for programs, plus a
 * channel logo. onCreate prepares the text size and fade animations; a subclass then calls
 * initializeGallery after its layout is set, followed by updateGallery with the channels. Each
 * channel selection restyles the neighbouring items, loads the logo, fades out the program gallery
 * and clears its list after FADE_ANIM_DURATION. updateProgramGallery cancels that pending clear,
 * shows the new programs and fades them back in.
 */
package com.evnetia.android.bollywicket.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.PrefUtils;
import com.evnetia.android.bollywicket.view.adapter.GalleryAdapter;
import com.evnetia.android.bollywicket.view.adapter.ProgramGalleryAdapter;
import com.evnetia.android.bollywicket.view.util.LogoUtils;
import com.evnetia.sdk.Logger;

import java.util.Vector;

public class GalleryActivity extends Activity implements
		OnItemSelectedListener {

	protected GalleryAdapter galleryAdapter;
	protected Gallery ga;
	protected ProgramGalleryAdapter prgGalleryAdapter;
	protected Gallery prgGallery;
	protected ImageView imageView;
	protected LogoUtils logoUtils;
	/**
	 * Milliseconds, used as the postDelayed delay for clearing the program list.
	 */
	public static final int FADE_ANIM_DURATION = 500;
	protected float centerTextSizeInSP;
	/**
	 * Set by updateGallery and searched by setSelectedChannel, so it is null until the first
	 * update.
	 */
	private Vector<ChannelData> channelList;
	private Vector<ProgramData> programList = new Vector<ProgramData>();
	private Animation fadeOutAnim;
	private Animation fadeInAnim;
	/**
	 * Holds the delayed program-list clear; updateProgramGallery removes every pending callback on
	 * it.
	 */
	private Handler handler = new Handler();

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getDimension returns pixels, so the value is turned back into sp to match the
		// COMPLEX_UNIT_SP sizes used in onItemSelected.
		centerTextSizeInSP = pixelsToSp(getResources().getDimension(
				R.dimen.fav_gallery_center_font_size));
		
		Logger.log_info("Config of the device "+getDeviceSize()+
				"-"+getDeviceDpi());
		
		Logger.log_info("center text size in sp is "+centerTextSizeInSP+
				" and px is "+getResources().getDimension(
						R.dimen.fav_gallery_center_font_size));
		
		logoUtils = new LogoUtils();

		fadeInAnim = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		fadeInAnim.reset();
		fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fade_out);
		fadeOutAnim.reset();
	}

	/**
	 * Needs the layout to be set already, since every view here is found by id; the program
	 * gallery is optional and its adapter exists only when that view is present.
	 */
	protected void initializeGallery(){
		Log.i("GALL", "Initializing....");
		CustomFont.loadCalibriFonts(getAssets());
		ga = (Gallery) findViewById(R.id.gallery_channels);
		
		// Leaves the channel gallery empty until updateGallery supplies an adapter.
		ga.setAdapter(null);
		
		prgGallery = (Gallery) findViewById(R.id.gallery_programs);
		
		if(prgGallery != null){
			prgGalleryAdapter = new ProgramGalleryAdapter(this, programList,
					getLayoutInflater());
			prgGallery.setAdapter(prgGalleryAdapter);
			prgGallery.setOnItemSelectedListener(new ProgramGallerySelectedListener());
		}
		
		imageView = (ImageView) findViewById(R.id.icon_channel);
		
		ga.setOnItemSelectedListener(this);
	}
	
	/**
	 * Adapter positions are offset by the list size: list index i is shown at position size + i.
	 * With 5 channels and the last played at index 2, the selection becomes 7; if none matches,
	 * position 5 is used, so the adapter must accept positions from size upward.
	 */
	protected void updateGallery(Vector<ChannelData> channels){
		channelList=channels;
		galleryAdapter = new GalleryAdapter(this, channels, getLayoutInflater());
		ga.setAdapter(galleryAdapter);
		
		if (!setSelectedChannel(PrefUtils
				.getLastPlayedChannel(getApplicationContext()))) {
			
			ga.setSelection(channels.size());
			galleryAdapter.setCurrentChannel((ChannelData) galleryAdapter
					.getItem(channels.size()));
		}
	}
	
	protected void updateProgramGallery(Vector<ProgramData> programs){
		// Must run first, or a clear still queued by onItemSelected could empty the adapter after
		// the new list is set.
		handler.removeCallbacksAndMessages(null);
		programList=programs;
		prgGalleryAdapter.setProgramList(programs);
		prgGallery.setAdapter(prgGalleryAdapter);
		prgGalleryAdapter.notifyDataSetChanged();

		// Precondition: programs must not be empty when no current program is set, because
		// elementAt(-1) throws.
		if (prgGalleryAdapter.getCurrentProgram() == null)
			prgGalleryAdapter.setCurrentProgram(programs.elementAt(programs
					.size() - 1));

		if (!setSelectedProgram(prgGalleryAdapter.getCurrentProgram())) {
			prgGallery.setSelection(programs.size() - 1);
		}

		prgGallery.clearAnimation();
		fadeInAnim.reset();
		prgGallery.startAnimation(fadeInAnim);
	}
	
	/**
	 * Returns false for a null id or no match, so the caller can fall back to a default selection.
	 */
	protected boolean setSelectedChannel(String lastPlayedChannelID) {

		boolean found = false;

		if (lastPlayedChannelID != null) {
			for (int i = 0; i < channelList.size(); i++) {
				if (lastPlayedChannelID.equals(channelList.elementAt(i).channelId)) {
					found = true;
					ga.setSelection(channelList.size() + i);
					galleryAdapter
							.setCurrentChannel(channelList.elementAt(i));

					break;
				}
			}
		}

		return found;
	}
	
	/**
	 * Matches by event id, but stores the passed object rather than the list element as the
	 * current program.
	 */
	protected boolean setSelectedProgram(ProgramData program) {

		boolean found = false;

		if (program != null) {
			for (int i = 0; i < programList.size(); i++) {
				if (program.getEventId().equals(
						programList.elementAt(i).eventId)) {
					found = true;
					prgGallery.setSelection(i);
					prgGalleryAdapter.setCurrentProgram(program);
					break;
				}
			}
		}

		return found;
	}

	protected boolean setSelectedProgram(String eventId) {

		boolean found = false;

		if (eventId != null) {
			for (int i = 0; i < programList.size(); i++) {
				if (eventId.equals(programList.elementAt(i).eventId)) {
					found = true;
					prgGallery.setSelection(i);
					prgGalleryAdapter.setCurrentProgram(programList.elementAt(i));
					break;
				}
			}
		}

		return found;
	}
	
	/**
	 * Example: 24 px at a scaledDensity of 1.5 gives 16 sp.
	 */
	private float pixelsToSp(Float px) {
		float scaledDensity = getApplicationContext().getResources()
				.getDisplayMetrics().scaledDensity;
		return px / scaledDensity;
	}
	
	class ProgramGallerySelectedListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long arg3) {
			// A zero-length animation with fill-after keeps the chosen alpha on the view until it
			// is replaced.
			Animation anim = new AlphaAnimation(1.00f, 1.00f);
			anim.setDuration(0);
			anim.setFillAfter(true);

			// Make the selected view opaque.
			if (view != null) {
				view.clearAnimation();
				view.setAnimation(anim);
			}

			int cc = prgGallery.getChildCount();

			// Decrease the opacity as we go left and right for other children.
			for (int i = 0; i < cc; i++) {
				View child = prgGallery.getChildAt(i);
				int delta = Math.abs(prgGallery.getPositionForView(view)
						- prgGallery.getPositionForView(child));
				if (child != view) {
					// Alpha falls by 70 of 255 per step from the selection: one step gives
					// 185/255, about 0.73, and two give 115/255, about 0.45.
					anim = new AlphaAnimation(1.00f, (255 - 70 * delta) / 255f);
					anim.setDuration(0);
					anim.setFillAfter(true);
					child.clearAnimation();
					child.setAnimation(anim);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// The channel gallery's item views are assumed to be TextViews; the selected one takes the
		// full centre size in white.
		if(view!=null){
			((TextView) view)
			.setTextSize(TypedValue.COMPLEX_UNIT_SP, centerTextSizeInSP);
		((TextView) view).setTextColor(Color.WHITE);
		((TextView) view).getPaint().setShader(null);
		
		int cc = ga.getChildCount();

		final float textSize = centerTextSizeInSP;

		// Decrease the opacity as we go left and right for other children.
		for (int i = 0; i < cc; i++) {
			View child = ga.getChildAt(i);
			int delta = Math.abs(ga.getPositionForView(view)
					- ga.getPositionForView(child));
			// Each step from the centre costs 3 sp and 70 alpha: with a 20 sp centre, an item two
			// steps away gets 14 sp and alpha 115.
			if (child != view) {
				((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP,
						textSize - delta * 3);
				((TextView) child).setTextColor(((TextView) child)
						.getTextColors().withAlpha(255 - delta * 70));
			}
		}
		logoUtils.setChannelLogoImage(
				imageView,
				(ChannelData) ga.getAdapter().getItem(position),
				getApplicationContext());
		}
		
		if(prgGallery!=null){
			// Skips restarting the fade and queueing another clear while a fade-out is already
			// attached, as happens while scrolling quickly.
			if (prgGallery.getAnimation() != fadeOutAnim) {
				prgGallery.clearAnimation();
				fadeOutAnim.reset();
				prgGallery.startAnimation(fadeOutAnim);

				// Empties the programs only once the fade-out has finished, so the old list stays
				// visible while it fades.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						prgGalleryAdapter.setProgramList(new Vector<ProgramData>());
						prgGalleryAdapter.notifyDataSetChanged();
					}
				}, FADE_ANIM_DURATION);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		Log.i("GALL", "Noth....");

	}
	
	protected String getDeviceSize(){
		// Keeps only the size bits of screenLayout; values with no named case are logged as their
		// number.
		int screenSize = getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		String screenSizeText = null;

		switch (screenSize)
		{
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			screenSizeText = "Normal";
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			screenSizeText = "Small";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			screenSizeText = "Large";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			screenSizeText = "XLarge";
			break;
		default:
			screenSizeText = String.valueOf(screenSize);
			break;
		}

		return screenSizeText;
	}
	
	protected String getDeviceDpi(){
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		String densityText = null;

		// Maps the known density buckets to labels for the startup log; any other dpi is reported
		// as its number.
		switch (dm.densityDpi)
		{
    		case DisplayMetrics.DENSITY_HIGH:
    			densityText = "HDPI";
    			break;
    		case DisplayMetrics.DENSITY_MEDIUM:
    			densityText = "MDPI";
    			break;
    		case DisplayMetrics.DENSITY_LOW:
    			densityText = "LDPI";
    			break;
    		case DisplayMetrics.DENSITY_TV:
    			densityText = "TVDPI";
    			break;
    		case DisplayMetrics.DENSITY_XHIGH:
    		    densityText = "XHDPI";
    		    break;
    		case DisplayMetrics.DENSITY_XXHIGH:
    		    densityText = "XXHDPI";
    		    break;
		    default:
    			densityText = String.valueOf(dm.densityDpi);
    			break;
		}

		return densityText;
	}

}
