/*
 * Displays one image with pinch zoom and pan. start puts the image address in the intent under
 * BUNDLE_IMAGEURL, and onCreate reads it from saved state or those extras, shows it in the
 * ImageView and attaches a PhotoViewAttacher. onSaveInstanceState writes the address back under
 * the same key, so a recreated activity reloads the same image.
 */
package com.caldalia.republikofmancunia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.caldalia.encappsulate.EncappConfig;
import com.caldalia.republikofmancunia.R;
import com.caldalia.theme.ThemeHelper;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity to view a single image
 * 
 **/
public class ImageViewer extends SherlockActivity {
	private static final String BUNDLE_IMAGEURL = "com.caldalia.imageurl";
	PhotoViewAttacher mAttacher;
	private boolean mShowingInLightMode;
	private String mImageUrl;
	ImageView mImageView;

	public static void start(Activity activity, String imgUrl) {
		final Intent i = new Intent(activity, ImageViewer.class);
		i.putExtra(BUNDLE_IMAGEURL, imgUrl);
		try {
			activity.startActivity(i);
		} catch (final AndroidRuntimeException e) {
			throw new AndroidRuntimeException("Failed to start activity com.caldalia.republikofmancunia.ui.start");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Same key as start uses, so onCreate reads a restored and a fresh launch the same way.
		outState.putString(BUNDLE_IMAGEURL, mImageUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeHelper.setTheme(this);
		mShowingInLightMode = ThemeHelper.isLightTheme(this);
		setContentView(R.layout.image_viewer);

		mImageView = (ImageView) findViewById(R.id.image_view);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		getSupportActionBar().setTitle("Image Viewer");
		
		
        // The themed action bar background is applied only when the config asks for an overlay
        // action bar.
        if (EncappConfig.isActionBarOverlayRequired()) {
        	getSupportActionBar().setBackgroundDrawable(ThemeHelper.getActionBarBackground(this));
        }

		final Bundle b = savedInstanceState != null ? savedInstanceState
				: getIntent().getExtras();

		// With no bundle there is no address to show, so the activity closes without touching the
		// image view.
		if (b == null) {
			finish();
		} else {
			mImageUrl = b.getString(BUNDLE_IMAGEURL);

			

			try {
				// setImageURI decodes the image from the parsed address; if decoding runs out of
				// memory, the broken_image drawable is shown instead.
				mImageView.setImageURI(Uri.parse(mImageUrl));
			} catch (final OutOfMemoryError ex) {
				mImageView.setImageResource(R.drawable.broken_image);
			}
			// Attached after the drawable is set, so zoom and pan act on the image being shown.
			mAttacher = new PhotoViewAttacher(mImageView);

			
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home closes the viewer and reports the item as handled; any other item goes to the
		// superclass.
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
}
