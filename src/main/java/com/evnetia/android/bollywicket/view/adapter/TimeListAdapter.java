/*
 * Binds half-hour time slots from the BulkEPG activity's Vector<BulkEPG.TimeData> into a
 * horizontal strip, one fixed-width cell per slot. getView recycles cells through a ViewHolder and
 * writes each slot's text. It rebuilds the slot's start from the base date string, shifted by the
 * slot's day offset, plus the slot's time text. If current server time falls inside that slot's
 * 30-minute window, the cell is highlighted. getItemWidth reports the same rounded grid width for
 * every position, which the list uses to step past slots without building their views.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.util.DateUtils;
import com.evnetia.android.bollywicket.view.BulkEPG;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class TimeListAdapter extends HorizontalAdapter<BulkEPG.TimeData> {
  private Vector<BulkEPG.TimeData> timeList;
  private BulkEPG baseActivity;
  private float width;
  private float height;
  private float totalWidth;
  private int defaultColor;
  private int selectedColor;
  private String currentDateInGMT;
  private String timeTextFormat;
  


  public TimeListAdapter(BulkEPG activity, int textViewResourceId,
      Vector<BulkEPG.TimeData> objects, String currDateInGMT, String timeTextFormat) {
    super(activity.getApplicationContext(), textViewResourceId, objects);
    timeList = objects;
    baseActivity = activity;
    // Rounded to whole pixels so that the cell's (int) layout width equals the width getItemWidth
    // reports.
    width = Math.round(baseActivity.getResources().getDimension(R.dimen.epg_program_halfhr_grid_width));
    height = baseActivity.getResources().getDimension(R.dimen.epg_program_halfhr_grid_height);
    // Same rounded grid width as above; getItemWidth returns it for every position.
    totalWidth = Math.round(baseActivity.getResources().getDimension(R.dimen.epg_program_halfhr_grid_width)) ;
    currentDateInGMT = currDateInGMT;
    this.timeTextFormat = timeTextFormat;
    selectedColor = baseActivity.getResources().getColor(R.color.epg_program_current_background);
    defaultColor = baseActivity.getResources().getColor(android.R.color.transparent);
  }
  @Override
  public long getItemWidth(int position) {
	  return (long)totalWidth;
  }
  public class ViewHolder {
    public TextView timeText;
    public LinearLayout layout;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    ViewHolder viewHolder;
    try {
		// Only a freshly inflated cell gets its size, font and holder; a recycled cell reuses the
		// holder stored in its tag.
		if (v == null) {
		  LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  v = vi.inflate(R.layout.time_text_layout, null, false);
		  LinearLayout timeLayout = (LinearLayout) v.findViewById(R.id.time_layout);
		  viewHolder = new ViewHolder();
		  viewHolder.timeText = (TextView) timeLayout.findViewById(R.id.timeText);
		  // Text height is half the grid height; the width matches what getItemWidth reports to
		  // the list.
		  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width, (int)height/2);
		  viewHolder.timeText.setLayoutParams(params);
		  CustomFont.setHelveticaNormal(viewHolder.timeText);
		  v.setTag(viewHolder);
		} else {
		  viewHolder = (ViewHolder) v.getTag();
		}	
		
		BulkEPG.TimeData time = timeList.get(position);
		
		if (time != null) {
		  viewHolder.timeText.setText(time.timeText);
		  viewHolder.timeText.setTag(time);
		  // Shifts the base date by the slot's day offset so that slots past midnight get the
		  // following day; this is null if the base date does not parse.
		  String incrementedDate = incrementDate(currentDateInGMT, time.dateOffset);
		  
		  long startTimeEpoch = DateUtils.convertToEpoch(incrementedDate + " " + time.timeText,0,timeTextFormat);
		  // Adds 30 * 60 = 1800 seconds, one slot, in the same seconds unit as currentTimeEpoch
		  // below.
		  long endTimeEpoch = startTimeEpoch + (30 * 60l);
		  long timeInMillis = DateUtils.currentServerTimeInMillis();
		  long currentTimeEpoch = timeInMillis/1000;
		  
		  // Inclusive at both ends: a slot starting at 10:00 covers 10:00:00 through 10:30:00, so
		  // the next slot also matches at exactly 10:30:00.
		  if(startTimeEpoch <= currentTimeEpoch && currentTimeEpoch <= endTimeEpoch) {
			  viewHolder.timeText.setTextColor(baseActivity.getResources().getColor(android.R.color.white));
			  viewHolder.timeText.setBackgroundColor(selectedColor);
		  }
		  else {
			  viewHolder.timeText.setTextColor(baseActivity.getResources().getColor(android.R.color.black));
			  viewHolder.timeText.setBackgroundColor(defaultColor);
		  }
		}

    } catch (Exception e) {
      // Any failure is only printed, and the view is returned as it stands.
      e.printStackTrace();
    }
    return v;

  }
    /**
     * Parses dd-MM-yyyy, adds inc days through Calendar so that month and year roll over, and
     * formats back in the same pattern; returns null if parsing fails.
     */
    private String incrementDate(String date,int inc) {
    	String incDate = null;
    	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    	try {
			Calendar dateCal = Calendar.getInstance();
			dateCal.setTime(sdf.parse(date));
			dateCal.add(Calendar.DATE,inc);
			incDate = sdf.format(dateCal.getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return incDate;
    }

}
