/*
 * Shows a metronome for one song inside LyricActivity and drives the activity's shared metronome
 * object instead of owning one. setSongID loads the song's tempo, beats and note value from the
 * database. updateMetronome pushes them to the metronome and the beat circles, and the edit
 * dialog's callback repeats that path. A beat subscription highlights the current beat on the UI
 * thread and, when the play-for-a-number-of-beats preference is on, mutes the metronome after that
 * many beats. Mute state lives in shared preferences and is mirrored in mIsMuted, and the delegate
 * is told when playback starts and stops.
 */
package com.app.slh.Fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.slh.Consts;
import com.app.slh.LyricActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.MetronomeValues;
import com.app.slh.newMetronome.core.MetronomeEditDialogFragment;
import com.app.slh.newMetronome.services.AudioService;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Displays the metronome and provides controls to change its settings
 *
 */
public class MetronomeFragment extends Fragment implements View.OnClickListener, MetronomeEditDialogFragment.EditMetronomeDialogListener {
	
	/**
	 * Six beat circles: updateMetronome shows the first mBeats of them, and the beat listener
	 * highlights the one matching the beat number.
	 */
	private TextView mCurrentBeat;
    private TextView mCurrentBeat2;
    private TextView mCurrentBeat3;
    private TextView mCurrentBeat4;
    private TextView mCurrentBeat5;
    private TextView mCurrentBeat6;

    private TextView mTempo;


    private ImageButton btnMute;
	private ImageButton btnPlay;

    /**
     * Defaults used until setSongID reads the song's stored values; a tempo of zero means no tempo
     * is set and the metronome is left unconfigured.
     */
    MyApplication mApp;
    Long mTempoValue = 120L;
    Long mBeats = 4L;
    Long mNoteValue = 4L;

	long mSongID = 0;

	/**
	 * User mute choice, mirrored from the metronomemuted preference; mTempStopAudioService marks a
	 * mute imposed by the play-for-beats limit, so the next playMetronome can undo it without
	 * overriding the user's own mute.
	 */
	private boolean mIsMuted = false;
	private boolean mTempStopAudioService = false;

	/**
	 * Play-for-beats settings, reread from preferences on each playMetronome; mPlayForXBeatsMuted
	 * keeps the limit from muting more than once per run, and mTotalBeats is the 1-based count of
	 * beats in the current run.
	 */
	private boolean mPlayForXBeats= false;
	private long mNumberOfBeatsToPlay = 4;
	private boolean mPlayForXBeatsMuted = false;
	private long mTotalBeats = 1;

    /**
     * Told true just before playback starts and false after it stops; may be null, so every call
     * checks it first.
     */
    public IMetronome delegate;

