/*
 * Hosts a single fragment chosen by the EncappItemFragment in the launch extras. It sets the
 * menu_frame layout, creates the item's fragment class through its no-argument constructor and
 * adds the fragment to R.id.menu_frame in one committed transaction.
 */
package com.caldalia.republikofmancunia.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.caldalia.encappsulate.EncappItemFragment;
import com.caldalia.republikofmancunia.R;

public class EncappItemFragmentActivity extends SherlockFragmentActivity {
	public static final String BUNDLE_ENCAPPITEM = "BUNDLE_ENCAPPITEM";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launch extras must exist and hold the item under BUNDLE_ENCAPPITEM.
        final EncappItemFragment item = this.getIntent().getExtras().getParcelable(BUNDLE_ENCAPPITEM);
        
        this.setContentView(R.layout.menu_frame);

        // On InstantiationException the trace is printed and the activity stays open with an empty
        // frame; IllegalAccessException finishes it.
        try {
        	final FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        	final SherlockFragment frag = (SherlockFragment)item.getFragmentClass().newInstance();
			ft.add(R.id.menu_frame, frag);
			ft.commit();
        } catch (final InstantiationException e) {
			e.printStackTrace();
		} catch (final IllegalAccessException e) {
			//could not create our fragment
			this.finish();
		}
    }
}
