/*
 * A stand-in for SlidingMenu's SlidingFragmentActivity: a SherlockFragmentActivity whose window
 * content is a SlidingMenu holding both the content (setContentView) and the menu behind it
 * (setBehindContentView), with showMenu / showContent / toggle handed on to the SlidingMenu.
 */
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
		}
		return mSlidingMenu;
	}

	@Override
	public void setContentView(int layoutResID) {
		getSlidingMenu().setContent(layoutResID);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		view.setLayoutParams(params);
		setContentView(view);
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(layoutResID);
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public boolean isMenuShowing() {
		return getSlidingMenu().isMenuShowing();
	}

	/**
	 * The SlidingMenu becomes the window content the first time content is set.
	 */
	private void attachSlidingMenu() {
		// The SlidingMenu is attached here whether or not setBehindContentView was ever called,
		// unlike the library, which throws IllegalStateException in onPostCreate when the menu
		// behind was not set.
		if (mSlidingMenu.getParent() == null) {
			super.setContentView(mSlidingMenu);
		}
	}
}
