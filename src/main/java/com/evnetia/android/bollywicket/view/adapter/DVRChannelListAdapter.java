/*
 * Supplies the rows of the DVR grid. Each row has a channel cell (a rotated number, a logo and a
 * favorite star) beside a horizontal list of programmes fed by a RecordingsListAdapter. Each row's
 * data is one BulkEPGProgramData, which gives the ChannelData and its programmes. The caller's
 * scroll and item-click listeners are attached to every row's horizontal list. Favorites come from
 * a FavoritesManager the adapter builds itself, and toggles reuse a tag vector holding the flag
 * and the ChannelData.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.BulkEPGProgramData;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.view.DVRActivity;
import com.evnetia.android.bollywicket.view.horizontallist.Dynamics;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;
import com.evnetia.android.bollywicket.view.util.LogoUtils;

import java.util.Vector;

public class DVRChannelListAdapter  extends ArrayAdapter<BulkEPGProgramData> {

	private Vector<BulkEPGProgramData> channelList;
	private Activity baseActivity;
	private LogoUtils logoUtils;
	private FavoritesManager favoritesManager;
	private HorizontalListView.OnScrollListener horizontalListScrollListener;
	private AdapterView.OnItemClickListener horizontalListItemClickListener;
	/**
	 * Passed to each row's RecordingsListAdapter.
	 */
	private int maxPrograms;
	private Vector<FavoritesManager.FavoriteItem> favoriteItems;
	private float width;
	private float height;
	
	public DVRChannelListAdapter(Activity baseActivity, int textViewResourceId,
			Vector<BulkEPGProgramData> objects,  HorizontalListView.OnScrollListener horizontalListScrollListener,
			AdapterView.OnItemClickListener horizontalListItemClickListener, int maxProrams) {
		super(baseActivity.getApplicationContext(), textViewResourceId, objects);
		channelList = objects;
		this.baseActivity = baseActivity;
		// The adapter owns its own FavoritesManager over the app files directory, and
		// favoriteItems is loaded from it only here.
		this.favoritesManager =  new FavoritesManager(baseActivity.getApplicationContext().getFilesDir().getAbsolutePath()); 
		this.favoriteItems = favoritesManager.getFavorites();
		this.horizontalListScrollListener = horizontalListScrollListener;
		this.horizontalListItemClickListener = horizontalListItemClickListener;
		this.maxPrograms = maxProrams;
		this.logoUtils = new LogoUtils();
		width = baseActivity.getResources().getDimension(R.dimen.dvr_channel_grid_width);
		height = baseActivity.getResources().getDimension(R.dimen.dvr_channel_grid_height);
	}
			
    @Override
    public int getCount() { 
        // A null list shows no rows.
        return  channelList != null ? channelList.size() : 0;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
		View v = convertView;
		
		try {
			ViewHolder viewHolder = null;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dvr_channel_layout, parent, false);
				View chView = v.findViewById(R.id.channelView);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width,
						(int)height);
				chView.setLayoutParams(params);
				viewHolder = new ViewHolder();
				viewHolder.channelNumber = (TextView) v.findViewById(R.id.channelNumber);
				viewHolder.callLetters = (TextView) v.findViewById(R.id.callLetter);
				viewHolder.channelLogo = (ImageView ) v.findViewById(R.id.channelIcon);
				viewHolder.favIcon = (ImageView) v.findViewById(R.id.favIcon);
				viewHolder.listView = (HorizontalListView) v.findViewById(R.id.programListView);
				// The rotate animation is loaded and attached only when a row is newly inflated;
				// recycled rows keep theirs.
				RotateAnimation rotate = (RotateAnimation)AnimationUtils.loadAnimation(baseActivity,R.anim.text_rotate);
				viewHolder.channelNumber.setAnimation(rotate);
				CustomFont.setHelveticaNormal(viewHolder.channelNumber);
				v.setTag(viewHolder);
				viewHolder.favIcon.setNextFocusRightId(R.id.prg_item_layout);
			} else {
				viewHolder = (ViewHolder)v.getTag(); 
			}
			
			// If the entry has no ChannelData, binding is skipped and a recycled row keeps its
			// previous content.
			ChannelData data = channelList.get(position).getChannelData();
			
			if (data != null) {
				// Index 0 holds the Boolean favorite flag and index 1 holds the ChannelData, read
				// by favClickListener. The star is reset, then set if any saved favorite's
				// programServiceId matches this channel id.
				Vector<Object> tagData = new Vector<Object>();
				tagData.add(false);
				tagData.add(data);
				viewHolder.favIcon.setTag(tagData); 
				viewHolder.favIcon.setImageResource(R.drawable.favorite_normal);
				if (favoriteItems != null) {
					for (int i = 0; i < favoriteItems.size(); i++) {
						if (data.getChannelId().equals(favoriteItems.get(i).programServiceId)) {
								tagData.setElementAt(true, 0);
								viewHolder.favIcon.setImageResource(R.drawable.favorite_selected);
								break;
						} 
					}
				}
				viewHolder.favIcon.setOnClickListener(favClickListener);
				viewHolder.favIcon.setOnFocusChangeListener(focusChangeListener);
				// A new programme adapter and a new SimpleDynamics are set on every bind, so a
				// recycled row's list shows this channel's programmes.
				RecordingsListAdapter adapter = new RecordingsListAdapter(baseActivity, R.layout.record_item_layout, channelList.get(position).getPrograms(), null , null , maxPrograms);
				viewHolder.listView.setAdapter(adapter);
				viewHolder.listView.setDynamics(new SimpleDynamics(.8f, 1.0f));
				viewHolder.listView.setOnScrollListener(horizontalListScrollListener);
				viewHolder.listView.setOnItemClickListener(horizontalListItemClickListener);
				// The list's left offset is taken from the activity, so each bound row starts at
				// the activity's current offset.
				if (baseActivity instanceof DVRActivity) {
					viewHolder.listView.setListLeft(((DVRActivity)baseActivity).getListLeft());
				}
		        viewHolder.position = position ;
		        viewHolder.channelNumber.setText(data.getChannelId());
		        logoUtils.setChannelLogoImage(viewHolder.channelLogo, data, baseActivity.getApplicationContext());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        
		return v;
	}
	

	/**
	 * Scroll physics for the horizontal lists. Each update adds getDistanceToLimit() times the
	 * snap factor to the velocity, moves the position by velocity·dt/1000, then scales velocity by
	 * friction. With 0.8 friction, a zero distance, velocity 1000 and dt 16, the position moves 16
	 * and velocity falls to 800.
	 */
	class SimpleDynamics extends Dynamics
	{
	    private float mFrictionFactor;
	    private float mSnapToFactor;
	 
	    public SimpleDynamics(float frictionFactor, float snapToFactor)
	    {
	        mFrictionFactor = frictionFactor;
	        mSnapToFactor = snapToFactor;
	    }
	 
	    @Override
	    protected void onUpdate(int dt)
	    {
	        mVelocity += getDistanceToLimit() * mSnapToFactor;
	        mPosition += (mVelocity * dt) / 1000;
	        mVelocity *= mFrictionFactor;
	    }
	}
	
	
	public class ViewHolder {
		public TextView channelNumber;
		public TextView callLetters;
		public ImageView channelLogo;
		public HorizontalListView listView;
		public ImageView favIcon;
		public int position;
	}
	
	/**
	 * Marks the focused star by swapping the border of its parent, which must be a LinearLayout;
	 * other failures are caught and printed.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			try {
				LinearLayout item = (LinearLayout)v.getParent();
				if(hasFocus)
					item.setBackgroundResource(R.drawable.epg_cell_border_selected);
				else 
					item.setBackgroundResource(R.drawable.epg_channel_cell_border);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private View.OnClickListener favClickListener = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			Vector<Object> tagData = (Vector<Object>) v.getTag();
			boolean fav = (Boolean) tagData.elementAt(0);
			if (fav) {
				tagData.setElementAt(false, 0);
				((ImageView) v).setImageResource(R.drawable.favorite_normal);
				ChannelData channelInfo = (ChannelData) tagData.elementAt(1);
				favoritesManager.removeFavorite(channelInfo.getChannelId());
				// This adapter has no favorites-only mode, so removing an entry leaves the row
				// count unchanged and no redraw is requested.
				if (favoriteItems != null) {
					for (int i = 0; i < favoriteItems.size(); i++) {
						if (channelInfo.getChannelId().equals(favoriteItems.get(i).programServiceId)) {
							favoriteItems.remove(i);
							break;
						}							
					}
				}
			} else {
				// Favoriting builds a FavoriteItem from the tagged channel, with the id as both
				// programServiceId and sourceId and an empty callLetter and regionCode, then
				// stores it in the manager and the local vector.
				tagData.setElementAt(true, 0);
				((ImageView)v).setImageResource(R.drawable.favorite_selected);
				ChannelData channelInfo = (ChannelData) tagData.elementAt(1);
				FavoritesManager.FavoriteItem item = favoritesManager.new FavoriteItem();
				item.programServiceId = channelInfo.getChannelId();
				item.sourceId = channelInfo.getChannelId();
				item.sourceName = channelInfo.getChannelName(); 
				item.callLetter = "";
				item.regionCode = "";
				item.logoPath = channelInfo.getRelativeLogoPath(); 
		        item.genre = channelInfo.getGenre();
	            int[] chNumArr = null;
	            String channelNumStr = null;  
	            if (chNumArr != null && chNumArr.length > 0)
	            {   
	              channelNumStr = Integer.toString(chNumArr[0]);
	              for (int index =1; index < chNumArr.length; index++)
	                 channelNumStr =  channelNumStr.concat(" ").concat(Integer.toString(chNumArr[index]));
	            }   
	            item.chanelNumbers = channelNumStr;  
				favoritesManager.addFavorite(item);
				favoriteItems.add(item);
			}
		}
	};

}
