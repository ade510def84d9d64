/*
 * Hosts SongCatalogSelectFragment for choosing songs to add to a list. The static launcher starts
 * it from a fragment, passing the list id and the view type as extras. onCreate attaches the
 * fragment only on a fresh start.
 */
package com.app.slh;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.Fragments.SongCatalogSelectFragment;

public class SongCatalogSelectorActivity extends AppCompatActivity {

    MyApplication mApp;
    SongItemAdapter mSongAdapter;
    Cursor songCursor;
    static final int SONG_LOADER = 2;
    final String SETTING_SONGCATALOG_SELECTOR = "songcatalogselector";

    public static final int ADD_SONG_TO_TAG_RESULT = 1001;
    public static final int ADD_SONG_TO_SETLIST_RESULT = 1002;

    /**
     * Starting through the fragment sends the result to that fragment's onActivityResult.
     * activityResult is the request code, for example ADD_SONG_TO_TAG_RESULT (1001) or
     * ADD_SONG_TO_SETLIST_RESULT (1002).
     */
    public static void openAddSongFromCatalogActivity(Fragment fragment, String songListID, Boolean isTagSongsView, int activityResult) {
        Intent intent = new Intent(fragment.getActivity(), SongCatalogSelectorActivity.class);
        intent.putExtra("songsinlist", songListID);
        intent.putExtra("isTagSongsView", isTagSongsView);
        fragment.startActivityForResult(intent, activityResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = ((MyApplication) getApplication());
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        // Loading content view
        setContentView(R.layout.home);
        // load the song catalog, unless it comes back with its state after a rotation
        if (savedInstanceState != null)
            return;

        // On a fresh start this puts a new selector fragment into fragment_content. After
        // recreation, the fragment manager's restored fragment is kept instead.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        SongCatalogSelectFragment mySongCatalogFragment = new SongCatalogSelectFragment();
        ft.replace(R.id.fragment_content, mySongCatalogFragment);
        ft.commit();
    }
}
