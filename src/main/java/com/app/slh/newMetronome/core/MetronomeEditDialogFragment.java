/*
 * Edits one song's metronome tempo and time signature, and picks the beat sound, inside a dialog
 * hosted by a LyricActivity. onCreateView binds the fields, restores the saved sound, and
 * subscribes two Rx streams. Taps on the tempo label are timed and set the metronome delay. The
 * metronome's delay stream, turned into beats per minute, is written back into the tempo field.
 * The song id from newInstance's arguments then loads stored values into the fields. Save parses
 * the fields, may write them to the database, reports them to the listener and dismisses;
 * onDestroy unsubscribes both streams.
 */
package com.app.slh.newMetronome.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.helpers.InputFilterMinMax;
import com.app.slh.model.MetronomeValues;
import com.app.slh.newMetronome.rx.FilterTimeIntervalWindow;
import com.app.slh.newMetronome.rx.MapMillisToBpm;
import com.app.slh.newMetronome.rx.MapRoundFloatToInt;
import com.app.slh.utility.Utilities;
import com.jakewharton.rxbinding.view.RxView;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.TimeInterval;

/**
 * Acts as its own click and radio listener, so one onClick switch serves Save and Cancel by view
 * id.
 */
public class MetronomeEditDialogFragment extends DialogFragment
        implements
        View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    // Use this instance of the interface to deliver action events
    EditMetronomeDialogListener mEditMetronomeDialogListener;
    Button mSaveButton;
    Button mCancelButton;
    /**
     * Set from the dialog's context only when onCreateView finds a dialog.
     */
    Context mContext;
    MyApplication mApp;

    private RadioGroup mSoundType;
    /**
     * Both subscriptions are kept so onDestroy can end them; they stay null if no dialog existed.
     */
    Subscription clicksSubscription;
    Subscription delaySubscription;

    private TextView mTempo;
    private TextView mTempoText;
    private TextView mBeatsText;
    private TextView mNoteValueText;
    private Utilities utils;

    /**
     * Defaults of 120 and 4/4 stay until setSongID loads stored values; an empty tempo field on
     * Save falls back to mTempoValue.
     */
    Long mTempoValue = 120L;
    Long mBeats = 4L;
    Long mNoteValue = 4L;
    /**
     * Holds a radio button view id, not a sound number: it is stored under "metronome_sound" and
     * passed straight to RadioGroup.check.
     */
    int mBeatSound = 12;

    /**
     * Stays -1 when no "songid" argument was given, and that id is what Save passes to
     * updateMetronome.
     */
    long mSongID = -1;
    /**
     * Window in milliseconds handed to FilterTimeIntervalWindow for tap intervals; at 60000 ms a
     * minute, 215 ms is about 279 beats and 3000 ms is 20.
     */
    public final static long MIN_DELAY = 215L;
    public final static long MAX_DELAY = 3000L;

    boolean isLight = false;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface EditMetronomeDialogListener {
        void onFinishEditDialog(Long tempo, Long beats, Long note);
    }


    // Set the dialog event listener
    public void setEditMetronomeDialogListener(EditMetronomeDialogListener listener) {
        // Must be called before Save is pressed, because onClick calls the listener without a null
        // check.
        mEditMetronomeDialogListener = listener;
    }
    // Empty constructor required for DialogFragment
    public MetronomeEditDialogFragment() {
    }
    /**
     * The id goes in the fragment arguments under "songid", which onCreateView reads back, so it
     * is still there when the system recreates the fragment.
     */
    public static MetronomeEditDialogFragment newInstance(long id) {
        MetronomeEditDialogFragment frag = new MetronomeEditDialogFragment();
        Bundle args = new Bundle();
        args.putLong("songid", id);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Always queries the database and stores the id, but copies values into fields and views only
     * once onCreateView has bound them. Needs an attached activity for getActivity.
     */
    public void setSongID(long ID) {
        mSongID = ID;
        MetronomeValues values = SongDBAdapter.getTimeSignature(getActivity().getContentResolver(),mSongID);

        if (mTempoText != null) {
            mTempoValue = values.tempo;
            // A stored 0 counts as unset: beats 0 and note 8 display as 4 and 8. Tempo is copied
            // without this fallback.
            if (values.beats != 0)
                mBeats = values.beats;
            else
                mBeats = 4L;
            if (values.noteValue != 0)
                mNoteValue = values.noteValue;
            else
                mNoteValue = 4L;
            mTempoText.setText(mTempoValue.toString());
            mBeatsText.setText(mBeats.toString());
            mNoteValueText.setText(mNoteValue.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        View view = inflater.inflate(R.layout.metronome_edit, container, false);
        Dialog dialog = getDialog();

        // All binding happens only with a dialog; shown without one, the view comes back unbound,
        // and setSongID leaves the fields alone because mTempoText stays null.
        if (dialog != null) {
            mContext = dialog.getContext();
            dialog.setTitle(mContext.getString(R.string.metronome_settings));
            mApp = (MyApplication)getActivity().getApplication();
            isLight = (mApp.getTheTheme() == Consts.THEME_LIGHT);

            mSaveButton = (Button) view.findViewById(R.id.save);
            mSoundType = (RadioGroup) view.findViewById(R.id.radio_sounds);
            mCancelButton = (Button) view.findViewById(R.id.cancel);
            mTempo=(TextView) view.findViewById(R.id.tempo);
            mTempoText=(TextView) view.findViewById(R.id.edit_tempo);
            mBeatsText=(TextView)view.findViewById(R.id.edit_time_signature_top);
            mNoteValueText=(TextView)view.findViewById(R.id.edit_time_signature_bottom);

            mSoundType = (RadioGroup) view.findViewById(R.id.radio_sounds);

            mSaveButton.setOnClickListener(this);
            mCancelButton.setOnClickListener(this);
            mSoundType.setOnCheckedChangeListener(this);

            // Bounds go to InputFilterMinMax as strings: 1 to 400 for tempo, 1 to 8 for each
            // time-signature field.
            mTempoText.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "400")});
            mNoteValueText.setFilters(new InputFilter[]{new InputFilterMinMax("1","8")});
            mBeatsText.setFilters(new InputFilter[]{new InputFilterMinMax("1","8")});

            // beep_sound is the default when no choice has been saved.
            mBeatSound = sp.getInt("metronome_sound", R.id.beep_sound);

            // The listener is attached above, so if this check changes the selection,
            // onCheckedChanged fires and pushes the saved sound to the metronome.
            mSoundType.check(mBeatSound);

            // The host must be a LyricActivity or this cast throws; its metronome and schedulers
            // drive both streams.
            final LyricActivity lyricActivity = (LyricActivity) getActivity();

            // Tapping the tempo label sets the metronome delay from the time between taps
            clicksSubscription = RxView.clicks(mTempo).
                    timeInterval(lyricActivity.intervalScheduler).skip(1).filter(new FilterTimeIntervalWindow(MIN_DELAY, MAX_DELAY)).
                    subscribe(new Action1<TimeInterval<Void>>() {
                        // timeInterval times the first click from subscription, so skip(1) drops
                        // it. Taps at 0, 500 and 1000 ms then give two 500 ms intervals, and the
                        // delay becomes 500.
                        @Override
                        public void call(TimeInterval<Void> voidTimeInterval) {
                            ((LyricActivity) getActivity()).metronome.setDelay((int) voidTimeInterval.getIntervalInMilliseconds());
                        }
                    });

            // A tap changes the delay and this stream then rewrites the tempo field, so any delay
            // change overwrites what was typed. The chain is milliseconds to a float bpm, then a
            // rounded int, then the tempo_disp string.
            delaySubscription = lyricActivity.metronome.getDelayObservable().
                    observeOn(lyricActivity.mainThreadScheduler).
                    map(new MapMillisToBpm()).
                    map(new MapRoundFloatToInt()).
                    map(new Func1<Integer, String>() {
                        @Override
                        public String call(Integer temp) {
                            // getActivity is read when each value arrives, not when the stream is
                            // built.
                            return getActivity().getApplicationContext().getString(R.string.tempo_disp,temp);
                        }
                    }).subscribe(new Action1<String>() {
                        @Override
                        public void call(final String s) {
                            // runOnUiThread runs the update at once when already on the UI thread,
                            // otherwise it posts it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Save parses this field with Long.valueOf, so tempo_disp must
                                    // render as a plain integer for Save to succeed.
                                    mTempoText.setText(s);
                                }
                            });
                        }
                    });

            // Runs after the views are bound, so setSongID's view guard passes and the stored
            // values fill the fields.
            Bundle bundle = getArguments();
            if (bundle != null) {
                setSongID(bundle.getLong("songid"));
            }

        }

        return view;
    }

    /**
     * The null checks cover the case where onCreateView found no dialog and never subscribed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(delaySubscription != null){
            delaySubscription.unsubscribe();
        }
        if(clicksSubscription != null){
            clicksSubscription.unsubscribe();
        }
    }

    /**
     * Saves the checked id under the key read in onCreateView, then hands the same id to the
     * metronome; apply writes the preference in the background.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        LyricActivity lyricActivity = (LyricActivity)getActivity();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(lyricActivity);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("metronome_sound", checkedId);
        editor.apply();
        if (lyricActivity != null) {
            lyricActivity.metronome.setSound(checkedId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                dismiss();
                break;
            case R.id.save:
                // Long.valueOf throws on non-numeric text, so the input filters and the tempo
                // stream must keep these fields numeric.
                String tempo = mTempoText.getText().toString();
                String beats = mBeatsText.getText().toString();
                String noteValue = mNoteValueText.getText().toString();
                Long tempo_val = mTempoValue;
                // A blank beats or note field becomes 4, not the stored value; a blank tempo keeps
                // mTempoValue.
                Long beats_val = 4L;
                Long note_val = 4L;

                if (!tempo.isEmpty())
                    tempo_val = Long.valueOf(tempo);

                if (!beats.isEmpty())
                    beats_val = Long.valueOf(beats);

                if (!noteValue.isEmpty())
                    note_val = Long.valueOf(noteValue);

                // The database is written only when tempo and beats are both filled; a blank note
                // is still saved as 4. The listener is called either way.
                if (!tempo.isEmpty() && !beats.isEmpty()) {
                    SongDBAdapter.updateMetronome(getActivity().getContentResolver(), mSongID, tempo_val, beats_val, note_val);
                }

                // Return input text back to activity through the implemented listener
                mEditMetronomeDialogListener.onFinishEditDialog(tempo_val, beats_val, note_val);

                // Dismisses only after the listener has received the values.
                dismiss();
                break;

            default:
                break;
        }
    }
}
