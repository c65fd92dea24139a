/*
 * Supplies the rows of a channel grid, where each row shows a channel number, a logo and a
 * favorite star. The adapter runs in one of two modes. In full mode, positions index channelList.
 * In favorites-only mode, positions index favoriteItems, the vector obtained from
 * FavoritesManager. getView stores the star's state on the icon as a tag vector holding the flag
 * and the ChannelData. favClickListener reads that tag, flips the flag, and updates both
 * FavoritesManager and favoriteItems so later binds and counts agree. setChannelList refetches
 * favoriteItems from the manager along with the new list.
 */
package com.evnetia.android.bollywicket.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evnetia.android.bollywicket.R;
import com.evnetia.android.bollywicket.http.data.ChannelData;
import com.evnetia.android.bollywicket.util.CustomFont;
import com.evnetia.android.bollywicket.view.BulkEPG;
import com.evnetia.android.bollywicket.view.horizontallist.HorizontalListView;
import com.evnetia.android.bollywicket.view.util.LogoUtils;

import java.util.Vector;

public class ChannelListAdapter  extends ArrayAdapter<ChannelData> {

	/**
	 * Backing list for full mode. It is replaced by setChannelList and may be null, which getCount
	 * treats as zero rows.
	 */
	private Vector<ChannelData> channelList;
	private boolean showOnlyFavorites = false;
	/**
	 * Favorites vector returned by favoritesManager.getFavorites(). The click listener edits it
	 * alongside the manager, so star state and the favorites-mode row count follow each toggle.
	 */
	private Vector<FavoritesManager.FavoriteItem> favoriteItems;
	private LogoUtils logoUtils;
	private Activity baseActivity;
	private FavoritesManager favoritesManager;
	/**
	 * Cell size in pixels, read once from dimension resources and applied to the channel cell of
	 * each newly inflated row.
	 */
	private float width;
	private float height;

	public ChannelListAdapter(Activity baseActivity, int textViewResourceId,
			Vector<ChannelData> objects, FavoritesManager favoritesManager) {
		super(baseActivity.getApplicationContext(), textViewResourceId, objects);
		channelList = objects;
		this.baseActivity = baseActivity;
		this.favoritesManager = favoritesManager;
		this.favoriteItems = favoritesManager.getFavorites(); 
		this.logoUtils = new LogoUtils();
		width = baseActivity.getResources().getDimension(R.dimen.epg_channel_grid_width);
		height = baseActivity.getResources().getDimension(R.dimen.epg_channel_grid_height);
	}
	
	/**
	 * Switching mode redraws the list so getCount and getView read from the other source.
	 */
	public void setShowOnlyFavorites(boolean show)
	{
		this.showOnlyFavorites = show;
		this.notifyDataSetChanged();
	}
	
	public boolean getShowOnlyFavorites()
	{
		return showOnlyFavorites;
	}
	
    /**
     * Favorites are refetched too, so stars on the new list reflect what the manager holds now.
     */
    public void setChannelList(Vector<ChannelData> cdata)
    {
    	this.channelList = cdata;
    	this.favoriteItems = this.favoritesManager.getFavorites(); 
    	this.notifyDataSetChanged();
    }
    
    /**
     * Counts whichever source the mode selects, and a null source gives 0. For example, in
     * favorites mode with 3 saved items the list shows 3 rows whatever channelList holds.
     */
    @Override
    public int getCount() {
    	int count = 0;
    	if (!showOnlyFavorites)
    	{ 
    		if (channelList != null)
    			count = channelList.size();
    	}
    	else if (favoriteItems != null) {
    		count = favoriteItems.size();
    	} 
        return count;
    }  

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
		View v = convertView;
		 
