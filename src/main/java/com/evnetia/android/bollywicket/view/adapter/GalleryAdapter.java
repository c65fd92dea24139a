/*
 * Supplies a Gallery of channel names from a list the caller passes in. It reports
 * Integer.MAX_VALUE items and wraps every position with modulo, so the strip scrolls without
 * reaching an end. Each cell is a dimmed TextView; its focus moves sideways to other gallery cells
 * and down to the channels button. The stored current channel is kept for callers only and does
 * not change how cells are drawn.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.util.CustomFont;

import java.util.Vector;

public class GalleryAdapter extends BaseAdapter {

	private ChannelData channelData;
	private Vector<ChannelData> channelList;
	private Context context;
	private LayoutInflater layoutInflater;

	public GalleryAdapter(Context context, Vector<ChannelData> channelList,
			LayoutInflater layoutInflater) {
		this.context = context;
		this.channelList = channelList;
		this.layoutInflater = layoutInflater;
	}

	public void setCurrentChannel(ChannelData channelData) {
		this.channelData = channelData;
	}

	public ChannelData getCurrentChannel() {
		return channelData;
	}

	/**
	 * Makes the count effectively endless; getItem and getView map any position back into the
	 * list. For example, position 12 with 5 channels shows entry 12 % 5 = 2. channelList must be
	 * non-empty, because the modulo uses its size.
	 */
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return channelList.elementAt(position % channelList.size());
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when one is given. The root of gallery_text_view is cast to
		// TextView, and its text color alpha is set to 30 of 255.
		if (convertView == null)
			convertView = layoutInflater.inflate(R.layout.gallery_text_view,
					null);

		((TextView) convertView).setText(channelList.elementAt(position
				% channelList.size()).channelName);
		((TextView) convertView).setTextColor(((TextView) convertView)
				.getTextColors().withAlpha(30));

		// Left and right focus point at the gallery item id and down points at the channels
		// button, which keeps D-pad movement inside the strip.
		convertView.setNextFocusRightId(R.id.text_gallery_item);
		convertView.setNextFocusLeftId(R.id.text_gallery_item);
		
		convertView.setNextFocusDownId(R.id.button_channels);

		CustomFont.setCalibriRegular((TextView) convertView);
		
		return convertView;
	}
}
