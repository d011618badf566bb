/*
 * Shows the app's about screen: name and version, a build date read from an asset, a linkified
 * contact text, an animated logo and a link that opens a web page. A demo button prefills an input
 * dialog with the last saved feed URL. Confirming the dialog stores the URL, resets the demo
 * section's cached data and opens the RSS viewer on that section. When a gesture library loads,
 * the layout is wrapped in an overlay, and drawing the gesture named zorro opens a debug console.
 * The dialog built in onCreate is reused by every demo click and dismissed in onDestroy.
 */
package com.caldalia.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.caldalia.assets.AssetHelper;
import com.caldalia.data.memprovider.MemoryProvider;
import com.caldalia.encappsulate.EncappConfigBase;
import com.caldalia.preferences.AppPreferences;
import com.caldalia.republikofmancunia.R;
import com.caldalia.republikofmancunia.ui.DebugConsole;
import com.caldalia.republikofmancunia.ui.RSSViewer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class About extends SherlockFragment implements
		GestureOverlayView.OnGesturePerformedListener {
	TextView caldaliaWeb;
	AnimationDrawable logoAnimation;
	private EditText mEdit;
	AlertDialog mDialog;
	private GestureLibrary gestureLib;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Built once per fragment instance, so the EditText and dialog persist between demo
		// clicks; the button in onCreateView only refills the text and shows the dialog.
		mEdit = new EditText(getSherlockActivity());
		mEdit.setInputType(InputType.TYPE_TEXT_VARIATION_URI
				| InputType.TYPE_CLASS_TEXT);
		mDialog = new AlertDialog.Builder(getSherlockActivity())
				.setTitle("Take A Test Drive")
				.setMessage(
						"Enter your site's RSS feed URL below to see how it would look in your very own app - the final results would be more polished")
				.setView(mEdit)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							// The typed text is URL-encoded to be sent as the event label. UTF-8
							// is a charset every Java platform supports, so the catch is not
							// reached in practice.
							EasyTracker.getTracker().sendEvent("demo", "open",
									URLEncoder.encode(mEdit.getText().toString(), "UTF-8"), 0L);
						}
						catch (UnsupportedEncodingException e) {
						}
						String demoUrl = mEdit.getText().toString();
						EncappConfigBase.getDemoItem().setFeedUrl(demoUrl);
						// Every drive is the one section: the last drive's stories are dropped, so
						// the viewer fetches the typed feed as it opens.
						MemoryProvider.clearRssFeed(EncappConfigBase.ENCAPP_DEMO_ITEM);
						getSherlockActivity().deleteDatabase(EncappConfigBase.ENCAPP_DEMO_ITEM + ".db");
						// Saved so that the next demo click prefills this URL instead of the
						// default.
						AppPreferences
								.setString(getSherlockActivity(),
										AppPreferences.PREF_DEMO_URL,
										demoUrl);
						RSSViewer.start(getSherlockActivity(),
								EncappConfigBase.getDemoItem());
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							// Nothing to do here: the dialog dismisses itself after either button.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Cancel */
							}
						}).create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);
		GestureOverlayView g = new GestureOverlayView(getSherlockActivity());
		g.addOnGesturePerformedListener(this);
		 // The overlay replaces the plain layout only if the gesture library loads. Otherwise the
		 // plain layout, which the overlay then doesn't hold, is returned and the listener never
		 // fires. findViewById works either way.
		 gestureLib = GestureLibraries.fromRawResource(getSherlockActivity(), R.raw.gestures);
	        if (gestureLib.load()) {
	        	g.addView(v);
	        	v = g;
	        }
	
		caldaliaWeb = (TextView) v.findViewById(R.id.caldaliaWeb);
		TextView appName = (TextView) v.findViewById(R.id.aboutAppName);
		TextView buildDate = (TextView) v.findViewById(R.id.aboutBuildDate);
		ImageView logoImage = (ImageView) v.findViewById(R.id.logoImage);
		logoImage.setBackgroundResource(R.anim.caldalia);
		// The background must be set before it is read back. R.anim.caldalia has to be an
		// animation-list, or the cast fails.
		logoAnimation = (AnimationDrawable) logoImage.getBackground();

		caldaliaWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.appmaker.example");
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (AndroidRuntimeException e) {
					// A failure to launch a viewer surfaces as a new AndroidRuntimeException whose
					// message names this handler.
					throw new AndroidRuntimeException(
							"Failed to start activity com.caldalia.fragment.onClick");
				}
			}
		});
		try {
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info;
			info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			// If the package lookup fails, the error is printed and the app name view keeps its
			// layout text.
			appName.setText(getString(com.caldalia.republikofmancunia.R.string.app_name) + " V"
					+ info.versionName);
		} catch (Exception e) {
			System.out.println(" Exception in onCreate() : e = " + e);
		}
		String buildDateText = AssetHelper.readAsset(getActivity(),
				"build_date.inf");
		// A null from readAsset, as for a missing asset, falls back to a resource message.
		if( buildDateText == null ) {
			buildDateText = getSherlockActivity().getString( R.string.missing_build_date_inf_asset );
		}
		buildDate.setText(buildDateText);
		
		// link e-mail addresses, and @[username] mentions to Twitter
		Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
			// Group 1 is the mention without its @, so "@foo_1" becomes foo_1 appended to the
			// scheme below.
			public final String transformUrl(final Matcher match, String url) {
				return match.group(1);
			}
		};
		TextView callMeText = (TextView) v.findViewById(R.id.callMeText);
		// Order matters: the mask-based call replaces any URL spans already on the text, so
		// running it after the mention pass would remove the mention links.
		Linkify.addLinks(callMeText, Linkify.EMAIL_ADDRESSES);
		Pattern pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
		String scheme = "http://twitter.com/";
		Linkify.addLinks(callMeText, pattern, scheme, null, mentionFilter);

		logoAnimation.start();
		Button btnDemo = (Button) v.findViewById(R.id.btnDemo);
		btnDemo.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The saved URL takes precedence over the default string resource. It is also set
				// on the demo item now, before the user confirms or cancels.
				String demoUrl = AppPreferences.getString(
						getSherlockActivity(),
						AppPreferences.PREF_DEMO_URL,
						getString(R.string.demo_url));
				EncappConfigBase.getDemoItem().setFeedUrl(demoUrl);
				mEdit.setText(demoUrl);
				mDialog.show();
			}
			
		});
		return v;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// Keeps the logo from animating while the fragment is hidden and resumes it when the
			// fragment is shown again.
			logoAnimation.stop();
		} else {
			logoAnimation.start();
		}
	}

	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
        // Only reached when the overlay is the root view, which requires gestureLib to have loaded
        // in onCreateView.
        ArrayList<Prediction> predictions = gestureLib.recognize(gesture);

        String match = null;
        double matchScore = 3.0; // need a score better than this one...
        // keep the best prediction above the threshold
        for (Prediction prediction : predictions) {
            // The test is strictly greater, so a score of exactly 3.0 is rejected. Example: zorro
            // at 2.5 and another gesture at 4.1 picks the other gesture, and nothing opens.
            if (prediction.score > matchScore ) {
                matchScore = prediction.score;
                match = prediction.name;
            }
        }

        if (match != null && match.equals("zorro")) {
        	Intent i = new Intent(getSherlockActivity(),DebugConsole.class);
		    try {
				startActivity( i );
			} catch( AndroidRuntimeException e ) {
				throw new AndroidRuntimeException("Failed to start activity com.caldalia.fragment.onGesturePerformed");
			}
        }
    }  
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Queued croutons are cancelled so none appear after this fragment is gone, and the demo
		// dialog is closed with it.
		Crouton.cancelAllCroutons();
		mDialog.dismiss();
	}
}
