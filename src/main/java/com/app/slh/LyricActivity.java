/*
 * Shows song lyrics one song per page in a swipeable pager, with an optional audio player and
 * metronome below the pages, all driven by menu items, pedal or keyboard keys and page changes.
 * Pages come from a setlist when the intent carries a setlist song id; otherwise they come from a
 * song catalog cursor built from the saved filter, tag and sort preferences. LyricAdapter turns a
 * page position into a LyricFragment and keeps it by position, so the activity can reach the
 * visible fragment later. On every page change the activity retitles the bar, transposes the
 * lyrics, reconfigures the metronome, and loads or stops audio through MainActivity or through
 * broadcasts. Most toggles are kept in default SharedPreferences, which the nested dialog
 * fragments also read and write.
 */
package com.app.slh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.app.slh.Adapter.SongItemAdapter;
import com.app.slh.Fragments.IMetronome;
import com.app.slh.Fragments.LyricFragment;
import com.app.slh.Fragments.MetronomeFragment;
import com.app.slh.Fragments.PlayerFragment;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.controls.AutoScrollWebView;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.UriHelpers;
import com.app.slh.model.Artist;
import com.app.slh.model.SetlistItem;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;
import com.app.slh.newMetronome.core.Metronome;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.UserInterfaceUtil;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.radaee.comm.Global;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.math.NumberUtils;

import rx.Scheduler;

/**
 * Implements IMetronome so MetronomeFragment can report its play state back through
 * startMetronome. Also implements the MediaPlayer completion and prepared listeners for the local
 * player used by prepareSong and playSongLegacy.
 */
