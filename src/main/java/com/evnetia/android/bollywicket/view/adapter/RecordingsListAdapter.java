/*
 * Supplies fixed-size cards for recorded programmes in a horizontal list. getCount returns
 * maxPrograms, so slots beyond the loaded recordings become invisible placeholders. getView binds
 * each card's title, a line with the date and the local start and end times, a duration text, and
 * the past, current, focus and highlight backgrounds, all read from the programme list given at
 * construction.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.http.data.SelectedDataHolder;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalAdapter;
import com.evnetia.sdk.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class RecordingsListAdapter extends HorizontalAdapter<ProgramData> {
	
	/**
	 * Caches one card's child views and is stored as its tag, so recycled cards are rebound
	 * without repeated lookups.
	 */
	public class ViewHolder {
		public View prgView;
		public TextView programName;
		public TextView programDateTime;
		public TextView programDesc;
		public ImageView background;
		public ImageView pastBackground;
		public ImageView focusBackground;
		public ImageView playIcon;
	}
	
	private float height;
	/**
	 * Read from the same dimension as width; getItemWidth reports it for every position.
	 */
	private float totalWidth;
	
	private Activity baseActivity;
	private Vector<ProgramData> programList;
	private float width;
	/**
	 * Number of slots the list reports, however many recordings programList holds.
	 */
	private int maxPrograms;
	private String currentDateInGMT;
	private String timeTextFormat;
	
	/**
	 * objects is both handed to the superclass and kept as programList, so getItem and getView
	 * read the same data.
	 */
	public RecordingsListAdapter(Activity activity, int textViewResourceId,
			Vector<ProgramData> objects,
			String currDateInGMT,
			String timeTextFormat,
			int maxPrograms) {
		super(activity.getApplicationContext(), textViewResourceId, objects);
		this.programList = objects;
		this.baseActivity = activity;
		width = baseActivity.getResources().getDimension(
				R.dimen.dvr_program_grid_width);
		height = baseActivity.getResources().getDimension(
				R.dimen.dvr_program_grid_height);
		totalWidth = baseActivity.getResources().getDimension(
				R.dimen.dvr_program_grid_width);
		currentDateInGMT = currDateInGMT;
		this.timeTextFormat = timeTextFormat;
		this.maxPrograms = maxPrograms;
	}
	
	@Override
	public long getItemWidth(int position) {
		return (long) totalWidth;
	}
	
	/**
	 * For example, 3 recordings with maxPrograms 10 give 10 positions, 7 of them blank.
	 */
	@Override
	public int getCount() {
		return maxPrograms;
	}
	
	/**
	 * Blank slots past the loaded recordings return null.
	 */
	@Override
	public ProgramData getItem(int position) {
		return position < programList.size()
				? super.getItem(position) : null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			ViewHolder viewHolder;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) baseActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.record_item_layout, null, false);

				LinearLayout timeLayout = (LinearLayout) v
						.findViewById(R.id.record_layout);
				viewHolder = new ViewHolder();
				viewHolder.prgView = v.findViewById(R.id.record_layout);
				viewHolder.programName = (TextView) timeLayout
						.findViewById(R.id.programName);
				viewHolder.programDateTime = (TextView) timeLayout
						.findViewById(R.id.dateTime);
				viewHolder.programDesc = (TextView) timeLayout
						.findViewById(R.id.desc);
				viewHolder.background = (ImageView) viewHolder.prgView
						.findViewById(R.id.background);
				viewHolder.pastBackground = (ImageView) viewHolder.prgView
						.findViewById(R.id.background_past_show);
				viewHolder.focusBackground = (ImageView) viewHolder.prgView
						.findViewById(R.id.background_focus);
				viewHolder.playIcon = (ImageView) viewHolder.prgView
						.findViewById(R.id.playIcon);
				// The size is set only at inflation because every card has the same width and
				// height.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width,
						(int) height);
				viewHolder.prgView.setLayoutParams(params);
				CustomFont.setHelveticaNormal(viewHolder.programName);
				v.setTag(viewHolder);

				v.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							ViewHolder viewHolder = (ViewHolder) v.getTag();
							viewHolder.focusBackground
									.setVisibility(View.VISIBLE);
						} else {
							ViewHolder viewHolder = (ViewHolder) v.getTag();
							viewHolder.focusBackground
									.setVisibility(View.INVISIBLE);
						}
					}
				});

			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			// Cleared before binding so a recycled card doesn't keep another card's highlight.
			viewHolder.background.setVisibility(View.INVISIBLE);
			if (position < programList.size()) {
				v.setVisibility(View.VISIBLE);
				ProgramData data = programList.get(position);
				if (data != null) {
					viewHolder.programName
							.setText(Html.fromHtml(data.programName));
					String timeText = "";
					try {
						// The date part comes from the start epoch, which is the end minus the
						// duration. The times come from the programme's own date and time, shifted
						// by the EPG offset from GMT, and the end time adds the duration in
						// seconds to that calendar. Any failure leaves the text built up to that
						// point.
						long programStartTimeInEpoch = data.getEndTimeEpoch()
								- data.getDuration();
						timeText += (DateUtils
								.convertToDVRDateFormat(programStartTimeInEpoch) + ", ");
						Calendar cal = DateUtils.convertToLocalCal(data
								.getProgramDate()
								+ " "
								+ data.getProgramTime(),
								DateUtils.epgOffsetFromGMTInMin);
						timeText += DateUtils
								.convertToCustomTime(cal);
						cal.add(Calendar.SECOND, (int) data
								.getDuration());
						timeText += " - "
								+ DateUtils
										.convertToCustomTime(cal);
					} catch (Exception e) {
						e.printStackTrace();
					}
					viewHolder.programDateTime.setText(timeText);
					viewHolder.programDesc.setText(DateUtils
							.getSecondsInDVRFormat(data.getDuration()));
					long duration = data.getDuration();
					// A card is shaded as past once its end epoch is before the current server
					// time in seconds.
					if (data.endTimeEpoch < (DateUtils
							.currentServerTimeInMillis() / 1000)) {
						viewHolder.pastBackground.setVisibility(View.VISIBLE);
					} else {
						viewHolder.pastBackground.setVisibility(View.INVISIBLE);
					}
					
					long endTimeEpoch = data.getEndTimeEpoch();
					long startTimeEpoch = endTimeEpoch - duration;
					long currentTimeEpoch = (DateUtils
							.currentServerTimeInMillis() / 1000);
					// The card counts as current while now lies within start..end inclusive, with
					// the start derived as the end minus the duration.
					if (startTimeEpoch <= currentTimeEpoch
							&& currentTimeEpoch <= endTimeEpoch) {
						viewHolder.prgView
								.setBackgroundResource(R.drawable.epg_program_item_background_current);
					} else {
						viewHolder.prgView
								.setBackgroundResource(R.drawable.epg_program_item_background);
					}
					
				}
				
				// Highlights the card whose event ID matches the globally selected event; a
				// failure is logged with the programme name.
				SelectedDataHolder.HighlightedEvent sel = SelectedDataHolder.getInstance()
						.getHighlightedEvent();
				String eventId = data.getEventId();
				if (data != null && sel != null) {
					try {
						if (eventId.equals(sel.highlightedEventId)) {
							viewHolder.background.setVisibility(View.VISIBLE);
							boolean play = sel.play;
						}
					} catch (Exception e) {
						Logger.log("Exc while updating event is "
								+ data.getProgramName() + "/" + e.getMessage());
					}
					
				}
				
			} else if (position < maxPrograms) {
				// Blank slots keep their space but are hidden; positions from maxPrograms onward
				// are returned without rebinding.
				v.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	/**
	 * Adds inc days to a dd-MM-yyyy date, letting Calendar roll over months and years; it returns
	 * null when the date doesn't parse.
	 */
	private String incrementDate(String date, int inc) {
		String incDate = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		try {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(sdf.parse(date));
			dateCal.add(Calendar.DAY_OF_MONTH, inc);
			incDate = sdf.format(dateCal.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return incDate;
	}
}
