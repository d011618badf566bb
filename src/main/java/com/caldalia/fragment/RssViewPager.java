/*
 * onCreate restores or builds the EncappItemRSS. onResume registers on the bus and either asks for
 * a load from the database or draws straight from MemoryProvider. redraw reads the section's feed
 * into mFeed and notifies the adapter, whose POSITION_NONE makes the ViewPager rebuild every page
 * through buildPage. Article indexes come from page numbers: the first page holds the first
 * layout's count and every later page the other layout's count, so getCount, getFirstArticle and
 * buildPage must agree on those sizes. Each tile stores its article index as its tag, and onClick
 * passes that index to ArticleViewer.
 */
package com.caldalia.fragment;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.ArticleFormat;
import com.caldalia.encappsulate.EncappItemRSS;
import com.caldalia.encappsulate.LayoutGenerator;
import com.caldalia.fonts.LocalFont;
import com.caldalia.image.DeferredImageLoader;
import com.caldalia.otto.BusProvider;
import com.caldalia.otto.ControlRequestEvent;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.service.UpdateEvent;
import com.caldalia.republikofmancunia.ui.ArticleViewer;
import com.caldalia.rss.RssFeedExtended;
import com.caldalia.rss.RssItemExtended;
import com.caldalia.scrollbar.PageIndicator;
import com.caldalia.theme.ThemeHelper;
import com.squareup.otto.Subscribe;

import java.util.Date;

import org.ocpsoft.pretty.time.PrettyTime;

/**
 * One RSS section as pages of article tiles. The item's ArticleFormat gives the tiles of the first
 * page and of every later page, by screen size and orientation; the item's page limit caps the
 * number of pages. Tapping a tile opens the article.
 */
public class RssViewPager extends SherlockFragment implements View.OnClickListener {

	private static final String BUNDLE_FRAGMENT_ENCAPPITEMRSS = "com.caldalia.fragment.rssviewpager.encappitemrss";
	/**
	 * One formatter per fragment, used for the relative times shown on tiles.
	 */
	private PrettyTime timeFormat = new PrettyTime();

	private EncappItemRSS mItem = null;
	/**
	 * Set only in redraw, so it stays null until the first draw; getArticleCount treats null as no
	 * articles.
	 */
	private RssFeedExtended mFeed = null;

