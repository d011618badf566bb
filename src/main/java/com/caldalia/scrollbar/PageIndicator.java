/*
 * A custom view that paints a dim track over its whole area and then a brighter band for the
 * current page. setSize and setCurrentPage only store their value and invalidate, so onDraw always
 * redraws from the latest pair.
 */
package com.caldalia.scrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin line across the view with the current page's share of it drawn brighter.
 */
public class PageIndicator extends View {

	private final Paint mTrackPaint = new Paint();
	private final Paint mPagePaint = new Paint();
	private int mCurrentPage = 0;
	private int mSize = 0;

	public PageIndicator(Context context) {
		this(context, null);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTrackPaint.setColor(0x40808080);
		mPagePaint.setColor(0xFF33B5E5);
	}

	public void setCurrentPage(int page) {
		mCurrentPage = page;
		invalidate();
	}

	public void setSize(int size) {
		mSize = size;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mTrackPaint);
		// With no pages there is nothing to mark.
		if (mSize > 0) {
			// Each page gets an equal share of the width: width 300 and size 3 give 100 px, so
			// page 1 spans 100 to 200.
			float pageWidth = (float) getWidth() / mSize;
			canvas.drawRect(pageWidth * mCurrentPage, 0, pageWidth * (mCurrentPage + 1), getHeight(), mPagePaint);
		}
	}
}
