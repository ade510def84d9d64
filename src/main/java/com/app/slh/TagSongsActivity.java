/*
 * Shows the songs for a single tag. The tag id comes from the intent extras and sets the action
 * bar title. A SongCatalogFragment receives the id as its "tags" string argument and fills the
 * options menu.
 */
package com.app.slh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Tag;

public class TagSongsActivity extends AppCompatActivity {

    MyApplication mApp;
    /**
     * Stays at -1 when the intent has no extras. The fragment then receives the string "-1".
     */
    Long mTagId = Long.valueOf(-1);
    SongCatalogFragment mSongCatalogFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        // Loading content view
        setContentView(R.layout.setlist_songs);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong returns 0 when tagId is absent from a non-null extras bundle.
            mTagId = extras.getLong("tagId");
            Tag tag = TagDBAdapter.getTagByID(getContentResolver(), mTagId);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(tag.getName());
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // A new fragment replaces fragment_content every time onCreate runs, including after
        // recreation.
        mSongCatalogFragment = new SongCatalogFragment();
        Bundle args = new Bundle();
        args.putString("tags", mTagId.toString());
        mSongCatalogFragment.setArguments(args);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_content, mSongCatalogFragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared and then filled by the fragment, with the light-theme flag choosing
        // its look.
        menu.clear();
        MenuInflater mi = getMenuInflater();
        Boolean light = mApp.getTheTheme() == Consts.THEME_LIGHT;
        mSongCatalogFragment.createOptionsMenu(menu, mi, light);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Up finishes this activity and returns to whatever screen is below it. Any other item is
        // passed to the superclass.
        if (id == android.R.id.home) {
            this.finish();
        } else return super.onOptionsItemSelected(item);

        return true; // boolean expected to be returned
    }
}
