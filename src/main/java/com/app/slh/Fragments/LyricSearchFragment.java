/*
 * Fills a URL template from preferences with the typed song and artist, fetches the page on a
 * worker thread and shows its visible text in an editable box. Saving updates the song named in
 * the arguments, or after a name and artist dialog creates a new song that may be placed in a
 * setlist and tagged. The host activity builds the menu by calling createOptionsMenu.
 */
package com.app.slh.Fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.app.slh.LyricActivity;
import com.app.slh.LyricSearchActivity;
import com.app.slh.R;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SetlistDBAdapter;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.SetlistSong;
import com.app.slh.model.Song;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Loads a lyric page for a song and artist and saves its text as a new song or as the lyrics of the song given by "songid".
public class LyricSearchFragment extends Fragment implements INavDrawerFragment, SongNameAndArtistDialogFragment.ISongNameAndArtistDialogFragmentListener {

    // Search address preference: %1$s is the song and %2$s the artist, both URL encoded; the default is the lyric page server on this machine
    public static final String LYRIC_SEARCH_URL = "lyric_search_url";
    /**
     * Used when the preference is unset; its placeholders are positional, so a custom template may
     * put the artist before the song.
     */
    public static final String DEFAULT_LYRIC_SEARCH_URL = "http://127.0.0.1:8484/lyrics?song=%1$s&artist=%2$s";

