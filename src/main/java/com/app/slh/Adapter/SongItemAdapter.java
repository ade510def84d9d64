/*
 * Binds rows of a song cursor to list item views, turning each row into a SongViewModel and
 * showing or hiding each field according to shared preferences and the detail flag. newView picks
 * a row layout by list size and binds it at once. bindView builds a fresh ViewHolder and fills it
 * through populateSongItems. For songs of type 0 it also wires an options icon whose dialog sends
 * edit and open to the host fragment, and remove, add-to-setlist and add-to-tag to the
 * ISongCatalog delegate. Fast-scroll sections come from an AlphabetIndexer that swapCursor
 * rebuilds whenever it receives a non-null cursor.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.Fragments.ISongCatalog;
import com.app.slh.Fragments.SongCatalogFragment;
import com.app.slh.LyricActivity;
import com.app.slh.R;
import com.app.slh.SongEdit;
import com.app.slh.data.SetlistHelperDatabase;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.quickaction.ActionItem;
import com.app.slh.quickaction.QuickAction;
import com.app.slh.utility.TimeUtil;
import com.app.slh.viewmodel.SongViewModel;

// This adapter is used with a list view to display the songs
public class SongItemAdapter extends CursorAdapter implements SectionIndexer
{	
	// used for alphabet section indexing
	String mSections = " ";
	/**
	 * Built in reloadAlphabetCursor from the first characters of the song names; it stays null
	 * until swapCursor gets a non-null cursor, and until then getSections falls back to mSections.
	 */
	AlphabetIndexer mAlphabetIndexer;
	
	private Context mContext;
	
	/**
	 * Receives remove, add-to-setlist and add-to-tag requests from both the options dialog and the
	 * quick action menu; it must be set through setSongCatalogDelegate before any of those actions
	 * is chosen.
	 */
	ISongCatalog mSongCatalogDelegate;
	
	// holder for views
	static class ViewHolder {
	    TextView nameView;
	    TextView artistName;
	    TextView key;
	    TextView tempo;
	    TextView songLength;
	    TextView genre;
	    ImageView tempoIcon;
	    LinearLayout line2;
	    /**
	     * Made VISIBLE or INVISIBLE by the show_setlist_song_number preference, so it keeps its
	     * space in the layout even when hidden.
	     */
	    TextView sequenceNumberView;
	    ImageView iconDragger;
	    View iconLyrics;
	    TextView notes;
	    TextView other;
	    /**
	     * Set to GONE at the end of populateSongItems whenever details are shown.
	     */
	    TextView totalSongLenView;
	}

	/**
	 * Replaced by a new menu on every initQuickActionItems call.
	 */
	private QuickAction mQuickActionListItem = null;
	private boolean mShowDetails = false;
	private int mTheme = Consts.THEME_LIGHT;
	private int _listSize = Consts.LIST_SIZE_SMALL;
	private boolean _themeIsLight = true;
	/**
	 * ID of the song whose options icon was tapped last; it is -1 until then, and the quick action
	 * listener returns early while it is -1.
	 */
	private long mSongID = -1;
	private boolean mIsTablet = false;
	
	/**
	 * When false, bindView hides the options icon on every row.
	 */
	private boolean mShowQuickActionItems = true;
	private SongCatalogFragment mMainFragment;
	SetlistHelperDatabase mDb;
	
	/**
	 * Standalone constructor: binds the given cursor at once, uses the light theme and small
	 * layout, always shows details and hides the options icon; no host fragment is set.
	 */
	public SongItemAdapter(Context context, Cursor cursor)
	{
		// Flags of 0 mean no auto-requery and no content observer registration by the superclass.
		super(context, cursor, 0);
		
		mTheme = Consts.THEME_LIGHT;
		_listSize = Consts.LIST_SIZE_SMALL;
		if(mTheme == Consts.THEME_DARK){
			_themeIsLight = false;
		}
		mShowQuickActionItems = false;
		mShowDetails = true;
		mMainFragment = null;
		mIsTablet = true;
		
		mContext = context;
		mDb = new SetlistHelperDatabase(mContext);
	}
	
	/**
	 * Catalog constructor: starts with no cursor, which arrives later through swapCursor; it takes
	 * theme, list size, tablet and detail flags from the caller and shows the options icon on each
	 * row.
	 */
	public SongItemAdapter(Context context, SongCatalogFragment mainFragment, boolean showDetails,
			int theme, int listSize, boolean isTablet)
	{
		super(context, null, 0);
		
		mShowDetails = showDetails;
		mTheme = theme;
		_listSize = listSize;
		// Any theme other than THEME_DARK keeps the light icon set in the options dialog.
		if(theme == Consts.THEME_DARK){
			_themeIsLight = false;
		}
		mShowQuickActionItems = true;
		mMainFragment = mainFragment;
		mIsTablet = isTablet;
		
		mContext = context;
		mDb = new SetlistHelperDatabase(mContext);
	}
	
	/**
	 * Fills a holder from one song and the user's display preferences. Each optional field gets
	 * its text and is shown only when the value is non-empty (or, for tempo and length, positive)
	 * and its preference is on. Name and artist are always handled; when showDetails is false the
	 * method returns right after them and leaves the other views as they were.
	 */
	public static void populateSongItems(Context context, ViewHolder holder, SongViewModel songItem, boolean showDetails, boolean isTablet, int listSize)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults for preferences that were never stored: artist, key, tempo and sequence number
		// are shown, while genre, notes, song length and other are hidden.
		boolean showArtist = pref.getBoolean("show_artist_pref", true);
	    boolean showGenre = pref.getBoolean("show_genre_pref", false);
		boolean showKey = pref.getBoolean("show_key_pref", true);
		boolean showTempo = pref.getBoolean("show_tempo_pref", true);
		boolean showNotes = pref.getBoolean("show_notes_pref", false);
		boolean showSongLength = pref.getBoolean("show_song_length_pref", false);
		boolean showOther = pref.getBoolean("show_other_pref", false);
		boolean showSequenceNumber = pref.getBoolean("show_setlist_song_number", true);
		
		
		// Set the values for the view. 
        holder.nameView.setText(songItem.getName());
        
        holder.artistName.setText(String.format("%s", songItem.getArtistName()));
        // getArtistName() must not be null, because length() is called on it; an empty artist
        // hides the view even when the preference is on.
        if(songItem.getArtistName().length() > 0 && showArtist){
        	holder.artistName.setVisibility(View.VISIBLE);
        }
        else{
        	holder.artistName.setVisibility(View.GONE);
        }
        
        // Without details, only the name and artist views are touched.
        if(!showDetails)
        	return;
        
        holder.genre.setText(String.format("%s", songItem.getGenreName()));
        if(songItem.getGenreName().length() > 0 && showGenre){
        	holder.genre.setVisibility(View.VISIBLE);
        }
        else{
        	holder.genre.setVisibility(View.GONE);
        }

        holder.notes.setText(songItem.getNotes());
        if(songItem.getNotes().length() > 0 && showNotes){
        	holder.notes.setVisibility(View.VISIBLE);
        }
        else{
        	holder.notes.setVisibility(View.GONE);
        }
        
        holder.other.setText(songItem.getOther());
        if(songItem.getOther().length() > 0 && showOther){
        	holder.other.setVisibility(View.VISIBLE);
        }
        else{
        	holder.other.setVisibility(View.GONE);
        }
        
        String key = songItem.getSongKey();
        // The key is padded with one space on each side, so "Am" shows as " Am ".
        holder.key.setText(String.format(" %s ", key));
        if (key.length() != 0 && showKey)
        {
            holder.key.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.key.setVisibility(View.GONE);
        }

        holder.tempo.setText(String.format("%d", songItem.getTempo()));
        // A tempo of 0 or less hides both the number and its icon together.
        if (songItem.getTempo() > 0 && showTempo)
        {
        	holder.tempo.setVisibility(View.VISIBLE);
        	holder.tempoIcon.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.tempo.setVisibility(View.GONE);
        	holder.tempoIcon.setVisibility(View.GONE);
        }
        
        // The text is set even for a length of 0; the visibility check below then hides it.
        holder.songLength.setText(TimeUtil.convertTimeToString(songItem.getSongLength()));
        if (songItem.getSongLength() > 0 && showSongLength)
        {
        	holder.songLength.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.songLength.setVisibility(View.GONE);
        }
        
        // INVISIBLE rather than GONE keeps the view's space in the row layout.
        if(showSequenceNumber)
        	holder.sequenceNumberView.setVisibility(View.VISIBLE);
        else
        	holder.sequenceNumberView.setVisibility(View.INVISIBLE);
        
        // Resets per-row styling: a transparent second line, a vertically centred name and a
        // hidden total-length view.
        holder.line2.setBackgroundColor(Color.TRANSPARENT);
        holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
	    holder.totalSongLenView.setVisibility(View.GONE);
	}
	
    /**
     * Looks up each child view by ID in a row inflated from one of the song item layouts and
     * stores the holder as the view's tag. It sets the key text to black and makes the artist view
     * visible; populateSongItems may hide the artist again.
     */
    public static ViewHolder initViewHolder(View view){
    	ViewHolder holder = new ViewHolder();

    	holder.line2 = (LinearLayout)view.findViewById(R.id.line); 
        holder.nameView = (TextView) view.findViewById(R.id.text1);
        holder.artistName = (TextView) view.findViewById(R.id.text2);
        holder.key = (TextView) view.findViewById(R.id.key);
        holder.key.setTextColor(Color.BLACK);
        holder.tempo = (TextView) view.findViewById(R.id.tempo);
        holder.genre = (TextView) view.findViewById(R.id.genre);
        holder.songLength = (TextView) view.findViewById(R.id.songlength);
        holder.artistName.setVisibility(View.VISIBLE);
        holder.notes = (TextView) view.findViewById(R.id.notes);
        holder.other = (TextView) view.findViewById(R.id.other);
        holder.tempoIcon = (ImageView)view.findViewById(R.id.tempoicon);
        holder.sequenceNumberView = (TextView)view.findViewById(R.id.sequence);
        holder.iconDragger = (ImageView) view.findViewById(R.id.drag);
        holder.iconLyrics = view.findViewById(R.id.icon_open);
        
        holder.totalSongLenView = (TextView)view.findViewById(R.id.totalSonglength);
        
        // The tag is replaced on every call, because bindView creates a new holder each time
        // instead of reading the existing one.
        view.setTag(holder);
    	return holder;
    }
	
	/**
	 * Chooses one of five row layouts by _listSize; any value other than LARGE, MEDIUM,
	 * EXTRA_LARGE or EXTRA_SMALL falls back to setlist_song_item. The new row is bound to the
	 * cursor's current position before it is returned.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup)
	{
		View view;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		
		if(_listSize == Consts.LIST_SIZE_LARGE){
			view = layoutInflater.inflate(R.layout.setlist_song_item_large, viewGroup, false);
		}
		else if(_listSize == Consts.LIST_SIZE_MEDIUM){
			view = layoutInflater.inflate(R.layout.setlist_song_item_med, viewGroup, false);
		}
        else if(_listSize == Consts.LIST_SIZE_EXTRA_LARGE){
            view = layoutInflater.inflate(R.layout.setlist_song_item_extra_large, viewGroup, false);

        }
        else if(_listSize == Consts.LIST_SIZE_EXTRA_SMALL){
            view = layoutInflater.inflate(R.layout.setlist_song_item_extra_small, viewGroup, false);
        }
		else{
			view = layoutInflater.inflate(R.layout.setlist_song_item, viewGroup, false);
		}
		if (null != view) {
			bindView(view, context, cursor);
		}
		
		return view;
	}
	
	
	/**
	 * Converts the cursor's current row to a SongViewModel and fills a new holder. For songs of
	 * type 0 it attaches the options dialog to the lyrics icon. It then hides the drag handle,
	 * shows or hides the options icon by mShowQuickActionItems, and colours five text views by
	 * theme.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		SongViewModel currentSongItem = null;
	    currentSongItem = SongDBAdapter.getSongViewModelFromCursor(cursor);
		
		ViewHolder holder = initViewHolder(view);
		
		populateSongItems(mContext, holder, currentSongItem, mShowDetails, mIsTablet, _listSize);
	    
		initQuickActionItems(context);
		
		// Only rows whose song type is 0 get the options listener here.
		if(currentSongItem.getSongType() == 0L){
			// Create the onClick listener for the options icon
			holder.iconLyrics.setTag(currentSongItem);
			holder.iconLyrics.setOnClickListener(
				    new View.OnClickListener() {
				        @Override
				        public void onClick(View view) {
				        	// The song is read back from the icon's tag, which is set just above,
				        	// so the dialog acts on the song this row was last bound to.
				        	SongViewModel item = (SongViewModel)view.getTag();
				        	// Stored in a field so that the dialog callback below and the quick
				        	// action listener both act on this song.
				        	mSongID = item.getID();
				        	final Context _context = view.getContext();
							String[] list = { _context.getString(R.string.edit), 
											  _context.getString(R.string.open), 
											  _context.getString(R.string.removeaction),
                                              _context.getString(R.string.add_to_setlist),
                                              _context.getString(R.string.add_to_tag)
											};
							// The icons follow the same order as list, and the dark variant is
							// used when the theme is not light.
							Integer[] icons = 
								{ _themeIsLight ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
								  _themeIsLight ? R.drawable.ic_open : R.drawable.ic_open_dark,
								  _themeIsLight ? R.drawable.ic_delete : R.drawable.ic_delete_dark,
								  _themeIsLight ? R.drawable.ic_catalog : R.drawable.ic_catalog_dark,
                                        _themeIsLight ? R.drawable.ic_tag_light : R.drawable.ic_tag_dark
								};
							final ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(_context, list, icons);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
					        builder.setTitle("Options");
					        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
					                
					            	// which is the index of the tapped entry in list: 0 edit, 1
					            	// open, 2 remove, 3 add to setlist, 4 add to tag.
					            	switch (which) {
					                case 0:
					                	Intent editSongIntent = new Intent(_context, SongEdit.class);
					                	editSongIntent.putExtra("_id", mSongID);
					                	// Started through the fragment with the UPDATE_SONG
					                	// request code, so the result is delivered to that
					                	// fragment.
					                	mMainFragment.startActivityForResult(editSongIntent, SongCatalogFragment.UPDATE_SONG);
						        		break;
						        	case 1:
					                	Intent lyricIntent = new Intent(_context, LyricActivity.class);
					                	lyricIntent.putExtra("songid", mSongID);
					    				// The setlist song ID extra is -1 on this path, the same
					    				// as in the quick action listener.
					    				lyricIntent.putExtra("setlistsongid", Long.valueOf(-1L));
					    				lyricIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    				mMainFragment.startActivity(lyricIntent);
					                	break;
					            	case 2:
					            		// Remove the song
					            		mSongCatalogDelegate.removeSong(mSongID);
						        		break;
                                        case 3:
                                            mSongCatalogDelegate.addSongToSetlist(mSongID);
                                            break;
                                        case 4:
                                            mSongCatalogDelegate.addSongToTag(mSongID);
                                            break;
						        	}
					            }
					        });
					        builder.create().show();
				        }
				    }
			);
		}		
		
		// Make the dragger invisible
		holder.iconDragger.setVisibility(View.GONE);
		
		// The options icon is shown only on the catalog constructor path, which sets this flag to
		// true.
		if (mShowQuickActionItems) {
			initQuickActionItems(context);
			holder.iconLyrics.setVisibility(View.VISIBLE);
		} else {
			holder.iconLyrics.setVisibility(View.GONE);
		}
		
		// set the text colors based on the current theme
		if (mTheme == Consts.THEME_LIGHT) {
			holder.songLength.setTextColor(context.getResources().getColor(R.color.gray));
			holder.genre.setTextColor(context.getResources().getColor(R.color.gray));
			holder.artistName.setTextColor(context.getResources().getColor(R.color.gray));
			holder.tempo.setTextColor(context.getResources().getColor(R.color.gray));
			holder.nameView.setTextColor(context.getResources().getColor(R.color.gray));
		} else {
			holder.songLength.setTextColor(context.getResources().getColor(R.color.lightgray));
			holder.genre.setTextColor(context.getResources().getColor(R.color.lightgray));
			holder.artistName.setTextColor(context.getResources().getColor(R.color.lightgray));
			holder.tempo.setTextColor(context.getResources().getColor(R.color.lightgray));
			holder.nameView.setTextColor(context.getResources().getColor(R.color.lightgray));
		}
	}
	
	/**
	 * Builds a new QuickAction menu with lyrics, edit, remove and add-to-setlist entries, in that
	 * order. Its listener dispatches on the action ID and uses mSongID, the song chosen last
	 * through an options icon. Each call replaces mQuickActionListItem.
	 */
	private void initQuickActionItems(final Context _context) {

		ActionItem editItem = new ActionItem(R.id.quick_action_edit, _context
				.getString(R.string.edit), _context.getResources()
				.getDrawable(R.drawable.ic_menu_edit));
		ActionItem removeItem = new ActionItem(R.id.quick_action_remove,
				_context.getString(R.string.remove), _context.getResources()
						.getDrawable(R.drawable.ic_menu_delete));
		ActionItem lyricsItem = new ActionItem(R.id.quick_action_lyrics,
				_context.getString(R.string.lyrics), _context.getResources()
						.getDrawable(R.drawable.ic_menu_lyrics));
        ActionItem addToSetlist = new ActionItem(R.id.quick_action_add_to_setlist,
                _context.getString(R.string.add_to_setlist), _context.getResources()
                .getDrawable(R.drawable.ic_menu_lyrics));
        ActionItem addToTag = new ActionItem(R.id.quick_action_add_to_tag,
                _context.getString(R.string.add_to_tag), _context.getResources()
               .getDrawable(R.drawable.ic_menu_lyrics));


		mQuickActionListItem = new QuickAction(_context);

		mQuickActionListItem.addActionItem(lyricsItem);
		mQuickActionListItem.addActionItem(editItem);
		mQuickActionListItem.addActionItem(removeItem);
        mQuickActionListItem.addActionItem(addToSetlist);

		mQuickActionListItem
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
							int actionId) {

						// No song has been chosen through an options icon yet.
						if (mSongID == -1)
							return;
						
						// The ID is copied once so every branch acts on the same song.
						long thisSongID = mSongID;

						if (actionId == R.id.quick_action_edit) {
							Intent intent = new Intent(_context, SongEdit.class);
							intent.putExtra("_id", thisSongID);
							mMainFragment.startActivityForResult(intent, SongCatalogFragment.UPDATE_SONG);
						} else if (actionId == R.id.quick_action_remove) {
							// Remove the song
							mSongCatalogDelegate.removeSong(thisSongID);
						} else if (actionId == R.id.quick_action_lyrics) {
							Intent lyricIntent = new Intent(_context, LyricActivity.class);
		                	lyricIntent.putExtra("songid", thisSongID);
		    				lyricIntent.putExtra("setlistsongid", Long.valueOf(-1L));
		    				lyricIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				mMainFragment.startActivity(lyricIntent);
						}
                        else if (actionId == R.id.quick_action_add_to_setlist) {
                            mSongCatalogDelegate.addSongToSetlist(thisSongID);
                        }
                        else if (actionId == R.id.quick_action_add_to_tag) {
                            mSongCatalogDelegate.addSongToTag(thisSongID);
                        }
					}
				});
	}

	/**
	 * Builds the section alphabet from the first characters of the cursor's songs and indexes the
	 * "name" column against it. A null cursor leaves the previous indexer in place, and the cursor
	 * must contain a name column.
	 */
	private void reloadAlphabetCursor(Cursor alphaCursor)
	{
		if(alphaCursor != null)
		{
			String alphabet = SongDBAdapter.getFirstCharOfAllSongs(alphaCursor);
			mAlphabetIndexer = new AlphabetIndexer(alphaCursor, alphaCursor.getColumnIndex("name"), alphabet);
			mAlphabetIndexer.setCursor(alphaCursor);
		}
		
	}

	/**
	 * Rebuilds the indexer before handing the cursor to the superclass, so section lookups match
	 * the new data; it returns the old cursor without closing it.
	 */
	@Override
	public Cursor swapCursor(final Cursor c)
	{
		reloadAlphabetCursor(c);
		
    	return super.swapCursor(c);
	}
	
	/**
	 * Recomputes the fallback section string from the cursor; a null cursor leaves the previous
	 * string, which starts as a single space.
	 */
	public void setSections(Cursor aCursor)
	{
		if(aCursor != null)
		{
			mSections = SongDBAdapter.getFirstCharOfAllSongs(aCursor);
		}
	}
	
	/**
	 * Returns the indexer's sections when the indexer exists; otherwise it splits mSections into
	 * one-character strings, so "ABD" gives ["A", "B", "D"].
	 */
	@Override
	public Object[] getSections() {
	    if (mAlphabetIndexer != null)
	    	return mAlphabetIndexer.getSections();
	    else
	    {
	    	setSections(getCursor());
	    	
	    	String[] sectionsArr = new String[mSections.length()];
	        for (int i=0; i < mSections.length(); i++)
	            sectionsArr[i] = String.valueOf(mSections.charAt(i));
	     
	        return sectionsArr;
	    }
	}
	
	@Override
	public int getPositionForSection(int section) {
	    // Needs mAlphabetIndexer, which exists only after swapCursor has received a non-null
	    // cursor.
	    return mAlphabetIndexer.getPositionForSection(section);
	}
	
	@Override
	public int getSectionForPosition(int position) {
		// Any exception, including one from a null indexer, maps the position to section 0.
		try {
	        return mAlphabetIndexer.getSectionForPosition(position);
	    }
	    catch (Exception e) {
	    	return 0;
	    }
	}
	
	/**
	 * @param mSongCatalogDelegate the mSongCatalogDelegate to set
	 */
	public void setSongCatalogDelegate(ISongCatalog mSongCatalogDelegate)
	{
		this.mSongCatalogDelegate = mSongCatalogDelegate;
	}
}
