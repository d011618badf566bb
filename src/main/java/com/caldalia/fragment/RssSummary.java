/*
 * Shows a summary page for two RSS sections as three article tiles (top, left, right), or an empty
 * view when neither feed has items. Both sections come from an EncappItemRSSSummary that is
 * restored from saved state or built from the arguments, and redraw reads their feeds from
 * MemoryProvider. onResume rebinds the tile views, registers on the Otto bus, and then either
 * requests a database refresh or redraws and posts a draw-complete notice. While the fragment is
 * registered, update events with state 3 or 6 trigger a redraw. Tapping a tile opens its article
 * in ArticleViewer, and tapping a section heading posts a request to select that section's tab.
 */
package com.caldalia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.encappsulate.EncappItemRSSSummary;
import com.caldalia.fonts.LocalFont;
import com.caldalia.image.DeferredImageLoader;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.squareup.otto.Subscribe;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.pretty.time.PrettyTime;

public class RssSummary extends SherlockFragment implements View.OnClickListener 
{
	
	private static final String BUNDLE_FRAGMENT_SUMMARY = "com.caldalia.fragment.rssviewpager.summary";
	/**
	 * Formats each article's pubDate as relative time for the tile's "when" label.
	 */
	private PrettyTime timeFormat = new PrettyTime();

	/**
	 * Only this field is saved; mItem1 and mItem2 are looked up again from it in onCreate.
	 */
	private EncappItemRSSSummary mSummary = null;
	private EncappItemRSS mItem1 = null;
	private EncappItemRSS mItem2 = null;
	
