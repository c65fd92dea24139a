/*
 * Supplies one channel's row of programme cells for a horizontal EPG grid, sizing each cell by how
 * much of its airtime falls between initCal and endCal. setEvents must run before the row is
 * shown. It merges one date's events into programList, which it frames with a leading and a
 * trailing placeholder event, and keeps programBoundList in step with the index range that each
 * date occupies. getItemWidth turns a clipped duration into pixels at width pixels per half hour.
 * getView uses that width to size a recycled cell and to pick its past, current, focus and
 * highlight backgrounds.
 */
package com.evnetia.android.bollywicket.view.adapter;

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
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.view.BulkEPG;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalAdapter;
import com.evnetia.sdk.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

public class ProgramListAdapter extends HorizontalAdapter<ProgramData> {

	/**
	 * Caches the child views of one inflated cell and is stored as the view's tag, so getView can
	 * rebind a recycled view without repeating findViewById.
	 */
	public class ViewHolder {
		public View prgView;
		public TextView programName;
		public ImageView background;
		public ImageView focusBackground;
		public ImageView pastBackground;
		public ImageView playIcon, recStatus;
	}

	/**
	 * Inclusive range of programList indexes that holds the events of one date, kept as a
	 * dd-MM-yyyy string; for example, a first day of 10 events spans 1..10 because index 0 is the
	 * leading placeholder.
	 */
	public class ListBounds {
		public int startIndex;
		public int endIndex;
		public String date;
	}

	private BulkEPG baseActivity;
	/**
	 * Parses a programme's date and time joined by one space; setEvents and getItemWidth both use
	 * it to compare events against initCal and endCal.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	/**
	 * Events in display order: index 0 is initDummyEvent, the last index is lastDummyEvent, and
	 * the real events lie between them. It stays null until setEvents first runs.
	 */
	private Vector<ProgramData> programList;
	/**
	 * One entry per loaded date, in the same order as the dates appear in programList.
	 */
	private Vector<ListBounds> programBoundList;
	private float height;
	private View.OnTouchListener playOnTouchListener;

	/**
	 * Start and end of the visible time window; cell widths and placeholder durations are measured
	 * against these two.
	 */
	private Calendar initCal;
	private Calendar endCal;
	/**
	 * Placeholders that pad the row from initCal to the first real event and from the last real
	 * event to endCal; setEvents recomputes their durations on every call.
	 */
	private ProgramData initDummyEvent;
	private ProgramData lastDummyEvent;
	private String loadingText;
	private String channelId;

	/**
	 * Marks placeholder event IDs so that getView can tell them apart from real events when it
	 * shades past shows.
	 */
	private static final String ID_PREFIX_LOAD_DUMMY_EVENT = "loading_";
	private Random eventIdGen = new Random();;

