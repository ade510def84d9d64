/*
 * Hosts a LyricSearchFragment under a themed action bar and builds the options menu from it.
 */
package com.app.slh;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Fragments.LyricSearchFragment;

public class LyricSearchActivity extends AppCompatActivity {

    MyApplication mApp;
    LyricSearchFragment mLyricSearchFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplication();
        // initTheme runs before super.onCreate so the theme is in place when the window is
        // created.
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        // Loading content view
        setContentView(R.layout.home);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lyricsearch);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The caller's extras (songid, setlistId, setlistSongId, tags, showlyricsaftersearch) go to the fragment
        if (savedInstanceState == null) {
            mLyricSearchFragment = new LyricSearchFragment();
            mLyricSearchFragment.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_content, mLyricSearchFragment);
            ft.commit();
        } else {
            // After recreation the fragment manager has restored the fragment, so it is looked up
            // rather than recreated; onCreateOptionsMenu needs this reference to be non-null.
            mLyricSearchFragment = (LyricSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so the fragment's save item is the only entry, whatever was there before.
        menu.clear();
        // True only for THEME_LIGHT; any other theme value picks the dark icon.
        Boolean light = mApp.getTheTheme() == Consts.THEME_LIGHT;
        mLyricSearchFragment.createOptionsMenu(menu, getMenuInflater(), light);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes without a result, so a caller waiting for one gets RESULT_CANCELED.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