	private View vLeft;
	private View vRight;
	/**
	 * While null, redraw does nothing; bindViews sets it once a layout exists.
	 */
	private View vTop = null;
	private View mEmptyView;
	private View mLayout;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mSummary = savedInstanceState.getParcelable(BUNDLE_FRAGMENT_SUMMARY);
		} else {
			mSummary = new EncappItemRSSSummary(getArguments());
		}
        // Both casts need the two summary sections to resolve to EncappItemRSS items, otherwise
        // ClassCastException.
        mItem1 = (EncappItemRSS)EncappConfig.getItem(mSummary.getSummarySection1());
        mItem2 = (EncappItemRSS)EncappConfig.getItem(mSummary.getSummarySection2());

	}

	
    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.rss_summary, container, false);
        
        bindViews();
        return mLayout;
    }
    
    /**
     * Needs mLayout set first; ids item1, item2 and item3 become the top, left and right tiles.
     */
    private void bindViews() {
    	vTop = mLayout.findViewById(R.id.item1);
    	vLeft = mLayout.findViewById(R.id.item2);
    	vRight = mLayout.findViewById(R.id.item3);
    	mEmptyView = mLayout.findViewById(android.R.id.empty);

    }
    
    @Override
	public void onClick(final View view) 
	{
		// Section headings carry an EncappItemRSS tag and article tiles carry a Holder; a view
		// tagged with anything else would fail the cast.
		if (view.getTag() instanceof EncappItemRSS) {
			ControlRequestEvent.post(ControlRequestEvent.REQUEST_SELECT_TAB, ((EncappItemRSS) view.getTag()).getSectionId());
		} else {
			Holder h = (Holder) view.getTag();
			ArticleViewer.start(getSherlockActivity(), h.eItem, h.feed, h.itemNo);
		}
	}
	
	private boolean nullOrEmpty(final RssFeedExtended feed) {
		return (feed == null || feed.rssItemList == null || feed.rssItemList.size() == 0);
	}
	/**
	 * The top tile shows whichever feed's first item has the later pubDate, the left tile shows
	 * feed1 and the right tile shows feed2. Example: feed1 first pubDate 2000 and feed2 1000 gives
	 * top feed1[0], left feed1[1], right feed2[0]. With equal dates the strict > picks feed2,
	 * giving top feed2[0], left feed1[0], right feed2[1].
	 */
	private void redraw() {
		if (vTop != null) {
			RssFeedExtended feed1 = MemoryProvider.getRssFeed(mItem1.getSectionId());
			RssFeedExtended feed2 = MemoryProvider.getRssFeed(mItem2.getSectionId());
		
			// set appropriate view for no data
			if (nullOrEmpty(feed1) && nullOrEmpty(feed2)) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
	
				// When one feed is empty, the other fills the top tile plus its own side tile at
				// index 1, and the empty feed's tile is hidden by setupArticleView.
				if (nullOrEmpty(feed1)) {
					setupArticleView(mItem2, feed2, vTop, 0);
					setupArticleView(mItem1, feed1, vLeft, 0);
					setupArticleView(mItem2, feed2, vRight, 1);
				} else if (nullOrEmpty(feed2)) {
					setupArticleView(mItem1, feed1, vTop, 0);
					setupArticleView(mItem1, feed1, vLeft, 1);
					setupArticleView(mItem2, feed2, vRight, 0);
				} else {
		
					if (feed1.rssItemList.get(0).pubDate > feed2.rssItemList.get(0).pubDate) {
						setupArticleView(mItem1, feed1, vTop, 0);
						setupArticleView(mItem1, feed1, vLeft, 1);
						setupArticleView(mItem2, feed2, vRight, 0);
					} else {
						setupArticleView(mItem2, feed2, vTop, 0);
						setupArticleView(mItem1, feed1, vLeft, 0);
						setupArticleView(mItem2, feed2, vRight, 1);					}			
				}
			}
		}
	}

	private void setupArticleView(final EncappItemRSS sectionItem, final RssFeedExtended feed, final View view, final int index) {
		
		// INVISIBLE rather than GONE keeps the tile's space, so the three-tile layout keeps its
		// shape.
		if (feed == null) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		
		// Covers both an empty list and a feed with fewer items than the index, for example index
		// 1 of a one-item feed.
		if (index >= feed.rssItemList.size()) {
			view.setVisibility(View.INVISIBLE);
			return;
		}
		
		view.setVisibility(View.VISIBLE);
		RssItemExtended item = feed.rssItemList.get(index);
		// Records the section, feed and index so that onClick can open this exact article in
		// ArticleViewer.
		view.setTag(new Holder(sectionItem, feed, index));
		view.setOnClickListener(this);

		
		TextView section = (TextView) view.findViewById(R.id.summarySection);		
		TextView title = (TextView) view.findViewById(R.id.summaryTitle);
		TextView when = (TextView) view.findViewById(R.id.summaryWhen);
		ImageView image = (ImageView) view.findViewById(R.id.summaryImage);
		View calContainer = view.findViewById(R.id.summaryCalendar);
		View calLock = view.findViewById(R.id.calLock);
		View unreadTag = view.findViewById(R.id.unreadTag);

		
		section.setTypeface(LocalFont.getInstance(getActivity())
				.getTypeface(LocalFont.TYPEFACE_BOLD_CONDENSED));
		title.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(
				LocalFont.TYPEFACE_BOLD_CONDENSED));
		when.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(
				LocalFont.TYPEFACE_LIGHT_ITALIC));

		
		// findViewById returns null when a tile's layout has no such view, so these optional parts
		// are skipped in that case.
		if (unreadTag != null) {
			unreadTag.setVisibility(item.unread ? View.VISIBLE : View.GONE);
		}
		if (calContainer != null) {
			setupCalendar(getSherlockActivity(), sectionItem.hasCalendar(), item, calContainer, calLock);
		}
		// Show the section heading; tapping it opens the section
 		section.setText(Html.fromHtml(sectionItem.getTitle()));
 		section.setVisibility(View.VISIBLE);
 		section.setTag(sectionItem);
 		section.setOnClickListener(this);
		title.setText(item.title);
		// new Date(long) reads pubDate as milliseconds since the epoch.
		when.setText(timeFormat.format(new Date(item.pubDate)));
		
		// Queue request for any images we need				
		DeferredImageLoader.loadImage(getActivity(), sectionItem, image, item.getPrimaryImageForDisplay(getSherlockActivity(), sectionItem.getArticleFormat()), item._id);

		
	}

	/**
	 * Shows the tile's calendar (day and month of the article, read or unread, kept or not), or
	 * hides it for a section without one. RssViewPager's tiles use it too.
	 */
	static void setupCalendar(Context ctx, boolean hasCalendar, RssItemExtended item, View calContainer, View calLock) {
		// GONE removes the calendar from the layout for sections without one; the rest of the
		// method then does nothing.
		calContainer.setVisibility(hasCalendar ? View.VISIBLE : View.GONE);
		if (hasCalendar) {
			TextView calDate = (TextView)calContainer.findViewById(R.id.calDay);
			TextView calMonth = (TextView)calContainer.findViewById(R.id.calMonth);
			calDate.setTypeface(LocalFont.getInstance(ctx).getTypeface(
					LocalFont.TYPEFACE_BOLD_CONDENSED));
			calMonth.setTypeface(LocalFont.getInstance(ctx).getTypeface(
					LocalFont.TYPEFACE_BOLD_CONDENSED));
			// %te gives the day of the month without a leading zero (day 5 shows "5"), and %Tb
			// gives the abbreviated English month name in upper case because of the capital T and
			// Locale.US.
			calDate.setText(String.format(Locale.US, "%te", item.pubDate));
			calMonth.setText(String.format(Locale.US, "%Tb", item.pubDate));		
			// The lock marker shows only for items flagged keepThis.
			calLock.setVisibility(item.keepThis ? View.VISIBLE : View.GONE);
			
			if (item.unread) {
			    calDate.setTextAppearance(ctx, R.style.unreadCal);
			    calMonth.setTextAppearance(ctx, R.style.unreadCal);
			} else {
			    calDate.setTextAppearance(ctx, R.style.readCal);				    
			    calMonth.setTextAppearance(ctx, R.style.readCal);				    
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable( BUNDLE_FRAGMENT_SUMMARY, mSummary);
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		// Otto throws when unregistering an object that is not registered, which happens here
		// after onPause has already unregistered; the exception is swallowed.
		try {
            BusProvider.getInstance().unregister(this);
        } catch (Exception e) {
            // safe to ignore    
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means update events cannot redraw while the fragment is paused;
        // onResume registers again.
        BusProvider.getInstance().unregister(this);
    }
		
	@Override
    public void onResume() {
        super.onResume();
        // Picks up the current view so that bindViews points vTop and the other tiles at it; if
        // there is no view yet, the old bindings remain.
        mLayout = getView();
        if (mLayout != null) {
        	bindViews();
        }
        BusProvider.getInstance().register(this);

        
        // With no data in memory, no redraw happens here; the tiles are drawn when a later update
        // event with state 3 or 6 arrives.
        if (!MemoryProvider.hasData(mSummary)) {
        	ControlRequestEvent.post(ControlRequestEvent.REQUEST_REFRESH_FROM_DB, mSummary.getSectionId());
        } else {
			redraw();
			ControlRequestEvent.post(ControlRequestEvent.NOTIFY_DRAW_COMPLETE);
		}
    }
	
	@Subscribe public void onUpdateEvent(final UpdateEvent e) {
		// Only states 3 and 6 redraw; all other states are ignored.
		switch(e.mState) {
		case 3:
			redraw();
			break;			
			
		case 6:
			redraw();
		    break;
		    
		default:
		    break;

		}

	}
	
	/**
	 * Tag attached to each article tile, carrying the arguments that ArticleViewer.start needs.
	 */
	private class Holder {
		EncappItemRSS eItem;
		RssFeedExtended feed;
		int itemNo;
		
		public Holder(final EncappItemRSS eItem, final RssFeedExtended feed, final int itemNo) {
			this.eItem = eItem;
			this.feed = feed;
			this.itemNo = itemNo;
		}
		
		
	}


}