		/**
		 * Stores the song id in the arguments bundle, which the fragment keeps across recreation;
		 * onCreateView reads it back.
		 */
		public static MetronomeFragment newInstance(long songid) {
		MetronomeFragment fragment = new MetronomeFragment();

		Bundle args = new Bundle();
		args.putLong("songid", songid);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Loads the song's time signature and overwrites the tempo, beats and note value fields. It
	 * touches neither the metronome nor the views, so updateMetronome must follow for a change to
	 * show. It needs an attached activity for the content resolver.
	 */
	public void setSongID(long id)
	{
		mSongID = id;

		MetronomeValues values = SongDBAdapter.getTimeSignature(getActivity().getContentResolver(), mSongID);
		if (values.tempo == 0)
		{
			mTempoValue = 0L;
		}
		else
			mTempoValue = values.tempo;

        // A missing or zero beat count or note value falls back to 4, giving 4/4.
        if (values.beats == null || values.beats == 0)
            mBeats = 4L;
        else
            mBeats = values.beats;

        if (values.noteValue == null || values.noteValue == 0)
            mNoteValue = 4L;
        else
            mNoteValue = values.noteValue;

	}

	/**
	 * Stops playback first, which also restores the play icon and notifies the delegate, then
	 * unsubscribes whichever subscriptions are set so no further beat callbacks arrive.
	 */
	@Override
	public void onDestroy ()
    {
        super.onDestroy();
		stopMetronome();

        if(delaySubscription != null)
            delaySubscription.unsubscribe();
        if(playStateSubscription != null)
            playStateSubscription.unsubscribe();
        if(beatSubscription != null)
            beatSubscription.unsubscribe();
        if(clicksSubscription != null)
            clicksSubscription.unsubscribe();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//set up the actionbar
		setHasOptionsMenu(true);
	}

	/**
	 * Held as fields so onDestroy can unsubscribe whichever of them are set.
	 */
	Subscription delaySubscription;
	Subscription playStateSubscription;
	Subscription beatSubscription;
	Subscription clicksSubscription;
	
	/**
	 * Binds the views, loads the song's settings and configures the activity's metronome before
	 * subscribing to beats; the cast to LyricActivity means this fragment works only when hosted
	 * there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstant) {
		View v = inflater.inflate(R.layout.metronome, parent, false);

		btnPlay = (ImageButton)v.findViewById(R.id.btnPlay);
		btnMute = (ImageButton)v.findViewById(R.id.btnMute);
        mCurrentBeat = (TextView) v.findViewById(R.id.currentBeat);
        mCurrentBeat2 = (TextView) v.findViewById(R.id.currentBeat2);
        mCurrentBeat3 = (TextView) v.findViewById(R.id.currentBeat3);
        mCurrentBeat4 = (TextView) v.findViewById(R.id.currentBeat4);
        mCurrentBeat5 = (TextView) v.findViewById(R.id.currentBeat5);
        mCurrentBeat6 = (TextView) v.findViewById(R.id.currentBeat6);
        mTempo = (TextView) v.findViewById(R.id.tempo);

        btnMute.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
        mTempo.setOnClickListener(this);
		
		mApp = (MyApplication) getActivity().getApplication();
		
		boolean blnThemeLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
		
		btnPlay.setImageResource(blnThemeLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);

		Bundle args = getArguments();
		if (args != null) {
            mSongID = args.getLong("songid");
		}
		
				
        final LyricActivity lyricActivity = (LyricActivity)getActivity();

		// Must run before the metronome is configured below, since until then the fields hold only
		// defaults.
		setSongID(mSongID);


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int sound = preferences.getInt("metronome_sound", R.id.beep_sound);
        lyricActivity.metronome.setSound(sound);

		// Skipped for tempo zero because 60000 / tempo would divide by zero; otherwise the delay
		// is milliseconds per beat, e.g. 120 bpm gives 60000 / 120 = 500 ms.
		if (!mTempoValue.equals(0L))
		{
            lyricActivity.metronome.setNumBeats(mBeats.intValue());
            lyricActivity.metronome.setDelay(Long.valueOf(60000/mTempoValue).intValue());
		}

        // Repeats the metronome setup and also sets the tempo text and how many beat circles are
        // visible.
        updateMetronome();

        // Each beat view's background is cast to GradientDrawable, so it must be a shape drawable
        // or these casts throw.
        final GradientDrawable mCurrentBeatDrawable = (GradientDrawable) mCurrentBeat.getBackground();
        final GradientDrawable mCurrentBeatDrawable2 = (GradientDrawable) mCurrentBeat2.getBackground();
        final GradientDrawable mCurrentBeatDrawable3 = (GradientDrawable) mCurrentBeat3.getBackground();
        final GradientDrawable mCurrentBeatDrawable4 = (GradientDrawable) mCurrentBeat4.getBackground();
        final GradientDrawable mCurrentBeatDrawable5 = (GradientDrawable) mCurrentBeat5.getBackground();
        final GradientDrawable mCurrentBeatDrawable6 = (GradientDrawable) mCurrentBeat6.getBackground();
		
		// Subscribes only when no live subscription exists, so recreating the view on the same
		// fragment instance does not register a second beat listener.
		if (beatSubscription == null || beatSubscription.isUnsubscribed())
		{
            beatSubscription = lyricActivity.metronome.getBeatObservable().subscribe(new Action1<Integer>() {
				@Override
                public void call(final Integer beatNum) {
					
						//change UI in the UI thread
						getActivity();
						// Beat events change views, so they are handled on the UI thread.
						getActivity().runOnUiThread(new Runnable(){
                        public void run() {
							resetBeatColors();

	                        if (mCurrentBeat != null) {
								// After all circles are reset, beat numbers 1 to 6 highlight the
								// matching circle in white on black; any other number leaves every
								// circle gray.
								switch(beatNum)
								{
									case 1: mCurrentBeat.setTextColor(Color.WHITE); mCurrentBeatDrawable.setColor(Color.BLACK); break;
									case 2: mCurrentBeat2.setTextColor(Color.WHITE); mCurrentBeatDrawable2.setColor(Color.BLACK); break;
									case 3: mCurrentBeat3.setTextColor(Color.WHITE); mCurrentBeatDrawable3.setColor(Color.BLACK); break;
									case 4: mCurrentBeat4.setTextColor(Color.WHITE); mCurrentBeatDrawable4.setColor(Color.BLACK); break;
									case 5: mCurrentBeat5.setTextColor(Color.WHITE); mCurrentBeatDrawable5.setColor(Color.BLACK); break;
									case 6: mCurrentBeat6.setTextColor(Color.WHITE); mCurrentBeatDrawable6.setColor(Color.BLACK); break;
									default: break;
								}
	                        }

							// With the limit at 4, mTotalBeats is 1 on the first beat after
							// playMetronome and reaches 4 on the fourth, which mutes the metronome
							// while it keeps running; the flags keep this to once per run and let
							// the next play unmute.
							if (mPlayForXBeats && (mTotalBeats == mNumberOfBeatsToPlay) && !mPlayForXBeatsMuted) {
                                lyricActivity.metronome.mute();
								mTempStopAudioService = true;
								mPlayForXBeatsMuted = true;
							}
								
							mTotalBeats++;	
                        }});
				}
			});
		
		}

		// invalidateMuteButton syncs mIsMuted and the mute icon from preferences, and the
		// metronome itself is muted just below if needed.
		resetBeatColors();
        invalidateMuteButton();
        try
        {
            // startService can throw IllegalStateException; logging it lets view creation still
            // return the layout.
            getActivity().startService(new Intent(getActivity().getApplicationContext(), AudioService.class));
        }
        catch (IllegalStateException ex)
        {
            Log.e("Metronome Fragment", ex.getMessage());
        }

        if (mIsMuted) {
            lyricActivity.metronome.mute();
        }

		return v;
	}
	
	/**
	 * Returns all six circles to black text on light gray; called before each highlight and when
	 * playback stops.
	 */
	private void resetBeatColors()
	{
        GradientDrawable back = (GradientDrawable) mCurrentBeat.getBackground();
        back.setColor(Color.LTGRAY);

        mCurrentBeat.setTextColor(Color.BLACK);

		mCurrentBeat2.setTextColor(Color.BLACK);
        back = (GradientDrawable) mCurrentBeat2.getBackground();
        back.setColor(Color.LTGRAY);

		mCurrentBeat3.setTextColor(Color.BLACK);
        back = (GradientDrawable) mCurrentBeat3.getBackground();
        back.setColor(Color.LTGRAY);

        mCurrentBeat4.setTextColor(Color.BLACK);
        back = (GradientDrawable) mCurrentBeat4.getBackground();
        back.setColor(Color.LTGRAY);

        mCurrentBeat5.setTextColor(Color.BLACK);
        back = (GradientDrawable) mCurrentBeat5.getBackground();
        back.setColor(Color.LTGRAY);

        mCurrentBeat6.setTextColor(Color.BLACK);
        back = (GradientDrawable) mCurrentBeat6.getBackground();
        back.setColor(Color.LTGRAY);
	}
	
	/**
	 * Returns false when there is no activity or metronome, so it can be called while detached.
	 */
	public boolean isPlaying()
	{
		LyricActivity act = (LyricActivity)this.getActivity();

        return (act != null && act.metronome != null && act.metronome.isPlaying());
	}
	
	/**
	 * Starts playback unless the metronome reports it is playing, in which case it stops it.
	 */
	public void toggleMetronome()
	{		
		LyricActivity act = (LyricActivity)this.getActivity();
		
		if (act == null || act.metronome == null || !act.metronome.isPlaying())
			playMetronome();
		else
			stopMetronome();
	}
	
	/**
	 * Each start resets the beat count to 1 and rereads the play-for-beats preferences, so
	 * settings changed in between apply to the next run.
	 */
	public void playMetronome()
	{
		mTotalBeats = 1;
		boolean blnThemeLight = mApp.getTheTheme() == Consts.THEME_LIGHT;

        LyricActivity act = (LyricActivity)this.getActivity();
  
		//look at the preference to see if the user is playing the metronome for x beats
		//sync with prefs
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mPlayForXBeats = preferences.getBoolean("play_metronome_for_x_measures", false);
		mNumberOfBeatsToPlay = preferences.getLong("play_metronome_beats", 4);
		mPlayForXBeatsMuted = false;

		// Undoes a mute left by the play-for-beats limit, but keeps the metronome muted if the
		// user had muted it.
		if (mTempStopAudioService) {
			mTempStopAudioService = false;
			if (!mIsMuted)
				act.metronome.unmute();
		}
		
		// If already playing, only the counters and preferences above are refreshed; otherwise the
		// delegate hears about the start before play begins.
		if (!isPlaying())
		{
            if (delegate != null)
                delegate.startMetronome(true);

            act.metronome.play();


            btnPlay.setImageResource(blnThemeLight ? R.drawable.ic_btn_pause : R.drawable.ic_btn_pause_dark);
		}
	}
	
	/**
	 * Does nothing unless playing; a real stop restores the play icon, clears highlights and
	 * notifies the delegate with false.
	 */
	public void stopMetronome()
	{
		boolean blnThemeLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
		LyricActivity act = (LyricActivity)this.getActivity();

		if (act != null && isPlaying()) {
            act.metronome.stopMetronome();

            btnPlay.setImageResource(blnThemeLight ? R.drawable.ic_btn_play : R.drawable.ic_btn_play_dark);
			resetBeatColors();

            if (delegate != null)
                delegate.startMetronome(false);
		}
	}

    /**
     * Writes the tempo text. For a non-zero tempo it also pushes beats and per-beat delay to the
     * metronome and shows the first mBeats circles, where counts other than 2 to 6 show four. With
     * tempo zero the circles and metronome keep their previous settings.
     */
    public void updateMetronome()
    {
        mTempo.setText(mTempoValue.toString());

        if (!mTempoValue.equals(0L))
        {
            LyricActivity act = (LyricActivity)this.getActivity();
            act.metronome.setNumBeats(mBeats.intValue());
            act.metronome.setDelay(Long.valueOf(60000 / mTempoValue).intValue());

            if(mBeats == 2) {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.GONE);
                mCurrentBeat4.setVisibility(View.GONE);
                mCurrentBeat5.setVisibility(View.GONE);
                mCurrentBeat6.setVisibility(View.GONE);
            } else if (mBeats == 3) {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.VISIBLE);
                mCurrentBeat4.setVisibility(View.GONE);
                mCurrentBeat5.setVisibility(View.GONE);
                mCurrentBeat6.setVisibility(View.GONE);
            } else if (mBeats == 4) {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.VISIBLE);
                mCurrentBeat4.setVisibility(View.VISIBLE);
                mCurrentBeat5.setVisibility(View.GONE);
                mCurrentBeat6.setVisibility(View.GONE);
            } else if (mBeats == 5) {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.VISIBLE);
                mCurrentBeat4.setVisibility(View.VISIBLE);
                mCurrentBeat5.setVisibility(View.VISIBLE);
                mCurrentBeat6.setVisibility(View.GONE);
            } else if (mBeats == 6) {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.VISIBLE);
                mCurrentBeat4.setVisibility(View.VISIBLE);
                mCurrentBeat5.setVisibility(View.VISIBLE);
                mCurrentBeat6.setVisibility(View.VISIBLE);
            }
            else {
                mCurrentBeat.setVisibility(View.VISIBLE);
                mCurrentBeat2.setVisibility(View.VISIBLE);
                mCurrentBeat3.setVisibility(View.VISIBLE);
                mCurrentBeat4.setVisibility(View.VISIBLE);
                mCurrentBeat5.setVisibility(View.GONE);
                mCurrentBeat6.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The dialog reports back through onFinishEditDialog because this fragment registers itself as
     * its listener.
     */
    private void showMetronomeEditDialog() {

        MetronomeEditDialogFragment metroDlg = MetronomeEditDialogFragment.newInstance(mSongID);
        metroDlg.setEditMetronomeDialogListener(this);
        metroDlg.show(getActivity().getSupportFragmentManager(), "metronome_edit_dialog");
    }

	/**
	 * Nothing extra is saved; the song id comes back from the arguments bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The metronomemuted preference is the source of truth: this copies it into mIsMuted and the
	 * icon but does not mute or unmute the metronome.
	 */
	public void invalidateMuteButton()
	{
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean blnMuteState = preferences.getBoolean("metronomemuted", false);
		boolean blnThemeLight = mApp.getTheTheme() == Consts.THEME_LIGHT;
	
		if (blnMuteState)
		{
			mIsMuted = true;
			btnMute.setImageResource(blnThemeLight ? R.drawable.ic_muted_light : R.drawable.ic_muted_dark);
		}	
		else
		{
			mIsMuted = false;
			btnMute.setImageResource(blnThemeLight ? R.drawable.ic_sound_light : R.drawable.ic_sound_dark);
		}

	}

    /**
     * Routes taps: the mute button toggles mute, the play button toggles playback, and the tempo
     * text opens the edit dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.btnMute:
                toggleMute();
                break;
            case R.id.btnPlay:
                toggleMetronome();
                break;
            case R.id.tempo:
                showMetronomeEditDialog();
                break;
            default:
        }
    }

    /**
     * Flips mute, updates the icon and metronome, and persists the new state to metronomemuted
     * with apply, which writes to disk in the background; only muting shows a toast.
     */
    public void toggleMute()
	{
		boolean blnThemeLight = mApp.getTheTheme() == Consts.THEME_LIGHT;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = preferences.edit();
    	
		LyricActivity act = (LyricActivity)this.getActivity();
		
		if (act != null && !mIsMuted)
		{
			mIsMuted= true;
			
			btnMute.setImageResource(blnThemeLight ? R.drawable.ic_muted_light : R.drawable.ic_muted_dark);
			act.metronome.mute();
			
			Toast toast = Toast.makeText(this.getActivity(), this.getActivity().getString(R.string.muted), Toast.LENGTH_SHORT);
			toast.show();
			
			editor.putBoolean("metronomemuted", mIsMuted);
		}
		else
		{
			mIsMuted = false;
			
			btnMute.setImageResource(blnThemeLight ? R.drawable.ic_sound_light : R.drawable.ic_sound_dark);
			act.metronome.unmute();
			editor.putBoolean("metronomemuted", mIsMuted);
		}
		
        editor.apply();
	}

    /**
     * Assigns the dialog's values, then setSongID reloads all three from the database for mSongID
     * and overwrites them, so updateMetronome shows what is stored for the song.
     */
    @Override
    public void onFinishEditDialog(Long tempo, Long beats, Long noteValue) {
        mTempoValue = tempo;
        mBeats = beats;
        mNoteValue = noteValue;

        setSongID(mSongID);

        updateMetronome();

    }
}