    EditText mSongName, mArtistName, mLyrics;
    ProgressBar mProgress;
    /**
     * -1 means no song was given: saving then creates a new song instead of updating one.
     */
    long mSongID = -1L;
    long mSetlistID = -1L;
    /**
     * Setlist song to insert the new song after; when set it wins over mSetlistID.
     */
    long mSetlistSongID = -1L;
    String mTags = "";
    boolean mShowLyricsAfterSearch = true;
    /**
     * Lets results from the worker thread reach the views on the UI thread.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lyric_search, container, false);
        mSongName = v.findViewById(R.id.lyric_search_song);
        mArtistName = v.findViewById(R.id.lyric_search_artist);
        mLyrics = v.findViewById(R.id.lyric_search_text);
        mProgress = v.findViewById(R.id.lyric_search_progress);

        Bundle args = getArguments();
        if (args != null) {
            mSongID = args.getLong("songid", -1L);
            mSetlistID = args.getLong("setlistId", -1L);
            // Accepts both key spellings, preferring setlistSongId when both are present.
            mSetlistSongID = args.getLong("setlistSongId", args.getLong("setlistsongid", -1L));
            mTags = args.getString("tags", "");
            mShowLyricsAfterSearch = args.getBoolean("showlyricsaftersearch", true);
        }

        // Prefills only on first creation; after recreation the EditTexts restore the user's own
        // text.
        if (mSongID != -1L && savedInstanceState == null) {
            ContentResolver cr = getActivity().getContentResolver();
            Song song = SongDBAdapter.getSongFromID(cr, mSongID);
            if (song != null) {
                mSongName.setText(song.getName());
                Artist artist = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());
                if (artist != null) {
                    mArtistName.setText(artist.getName());
                }
            }
        }

        Button searchButton = v.findViewById(R.id.lyric_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search();
            }
        });

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void createOptionsMenu(Menu menu, MenuInflater inflater, Boolean isLightTheme) {
        MenuItem saveItem = menu.add(Menu.NONE, R.id.menu_save, Menu.NONE, R.string.save);
        saveItem.setIcon(isLightTheme ? R.drawable.ic_accept : R.drawable.ic_accept_dark);
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void search() {
        String song = mSongName.getText().toString().trim();
        String artist = mArtistName.getText().toString().trim();
        // An empty song name stops the search with a field error; an empty artist is allowed and
        // encodes to an empty string.
        if (song.isEmpty()) {
            mSongName.setError(getString(R.string.lyric_search_song_required));
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String address;
        try {
            // URLEncoder form-encodes both parts, so song Amazing Grace becomes Amazing+Grace; a
            // template lacking a placeholder simply ignores that value.
            address = String.format(prefs.getString(LYRIC_SEARCH_URL, DEFAULT_LYRIC_SEARCH_URL),
                    URLEncoder.encode(song, "UTF-8"), URLEncoder.encode(artist, "UTF-8"));
        } catch (IOException e) {
            return;
        }

        mProgress.setVisibility(View.VISIBLE);
        // The request runs off the main thread; a failure is only logged and reaches showLyrics as
        // null.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    text = loadLyricPage(address);
                } catch (IOException e) {
                    Log.e(LyricSearchFragment.class.getName(), String.format("Lyric search failed for %s: %s", address, e.getMessage()));
                }
                final String result = text;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLyrics(result);
                    }
                });
            }
        }).start();
    }

    static String loadLyricPage(String address) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        // Connect and read each give up after 15 seconds, surfacing as an IOException to the
        // caller.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            int code = conn.getResponseCode();
            // Any status but 200, such as 404, becomes an IOException carrying the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String html = IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8);
            // Drops script and style blocks with their contents, case-insensitively and across
            // lines; the backreference ends each block at its own closing tag and the lazy match
            // keeps separate blocks apart, since fromHtml would otherwise keep their text.
            html = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "");
            // Converts the remaining markup to plain text, deletes the object replacement
            // characters that images become, and trims surrounding whitespace.
            return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "").trim();
        } finally {
            // Runs on success and on every failure path, releasing the connection either way.
            conn.disconnect();
        }
    }

    private void showLyrics(String text) {
        // The worker can finish after the fragment is detached; without this check getActivity
        // could be null and the toast would fail.
        if (!isAdded()) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        if (text == null) {
            Toast.makeText(getActivity(), R.string.lyric_search_failed, Toast.LENGTH_LONG).show();
        } else {
            mLyrics.setText(text);
        }
    }

    private void save() {
        if (mLyrics.getText().toString().trim().isEmpty()) {
            Toast.makeText(getActivity(), R.string.lyric_search_nothing_to_save, Toast.LENGTH_LONG).show();
            return;
        }
        // A known song is updated at once; otherwise a dialog prefilled with the search fields
        // asks for name and artist, and onFinish continues the save.
        if (mSongID != -1L) {
            saveLyrics(null, null);
        } else {
            SongNameAndArtistDialogFragment dialog = SongNameAndArtistDialogFragment.newInstance(
                    mSongName.getText().toString().trim(), mArtistName.getText().toString().trim());
            dialog.setSongNameAndArtistDialogFragmentListener(this);
            dialog.show(getParentFragmentManager(), "songnameandartist");
        }
    }

    @Override
    public void onFinish(String song, String artist) {
        saveLyrics(song.trim(), artist.trim());
    }

    private void saveLyrics(String name, String artist) {
        Activity activity = requireActivity();
        ContentResolver cr = activity.getContentResolver();
        String lyrics = mLyrics.getText().toString();
        long songId;
        long setlistSongId = -1L;

        if (mSongID != -1L) {
            Song song = SongDBAdapter.getSongFromID(cr, mSongID);
            // If the song was deleted meanwhile, nothing is saved and the activity stays open.
            if (song == null) {
                return;
            }
            song.setLyrics(lyrics);
            // updateLyricsFromSong is handed the song with the new lyrics already set, and its
            // return value becomes the lyrics that updateSong stores.
            song.setLyrics(SongDBAdapter.updateLyricsFromSong(cr, song));
            SongDBAdapter.updateSong(cr, mSongID, song, true, true);
            songId = mSongID;
        } else {
            Song song = new Song(-1L, name);
            // With an empty artist the song keeps no artist id.
            if (!artist.isEmpty()) {
                song.setArtistID(ArtistDBAdapter.getArtistIdNewOrExisting(cr, artist));
            }
            // Prepends ChordPro title and subtitle lines, e.g. name Amazing Grace and an empty
            // artist give {title:Amazing Grace} and {subtitle:} before the lyrics.
            song.setLyrics(String.format("{title:%s}\n{subtitle:%s}\n", name, artist) + lyrics);
            songId = SongDBAdapter.insertSong(cr, song);
            // Only new songs are placed in a setlist; -1 means none was requested or the insert
            // found no row.
            setlistSongId = addToSetlist(cr, songId);
        }

        if (!mTags.isEmpty()) {
            TagDBAdapter.addSongTags(cr, songId, mTags);
        }

        // The viewer opens only for newly created songs, carrying the setlist song id and tags
        // when they exist.
        if (mShowLyricsAfterSearch && mSongID == -1L) {
            Intent intent = new Intent(activity, LyricActivity.class);
            intent.putExtra("songid", songId);
            if (setlistSongId != -1L) {
                intent.putExtra("setlistsongid", setlistSongId);
            }
            if (!mTags.isEmpty()) {
                intent.putExtra("tags", mTags);
            }
            startActivity(intent);
        }

        // Sets RESULT_OK with the song id and closes the host, even when the viewer was just
        // started.
        if (activity instanceof LyricSearchActivity) {
            Intent data = new Intent();
            data.putExtra("songid", songId);
            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    // Puts the new song after the given setlist song, or at the end of the given setlist; returns its setlist song id
    private long addToSetlist(ContentResolver cr, long songId) {
        // A missing setlist song yields -1 without falling back to mSetlistID, since the branches
        // are exclusive.
        if (mSetlistSongID != -1L) {
            SetlistSong after = SetlistSongDBAdapter.getSetlistSong(cr, mSetlistSongID);
            if (after != null) {
                ArrayList<String> songIds = new ArrayList<>();
                songIds.add(String.valueOf(songId));
                // insertSongs takes string ids and the song id to follow; the first returned row
                // is the new setlist song.
                List<SetlistSong> inserted = SetlistSongDBAdapter.insertSongs(after.getSetlistID(), songIds, after.getSongID(), cr);
                return inserted.isEmpty() ? -1L : inserted.get(0).getID();
            }
        } else if (mSetlistID != -1L) {
            SetlistSongDBAdapter.insertSetlistSongAtEndOfSetlist(cr, mSetlistID, songId);
            SetlistDBAdapter.updateSetlistLastUpdated(cr, mSetlistID);
            // Looks up the row now holding the highest sequence number, taken to be the song just
            // appended.
            SetlistSong added = SetlistSongDBAdapter.getSetlistSong(cr, SetlistSongDBAdapter.getMaxSequenceNumber(cr, mSetlistID), mSetlistID);
            return added != null ? added.getID() : -1L;
        }
        return -1L;
    }
}
