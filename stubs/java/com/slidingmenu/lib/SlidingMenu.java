/*
 * A stand-in for SlidingMenu's SlidingMenu: a FrameLayout holding the menu (behind) and the
 * content (above). showMenu() shows the menu and moves the content aside, leaving a strip of it
 * (the behind offset) on screen; a tap on that strip or showContent() puts the content back.
 * There is no dragging: touch mode, shadow and fade are settings it only keeps.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout mBehindFrame;
	private final FrameLayout mContentFrame;
	private boolean mMenuShowing = false;

	private int mMode = LEFT;
	private int mBehindOffset = 0;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mShadowWidth = 0;
	private int mShadowDrawableId = 0;
	private float mFadeDegree = 0;

	public SlidingMenu(Context context) {
		super(context);
		mBehindFrame = new FrameLayout(context);
		mBehindFrame.setVisibility(View.GONE);
		addView(mBehindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContentFrame = new FrameLayout(context);
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the content (above) view.
	 */
	public void setContent(View view) {
		mContentFrame.removeAllViews();
		mContentFrame.addView(view);
	}

	public void setContent(int layoutResId) {
		setContent(LayoutInflater.from(getContext()).inflate(layoutResId, mContentFrame, false));
	}

	/**
	 * Sets the menu (behind) view.
	 */
	public void setMenu(View view) {
		mBehindFrame.removeAllViews();
		mBehindFrame.addView(view);
	}

	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mBehindFrame, false));
	}

	/**
	 * The menu appears at once with no slide animation; SlidingMenu's showMenu() animates the
	 * content aside.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mBehindFrame.setVisibility(View.VISIBLE);
		requestLayout();
	}

	public void showContent() {
		mMenuShowing = false;
		mBehindFrame.setVisibility(View.GONE);
		requestLayout();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * @param mode LEFT or RIGHT: the side the menu is on
	 */
	public void setMode(int mode) {
		mMode = mode;
		updateBehindMargins();
	}

	/**
	 * @param offset how much of the content stays on screen while the menu shows, in pixels
	 */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		updateBehindMargins();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawableId = resId;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/**
	 * The menu takes the width the content leaves free.
	 */
	private void updateBehindMargins() {
		LayoutParams params = (LayoutParams) mBehindFrame.getLayoutParams();
		// Any mode other than RIGHT is laid out as LEFT; SlidingMenu's LEFT_RIGHT mode (2), with a
		// menu on each side, has no counterpart here.
		params.leftMargin = mMode == RIGHT ? mBehindOffset : 0;
		params.rightMargin = mMode == RIGHT ? 0 : mBehindOffset;
		mBehindFrame.setLayoutParams(params);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int shift = mMenuShowing ? (right - left) - mBehindOffset : 0;
		mContentFrame.setTranslationX(mMode == RIGHT ? -shift : shift);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && isOnContent(ev.getX());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mMenuShowing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && isOnContent(ev.getX())) {
			showContent();
		}
		return true;
	}

	/**
	 * @return whether x falls on the strip of content left on screen while the menu shows
	 */
	private boolean isOnContent(float x) {
		return mMode == RIGHT ? x < mBehindOffset : x >= getWidth() - mBehindOffset;
	}
}
