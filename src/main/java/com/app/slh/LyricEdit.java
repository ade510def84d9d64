/*
 * Loads the song named by the _id extra, shows its lyrics or a fresh template for editing, and on
 * Save writes them back before returning RESULT_OK.
 */
package com.app.slh;

import android.content.ContentResolver;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;

// Edits a song's ChordPro text; the {title:}, {subtitle:}, {key:}... lines update the song's fields on save.
public class LyricEdit extends AppCompatActivity {

    MyApplication mApp;
    /**
     * -1 when the extra is absent; a song that cannot be loaded closes the activity before any
     * view is wired.
     */
    long mSongID = -1L;
    EditText mLyricText;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mApp = (MyApplication) getApplication();
        // The theme is applied before super.onCreate so the window is built with it.
        mApp.initTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lyric_edit);
        mLyricText = findViewById(R.id.edit_lyric);

        boolean createLyricTemplate = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSongID = extras.getLong("_id", -1L);
            createLyricTemplate = extras.getBoolean("createlyrictemplate", false);
        }

        ContentResolver cr = getContentResolver();
        Song song = SongDBAdapter.getSongFromID(cr, mSongID);
        if (song == null) {
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(song.getName());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Text is set only on first creation; after recreation the EditText restores the user's
        // unsaved edits.
        if (savedInstanceState == null) {
            String lyrics = song.getLyrics() == null ? "" : song.getLyrics();
            // An empty song starts from a ChordPro template holding its name and artist
            if (lyrics.trim().isEmpty() && createLyricTemplate) {
                Artist artist = ArtistDBAdapter.getArtistByID(cr, song.getArtistID());
                // E.g. song Amazing Grace with no artist row gives {title:Amazing Grace},
                // {subtitle:} and a blank line.
                lyrics = String.format("{title:%s}\n{subtitle:%s}\n\n", song.getName(), artist != null ? artist.getName() : "");
            }
            mLyricText.setText(lyrics);
        }

        Button saveButton = findViewById(R.id.btnsave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save completes before the result and finish, so the caller sees updated
                // data.
                saveLyrics();
                setResult(RESULT_OK);
                finish();
            }
        });

        Button cancelButton = findViewById(R.id.btncancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void saveLyrics() {
        ContentResolver cr = getContentResolver();
        String lyrics = mLyricText.getText().toString();
        // A non-null holder updates the song's fields from the parsed text; null stores the text
        // as lyrics only.
        SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(lyrics);
        if (songHolder != null) {
            SongDBAdapter.updateSongFromSongHolder(cr, mSongID, songHolder, true);
        } else {
            SongDBAdapter.updateSongLyrics(cr, mSongID, lyrics);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes without saving or setting a result, so the caller receives RESULT_CANCELED
        // just as on Cancel.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