		try {
			ViewHolder viewHolder = null;
			// Rows are inflated only when no recycled view is offered. The ViewHolder is cached in
			// the view's tag so that recycled rows skip the findViewById lookups.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.channel_layout, parent, false);
				View chView = v.findViewById(R.id.channelView);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width,
						(int)height);
				chView.setLayoutParams(params);
				viewHolder = new ViewHolder();
				viewHolder.channelNumber = (TextView) v.findViewById(R.id.channelNumber);
				viewHolder.callLetters = (TextView) v.findViewById(R.id.callLetter);
				viewHolder.channelLogo = (ImageView) v.findViewById(R.id.channelIcon);
				viewHolder.favIcon = (ImageView) v.findViewById(R.id.favIcon);
				viewHolder.listView = (HorizontalListView) v.findViewById(R.id.programListView);
				CustomFont.setHelveticaNormal(viewHolder.channelNumber);
				v.setTag(viewHolder);
				// Pressing right from the star moves focus into the row's programme items.
				viewHolder.favIcon.setNextFocusRightId(R.id.prg_item_layout);
			} else {
				viewHolder = (ViewHolder)v.getTag(); 
			}
			
			ChannelData data = null;
			if (showOnlyFavorites)
			{
				// In favorites mode the position indexes favoriteItems, and a ChannelData is built
				// from the stored item. Its name comes from sourceName.
				FavoritesManager.FavoriteItem item = favoriteItems.elementAt(position);
				data = new ChannelData();
				data.setChannelId(item.programServiceId);
				data.setChannelName(item.sourceName);
				data.setRelativeLogoPath(item.logoPath);
				data.setGenre(item.genre);
			} else {
				data = channelList.get(position);
			}
			if (data != null) {
				// Tag layout: index 0 is the Boolean favorite flag and index 1 is the ChannelData;
				// favClickListener reads both by these indexes. A new vector is made on every bind
				// so a recycled icon never keeps another row's state.
				Vector<Object> tagData = new Vector<Object>();
				tagData.add(false);
				tagData.add(data);
				viewHolder.favIcon.setTag(tagData);
				// The star is reset to unselected first because the view may be recycled from a
				// favorite row. A linear scan then sets it if any favorite's programServiceId
				// equals this channel id, stopping at the first match.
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
				viewHolder.position = position;
				viewHolder.channelNumber.setText(data.getChannelId());
				// In BulkEPG, a recycled row may still hold a programme adapter for a different
				// channel. When the ids differ that adapter is detached, so the old channel's
				// programmes are not shown on this row.
				if (baseActivity instanceof BulkEPG) {
					ProgramListAdapter listAdapter = (ProgramListAdapter) viewHolder.listView.getAdapter();
					if (listAdapter != null && (!listAdapter.getChannelId().equals(data.getChannelId()))) { 
						viewHolder.listView.setAdapter((ProgramListAdapter)null);
					} 
				}
				logoUtils.setChannelLogoImage(viewHolder.channelLogo, data, baseActivity.getApplicationContext());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}

	/**
	 * Swaps the border drawable on the icon's parent to mark focus. A parent that is not a
	 * LinearLayout throws ClassCastException, which is caught and printed.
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
			// Unfavoriting removes the id from the manager, then drops the first matching entry
			// from the local vector. In favorites mode the list is redrawn, so the row disappears
			// and later positions shift up by one.
			if (fav) {
				tagData.setElementAt(false, 0);
				((ImageView) v).setImageResource(R.drawable.favorite_normal);
				ChannelData channelInfo = (ChannelData) tagData.elementAt(1);
				favoritesManager.removeFavorite(channelInfo.getChannelId());
				if (favoriteItems != null) {
					for (int i = 0; i < favoriteItems.size(); i++) {
						if (channelInfo.getChannelId().equals(favoriteItems.get(i).programServiceId)) {
							favoriteItems.remove(i);
							break;
						}							
					}
					if (showOnlyFavorites) notifyDataSetChanged();
				}
			} else {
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
	
	/**
	 * Per-row view references plus the bound position, kept in the row view's tag.
	 */
	public class ViewHolder {
		public TextView channelNumber;
		public TextView callLetters;
		public ImageView channelLogo;
		public HorizontalListView listView;
		public ImageView favIcon;
		public int position;
	}
}
