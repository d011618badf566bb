/*
 * Shows a grid of sections described by an EncappItemGrid, with each cell's icon and title looked
 * up through EncappConfig, and opens the section that is tapped. The grid item comes from the
 * saved-state bundle when there is one, otherwise from the fragment arguments that
 * setupBundleForLaunch fills, and onSaveInstanceState writes it back. onCreateView reloads it,
 * keeps the inflater for the adapter's cells, and attaches an adapter built from the item, with
 * this fragment as the click listener. onItemClick resolves the tapped position to its EncappItem,
 * sends an analytics event, then acts by item type and mode.
 */
package com.caldalia.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItem;
import com.caldalia.encappsulate.EncappItemGrid;
import com.caldalia.encappsulate.EncappItemLocalWeb;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.RSSViewer;
import com.caldalia.republikofmancunia.ui.SmartWebViewer;

public class GridFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private static final String BUNDLE_FRAGMENT_ENCAPPITEMGRID = "com.caldalia.fragment.gridfragment.encappitemgrid";
	/**
	 * Kept from onCreateView so that GridAdapter.getView can inflate cells; it is null until the
	 * first onCreateView.
	 */
	private LayoutInflater mInflater;
	private EncappItemGrid mItem = null;
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getSavedState(icicle);		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// Reloads mItem from the same bundle or arguments before the adapter reads it, replacing
		// the value set in onCreate.
		getSavedState(savedInstanceState);
		mInflater = inflater;
		
        // The casts below need grid_layout's root view to be a GridView; any other root throws
        // ClassCastException.
        View v = inflater.inflate(R.layout.grid_layout, container, false);
        ((GridView)v).setAdapter(new GridAdapter(getSherlockActivity(), mItem));
        ((GridView)v).setOnItemClickListener(this);
        return v;
    }
	
	/**
	 * A saved Bundle takes precedence over the launch arguments; if it lacks the key,
	 * getParcelable returns null and mItem becomes null.
	 */
	private void getSavedState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mItem = savedInstanceState
					.getParcelable(BUNDLE_FRAGMENT_ENCAPPITEMGRID);
		} else {
			mItem = new EncappItemGrid(getArguments());
		}		
	}
	@Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable( BUNDLE_FRAGMENT_ENCAPPITEMGRID, mItem);
    }

	/**
	 * Helper to setup an arguments bundle for launching the fragment
	 * @param argBundle existing bundle of args
	 * @param encappItem encapItem launch args to add to bundle
	 */
    public static void setupBundleForLaunch(Bundle argBundle, EncappItemGrid encappItem) {
        // Once this bundle is set as the fragment's arguments, getSavedState rebuilds the grid
        // from it with new EncappItemGrid(getArguments()).
        argBundle.putAll(encappItem.getBundle());
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// The adapter filled icons[position] from the same getGridItem(position), so the cell that
		// was tapped and the item that opens always match.
		EncappItem sItem = EncappConfig.getItem(mItem.getGridItem(position));
        EasyTracker.getTracker().sendEvent("section", "open", sItem.getSectionId(), 0L);

		// Only types 8 and 1 open anything. Other types only send the analytics event.
		switch(sItem.getType()) {
		case EncappItem.ITEM_TYPE_LOCAL_WEB:
			EncappItemLocalWeb wItem = (EncappItemLocalWeb)sItem;
			switch(wItem.getMode()) {

			// Both in-app modes open SmartWebViewer; any other mode matches no case and opens
			// nothing.
			case EncappItemLocalWeb.MODE_SHOW_IN_APP:
			case EncappItemLocalWeb.MODE_SHOW_IN_SMARTVIEWER:
				SmartWebViewer.start(getActivity(), wItem, wItem.getLocalUrl());
				break;
			case EncappItemLocalWeb.MODE_LAUNCH_URL:
				// ACTION_VIEW with the parsed URL leaves the choice of app to the system.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(wItem.getLocalUrl()));

				try {
					startActivity(i);
		    	} catch (AndroidRuntimeException e) {
		    		// The caught exception is replaced by a new one carrying a fixed message.
		    		throw new AndroidRuntimeException ("Failed to start activity com.caldalia.fragment.onItemClick");
		    	}
				break;
			}
			break;
		case EncappItem.ITEM_TYPE_FEED:
			RSSViewer.start(getSherlockActivity(), (EncappItemRSS) sItem);
			break;

		}

	}

	/**
	 * Serves prebuilt icon and label arrays; getItem and getItemId return placeholders because
	 * click handling works from the position alone.
	 */
	private class GridAdapter extends BaseAdapter {
		int[] icons;		// contains reference to smaller images for each item
		String[] labels;	// contains labels for each item
		
		/**
		 * Builds the icon and label arrays from the grid's items.
		 * @param context
		 * @param encappItem
		 */
		public GridAdapter(Context context, EncappItemGrid encappItem) {
			// For a grid of 3 entries both arrays get length 3 and slot i holds entry i's icon and
			// title; an empty grid gives getCount 0.
			int len = encappItem.getGridSize();
			
			icons = new int[len];
			labels = new String[len];
			for(int i = 0; i < len; i++) {
				EncappItem sItem = EncappConfig.getItem(encappItem.getGridItem(i));
				icons[i] = sItem.getIcon();
				labels[i] = sItem.getTitle();
			}
		}
		public int getCount() {
			return icons.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// create or reuse a grid item view for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
	    {
			ViewHolder holder;
			// A null convertView means no recycled cell is available, so a new one is inflated and
			// its holder is stored as the tag for later reuse.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.grid_item, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView)convertView.findViewById(R.id.tvLabel);
				holder.imageView = (ImageView)convertView.findViewById(R.id.ivImage); 
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}


			holder.imageView.setImageResource(icons[position]);
			holder.textView.setText(labels[position]);
           
            return convertView;
	    }

		
	}
	
	/**
	 * Caches the two child views so that findViewById runs once per inflated cell rather than on
	 * every bind.
	 */
	private class ViewHolder {
		TextView textView;
		ImageView imageView;
	}
}
