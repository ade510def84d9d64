/*
 * Shows the songs of the setlist given by the _id extra in a SetlistSongsFragment, titled with the
 * setlist's name.
 */
package com.app.slh;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.model.SetlistItem;

public class SetlistSongsActivity extends AppCompatActivity {

    MyApplication mApp;
    long mSetlistId = -1L;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplication();
        // Theme before super.onCreate so the window uses it.
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        // Loading content view
        setContentView(R.layout.setlist_songs);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // -1 when missing; passed to the fragment either way.
            mSetlistId = extras.getLong("_id", -1L);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            SetlistItem setlist = SetlistDBAdapter.getSetlistFromId(getContentResolver(), mSetlistId);
            // An unknown setlist leaves the default title in place.
            if (setlist != null) {
                actionBar.setTitle(setlist.getName());
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The fragment brings its own menu and handles home
        if (savedInstanceState == null) {
            // Only on first creation; on recreation the manager restores the fragment, and
            // replacing it would discard the restored instance.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_content, SetlistSongsFragment.newInstance(mSetlistId));
            ft.commit();
        }
    }
}
