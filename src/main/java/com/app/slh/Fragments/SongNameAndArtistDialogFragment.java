/*
 * Asks for a song name and an artist name in a dialog, optionally prefilled through newInstance.
 * The fragment listens to its own two text fields and both buttons. Every text change re-checks
 * both fields, so Save stays enabled only while neither is empty. Save reads both fields, passes
 * them to the registered listener's onFinish and dismisses. The listener has to be set through its
 * setter before Save is pressed, because onClick calls it without a null check.
 */
package com.app.slh.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.app.slh.R;

public class SongNameAndArtistDialogFragment extends AppCompatDialogFragment implements View.OnClickListener, TextWatcher  {
    public interface ISongNameAndArtistDialogFragmentListener {
        public void onFinish(String song, String artist);
    }

    ISongNameAndArtistDialogFragmentListener mSongNameAndArtistDialogFragmentListener;

    public void setSongNameAndArtistDialogFragmentListener(ISongNameAndArtistDialogFragmentListener listener) {
        mSongNameAndArtistDialogFragmentListener = listener;
    }

    Button mSaveButton;
    Button mCancelButton;

    TextView mSongNameText;
    TextView mArtistNameText;

    String mSongName, mArtistName;
    Context mContext;

    // Creates the dialog prefilled with the given song and artist names.
    public static SongNameAndArtistDialogFragment newInstance(String songname, String artistname) {
        // The names are kept only in plain fields; onCreateView later copies them into the text
        // boxes when the view is built.
        SongNameAndArtistDialogFragment songNameAndArtistDialogFragment = new SongNameAndArtistDialogFragment();
        songNameAndArtistDialogFragment.mArtistName = artistname;
        songNameAndArtistDialogFragment.mSongName = songname;
        return songNameAndArtistDialogFragment;
    }

    // return the layout to load the dialog.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_search_song_details, container, false);

        mSongNameText = (TextView) view.findViewById(R.id.song_name);
        mArtistNameText = (TextView) view.findViewById(R.id.artist_name);
        mSaveButton = (Button) view.findViewById(R.id.save);
        mCancelButton = (Button) view.findViewById(R.id.cancel);

        mSongNameText.setFocusable(true);

        // Setup button listeners
        mSaveButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Update song name and artist when we hit the screen.
        mSongNameText.addTextChangedListener(this);
        // Listeners are attached before the prefill below, so each setText also runs
        // onTextChanged; while only the song name has been set, the artist box is still empty at
        // that moment and Save is disabled.
        mArtistNameText.addTextChangedListener(this);

        if (mSongName != null && !mSongName.isEmpty()) {
            mSongNameText.setText(mSongName);
        }else {
            mSaveButton.setEnabled(false); // disable incase we entered no new values and clicked twice
        }

        if (mArtistName != null && !mArtistName.isEmpty()) {
            mArtistNameText.setText(mArtistName);
        }else {
            mSaveButton.setEnabled(false); // disable incase we entered no new values and clicked twice
        }

        // This has the final say on the initial state: for example, song "Intro" with a null
        // artist is disabled at the artist check and stays disabled here, while both names
        // non-empty re-enable it.
        if (mArtistName != null && !mArtistName.isEmpty() && mSongName != null && !mSongName.isEmpty())
            mSaveButton.setEnabled(true); // enable when both names are set

        Dialog dialog = getDialog();
        // getDialog returns null when the fragment is not shown as a dialog, so the title is only
        // set in that case.
        if (dialog != null){
            mContext = dialog.getContext();
            String title = mContext.getString(R.string.addnewsong);
            getDialog().setTitle(title);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == mSaveButton) {
            mSongName = mSongNameText.getText().toString();
            mArtistName = mArtistNameText.getText().toString();
            mSongNameAndArtistDialogFragmentListener.onFinish(mSongName, mArtistName);

            dismiss();
        }

        if (v == mCancelButton)
            dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        /*
        ENABLE SAVE BUTTON
         */
        String songName = mSongNameText.getText().toString();
        Boolean disable = false;

        String artistName = mArtistNameText.getText().toString();

        // No trimming happens, so a field holding only spaces counts as filled and keeps Save
        // enabled.
        if (artistName.isEmpty())
            disable = true;
        else if (songName.isEmpty())
            disable = true;

        if (disable)
            mSaveButton.setEnabled(false);
        else
            mSaveButton.setEnabled(true);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

}
