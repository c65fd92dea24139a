/*
 * Base adapter for HorizontalListView: an ArrayAdapter over a Vector that adds getItemWidth, which
 * returns 0 here.
 */
package com.evnetia.android.bollywicket.view.horizontallist;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Vector;

public class HorizontalAdapter<T> extends ArrayAdapter<T> {
	
	public HorizontalAdapter(Context context, int textViewResourceId,
			Vector<T> objects) {
		super(context, textViewResourceId, objects);
	}

	public long getItemWidth(int index){
		return 0;
	}
}