	private View mLayout;
	private ViewPager mPager = null;
	private PageIndicator mIndicator;
	private View mEmptyView;
	private ArticlePagerAdapter mAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mItem = savedInstanceState.getParcelable(BUNDLE_FRAGMENT_ENCAPPITEMRSS);
		} else {
			mItem = new EncappItemRSS(getArguments());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		mLayout = inflater.inflate(R.layout.rss_view_pager, container, false);
		bindViews();
		return mLayout;
	}

	private void bindViews() {
		mPager = (ViewPager) mLayout.findViewById(R.id.vpArticlePager);
		mIndicator = (PageIndicator) mLayout.findViewById(R.id.ilvLineIndicator);
		mEmptyView = mLayout.findViewById(android.R.id.empty);

		// Keeps the format's number of neighbouring pages built, so a swipe does not rebuild them.
		mPager.setOffscreenPageLimit(mItem.getArticleFormat().getPagerOffscreenPages());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mIndicator.setCurrentPage(position);
			}
		});
		// One adapter per pager, so a redraw keeps the page the reader is on.
		mAdapter = new ArticlePagerAdapter();
		mPager.setAdapter(mAdapter);
	}

	@Override
	public void onClick(final View view) {
		// Each tile carries the index of its article.
		ArticleViewer.start(getSherlockActivity(), mItem, mFeed, (Integer) view.getTag());
	}

	/**
	 * Skipped until views are bound, because bus events can arrive before onCreateView.
	 */
	private void redraw() {
		if (mPager != null) {
			// Fetched again on each redraw so the latest stored feed is used; it may be null when
			// nothing is stored, which gives zero pages.
			mFeed = MemoryProvider.getRssFeed(mItem.getSectionId());
			mAdapter.notifyDataSetChanged();

			// The empty view shows when there are no pages; the indicator is resized and resynced
			// to the pager's current page.
			mEmptyView.setVisibility(mAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			mIndicator.setSize(mAdapter.getCount());
			mIndicator.setCurrentPage(mPager.getCurrentItem());
		}
	}

	private int getArticleCount() {
		// A null feed or list counts as zero, which makes getCount return 0 and hides every tile.
		return (mFeed == null || mFeed.rssItemList == null) ? 0 : mFeed.rssItemList.size();
	}

	/**
	 * The tiles of the first page, or of any later page, for this screen and orientation.
	 */
	private LayoutGenerator getPageLayout(final int page) {
		ArticleFormat format = mItem.getArticleFormat();
		// Page 0 uses the first-page pack and every other page the shared pack; both are resolved
		// again on each call against the current activity.
		return (page == 0 ? format.getFirstPage() : format.getOtherPages())
				.getLayout(getActivity()).getLayout(getActivity());
	}

	/**
	 * Index of the first article on a page.
	 */
	private int getFirstArticle(final int page) {
		// With 3 tiles on the first page and 4 on the others, page 2 starts at 3 + 1 * 4 = 7. This
		// must match getCount's split, or tiles would repeat or skip articles.
		return page == 0 ? 0 : getPageLayout(0).getSize() + (page - 1) * getPageLayout(1).getSize();
	}

	private int dpToPx(final int dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Builds one page. A page of rows shares its height equally between the rows and each row's
	 * width between its tiles; a container layout is inflated and its slots item1, item2, ...
	 * each get one tile.
	 */
	private View buildPage(final LayoutInflater inflater, final ViewGroup container, final int page) {
		LayoutGenerator gen = getPageLayout(page);
		int article = getFirstArticle(page);
		int margin = dpToPx(mItem.getArticleFormat().getInterTileMargin());

		if (gen.getContainerLayout() != 0) {
			View pageView = inflater.inflate(gen.getContainerLayout(), container, false);
			for (int slot = 0; slot < gen.getSize(); slot++) {
				// Slot ids are looked up by name at run time, so a container layout must define
				// item1 to itemN for N tiles.
				int slotId = getResources().getIdentifier("item" + (slot + 1), "id", getActivity().getPackageName());
				ViewGroup slotView = (ViewGroup) pageView.findViewById(slotId);
				// Inflated against the slot so it gets the slot's layout params, then added by
				// hand, since attachToRoot is false.
				View tile = inflater.inflate(gen.getItemLayout(slot), slotView, false);
				slotView.addView(tile);
				// Container tiles take consecutive indexes, starting from the page's first
				// article.
				setupArticleView(tile, article + slot);
			}
			return pageView;
		}

		LinearLayout pageView = new LinearLayout(getActivity());
		pageView.setOrientation(LinearLayout.VERTICAL);
		int[][] rows = gen.getRows();
		for (int r = 0; r < rows.length; r++) {
			LinearLayout rowView = new LinearLayout(getActivity());
			rowView.setOrientation(LinearLayout.HORIZONTAL);
			// Height 0 with weight 1 shares the page height equally between rows.
			pageView.addView(rowView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			for (int t = 0; t < rows[r].length; t++) {
				View tile = inflater.inflate(rows[r][t], rowView, false);
				// Width 0 with weight 1 splits the row equally; the margin goes on all four sides,
				// so neighbouring tiles are 2 * margin apart.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				params.setMargins(margin, margin, margin, margin);
				rowView.addView(tile, params);
				setupArticleView(tile, article++);
			}
		}
		return pageView;
	}

	/**
	 * Fills one tile with article number index. An index past the feed hides the tile in the
	 * format's hide mode.
	 */
	private void setupArticleView(final View view, final int index) {
		ArticleFormat format = mItem.getArticleFormat();

		// Tiles past the end of the feed stay in the layout but take the format's hide mode, so
		// with INVISIBLE the last page keeps its shape.
		if (index >= getArticleCount()) {
			view.setVisibility(format.getHideMode());
			return;
		}

		view.setVisibility(View.VISIBLE);
		RssItemExtended item = mFeed.rssItemList.get(index);
		// The tag is the index, not the item; onClick casts it back to Integer.
		view.setTag(Integer.valueOf(index));
		view.setOnClickListener(this);

		// A border or background of 0 leaves the tile layout's own.
		int border = dpToPx(format.getBorderSizeDP());
		if (border != 0) {
			view.setPadding(border, border, border, border);
		}
		// The light or dark colour is chosen from the theme at draw time.
		int background = ThemeHelper.isLightTheme(getActivity()) ? format.getBackgroundColourLight() : format.getBackgroundColourDark();
		if (background != 0) {
			view.setBackgroundResource(background);
		}

		// Section, image, calendar, lock and unread views are null-checked or passed on below
		// because tile layouts differ in which they contain; title and when are used unchecked, so
		// every tile layout must have them.
		TextView section = (TextView) view.findViewById(R.id.summarySection);
		TextView title = (TextView) view.findViewById(R.id.summaryTitle);
		TextView when = (TextView) view.findViewById(R.id.summaryWhen);
		ImageView image = (ImageView) view.findViewById(R.id.summaryImage);
		View calContainer = view.findViewById(R.id.summaryCalendar);
		View calLock = view.findViewById(R.id.calLock);
		View unreadTag = view.findViewById(R.id.unreadTag);

		// Every tile is of this one section, so no section heading is shown.
		if (section != null) {
			section.setVisibility(View.GONE);
		}

		title.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(format.getTextFont()));
		when.setTypeface(LocalFont.getInstance(getActivity()).getTypeface(LocalFont.TYPEFACE_LIGHT_ITALIC));

		if (unreadTag != null) {
			unreadTag.setVisibility(item.unread ? View.VISIBLE : View.GONE);
		}
		if (calContainer != null) {
			RssSummary.setupCalendar(getSherlockActivity(), mItem.hasCalendar(), item, calContainer, calLock);
		}
		title.setText(item.title);
		// pubDate is in milliseconds, as parseDate returns it.
		when.setText(timeFormat.format(new Date(item.pubDate)));

		// Queue request for any images we need
		DeferredImageLoader.loadImage(getActivity(), mItem, image, item.getPrimaryImageForDisplay(getSherlockActivity(), format), item._id);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(BUNDLE_FRAGMENT_ENCAPPITEMRSS, mItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the register call in onResume.
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before any request is posted, so an UpdateEvent answering it reaches this
		// fragment.
		BusProvider.getInstance().register(this);

		// Without data, a load is requested and drawing waits for the UpdateEvent; with data, the
		// pages are drawn at once.
		if (!MemoryProvider.hasData(mItem)) {
			// The answering UpdateEvent, in state 3 or 6, triggers the draw through onUpdateEvent.
			ControlRequestEvent.post(ControlRequestEvent.REQUEST_REFRESH_FROM_DB, mItem.getSectionId());
		} else {
			redraw();
			ControlRequestEvent.post(ControlRequestEvent.NOTIFY_DRAW_COMPLETE);
		}
	}

	@Subscribe
	public void onUpdateEvent(final UpdateEvent e) {
		// Only states 3 and 6 redraw; all other states are ignored.
		switch (e.mState) {
		case 3:
		case 6:
			// A load that posts both 3 and 6 therefore redraws twice.
			redraw();
			break;
		default:
			break;
		}
	}

	/**
	 * Pages of tiles over mFeed. Every page is rebuilt on notifyDataSetChanged.
	 */
	private class ArticlePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			int articles = getArticleCount();
			if (articles == 0) {
				return 0;
			}
			int first = getPageLayout(0).getSize();
			int other = getPageLayout(1).getSize();
			// The first page takes first articles and every later page other, e.g. 3 and 4 with
			// 12 articles gives 1 + 3 pages.
			int pages = articles <= first ? 1 : 1 + (articles - first + other - 1) / other;
			// The item's page limit is applied after the split.
			return mItem.limitPages(pages);
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			View page = buildPage(LayoutInflater.from(getActivity()), container, position);
			// The built page is added to the container here, and destroyItem removes the same
			// view.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(final Object object) {
			// POSITION_NONE makes ViewPager destroy and re-create every page on
			// notifyDataSetChanged, so new articles always reach the built pages.
			return POSITION_NONE;
		}
	}
}
