/*
 * Shows a spinning refresh icon in an action bar menu item while a refresh runs, and puts the item
 * back to its plain state when it ends. animateRefresh(true) first clears any running spin, then
 * inflates a fresh ImageView and picks a light or dark refresh image from the theme. It installs
 * that view as the item's action view with a rotation that repeats forever. animateRefresh(false)
 * only clears, and the rotation is loaded once and reused by later calls.
 */
package com.caldalia.animation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.caldalia.republikofmancunia.R;
import com.caldalia.theme.ThemeHelper;

public class RefreshAnimator {
    private MenuItem mRefreshActionBarItem = null;
    private Context mContext;
    private Animation mRotateAnimation = null;

    public RefreshAnimator(Context context, MenuItem menuItem) {
        mContext = context;
        mRefreshActionBarItem = menuItem;
    }

    public void setEnabled(boolean enabled) {
        mRefreshActionBarItem.setEnabled(enabled);
    }

    public void animateRefresh(boolean animate) {
        if (mRefreshActionBarItem != null) {
            if (animate) {
                // Clear existing animations
                clearAnimationRefresh();

                ImageView iv = (ImageView) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ab_refresh_icon, null);

                iv.setImageResource(ThemeHelper.isLightTitleBar(mContext)?R.drawable.ab_light_refresh:R.drawable.ab_dark_refresh);

                if (mRotateAnimation == null) {
                    mRotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_refresh);
                }

                // Set on every call, so the shared animation keeps turning until
                // clearAnimationRefresh stops it.
                mRotateAnimation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(mRotateAnimation);
                mRefreshActionBarItem.setActionView(iv);
            } else {
                clearAnimationRefresh();
            }
        }
    }

    private void clearAnimationRefresh() {
        View refreshActionView = mRefreshActionBarItem.getActionView();

        if (refreshActionView != null) {
            refreshActionView.clearAnimation();
        }

        // With no action view, the menu item is drawn as its regular icon again.
        mRefreshActionBarItem.setActionView(null);
    }
}