public class LyricActivity extends AppCompatActivity implements IMetronome, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Song the activity was opened for; -1 means none was given. It seeds the metronome fragment,
     * the player fragment and the catalog start page. It is also the song LyricAdapter falls back
     * to when it can't resolve a position.
     */
    public Long mSongID = -1L;
    LyricAdapter mAdapter;
    ViewPager mPager;
    MetronomeFragment mMetronomeFragment;
    PlayerFragment mPlayerFragment;
    /**
     * Setlist-song row id taken from the intent; -1 selects catalog mode. insertSongIntoSetlist
     * reads it again to find the setlist.
     */
    Long mSetlistSongID = -1L;
    /**
     * Derived from mSetlistSongID in onCreate and -1 in catalog mode. LyricAdapter checks this
     * value to choose its page source.
     */
    long mSetlistID = -1L;
    /**
     * Filled by the component injection in onCreate, so these injected fields are still null
     * before that call.
     */
    @Inject
    @Named("mainThread")
    public Scheduler mainThreadScheduler;
    @Inject
    public Metronome metronome;
    @Inject
    @Named("immediate")
    public Scheduler intervalScheduler;
    @Inject
    @Named("newThread")
    public Scheduler newThreadScheduler;
    /**
     * Action modes opened elsewhere; onPageSelected finishes them so a mode never outlives a swipe
     * to another song.
     */
    public ActionMode mScrollMode = null;
    public ActionMode mLyricPreferencesMode = null;
    /**
     * Read by dispatchKeyEvent to mark a back press that happens while an action mode is open.
     */
    public boolean mActionModeIsActive = false;
    public boolean mBackWasPressedInActionMode = false;
    MyApplication mApp;
    //The metronome container is the view that holds the metronome fragment.  This gives us a handle to it to hide and show it as necessary.
    View mMetronomeContainer;
    //The auto scroll container is the view that holds the auto scroll button.  This gives us a handle to it to hide and show it as necessary.
    View mAutoScrollContainer;
    /**
     * The audio player.
     */
    public MediaPlayer mMediaPlayer = new MediaPlayer();
    /**
     * Whether the media player has been prepared with its data source.
     */
    public boolean mIsPrepared = false;
    /**
     * Catalog filter, tags and sort are captured once in onCreate and shape mSongsCursor, so the
     * page order stays fixed for the life of the activity.
     */
    String mFilter = "";
    String mTags = "";
    String mSort = "";
    View mPlayerContainer;
    /**
     * Catalog cursor holding only the _id column. The activity owns it, LyricAdapter.getItem reads
     * it by position, and onDestroy closes it. It is null in setlist mode.
     */
    private Cursor mSongsCursor;
    /**
     * Whether the metronome should keep playing across page changes. It is set here and by
     * MetronomeFragment through startMetronome.
     */
    private boolean mMetronomeIsPlaying = false;

    /**
     * The theme is applied before super.onCreate so the views inflated by setContentView use it.
     * Purchase info is refreshed first because the menu, metronome and ad choices below read the
     * feature flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApp = (MyApplication) getApplication();
        mApp.initTheme(this);
        mApp.updatePurchaseInfo();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyric_pager_activity);

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String pdfTheme = settings.getString("pdf_theme", "same");

            // Reset first, so any pdf_theme value other than same or dark leaves the PDF library
            // in light mode. With same, dark mode follows the app theme: anything but THEME_LIGHT
            // counts as dark.
            Global.g_dark_mode = false;

            switch (pdfTheme) {
                case "same":
                    Global.g_dark_mode = mApp.getTheTheme() != Consts.THEME_LIGHT;
                    break;
                case "dark":
                    Global.g_dark_mode = true;
                    break;
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getSimpleName(), String.format("Could not load radee PDF library. Error:%s", ex.getMessage()));
        }

        final ActionBar ab = getSupportActionBar();

        // With a non-null bundle, a missing songid reads as 0, while a missing setlistsongid reads
        // as -1 and selects catalog mode below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            mSongID = extras.getLong("songid");
            ab.setTitle(SongDBAdapter.getSongName(getContentResolver(), mSongID));
            mSetlistSongID = extras.getLong("setlistsongid", -1);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SetlistSong setlistSong;

        // Page count. It stays 1 when the setlist song can't be loaded or the catalog cursor is
        // null, so in those cases the pager still has one page for the opening song. An empty
        // cursor gives 0 pages.
        long numSongs = 1;
        if (mSetlistSongID != -1) {
            //Setting up the LyricAdapter when the lyric view is used with a setlist
            setlistSong = SetlistSongDBAdapter.getSetlistSong(getContentResolver(), mSetlistSongID);

            if (setlistSong != null) {
                mSetlistID = setlistSong.getSetlistID();
                numSongs = SetlistSongDBAdapter.getSetlistSongCount(this, mSetlistID);
            }
        } else {
            //Setting up the LyricAdapter when the lyric view is used to show a song catalog
            setlistSong = null;
            //When this activity was started without a setlist, we use a song catalog to navigate.
            //The filter is used to determine what songs are shown in the song catalog
            mFilter = SongCatalogFragment.getFilterPreferenceValue(this);

            // Tags passed in the intent win over the saved tag filter. An intent bundle without a
            // tags extra yields an empty tag filter, not the saved one.
            if (extras != null)
                mTags = extras.getString("tags", "");
            else
                mTags = SongCatalogFragment.getTagFilterPreferenceValue(this);

            mSort = SongCatalogFragment.getSortPreferenceValue(this);
            // Only _id is fetched; pages are built from these ids by row position, so the cursor
            // order is the page order.
            mSongsCursor = SongDBAdapter.getSongsWithParameters(getContentResolver(), new String[]{"_id"}, "", mSort, mFilter, mTags,
                    false);
            if (mSongsCursor != null)
                numSongs = mSongsCursor.getCount();
        }

        // The adapter is created only once numSongs is known, because getCount returns that value
        // until add changes it.
        mAdapter = new LyricAdapter(getSupportFragmentManager(), this, mSongID, mSetlistID, numSongs);

        //Add the auto scroll button view.
        //Toggling the visibility of this view turns the autoscroll button on and off.
        mAutoScrollContainer = findViewById(R.id.auto_scroll_container);

        //Add the audio player view.
        //Toggling the visibility of this view turns the audio player on and off.
        mPlayerContainer = findViewById(R.id.fragment_content);

        //Add the metronome view.
        //Toggling the visibility of this view turns the metronome on and off.
        mMetronomeContainer = findViewById(R.id.metronome_container);

        mPager = (ViewPager) findViewById(R.id.pager);

        mPager.setAdapter(mAdapter);

        // Injection fills the scheduler and metronome fields. It runs after the pager is attached,
        // so nothing above this line may use those fields.
        MyApplication.component(this).inject(this);

        ButterKnife.bind(this);

        // The fragment reports its play state back to this activity through startMetronome on the
        // delegate.
        mMetronomeFragment = MetronomeFragment.newInstance(mSongID);

        mMetronomeFragment.delegate = this;

        // If the preference can't be read, the player defaults to shown.
        boolean showAudioPlayer = true;
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            showAudioPlayer = prefs.getBoolean("showaudioplayer", true);
        } catch (Exception ex) {
            showAudioPlayer = true;
        }

        // Resolves the opening song's stored audio location across the app's storage locations,
        // then maps it through DropboxUtil.getDropboxPath. An empty result means the song has no
        // audio.
        String fullPath = DropboxUtil.getDropboxPath(this, SongDBAdapter.getAudioLocation(getContentResolver(), mSongID,
                mApp.getAllStorageLocations()));

        // getSongFromID must return a row for mSongID here. The artist may be missing, in which
        // case an empty artist name is passed on.
        Song song = SongDBAdapter.getSongFromID(getContentResolver(), mSongID);
        Artist artist = ArtistDBAdapter.getArtistByID(getContentResolver(), song.getArtistID());
        mPlayerFragment = PlayerFragment.newInstance(song.getID(), fullPath, song.getName(), artist != null ? artist.getName() : "", "", false);

        // The player is hidden whenever the file is absent, whatever the preference says. When the
        // file exists, visibility follows the showaudioplayer preference.
        File songFile = new File(fullPath);
        if (fullPath.isEmpty() || !songFile.exists()) {
            //There is no audio for this song, disable the player
            showAudioPlayer(false);
        } else if (showAudioPlayer) {
            showAudioPlayer(true);
            // The opening song's audio is handed to MainActivity only above API 21. On older
            // versions the player is shown but nothing is loaded.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
                //If the audio player is enabled, make sure we load any audio for the current song
                playSong(song.getID(), fullPath, song.getName(), artist != null ? artist.getName() : "", "",
                        false);
        } else {
            showAudioPlayer(false);
        }

        // Two separate transactions put the player and metronome fragments into their containers.
        // commit is asynchronous, so the fragments attach after onCreate returns.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_content, mPlayerFragment);
        fragmentTransaction.commit();

        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.replace(R.id.metronome_container, mMetronomeFragment);
        fragTransaction.commit();

        //Make the auto scroll button visible
        mAutoScrollContainer.setVisibility(View.VISIBLE);

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Open action modes are finished first so their menus don't act on the new page's
                // fragment.
                if (mLyricPreferencesMode != null)
                    mLyricPreferencesMode.finish();
                boolean isTransposeSharp = true;
                String transposeUrl = null;
                boolean showAudioPlayer = true;
                boolean playAudio = true;
                boolean stopAudio = true;
                boolean autoScrollOnPlay = true;
                boolean showMetronome = false;

                // Defaults apply if the preferences can't be read. start_auto_scroll_on_open
                // defaults to false here, and showmetronome to false.
                try {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(LyricActivity.this);
                    isTransposeSharp = settings.getBoolean("is_transpose_sharp", true);
                    showAudioPlayer = settings.getBoolean("showaudioplayer", true);
                    playAudio = settings.getBoolean("play_audio_page_change", true);
                    stopAudio = settings.getBoolean("stop_audio_when_leaving_lyrics", true);
                    autoScrollOnPlay = settings.getBoolean("start_auto_scroll_on_open", false);
                    showMetronome = settings.getBoolean("showmetronome", false);
                } catch (Exception ex) {

                }

                // The fragment is null if the pager has not created this position yet; in that
                // case only the options menu is refreshed.
                LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(position);

                if (mScrollMode != null) {
                    mScrollMode.finish();
                }

                stopLegacyMediaPlayer();

                if (f != null) {
                    long songid = f.getSongID();

                    f.hideSongNameBarIfNeeded();

                    // A songid of -1 marks a fragment with no song, and everything below needs a
                    // song row.
                    if (songid != -1) {
                        Song song = SongDBAdapter.getSongFromID(getContentResolver(), songid);
                        long transpose = song.getTranspose();
                        long tempo = song.getTempo();
                        String songName = song.getName();
                        Artist artist = ArtistDBAdapter.getArtistByID(getContentResolver(), song.getArtistID());

                        String artistName = artist != null ? artist.getName() : "";

                        // mSetlistID is -1 in catalog mode, which gives an empty setlist name for
                        // the player.
                        SetlistItem setlist = SetlistDBAdapter.getSetlistFromId(getContentResolver(), mSetlistID);
                        String setlistName = setlist != null ? setlist.getName() : "";

                        getSupportActionBar().setTitle(songName);

                        //Transpose the lyrics if the transpose value is not zero.
                        if (transpose != 0) {
                            // Builds a javascript URL that calls the page's convert function with
                            // the semitone offset and the sharp flag. For a transpose of 2 with
                            // sharps on, it becomes javascript:window.convert('2',true);. The
                            // fragment's view must exist at this point for the lookup below.
                            transposeUrl = String.format("javascript:window.convert('" + "%d" + "',%s);", transpose,
                                    isTransposeSharp);

                            AutoScrollWebView webView = (AutoScrollWebView) f.getView().findViewById(R.id.lyricsview);

                            webView.loadUrl(transposeUrl);
                        }

                        if (autoScrollOnPlay && mApp.getIsLyricsFeaturesEnabled())
                            f.startAutoScrollWithActionBar();


                        // With a saved tempo and the metronome enabled, a running metronome is
                        // stopped, updated to the new song and restarted, while an idle one is
                        // updated and kept stopped. Without both, the container is hidden.
                        if (mMetronomeFragment != null) {
                            mMetronomeFragment.setSongID(songid);
                            //If there is a saved value for tempo, we update and start the metronome
                            if (tempo != 0 && showMetronome) {
                                mMetronomeContainer.setVisibility(View.VISIBLE);
                                if (mMetronomeIsPlaying) {
                                    mMetronomeFragment.stopMetronome();
                                    mMetronomeFragment.updateMetronome();
                                    mMetronomeFragment.playMetronome();
                                } else {
                                    mMetronomeFragment.updateMetronome();
                                    mMetronomeFragment.stopMetronome();
                                }
                            } else {
                                // The playing flag is saved before the stop and restored after it,
                                // so a later page that has a tempo restarts the metronome in the
                                // branch above.
                                boolean playingMetronome = mMetronomeIsPlaying;
                                mMetronomeFragment.stopMetronome();
                                mMetronomeIsPlaying = playingMetronome;
                                mMetronomeContainer.setVisibility(View.GONE);
                            }
                        }

                        String fileName = SongDBAdapter.getAudioLocation(getContentResolver(), songid, mApp.getAllStorageLocations());
                        String fullPath = DropboxUtil.getDropboxPath(LyricActivity.this, fileName);

                        mPlayerFragment.setSongID(songid);

                        // No audio file: the player is hidden. When stop_audio_when_leaving_lyrics
                        // is on, the player and MainActivity's audio are also stopped; otherwise
                        // the previous song keeps playing.
                        if (fullPath.isEmpty() || !SongDBAdapter.isFileOnDevice(fullPath)) {
                            showAudioPlayer(false);
                            //There is no audio for this song.
                            //
                            //If the song is playing, stop it.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LyricActivity.this);

                            //If the user wants the audio stopped when changing songs, reset the player and stop the audio
                            if (prefs.getBoolean("stop_audio_when_leaving_lyrics", true)) {
                                mPlayerFragment.resetPlayer();
                                MainActivity mainactivity = MainActivity.getInstance();
                                if (mainactivity != null)
                                    mainactivity.stopAudio();
                            }
                        } else {

                            // With play_audio_page_change on, playNewSong resets the player and
                            // starts the new song at once. Otherwise the old audio is stopped when
                            // stop_audio_when_leaving_lyrics is on, and the new song is loaded
                            // without starting through MainActivity.
                            mPlayerFragment.setSongID(songid);

                            //load the audio for that song
                            //Set the song to this song
                            if (playAudio)
                                playNewSong(songid, fullPath, songName, artistName, setlistName, true);
                            else {

                                //We stop the song to free the audio so we can load the next.
                                //However, if we have specified not to stop the audio, we don't.  We still load the audio again to pause it so we can display the correct audio in the player.
                                MainActivity mainactivity = MainActivity.getInstance();
                                if (stopAudio) {
                                    mPlayerFragment.resetPlayer();
                                    if (mainactivity != null)
                                        mainactivity.stopAudio();
                                }
                                //We load the song so it's ready to be played later (which we pause now).
                                if (mainactivity != null && mPlayerFragment != null && !songName.isEmpty())
                                    mainactivity.playNewAudio(songid, fullPath, songName, artistName, setlistName, false);
                                mPlayerFragment.resetPlayer();
                            }

                            // Only ever shows the player here; with the preference off, the player
                            // keeps whatever visibility it had.
                            if (showAudioPlayer)
                                showAudioPlayer(true);
                        }

                    }
                }
                // Refreshes the options menu so its items match the newly selected page.
                LyricActivity.super.invalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Setlist pages are indexed by sequence number minus one, so a setlist song with sequence
        // 3 opens on page 2.
        if (setlistSong != null) {
            //When this activity was started with the setlist, it's scrolled to the setlistsong passed in from the intent
            mPager.setCurrentItem((int) setlistSong.getSequenceNum() - 1);
        } else if (mSongID != -1) {
            if (mSongsCursor != null) {
                // Finds mSongID's page. moveToFirst followed by moveToNext starts the loop at row
                // 1 with position 0, so a match sets page position + 1, which is the row index.
                // Example: ids 10, 20, 30 with mSongID 20 match on row 1 at position 0, so page 1
                // is shown. A match on row 0 needs no move, because the pager already starts at
                // page 0.
                mSongsCursor.moveToFirst();
                //When this activity was started without the setlist, it's scrolled to a song in the song catalog.
                int position = 0;
                while (mSongsCursor.moveToNext()) {
                    if (mSongsCursor.getColumnIndex("_id") != -1) {
                        long songID = mSongsCursor.getLong(mSongsCursor.getColumnIndex("_id"));

                        if (songID == mSongID) {
                            mPager.setCurrentItem(position + 1);
                        }
                    }
                    position++;
                }
            }
        }

        // The metronome container starts visible only when the opening song has a positive tempo
        // and showmetronome is on. showMetronome also writes that preference back and may start
        // playback.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean showMetronomeFromPref = prefs.getBoolean("showmetronome", false);
        //If there is a saved value for tempo, the metronome is shown according to the preference

        long tempo = SongDBAdapter.getTempo(getContentResolver(), mSongID);
        if (tempo > 0) {
            showMetronome(showMetronomeFromPref);
        } else {
            mMetronomeContainer.setVisibility(View.GONE);
        }

        //Control the screen from turning off if the screen display option is set
        if (prefs.getBoolean("lyrics_display", true)) {
            // Keeps the display awake while lyrics are shown; onDestroy clears the flag.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //If the setlist features are not enabled, show the advertisement
        if (!mApp.getIsSetlistFeaturesEnabled() && !mApp.getIsSetlistFeaturesEnabled()) {
            // Without the paid features, the pager is laid out above the ad view, the ad view is
            // shown and an ad request is made.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            RelativeLayout.LayoutParams params = new
                    RelativeLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.adView);
            mPager.setLayoutParams(params);

            mAdView.setVisibility(View.VISIBLE);

            List<String> testDevices = new ArrayList<>();
            testDevices.add("YOUR_TEST_DEVICE_ID_1");
            testDevices.add("YOUR_TEST_DEVICE_ID_2");

            RequestConfiguration requestConfiguration
                    = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDevices)
                    .build();
            MobileAds.setRequestConfiguration(requestConfiguration);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Readies the local MediaPlayer for fileName, then seeks to position milliseconds. The data
     * source is set only while mIsPrepared is false, so once prepared, a different file name has
     * no effect until dispose clears the flag. Returns false for an empty name or when one of the
     * caught media exceptions occurs. A position of 0 or less leaves the playback position where
     * it is.
     */
    public boolean prepareSong(String fileName, int position) {
        boolean isFileUri = UriHelpers.isPathUri(fileName);

        if (fileName.isEmpty())
            return false;

        try {
            if (!mIsPrepared) {
                mMediaPlayer.reset();
                // Content and file URIs go through the Context overload and plain paths are set
                // directly. Only the plain-path branch registers the completion listener here.
                if (isFileUri) {
                    mMediaPlayer.setDataSource(this, Uri.parse(fileName));
                } else {
                    mMediaPlayer.setDataSource(fileName);
                    mMediaPlayer.setOnCompletionListener(this);
                }
                // prepare blocks until the source is ready, and mIsPrepared is set only after it
                // succeeds.
                mMediaPlayer.prepare();
                mIsPrepared = true;
            }

            if (position > 0)
                mMediaPlayer.seekTo(position);

            return true;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Records whether the latest key event is a back press during an action mode; any other key
     * clears the flag. The event is still dispatched normally.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mActionModeIsActive &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            mBackWasPressedInActionMode = true;
        else
            mBackWasPressedInActionMode = false;

        return super.dispatchKeyEvent(event);

    }

    /**
     * Checks or unchecks the menu item and sets the audio player visibility
     */
    public void showAudioPlayer(boolean show) {

        Editor editor;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        editor = settings.edit();

        // Showing writes showaudioplayer=true only when the container actually changes from GONE.
        // Hiding never writes false, so a caller that wants a hide remembered, such as the hide
        // menu item, writes it itself.
        if (show) {
            if (mPlayerContainer.getVisibility() == View.GONE) {
                mPlayerContainer.setVisibility(View.VISIBLE);
                editor.putBoolean("showaudioplayer", true);
            }
        } else if (mPlayerContainer.getVisibility() == View.VISIBLE) {
            mPlayerContainer.setVisibility(View.GONE);
        }
        editor.apply();
        super.invalidateOptionsMenu();

        // The metronome height depends on whether the player is visible, so it is recomputed after
        // every change here.
        adjustMetronomeFragmentHeight();
    }

    /**
     * Runs the play-button actions chosen in AudioPlayerPrefDialogFragment: toggle auto scroll,
     * toggle the metronome, and show and start the player. Each action is independent. Auto scroll
     * defaults on; metronome and audio default off. Without the lyrics features, it only shows a
     * purchase alert naming auto scroll.
     */
    public void executePlayButtonActions(Boolean showActionBar) {
        if (mApp.getIsLyricsFeaturesEnabled()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoScrollOnPlay = settings.getBoolean("start_auto_scroll_on_play", true);

            boolean startMetronomeOnPlay = settings.getBoolean("start_metronome_on_play", false);
            boolean playAudioOnPlay = settings.getBoolean("play_audio_auto_scroll", false);

            if (autoScrollOnPlay)
                startAutoScroll(showActionBar);
            if (startMetronomeOnPlay)
                playMetronome();
            if (playAudioOnPlay) {
                showAudioPlayer(true);
                if (mPlayerFragment != null) {
                    mPlayerFragment.playSong();
                }
            }
        } else {
            String titleTextMessage = getString(R.string.purchase);

            String featureName = getString(R.string.autoscroll);
            String messageSkeleton = getString(R.string.purchase_alert_message);

            String msg = String.format(messageSkeleton, featureName);

            UserInterfaceUtil.createPurchaseAlert(this, titleTextMessage, msg);
        }
    }

    /**
     * Toggles the metronome for the current page's song (mSongID before the pages exist). When idle,
     * it starts and persists showmetronome=true; when running, it stops. The container is made
     * visible in both cases.
     */
    public void playMetronome() {
        mMetronomeContainer.setVisibility(View.VISIBLE);
        LyricFragment page = mAdapter.getFragment(mPager.getCurrentItem());
        mMetronomeFragment.setSongID(page != null ? page.getSongID() : mSongID);
        mMetronomeFragment.updateMetronome();
        if (!mMetronomeFragment.isPlaying()) {
            mMetronomeFragment.playMetronome();
            mMetronomeIsPlaying = true;
            Editor editor;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            editor = settings.edit();
            editor.putBoolean("showmetronome", true);
            editor.apply();

            //Reset the options menu
            invalidateOptionsMenu();
        } else {
            mMetronomeFragment.stopMetronome();
            mMetronomeIsPlaying = false;
        }
    }

    /**
     * Saves the preference and sets the metronome visibility
     */
    public void showMetronome(boolean show) {
        // The preference is always written. Playback changes only on a real visibility change:
        // becoming visible starts an idle metronome, and becoming hidden stops a running one.
        Editor editor;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        editor = settings.edit();
        editor.putBoolean("showmetronome", show);
        editor.apply();

        if (show) {
            if (mMetronomeContainer.getVisibility() == View.GONE) {
                mMetronomeContainer.setVisibility(View.VISIBLE);
                LyricFragment page = mAdapter.getFragment(mPager.getCurrentItem());
                mMetronomeFragment.setSongID(page != null ? page.getSongID() : mSongID);
                mMetronomeFragment.updateMetronome();
                if (!mMetronomeFragment.isPlaying()) {
                    mMetronomeIsPlaying = true;
                    mMetronomeFragment.playMetronome();
                }

            }
        } else {
            if (mMetronomeContainer.getVisibility() == View.VISIBLE) {
                mMetronomeContainer.setVisibility(View.GONE);
                if (mMetronomeFragment.isPlaying()) {
                    mMetronomeIsPlaying = false;
                    mMetronomeFragment.stopMetronome();
                }
            }
        }

        adjustMetronomeFragmentHeight();

    }

    /**
     * Sets the metronome container height in pixels from dp. It is 180 dp when both player and
     * metronome are visible and 80 dp whenever the player is hidden; it is left unchanged when the
     * player is visible but the metronome is hidden. At a density of 2.0, 180 dp becomes 360 px
     * and 80 dp becomes 160 px.
     */
    private void adjustMetronomeFragmentHeight() {

        int metronomeContainerVisibility = mMetronomeContainer.getVisibility();
        View metronomeContainer = mMetronomeContainer;
        ViewGroup.LayoutParams params = metronomeContainer.getLayoutParams();

        if (mPlayerContainer.getVisibility() == View.VISIBLE) {
            if (metronomeContainer != null && metronomeContainerVisibility == View.VISIBLE) {
                float pxMetronomeContainerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, getResources().getDisplayMetrics());
                params.height = (int) pxMetronomeContainerHeight;
            }
        } else {
            float pxMetronomeContainerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            params.height = (int) pxMetronomeContainerHeight;
        }
        metronomeContainer.setLayoutParams(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 4 is the lyric search started from the insert_song menu; its result carries
        // the chosen songid to insert into the setlist.
        if (requestCode == LyricFragment.INSERT_SEARCH_LYRICS) {
            if (data != null) {
                long songid = data.getExtras().getLong("songid");

                insertSongIntoSetlist(songid);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every handled item except home falls through to super.onOptionsItemSelected after its
        // action.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.insert_song:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Choose an option");

                // The tapped index picks the route: 0 opens the catalog picker dialog, and 1
                // starts lyric search for a result with request code 4.
                String[] options = new String[2];
                options[0] = "Song Catalog";
                options[1] = "Lyric Search";


                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showInsertFromSongCatalogAlertDialog();
                                break;
                            case 1:
                                Intent intent = new Intent(LyricActivity.this, LyricSearchActivity.class);
                                intent.putExtra("showlyricsaftersearch", false);
                                startActivityForResult(intent, LyricFragment.INSERT_SEARCH_LYRICS);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();


                break;

            case R.id.autoscroll:
                executePlayButtonActions(true);
                break;
            // showAudioPlayer already persists true when it reveals the player.
            case R.id.menu_show_audio_player:
                showAudioPlayer(true);
                super.invalidateOptionsMenu();
                break;
            case R.id.menu_hide_audio_player:
                // Hiding persists false here because showAudioPlayer(false) does not write the
                // preference.
                showAudioPlayer(false);
                Editor editor;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                editor = settings.edit();
                editor.putBoolean("showaudioplayer", false);
                editor.apply();
                super.invalidateOptionsMenu();
                break;
            case R.id.menu_metronome:
                //Confirm if the app has the neccessary setlist features enabled before performing the operation
                if (((MyApplication) getApplication()).getIsSetlistFeaturesEnabled()) {
                    showMetronome(true);
                    super.invalidateOptionsMenu();
                } else {
                    String titleTextMessage = getString(R.string.purchase);

                    String featureName = getString(R.string.metronome);
                    String messageSkeleton = getString(R.string.purchase_alert_message);
                    String msg = String.format(messageSkeleton, featureName);
                    UserInterfaceUtil.createPurchaseAlert(this, titleTextMessage, msg);
                }

                break;
            case R.id.menu_hide_metronome:
                // showMetronome(false) already stores false; the write below stores the same value
                // again.
                showMetronome(false);
                Editor editorMetronome;
                SharedPreferences settingsMetronome = PreferenceManager.getDefaultSharedPreferences(this);
                editorMetronome = settingsMetronome.edit();
                editorMetronome.putBoolean("showmetronome", false);
                editorMetronome.apply();
                super.invalidateOptionsMenu();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the songs not already in mSetlistID, filtered and sorted like the song catalog, and
     * inserts the tapped one into the setlist. The cursor comes from a new database helper and is
     * read directly by the click handler.
     */
    public void showInsertFromSongCatalogAlertDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.selectsongs);

        Cursor cursor;

        //Get the current sort value for songs
        String sort = SongCatalogFragment.getSortPreferenceValue(this);

        //Get the current songs in the specified setlist
        String songIDs = SetlistSongDBAdapter.getSongIdsInSetlist(getContentResolver(), mSetlistID);

        //Get the current filter value for songs
        String filter = SongCatalogFragment.getFilterPreferenceValue(this);

        String tags = SongCatalogFragment.getTagFilterPreferenceValue(this);

        //Songs not yet in the setlist
        cursor = SongDBAdapter.getAllSongsItemsExCursor(new SetlistHelperDatabase(this).getReadableDatabase(), "",
                songIDs, false, sort, filter, tags);

        final Cursor c = cursor;

        SongItemAdapter adapter = new SongItemAdapter(this, c);

        alertDialog.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Reads the _id column from the cursor the adapter was built on, then
                        // widens the int to a long song id.
                        int columnIndex = c.getColumnIndex("_id");

                        int itemValue = c.getInt(columnIndex);

                        long songid;

                        songid = itemValue;

                        insertSongIntoSetlist(songid);
                        dialog.dismiss();
                    }

                }

        );
        final AlertDialog alert = alertDialog.create();

        alert.show();
    }

    /**
     * Inserts songid into the setlist of the setlist song the activity opened with, using the
     * song of the page shown as the insertion anchor. It then adds a page for the new row without
     * rebuilding the adapter and refreshes the current fragment's setlist info. Nothing happens
     * when the setlist-song lookup returns null.
     */
    public void insertSongIntoSetlist(long songid) {

        SetlistSong item = SetlistSongDBAdapter.getSetlistSong(getContentResolver(), mSetlistSongID);
        LyricFragment fragment = (((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem()));

        if (item != null) {
            long setlistID = item.getSetlistID();

            //Song item
            ArrayList<String> song = new ArrayList<>();
            song.add(Long.valueOf(songid).toString());

            //The inserted song
            SetlistSong setlistSong = SetlistSongDBAdapter.insertSongs(setlistID, song, fragment.getSongID(), getContentResolver()).get(0);


            //Add this setlist item to the created adapter so it's added without a rebuild.
            int sequenceNum = (int) setlistSong.getSequenceNum();
            mAdapter.add(sequenceNum + 1, setlistSong);

            fragment = (((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem()));
            if (fragment != null) {
                fragment.updateSetlistSongInfo(getContentResolver());
            }
        }

    }

    /**
     * ViewPager clamps the target to the valid range, so paging past the last or first song leaves
     * the page unchanged.
     */
    private void movePageForward() {
        int current = mPager.getCurrentItem();
        mPager.setCurrentItem(current + 1);
    }

    private void movePageBack() {
        int current = mPager.getCurrentItem();
        mPager.setCurrentItem(current - 1);
    }

    /**
     * Pauses the service's audio through the broadcast in pauseSong (a no-op when nothing plays).
     * When the activity is finishing, it also releases the local player through dispose.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mMediaPlayer != null) {
            pauseSong();
            if (isFinishing()) {
                this.dispose();
                finish();
            }

        } else {
            if (isFinishing()) {
                finish();
            }
        }
    }

    /**
     * Releases the local MediaPlayer, which can't be used again afterwards. mIsPrepared is cleared
     * first, so onCompletion no longer advances pages.
     */
    public void dispose() {
        mPlayerFragment.resetPlayer();

        mIsPrepared = false;
        if (mMediaPlayer.isPlaying())
            stop();

        mMediaPlayer.release();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    /**
     * Resets the player fragment and releases the local player (onPause released it only when
     * finishing), then stops MainActivity's audio and its service when
     * stop_audio_when_leaving_lyrics is on. It also broadcasts a stop to any auto scroll, lets the
     * screen turn off, calls Global.RemoveTmp on the PDF library and closes the catalog cursor
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        mPlayerFragment.resetPlayer();
        mMediaPlayer.release();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //When leaving the lyrics, if the user doesn't want to continue playing we stop the audio.
        if (prefs.getBoolean("stop_audio_when_leaving_lyrics", true)) {
            MainActivity mainactivity = MainActivity.getInstance();
            if (mainactivity != null) {
                mainactivity.stopAudio();
                mainactivity.stopAudioService();
            }

        }


        //Stop any pending auto scrolls when leaving the lyric view
        Intent intent = new Intent();
        intent.setAction("com.app.slh.lyrics.StopAutoscroll");
        sendBroadcast(intent);

        //Allow the screen to turn off again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Global.RemoveTmp();

        if (mSongsCursor != null && !mSongsCursor.isClosed())
            mSongsCursor.close();
        super.onDestroy();
    }

    //Preserve the play position in a song when changing device orientation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the song id together with the local player's position in milliseconds and its
        // playing state.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("songid", mSongID);

        if (mMediaPlayer != null) {
            savedInstanceState.putInt("audio_playback_position", mMediaPlayer.getCurrentPosition());
            savedInstanceState.putBoolean("is_playing", mMediaPlayer.isPlaying());
        }
    }

    //Retrieve the song when changing device orientation
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate during recreation, so mSongID is replaced only after the pager and
        // fragments were already built from the intent extras.
        super.onRestoreInstanceState(savedInstanceState);
        this.mSongID = savedInstanceState.getLong("songid");
    }

    /**
     * Callback from MetronomeFragment through IMetronome. It only records the state, so page
     * changes know whether to restart the metronome.
     */
    @Override
    public void startMetronome(boolean playing) {
        mMetronomeIsPlaying = playing;
    }

    /**
     * Toggles auto scroll on the visible page; showActionBar picks the variant that also shows the
     * action bar. Any exception is swallowed, including a null fragment for a page the pager
     * hasn't created.
     */
    private void startAutoScroll(Boolean showActionBar) {

        try {
            LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());

            if (!f.isAutoScrolling()) {
                if (showActionBar)
                    f.startAutoScrollWithActionBar();
                else
                    f.startAutoScroll();
            } else
                f.stopAutoScroll();
        } catch (Exception ex) {

        }

    }

    /**
     * Scrolls the visible page up. When the fragment reports it could not scroll and
     * scroll_to_next_prev_page is on, it moves to the previous song instead. scrollDown mirrors
     * this toward the next song.
     */
    private void scrollUp() {
        try {
            LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());

            if (f.scrollUp() == false) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                //If the user wants to go to the previous song page, we do so
                if (prefs.getBoolean("scroll_to_next_prev_page", true)) {

                    movePageBack();
                }
            }
        } catch (Exception ex) {

        }

    }

    private void scrollDown() {
        try {
            LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());

            if (f.scrollDown() == false) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

                //If the user wants to go to the next song page, we do so
                if (prefs.getBoolean("scroll_to_next_prev_page", true)) {

                    movePageForward();
                }
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Runs the page's goToAnchor script to jump to the next section anchor. Unlike the scroll
     * helpers it has no try block, so a missing fragment or view throws.
     */
    private void goToNextSection() {
        LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());
        AutoScrollWebView w = (AutoScrollWebView) f.getView().findViewById(R.id.lyricsview);
        w.loadUrl("javascript:window.goToAnchor();");
    }

    private void goBackToSection() {
        //Jump back to the previous section anchor
        LyricFragment f = ((LyricAdapter) mPager.getAdapter()).getFragment(mPager.getCurrentItem());
        AutoScrollWebView w = (AutoScrollWebView) f.getView().findViewById(R.id.lyricsview);
        w.loadUrl("javascript:window.goBackAnchor();");
    }

    /**
     * Maps pedal and keyboard keys to commands configurable under bluetooth_pedal_1 to
     * bluetooth_pedal_6. Several keys share a slot: page up and dpad up use pedal 1, page down and
     * dpad down use pedal 3, and space and dpad right use pedal 4. Mapped keys are always
     * consumed; all others go to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String keyCommand;

        switch (keyCode) {
            case KeyEvent.KEYCODE_B:
                keyCommand = prefs.getString("bluetooth_pedal_6", "page_forward");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_SPACE:
                keyCommand = prefs.getString("bluetooth_pedal_4", "page_forward");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_ENTER:
                keyCommand = prefs.getString("bluetooth_pedal_5", "scroll_up");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_PAGE_UP:
                keyCommand = prefs.getString("bluetooth_pedal_1", "page_backward");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_PAGE_DOWN:
                keyCommand = prefs.getString("bluetooth_pedal_3", "scroll_down");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_DPAD_UP:
                keyCommand = prefs.getString("bluetooth_pedal_1", "page_backward");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_DPAD_DOWN:
                keyCommand = prefs.getString("bluetooth_pedal_3", "scroll_down");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_DPAD_LEFT:
                keyCommand = prefs.getString("bluetooth_pedal_2", "scroll_up");
                return executeKeyCommand(keyCommand);

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                keyCommand = prefs.getString("bluetooth_pedal_4", "page_forward");
                return executeKeyCommand(keyCommand);
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Dispatches a command name to its action. An unknown name does nothing but still reports the
     * key as handled.
     */
    private boolean executeKeyCommand(String keyCommand) {

        if (keyCommand.equals("scroll_down"))
            scrollDown();
        else if (keyCommand.equals("scroll_up"))
            scrollUp();
        else if (keyCommand.equals("page_forward"))
            movePageForward();
        else if (keyCommand.equals("page_backward"))
            movePageBack();
        else if (keyCommand.equals("start_auto_scroll") && mApp.getIsLyricsFeaturesEnabled()) {
            startAutoScroll(false);
            mApp.getAutoPlayObserver().setValue(true);
        }
        else if (keyCommand.equals("start_play_button_actions"))
            executePlayButtonActions(true);
        else if (keyCommand.equals("go_to_next_section"))
            goToNextSection();
        else if (keyCommand.equals("go_to_previous_section"))
            goBackToSection();
        return true;
    }

    /**
     * Plays fileName on the local MediaPlayer from position milliseconds. Returns true for any
     * non-empty name, even when preparing fails and nothing starts. Returns false only for an
     * empty name or an unexpected exception.
     */
    public boolean playSongLegacy(String fileName, int position) {

        try {
            MainActivity.getInstance();

            if (!fileName.isEmpty()) {
                boolean preparedAudio = prepareSong(fileName, position);
                if (preparedAudio) {
                    try {
                        mMediaPlayer.start();
                    } catch (Exception ex) {
                        Log.i("Play legacy song", ex.getMessage());
                    }

                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Asks the audio player to pause the current song
     */
    public void pauseSong() {
        // Pauses through a broadcast instead of touching the local player; the eventfromapp extra
        // marks the request as coming from the app.
        try {
            Intent intent = new Intent();
            intent.putExtra("eventfromapp", true);
            intent.setAction("com.app.slh.audioplayer.PauseAudio");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the player fragment, then asks MainActivity to load the audio and start it when
     * startPlayer is true. Nothing is loaded for an empty URI or when no MainActivity instance
     * exists, but the reset still happens.
     */
    public void playNewSong(long songid, String songAudioFileUri, String songName, String artistName, String setlistName,
                            Boolean startPlayer) {
        MainActivity mainActivity = MainActivity.getInstance();

        mPlayerFragment.resetPlayer();

        if (!songAudioFileUri.isEmpty()) {
            if (mainActivity == null)
                return;
            mainActivity.playNewAudio(songid, songAudioFileUri, songName, artistName, setlistName,
                    startPlayer);
        }
    }

    /**
     * Requests a seek by broadcast; newposition carries the target in milliseconds.
     */
    public void changeAudioPostion(long milliseconds) {
        Intent intent = new Intent();
        intent.setAction("com.app.slh.audioplayer.ChangeDuration");
        intent.putExtra("newposition", milliseconds);
        sendBroadcast(intent);
    }

    /**
     * Advances to the next song only while the local player is prepared, so a completion after
     * dispose is ignored.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (this.mIsPrepared)
            playAudioNextSong();
    }

    /**
     * Determines whether or not the user wants to move to the next song when the previous song ends.
     * <p>
     * If so, it moves to the next page.
     */
    public void playAudioNextSong() {

        // mPager can still be null if a completion arrives before onCreate has set it.
        if (mPager == null)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //If the user wants to go to the next song page, we do so
        if (prefs.getBoolean("play_audio_next_song", true)) {

            // setCurrentItem clamps, so at the last song nothing moves. Otherwise the resulting
            // page change loads the next song's audio through onPageSelected.
            int current = mPager.getCurrentItem();
            mPager.setCurrentItem(current + 1);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        mMediaPlayer.setOnCompletionListener(this);
        // Returning true marks errors as handled, so MediaPlayer does not call the completion
        // listener after an error and no page change follows.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int error, int extra) {

                return true;
            }
        });
    }

    /**
     * Returns the track length in milliseconds, parsed from the metadata. parseInt throws if the
     * retriever returns no duration.
     */
    public int getAudioDuration(String fileName) {
        Uri path = Uri.parse(fileName);
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(getApplicationContext(), path);
        String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        return Integer.parseInt(durationStr);
    }

    /**
     * Hands the audio to MainActivity.playAudio. A missing MainActivity instance throws here, and
     * the exception is caught and reported as false. An empty URI also returns false.
     */
    public boolean playSong(long songid, String songAudioFileUri, String songName, String artistName, String setlistName,
                            Boolean startPlayer) {
        try {
            MainActivity mainActivity = MainActivity.getInstance();
            if (!songAudioFileUri.isEmpty()) {
                mainActivity.playAudio(songid, songAudioFileUri, songName, artistName, setlistName,
                        startPlayer);

                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopLegacyMediaPlayer() {
    }

    /**
     * Implemented by the object passed to setDelegate, so the lyric pages can redraw after the
     * visibility settings are saved.
     */
    public interface LyricVisibilityListener {
        /**
         * Called when the user saves new lyric visibility settings
         */
        void userChangedLyricVisibility();
    }

    /**
     * Dialog for what lyric pages show: one of lyrics and chords, lyrics only, or chords only,
     * plus title, key, tempo and the setlist status bar. All values live in default
     * SharedPreferences.
     */
    public static class LyricVisiblityDialogFragment extends DialogFragment implements View.OnClickListener {
        Button mSaveButton;
        Button mCancelButton;
        Context mContext;
        private CheckBox mShowStatusBar;
        private RadioButton mShowLyricsAndChords;
        private RadioButton mShowLyricsOnly;
        private RadioButton mShowChordsOnly;
        private CheckBox mShowTitle;
        private CheckBox mShowKey;
        private CheckBox mShowTempo;
        private LyricVisibilityListener mListener;

        public static LyricVisiblityDialogFragment newInstance() {
            LyricVisiblityDialogFragment frag;
            frag = new LyricVisiblityDialogFragment();
            return frag;
        }

        public void setDelegate(LyricVisibilityListener listener) {
            this.mListener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.dialog_lyric_pref, container, false);

            Dialog dialog = this.getDialog();
            // Views are bound only when the fragment is shown as a dialog. Otherwise the buttons
            // stay null and clicks have no target.
            if (dialog != null) {
                mContext = dialog.getContext();

                if (mContext != null) {
                    String title = mContext.getString(R.string.show_lyric_items);
                    dialog.setTitle(title);

                    mSaveButton = (Button) v.findViewById(R.id.save);
                    mSaveButton.setOnClickListener(this);
                    mCancelButton = (Button) v.findViewById(R.id.cancel);
                    mCancelButton.setOnClickListener(this);

                    mShowLyricsAndChords = (RadioButton) v.findViewById(R.id.show_lyric_chords);
                    mShowLyricsOnly = (RadioButton) v.findViewById(R.id.show_lyrics_only);
                    mShowChordsOnly = (RadioButton) v.findViewById(R.id.show_chords_only);
                    mShowTitle = (CheckBox) v.findViewById(R.id.show_title);
                    mShowKey = (CheckBox) v.findViewById(R.id.show_key);
                    mShowTempo = (CheckBox) v.findViewById(R.id.show_tempo);
                    mShowStatusBar = (CheckBox) v.findViewById(R.id.show_setlist_song_status_bar);

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // On first use, these defaults select the lyrics-and-chords mode with every
                    // extra item shown.
                    boolean showLyrics = settings.getBoolean("show_lyrics", false);
                    boolean showChords = settings.getBoolean("show_chords", false);
                    boolean showLyricsAndChords = settings.getBoolean("show_lyric_chords", true);
                    boolean showTitle = settings.getBoolean("show_title", true);
                    boolean showKey = settings.getBoolean("show_key", true);
                    boolean showTempo = settings.getBoolean("show_tempo", true);
                    boolean showStatusBar = settings.getBoolean("show_status_bar", true);

                    mShowLyricsAndChords.setChecked(showLyricsAndChords);
                    mShowLyricsOnly.setChecked(showLyrics);
                    mShowChordsOnly.setChecked(showChords);
                    mShowTitle.setChecked(showTitle);
                    mShowKey.setChecked(showKey);
                    mShowTempo.setChecked(showTempo);
                    mShowStatusBar.setChecked(showStatusBar);

                }
            }
            return v;
        }

        @Override
        public void onClick(View v) {
            // Save writes all seven values with commit, which finishes writing before returning.
            // It then dismisses and notifies the listener, so the listener reads the new settings.
            if (v == mSaveButton) {
                Editor editor;

                boolean showLyrics = mShowLyricsAndChords.isChecked();
                boolean showLyricsOnly = mShowLyricsOnly.isChecked();
                boolean showChordsOnly = mShowChordsOnly.isChecked();
                boolean showTitle = mShowTitle.isChecked();
                boolean showKey = mShowKey.isChecked();
                boolean showTempo = mShowTempo.isChecked();
                boolean showStatusBar = mShowStatusBar.isChecked();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                editor = settings.edit();
                // The local showLyrics holds the lyrics-and-chords radio state and is stored under
                // show_lyric_chords.
                editor.putBoolean("show_lyric_chords", showLyrics);
                editor.putBoolean("show_lyrics", showLyricsOnly);
                editor.putBoolean("show_chords", showChordsOnly);
                editor.putBoolean("show_title", showTitle);
                editor.putBoolean("show_key", showKey);
                editor.putBoolean("show_tempo", showTempo);
                editor.putBoolean("show_status_bar", showStatusBar);
                editor.commit();
                dismiss();

                if (mListener != null) {
                    mListener.userChangedLyricVisibility();
                }

            }
            if (v == mCancelButton) {
                dismiss();
            }
        }


    }

    /**
     * Declares a callback that carries one chosen value as a string.
     */
    public interface AudioPlayerPrefDialogListener {
        void userSelectedAValue(String value);
    }

    /**
     * Dialog for the play-button actions and audio behavior read by executePlayButtonActions,
     * onPageSelected, onDestroy and playAudioNextSong. It also holds the double-tap and
     * metronome-measures options.
     */
    public static class AudioPlayerPrefDialogFragment extends DialogFragment implements View.OnClickListener {
        Button mSaveButton;
        Button mCancelButton;
        Context mContext;
        private CheckBox mStartAutoScroll;
        private CheckBox mStartMetronome;
        private CheckBox mPlayAudio;
        private CheckBox mPlayAudioPageChange;
        private CheckBox mPlayAudioNextSong;
        private CheckBox mStopAudioWhenLeaving;
        private CheckBox mEnableDoubleTap;
        private CheckBox mPlayMetronomeMeasures;
        private EditText mStartMetronomeBeats;

        public static AudioPlayerPrefDialogFragment newInstance() {
            AudioPlayerPrefDialogFragment frag;
            frag = new AudioPlayerPrefDialogFragment();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.dialog_audio_player_pref, container, false);

            Dialog dialog = this.getDialog();
            if (dialog != null) {
                mContext = dialog.getContext();

                String title = mContext.getString(R.string.actions);
                dialog.setTitle(title);

                mSaveButton = (Button) v.findViewById(R.id.save);
                mSaveButton.setOnClickListener(this);
                mCancelButton = (Button) v.findViewById(R.id.cancel);
                mCancelButton.setOnClickListener(this);

                mStartAutoScroll = (CheckBox) v.findViewById(R.id.start_auto_scroll);
                mStartMetronome = (CheckBox) v.findViewById(R.id.start_metronome);
                mPlayAudio = (CheckBox) v.findViewById(R.id.play_audio);
                mPlayMetronomeMeasures = (CheckBox) v.findViewById(R.id.play_metronome_for_measures);
                mStartMetronomeBeats = (EditText) v.findViewById(R.id.metronome_beats);
                mPlayAudioPageChange = (CheckBox) v.findViewById(R.id.audio_page_change);
                mPlayAudioNextSong = (CheckBox) v.findViewById(R.id.audio_next_song);
                mStopAudioWhenLeaving = (CheckBox) v.findViewById(R.id.audio_stop_song);
                mEnableDoubleTap = (CheckBox) v.findViewById(R.id.double_tap);

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                boolean startAutoScrollOnPlay = settings.getBoolean("start_auto_scroll_on_play", true);
                boolean startMetronomeOnPlay = settings.getBoolean("start_metronome_on_play", false);
                boolean playAudio = settings.getBoolean("play_audio_auto_scroll", false);
                boolean playMetronomeForSpecifiedMeasures = settings.getBoolean("play_metronome_for_x_measures", false);
                // play_metronome_beats is stored as a long, defaults to 4, and is shown as text in
                // the edit box.
                long playForNumberOfMeasures = settings.getLong("play_metronome_beats", 4);
                boolean playAudioPageChange = settings.getBoolean("play_audio_page_change", true);
                boolean playAudioNextSong = settings.getBoolean("play_audio_next_song", true);
                boolean stopAudioWhenLeaving = settings.getBoolean("stop_audio_when_leaving_lyrics", true);
                boolean enableDoubleTap = settings.getBoolean("double_tap_to_start_actions", true);

                mStartAutoScroll.setChecked(startAutoScrollOnPlay);
                mStartMetronome.setChecked(startMetronomeOnPlay);
                mPlayAudio.setChecked(playAudio);
                // The measures box is enabled only while its checkbox is checked, both when the
                // dialog loads and on every click.
                mPlayMetronomeMeasures.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mStartMetronomeBeats.setEnabled(((CompoundButton) v).isChecked());
                    }
                });
                mPlayMetronomeMeasures.setChecked(playMetronomeForSpecifiedMeasures);
                mStartMetronomeBeats.setText(Long.toString(playForNumberOfMeasures));
                mStartMetronomeBeats.setEnabled(playMetronomeForSpecifiedMeasures);

                mPlayAudioPageChange.setChecked(playAudioPageChange);
                mPlayAudioNextSong.setChecked(playAudioNextSong);
                mStopAudioWhenLeaving.setChecked(stopAudioWhenLeaving);
                mEnableDoubleTap.setChecked(enableDoubleTap);


            }
            return v;
        }

        @Override
        public void onClick(View v) {
            // Saving requires the setlist features. Without them, a purchase alert appears and
            // nothing is written, but the dialog is still dismissed.
            if (v == mSaveButton) {
                Editor editor;

                //Confirm if the app has the neccessary setlist features enabled before performing the operation
                if (((MyApplication) getActivity().getApplication()).getIsSetlistFeaturesEnabled()) {

                    boolean startAutoScrollOnPlay = mStartAutoScroll.isChecked();
                    boolean startMetronomeOnPlay = mStartMetronome.isChecked();
                    boolean audioAutoScroll = mPlayAudio.isChecked();
                    boolean playMetronomeForSpecifiedMeasures = mPlayMetronomeMeasures.isChecked();
                    // An empty box or one that is not a whole number keeps the stored count.
                    Long playForNumberOfMeasures = NumberUtils.toLong(mStartMetronomeBeats.getText().toString(),
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong("play_metronome_beats", 4));
                    boolean playAudioPageChange = mPlayAudioPageChange.isChecked();
                    boolean playAudioNextSong = mPlayAudioNextSong.isChecked();
                    boolean stopAudioWhenLeaving = mStopAudioWhenLeaving.isChecked();
                    boolean enableDoubleTap = mEnableDoubleTap.isChecked();

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    editor = settings.edit();
                    editor.putBoolean("start_auto_scroll_on_play", startAutoScrollOnPlay);
                    editor.putBoolean("start_metronome_on_play", startMetronomeOnPlay);
                    editor.putBoolean("play_audio_auto_scroll", audioAutoScroll);
                    editor.putBoolean("play_metronome_for_x_measures", playMetronomeForSpecifiedMeasures);
                    editor.putLong("play_metronome_beats", playForNumberOfMeasures);
                    editor.putBoolean("play_audio_page_change", playAudioPageChange);
                    editor.putBoolean("play_audio_next_song", playAudioNextSong);
                    editor.putBoolean("stop_audio_when_leaving_lyrics", stopAudioWhenLeaving);
                    editor.putBoolean("double_tap_to_start_actions", enableDoubleTap);
                    editor.apply();


                } else {
                    String titleTextMessage = getActivity().getString(R.string.purchase);

                    String featureName = getActivity().getString(R.string.show_audio_player_pref);
                    String messageSkeleton = getActivity().getString(R.string.purchase_alert_message);
                    String msg = String.format(messageSkeleton, featureName);

                    UserInterfaceUtil.createPurchaseAlert(getActivity(), titleTextMessage, msg);
                }
                dismiss();
            }
            if (v == mCancelButton) {
                dismiss();
            }
        }
    }

    /**
     * Builds one LyricFragment per page. When a setlist is set, a page comes from the setlist row
     * whose sequence number is position + 1; otherwise it comes from the catalog cursor row at
     * position, with the opening song as fallback. Created fragments are kept by position so the
     * activity can reach the live page.
     */
    public static class LyricAdapter extends FragmentStatePagerAdapter {


        long mSongID = -1;
        long mSetlistID = -1;
        /**
         * Page count set at construction and raised by add. getCount narrows it to an int for the
         * pager.
         */
        long mCount = -1;
        LyricActivity mParent;
        FragmentManager mFragmentManager;
        //The fragments by the position they were placed at.
        private Map<Integer, LyricFragment> mPageReferenceMap = new HashMap<>();


        public LyricAdapter(FragmentManager fm, LyricActivity parent, long songid, long setlistid, long count) {
            super(fm);

            mSongID = songid;
            mSetlistID = setlistid;
            mParent = parent;
            mCount = count;
            mFragmentManager = fm;
        }

        @Override
        public int getCount() {
            return (int) mCount;
        }

        public void setCount(long count) {

            this.mCount = count;
        }

        @Override
        public Fragment getItem(int position) {

            // Setlist mode. Sequence numbers are 1-based, so page 0 reads sequence 1. If a column
            // read fails, the cursor is closed and the fallback fragment for mSongID is returned.
            if (mSetlistID != -1) {
                SetlistHelperDatabase dbHelper = new SetlistHelperDatabase(mParent.getBaseContext());

                Cursor c = SongDBAdapter.getAllSongsInSetlistItemsCursor(dbHelper.getReadableDatabase(), mSetlistID, (long) position + 1);

                if (c != null) {
                    c.moveToFirst();

                    try {
                        Long songID = c.getLong(c.getColumnIndex("songid"));
                        Long setlistID = c.getLong(c.getColumnIndex("setlistid"));
                        Long setlistSongId = c.getLong(c.getColumnIndex("_id"));
                        Long seqNum = c.getLong(c.getColumnIndex("sequencenumber"));
                        Long displaySequenceNum = c.getLong(c.getColumnIndex("displaysequencenumber"));

                        LyricFragment f = LyricFragment.newInstance(songID, setlistID, setlistSongId, seqNum, displaySequenceNum);
                        mPageReferenceMap.put(position, f);
                        return f;

                    } catch (Exception ex) {
                        c.close();
                    }
                }
            } else if (mParent != null) {
                //If the song catalog isn't null, we get the song based on the items position
                if (mParent.mSongsCursor != null && mParent.mSongsCursor.getCount() > 0) {
                    // Catalog mode reads the activity's shared cursor. moveToPosition fails past
                    // the last row, which also falls through to the fallback.
                    if (mParent.mSongsCursor.moveToPosition(position)) {
                        int columnIndex = mParent.mSongsCursor.getColumnIndex("_id");

                        int songID = mParent.mSongsCursor.getInt(columnIndex);

                        LyricFragment f = LyricFragment.newInstance(songID, -1, -1, -1, -1);
                        mPageReferenceMap.put(position, f);
                        return f;
                    }
                }
            }

            // Fallback page for the opening song, with all setlist values set to -1.
            LyricFragment f = LyricFragment.newInstance(mSongID, -1, -1, -1, -1);
            mPageReferenceMap.put(position, f);
            return f;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate the live pages
            // through getItem, so they reflect database changes such as an insert.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map limited to live pages; getFragment returns null for any position the
            // pager has dropped.
            mPageReferenceMap.remove(position);
        }


        public LyricFragment getFragment(int position) {
            return mPageReferenceMap.get(position);
        }

        /**
         * Registers a fragment for the new setlist row at position and raises the count by one.
         * notifyDataSetChanged then rebuilds the live pages through getItem, which reads the
         * setlist again and overwrites map entries at those positions.
         */
        public void add(int position, SetlistSong setlistSong) {

            LyricFragment f = LyricFragment.newInstance(setlistSong.getSongID(), setlistSong.getSetlistID(),
                    setlistSong.getID(), setlistSong.getSequenceNum(), setlistSong.getDisplaySequenceNum());

            //Edit the map with the key being the position the fragment was added at.
            mPageReferenceMap.put(position, f);
            mCount = mCount + 1;
            notifyDataSetChanged();
        }

        /**
         * Returning null saves no page fragment state, so after recreation the pager rebuilds each
         * page through getItem.
         */
        @Override
        public Parcelable saveState() {

            return null;
        }


    }
}