	public String getChannelId() {
		return channelId;

	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * Passes null items to the superclass because this adapter keeps its own programList; width is
	 * the pixel width of one half-hour slot, which getItemWidth scales by.
	 */
	public ProgramListAdapter(BulkEPG baseActivity, int textViewResourceId,
			Calendar initDt, Calendar lastDt,
			View.OnTouchListener playOnTouchListener) {
		super(baseActivity.getApplicationContext(), textViewResourceId, null);
		this.baseActivity = baseActivity;
		width = baseActivity.getResources().getDimension(
				R.dimen.epg_program_halfhr_grid_width);
		height = baseActivity.getResources().getDimension(
				R.dimen.epg_program_halfhr_grid_height);
		initCal = initDt;
		endCal = lastDt;
		this.playOnTouchListener = playOnTouchListener;
		loadingText = baseActivity.getResources().getString(
				R.string.epg_program_loading);
	}

	/**
	 * Expects objects to be non-empty and to hold the events of a single date, which is read from
	 * its first element. A call while programList is null or empty builds the row from scratch.
	 * Later calls prepend, append or replace that date's range. After any merge, the placeholder
	 * durations are reset so they fill the gaps between the window edges and the real events.
	 */
	public void setEvents(Vector<ProgramData> objects) throws ParseException {
		// The first and last entries of programList are dummy placeholder events
		if (programList != null && programList.size() > 0 && objects != null
				&& objects.size() > 0) {
			// Only the day is compared here; index 1 and size()-2 are the first and last real
			// events.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			String oldFirstDate = programList.elementAt(1).getProgramDate();
			String oldLastDate = programList.elementAt(programList.size() - 2)
					.getProgramDate();
			String newFirstDate = objects.elementAt(0).getProgramDate();

			Calendar oldCalFirst = Calendar.getInstance();
			oldCalFirst.setTime(dateFormat.parse(oldFirstDate));

			Calendar oldCalLast = Calendar.getInstance();
			oldCalLast.setTime(dateFormat.parse(oldLastDate));

			Calendar newCal = Calendar.getInstance();
			newCal.setTime(dateFormat.parse(newFirstDate));

			// Dates earlier than everything loaded go right after the leading placeholder, later
			// dates go right before the trailing one, and any other date replaces its own range.
			if (newCal.before(oldCalFirst)) {
				// Add at the start
				ListBounds bounds = new ListBounds();
				bounds.date = newFirstDate;
				// For example, inserting 4 events ahead of a day that spans 1..10 gives the new
				// day 1..4 and shifts the old day to 5..14.
				bounds.startIndex = 1;
				bounds.endIndex = bounds.startIndex + objects.size() - 1;
				int offset = objects.size();

				// Update bounds for the following lists
				for (int i = 0; i < programBoundList.size(); i++) {
					ListBounds bnds = programBoundList.elementAt(i);
					bnds.startIndex += offset;
					bnds.endIndex += offset;
				}
				programList.addAll(1, objects);
				programBoundList.add(0, bounds);

			} else if (newCal.after(oldCalLast)) {
				// Add at the end
				ListBounds bounds = new ListBounds();
				bounds.date = newFirstDate;
				// size()-1 is the trailing placeholder's index, so the new events take that slot
				// and push the placeholder to the end.
				bounds.startIndex = programList.size() - 1;
				bounds.endIndex = bounds.startIndex + objects.size() - 1;
				programList.addAll(programList.size() - 1, objects);
				programBoundList.add(bounds);

			} else {
				// Remove any old data for this date
				boolean found = false;
				int offset = 0;
				for (int i = 0; i < programBoundList.size(); i++) {
					ListBounds bnds = programBoundList.elementAt(i);
					if (!found) {
						if (bnds.date.equals(newFirstDate)) {
							// Date found
							offset += objects.size()
									- (bnds.endIndex - bnds.startIndex + 1);

							// remove all existing contents
							for (int idx = bnds.startIndex; idx <= bnds.endIndex; idx++) {
								// Removes at startIndex each time because the following elements
								// shift left after every removal; idx only counts through the old
								// range's length.
								programList.remove(bnds.startIndex);
							}

							programList.addAll(bnds.startIndex, objects);
							bnds.endIndex += offset;
							found = true;
						}
					} else {
						// Ranges after the replaced date shift by the change in size; ranges
						// before it are untouched.
						bnds.startIndex += offset;
						bnds.endIndex += offset;
					}
				}
			}
		} else {
			// The placeholders are created anew so their IDs, and the leading one's date and time,
			// follow the current initCal.
			programList = new Vector<ProgramData>();
			programList.addAll(objects);
			initDummyEvents();
			programList.add(0, initDummyEvent);
			programList.add(lastDummyEvent);

			programBoundList = new Vector<ListBounds>();
			ListBounds bounds = new ListBounds();
			bounds.date = objects.elementAt(0).getProgramDate();
			bounds.startIndex = 1;
			bounds.endIndex = bounds.startIndex + objects.size() - 1;
			programBoundList.add(bounds);
		}

		// The leading placeholder spans from initCal to the first real event's start, and the
		// trailing one from the last real event's end to endCal.
		String firstDate = programList.elementAt(1).getProgramDate() + " "
				+ programList.elementAt(1).getProgramTime();
		String lastDate = programList.elementAt(programList.size() - 2)
				.getProgramDate()
				+ " "
				+ programList.elementAt(programList.size() - 2).getProgramTime();
		Calendar firstCal = Calendar.getInstance();
		firstCal.setTime(sdf.parse(firstDate));
		Calendar lastCal = Calendar.getInstance();
		lastCal.setTime(sdf.parse(lastDate));
		lastCal.add(Calendar.SECOND,
				(int) (programList.elementAt(programList.size() - 2)
						.getDuration()));
		// For example, initCal at 06:00 and a first event at 06:30 give a leading placeholder of
		// 1800 seconds.
		int initDummyDuration = (int) ((firstCal.getTimeInMillis() - initCal
				.getTimeInMillis()) / 1000);
		initDummyEvent.setDuration(initDummyDuration);
		int lastDummyDuration = (int) ((endCal.getTimeInMillis() - lastCal
				.getTimeInMillis()) / 1000);
		// Clamped because the last event may run past endCal; a last event that ends one hour
		// before endCal gives 3600 seconds.
		if (lastDummyDuration < 0) {
			lastDummyDuration = 0;
		}
		lastDummyEvent.setDuration(lastDummyDuration);
	}

	/**
	 * Logs each date range with the current list size, in the form date/start/end/size.
	 */
	private void printPrgBnds() {
		for (int i = 0; i < programBoundList.size(); i++) {
			ListBounds bds = programBoundList.elementAt(i);
			Logger.log_info("Date " + bds.date + "/" + bds.startIndex + "/"
					+ bds.endIndex + "/" + programList.size());
		}

	}

	/**
	 * Gives each placeholder the prefix plus a random number below 1000. Only the leading
	 * placeholder gets a date and time, both taken from initCal, and the trailing one shows the
	 * loading text.
	 */
	private void initDummyEvents() {
		initDummyEvent = new ProgramData();
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		initDummyEvent.setEventId(ID_PREFIX_LOAD_DUMMY_EVENT
				+ eventIdGen.nextInt(1000));
		initDummyEvent.setProgramDate(dateFormat.format(initCal.getTime()));
		initDummyEvent.setProgramTime(timeFormat.format(initCal.getTime()));
		initDummyEvent.setDuration(0);
		initDummyEvent.setProgramDesc(baseActivity.getResources().getString(
				R.string.bulk_epg_msg_info_unavailable));
		initDummyEvent.setProgramName(baseActivity.getResources().getString(
				R.string.bulk_epg_msg_info_unavailable));

		lastDummyEvent = new ProgramData();
		lastDummyEvent.setEventId(ID_PREFIX_LOAD_DUMMY_EVENT
				+ eventIdGen.nextInt(1000));
		lastDummyEvent.setDuration(0);
		lastDummyEvent.setProgramDesc(baseActivity.getResources().getString(
				R.string.epg_program_loading));
		lastDummyEvent.setProgramName(baseActivity.getResources().getString(
				R.string.epg_program_loading));
	}

	@Override
	public ProgramData getItem(int position) {
		ProgramData item = null;
		// Positions past the end return null instead of throwing.
		if (position < programList.size()) {
			item = programList.get(position);
		}
		return item;
	}

	/**
	 * Pixel width of one half-hour slot, set in the constructor.
	 */
	private float width;

	/**
	 * Returns the duration, clipped to the window and scaled at width pixels per 1800 seconds; a
	 * 150-pixel slot and a 2700-second show give 225 pixels. Positions past the end and durations
	 * of zero or less give 0.
	 */
	@Override
	public long getItemWidth(int position) {
		float widthM = 0;
		if (position < programList.size()) {
			ProgramData data = programList.get(position);
			if (data != null) {
				float duration = data.getDuration();
				if (duration > 0) {
					String airDate = data.getProgramDate();
					String airTime = data.getProgramTime();
					if (airDate != null && airTime != null) {
						// Clip the duration to the visible time window
						try {
							Calendar airCalStart = Calendar.getInstance();
							// A parse failure is printed and not rethrown.
							try {
								airCalStart.setTime(sdf.parse(airDate + " "
										+ airTime));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							Calendar airCalEnd = Calendar.getInstance();
							try {
								airCalEnd.setTime(sdf.parse(airDate + " "
										+ airTime));
								airCalEnd.add(Calendar.SECOND, (int) duration);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							// An event that ended at or before initCal gets 0. One that starts
							// before initCal and ends after it keeps only the part after initCal,
							// so 05:30 to 06:30 against 06:00 gives 1800. Otherwise, an end past
							// endCal keeps only the part before endCal.
							if (airCalStart.before(initCal)
									&& (airCalEnd.equals(initCal) || airCalEnd
											.before(initCal))) {
								duration = 0;
							} else if (airCalStart.before(initCal)
									&& airCalEnd.after(initCal)) {
								duration = (airCalEnd.getTimeInMillis() - initCal
										.getTimeInMillis()) / 1000;
							} else if (airCalEnd.after(endCal)) {
								duration = (endCal.getTimeInMillis() - airCalStart
										.getTimeInMillis()) / 1000;
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// The slot width is rounded first, and then the scaled result is rounded.
					widthM = Math.round(Math.round(width) * duration / 1800);
				}
			}
		}
		return (long) widthM;
	}

	@Override
	public int getCount() {
		// Returns 0 until setEvents has built the row.
		return programList != null ? programList.size() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		try {
			ViewHolder viewHolder;
			// Inflates and wires a cell only when no recycled view is offered. The focus listener
			// reads the holder from the tag to show or hide the focus overlay.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) baseActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.program_item_layout, null, false);

				viewHolder = new ViewHolder();
				viewHolder.prgView = v.findViewById(R.id.prg_item_layout);
				viewHolder.programName = (TextView) viewHolder.prgView
						.findViewById(R.id.programName);
				viewHolder.pastBackground = (ImageView) viewHolder.prgView
						.findViewById(R.id.background_past_show);
				viewHolder.background = (ImageView) viewHolder.prgView
						.findViewById(R.id.background);
				viewHolder.focusBackground = (ImageView) viewHolder.prgView
						.findViewById(R.id.background_focus);
				viewHolder.playIcon = (ImageView) viewHolder.prgView
						.findViewById(R.id.playIcon);
				viewHolder.recStatus = (ImageView) viewHolder.prgView
						.findViewById(R.id.ic_recording_status);
				viewHolder.playIcon.setOnTouchListener(playOnTouchListener);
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

			if (position < programList.size()) {
				ProgramData data = programList.get(position);
				if (data != null) {
					viewHolder.programName
							.setText(Html.fromHtml(data.getProgramName()));
					long duration = data.getDuration();
					// Zero-duration items get zero width, so a recycled view drops its old
					// width.
					if (duration > 0) {
						// Recycled views always get new layout params, so a cell never keeps the
						// width of the event it showed before.
						float widthM = getItemWidth(position);
						LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams((int) widthM,
								(int) height);
						viewHolder.prgView.setLayoutParams(vParams);
					} else {
						viewHolder.prgView.setLayoutParams(new LinearLayout.LayoutParams(0,
								(int) height));
					}
					// Reset on every bind because a recycled view may still show another event's
					// highlight, play icon or recording state.
					viewHolder.background.setVisibility(View.INVISIBLE);
					viewHolder.playIcon.setVisibility(View.INVISIBLE);
					viewHolder.recStatus.setVisibility(View.GONE);

					String eventId = data.getEventId();

					// A cell is shaded as past when its end is before the current server time in
					// seconds; placeholders are excluded by their ID prefix.
					if (data.endTimeEpoch < (DateUtils
							.currentServerTimeInMillis() / 1000)
							&& !eventId.contains(ID_PREFIX_LOAD_DUMMY_EVENT)) {
						viewHolder.pastBackground.setVisibility(View.VISIBLE);
					} else {
						viewHolder.pastBackground.setVisibility(View.INVISIBLE);
					}

					long endTimeEpoch = data.getEndTimeEpoch();
					// The start is derived as the end minus the duration, and a show counts as
					// current while now lies within start..end inclusive.
					long startTimeEpoch = endTimeEpoch - duration;
					long currentTimeEpoch = DateUtils
							.currentServerTimeInMillis() / 1000;
					if (startTimeEpoch <= currentTimeEpoch
							&& currentTimeEpoch <= endTimeEpoch) {
						viewHolder.prgView
								.setBackgroundResource(R.drawable.epg_program_item_background_current);
					} else {
						viewHolder.prgView
								.setBackgroundResource(R.drawable.epg_program_item_background);
					}

					// Highlights the cell whose event ID matches the globally selected event; a
					// failure is logged with the programme name.
					SelectedDataHolder.HighlightedEvent sel = SelectedDataHolder.getInstance()
							.getHighlightedEvent();
					if (data != null && sel != null) {
						try {
							if (eventId.equals(sel.highlightedEventId)) {
								viewHolder.background
										.setVisibility(View.VISIBLE);
								boolean play = sel.play;
							}
						} catch (Exception e) {
							Logger.log("Exc while updating event is "
									+ data.getProgramName() + "/"
									+ e.getMessage());
						}

					}
				}
			} else if (position == programList.size()) {
				// A position one past the list shows the loading text across 24 half-hour slots,
				// that is, twelve hours.
				viewHolder.programName.setText(loadingText);
				LinearLayout.LayoutParams vParams = new LinearLayout.LayoutParams((int) width * 24,
						(int) height);
				viewHolder.prgView.setLayoutParams(vParams);
			}
		} catch (Exception e) {
			// Any failure is printed, and the view is still returned, possibly only partly bound.
			e.printStackTrace();
		}
		return v;
	}

	private void setRecordingState(ImageView schedulingStateIcon, int state) {
	}
}
