/*
 * Supplies program tiles for a Gallery from a replaceable list, showing each program's name, start
 * and end time, and date. getView fills a recycled or newly inflated tile through a ViewHolder,
 * computes the times through DateUtils and gives each filled tile a fixed size read from
 * resources. The tile whose event id matches the current program gets a distinct background.
 * setProgramList and setCurrentProgram both call notifyDataSetChanged so the gallery redraws.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.ProgramData;
import com.evnetia.android.bollywicket.util.DateUtils;

import java.util.Calendar;
import java.util.Vector;

public class ProgramGalleryAdapter extends BaseAdapter {
	private int height;
	private int width;
	private ProgramData currentProgram;
	private Vector<ProgramData> programList;
	private Context context;
	private LayoutInflater layoutInflater;

	public ProgramGalleryAdapter(Context context,
			Vector<ProgramData> programList, LayoutInflater layoutInflater) {
		this.context = context;
		this.programList = programList;
		this.layoutInflater = layoutInflater;
		// getDimension returns pixels as a float, and the cast drops the fraction, so 120.7
		// becomes 120.
		width = (int) context.getResources().getDimension(
				R.dimen.video_program_grid_width);
		height = (int) context.getResources().getDimension(
				R.dimen.video_program_grid_height);
	}

	public void setProgramList(Vector<ProgramData> programList) {
		this.programList = programList;
		notifyDataSetChanged();
	}

	public void setCurrentProgram(ProgramData program) {
		this.currentProgram = program;
		notifyDataSetChanged();
	}

	public ProgramData getCurrentProgram() {
		return currentProgram;
	}

	public int getCount() {
		return programList.size();
	}

	/**
	 * Returns null for an empty list, which keeps the modulo from dividing by zero.
	 */
	public Object getItem(int position) {
		
		if(programList.size() > 0)
		return programList.elementAt(position % programList.size());
		else
			return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			convertView = layoutInflater.inflate(
					R.layout.gallery_program_item, null);
			holder = new ViewHolder();
			holder.programText = (TextView) convertView
					.findViewById(R.id.programText);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.timeText);
			holder.dateText = (TextView) convertView.findViewById(R.id.dateText);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Colors are set on every call, because a recycled tile arrives carrying its earlier
		// state.
		holder.programText.setTextColor(Color.WHITE);
		holder.timeText.setTextColor(Color.WHITE);
		holder.dateText.setTextColor(Color.WHITE);
		
		// Only positions inside the list are filled; any other position returns the view
		// unchanged.
		if(programList.size() > 0)
		if(position < programList.size())
		{
		ProgramData programData = programList.elementAt(position
				% programList.size());
		holder.programText.setText(Html.fromHtml(programData.getProgramName()));
		
		String dateStr = "", timeStr = "";
		try {
			// Parses the date and time joined by a space, shifted by
			// DateUtils.epgOffsetFromGMTInMin. If any step throws, the error is printed and
			// timeStr and dateStr keep whatever was built so far, possibly empty.
			java.util.Calendar stDate = DateUtils.convertToLocalCal(
                    programData.getProgramDate() + " " + programData.getProgramTime(), DateUtils.epgOffsetFromGMTInMin);
			timeStr += DateUtils.convertToVideoEPGTime(stDate);

			dateStr += DateUtils.convertToVideoEPGTDate(stDate);

			// Adds the duration as seconds, so 5400 puts the end time 90 minutes after the start.
			// The date shown stays the start date, because it was formatted before this step.
			stDate.add(java.util.Calendar.SECOND, (int)programData.getDuration());

			timeStr += " to " + DateUtils.convertToVideoEPGTime(stDate);

		} catch (Exception e) {
			e.printStackTrace();
		}

		holder.timeText.setText(timeStr);
		holder.dateText.setText(dateStr);

		convertView
				.setLayoutParams(new Gallery.LayoutParams(width, height));

		// A null current program or a different event id gets the normal background; a matching
		// event id gets the current-program background.
		if (currentProgram==null || !currentProgram.getEventId().equals(programData.getEventId())) {
			convertView.setBackgroundResource(R.drawable.program_tile_vv_btn_multistate);
		} else {
			convertView.setBackgroundResource(R.drawable.program_tile_vv_btn_current_multistate);
		}
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView programText;
		public TextView timeText;
		public TextView dateText;
	}
}
