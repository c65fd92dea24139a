/*
 * Feeds a spinner with the country names from a supplied vector. The closed spinner and its
 * drop-down rows both inflate register_spinner and show only countryName. The superclass is built
 * without the list, so the overridden count and item methods read countrys directly.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.util.CountryList;

import java.util.Vector;

public class CountryListAdapter extends ArrayAdapter<CountryList.Country>{
    
	private Activity baseActivity;
	private Vector<CountryList.Country> countrys;
	  
	public CountryListAdapter(Activity baseActivity, Context context, int textViewResourceId, Vector<CountryList.Country> countrys) {
	    // No objects are passed to ArrayAdapter, so its internal list stays empty; getCount and
	    // getItem are overridden to use countrys instead.
	    super(context,textViewResourceId);
	    this.baseActivity = baseActivity;
	    this.countrys = countrys;
	}
	

	@Override
	public int getCount() {
		return countrys.size();
	}
	
	@Override
	public CountryList.Country getItem(int position) {
		// Positions past the end yield null rather than throwing. For example, with 5 countries,
		// position 5 returns null.
		return position <countrys.size()? countrys.elementAt(position) : null;
	}
	
	/**
	 * Dropdown rows use the same layout and binding as getView, recycling views through the
	 * ViewHolder in the tag.
	 */
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		View v = convertView;
		
		  ViewHolder viewHolder = null;

		  if (v == null) {
		   LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   v = vi.inflate(R.layout.register_spinner, parent, false);
		   viewHolder = new ViewHolder();
		   viewHolder.countryText = (TextView) v.findViewById(R.id.text_fullname);
		   v.setTag(viewHolder);
		  } else {
		   viewHolder = (ViewHolder)v.getTag(); 
		  }
		  viewHolder.countryText.setText(countrys.elementAt(position).countryName);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
		View v = convertView;
		
		  ViewHolder viewHolder = null;

		  if (v == null) {
		   LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		   v = vi.inflate(R.layout.register_spinner, parent, false);
		   viewHolder = new ViewHolder();
		   viewHolder.countryText = (TextView) v.findViewById(R.id.text_fullname);
		   v.setTag(viewHolder);
		  } else {
		   viewHolder = (ViewHolder)v.getTag(); 
		  }
		  viewHolder.countryText.setText(countrys.elementAt(position).countryName);

		return v;
	}

	public class ViewHolder {
	  public TextView countryText;
	}
	}
