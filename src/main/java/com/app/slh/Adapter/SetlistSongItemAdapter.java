/*
 * Binds each setlist row (a playable song or a break) from a cursor into a list item view, and
 * attaches an options dialog to the row's lyrics icon. The size setting picks the row layout, and
 * the theme sets text colours and dialog icons. Tapping the icon reads the row's view model from
 * the icon's tag, stores it in mSelectedSong and passes it to the hosting fragment. The chosen
 * option then acts on that stored song: activities are started through the fragment so their
 * results return to it, or started directly, and removal is handed to the delegate. A QuickAction
 * menu is also rebuilt on each bind; its listener reads the same mSelectedSong and offers the same
 * actions except lyric search.
 */
package com.app.slh.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.Consts;
import com.app.slh.Fragments.ISetlistSong;
import com.app.slh.Fragments.SetlistSongsFragment;
import com.app.slh.LyricActivity;
import com.app.slh.LyricSearchActivity;
import com.app.slh.R;
import com.app.slh.SongCatalogSelectorActivity;
import com.app.slh.SongEdit;
import com.app.slh.data.SetlistSongDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.model.SetlistSong;
import com.app.slh.quickaction.ActionItem;
import com.app.slh.quickaction.QuickAction;
import com.app.slh.utility.TimeUtil;
import com.app.slh.viewmodel.SetlistSongViewModel;

public class SetlistSongItemAdapter extends CursorAdapter {
    /**
     * When true, rows show the drag handle instead of the lyrics/options icon; showDraggerIcon
     * changes it at runtime.
     */
    boolean mShowDragger = false;
    boolean mIsTablet = false;
    /**
     * Controls whether break rows show notes, break length and total set time, and whether the
     * lyrics screen receives the real setlist-song id or -1.
     */
    private boolean mShowDetails = false;
    private int mTheme = Consts.THEME_LIGHT;
    /**
     * Derived from mTheme in the constructor and only used to pick light or dark icons in the
     * options dialog.
     */
    private boolean _themeIsLight = true;
    /**
     * Expected to be one of the Consts.LIST_SIZE_* values; it selects the row layout in newView
     * and is also passed to populateSongItems.
     */
    private int _listSize;
    /**
     * The row whose icon was last tapped, shared by the dialog handler and the QuickAction
     * listener; null until the first tap.
     */
    private SetlistSongViewModel mSelectedSong = null;
    private QuickAction mQuickActionListItem = null;
    SetlistSongsFragment mMainFragment = null;
    ISetlistSong mDelegate = null;
    int resource;

    public SetlistSongItemAdapter(Context context, ISetlistSong delegate, SetlistSongsFragment fragment, boolean showDragger,
                                  boolean showDetails, int theme, boolean isTablet, int listSize) {
        // A null cursor with flags 0 sets no auto-requery or content observer, so rows appear only
        // after the owner supplies a cursor, and data changes are only picked up when it supplies
        // a new one.
        super(context, null, 0);

        mShowDragger = showDragger;
        mShowDetails = showDetails;
        _listSize = listSize;
        mTheme = theme;
        // Only THEME_DARK switches to dark icons; any other value, known or not, keeps the light
        // ones.
        if (mTheme == Consts.THEME_DARK) _themeIsLight = false;
        mMainFragment = fragment;
        mIsTablet = isTablet;
        mDelegate = delegate;
    }

    /**
     * Only stores the flag; rows already on screen keep their icons until they are bound again,
     * e.g. after notifyDataSetChanged.
     */
    public void showDraggerIcon(boolean showDragger) {
        mShowDragger = showDragger;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int resource;
        View item = null;

        // Any size value that matches none of the four named constants falls back to the base
        // setlist_song_item layout.
        if (_listSize == Consts.LIST_SIZE_EXTRA_LARGE) resource = R.layout.setlist_song_item_extra_large;
        else if (_listSize == Consts.LIST_SIZE_LARGE) resource = R.layout.setlist_song_item_large;
        else if (_listSize == Consts.LIST_SIZE_MEDIUM) resource = R.layout.setlist_song_item_med;
        else if (_listSize == Consts.LIST_SIZE_EXTRA_SMALL) resource = R.layout.setlist_song_item_extra_small;
        else resource = R.layout.setlist_song_item;
        // attachToRoot is false because the list view adds the row itself; the parent is passed
        // only so the layout params are resolved.
        item = inflater.inflate(resource, parent, false);

        if (item != null) bindView(item, context, cursor);
        bindView(item, context, cursor);

        return item;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder and populate helpers come from SongItemAdapter, so every setlist row layout
        // must contain the views those helpers look up.
        SongItemAdapter.ViewHolder holder = SongItemAdapter.initViewHolder(view);
        // Get the SetlistSong data from the cursor

        long setlistID = cursor.getLong(cursor.getColumnIndex("setlistid"));

        // The view model is built from the cursor's current row, so this must run before anything
        // moves the cursor.
        SetlistSongViewModel listSong = SetlistSongDBAdapter.getSetlistSongViewModelFromCursor(cursor);
        SongItemAdapter.populateSongItems(context, holder, listSong, mShowDetails, mIsTablet, _listSize);

        // Builds a new QuickAction menu on every bind, replacing the one held in
        // mQuickActionListItem.
        initQuickActionItems();

        // Views are recycled across rows, so the model is stored on the icon and read back at
        // click time to get the row currently bound to it.
        holder.iconLyrics.setTag(listSong);

        holder.iconLyrics.setOnClickListener(new View.OnClickListener() {
            // context is inherited from bindView parent
            @Override
            public void onClick(View v) {
                // The selection is stored and handed to the fragment before the dialog opens, so
                // the option handlers and later fragment results refer to this row.
                mSelectedSong = (SetlistSongViewModel) v.getTag();
                mMainFragment.setSelectedSong(mSelectedSong);

                // The position of each label is the `which` index handled in the switch below: 0
                // edit, 1 lyrics, 2 remove, 3 add from catalog, 4 add new, 5 lyric search, 6 add
                // break. Reordering means changing this array, imgIds and the switch together.
                String[] menuItems = new String[]{v.getContext().getString(R.string.edit),
                        v.getContext().getString(R.string.lyrics),
                        v.getContext().getString(R.string.remove),
                        v.getContext().getString(R.string.add_catalog),
                        v.getContext().getString(R.string.add_new),
                        v.getContext().getString(R.string.lyricsearch),
                        v.getContext().getString(R.string.add_break),
                };
                // Parallel to menuItems: the same length and order, one icon for each label.
                Integer[] imgIds = new Integer[] {
                        _themeIsLight ? R.drawable.ic_edit : R.drawable.ic_edit_dark,
                        _themeIsLight ? R.drawable.ic_open : R.drawable.ic_open_dark,
                        _themeIsLight ? R.drawable.ic_delete: R.drawable.ic_delete_dark,
                        _themeIsLight ? R.drawable.ic_catalog : R.drawable.ic_catalog_dark,
                        _themeIsLight ? R.drawable.ic_add_inverse: R.drawable.ic_add_dark,
                        _themeIsLight ? R.drawable.ic_search : R.drawable.ic_search_dark,
                        _themeIsLight ? R.drawable.ic_pause : R.drawable.ic_pause_dark,
                };
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(v.getContext(), menuItems, imgIds);
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle("Options");
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                Intent intent = new Intent(context, SongEdit.class);
                                intent.putExtra("_id", mSelectedSong.getID());
                                intent.putExtra("song_type", mSelectedSong.getSongType());
                                // Started through the fragment so that the UPDATE_SONG result is
                                // delivered to the fragment, not to this adapter.
                                mMainFragment.startActivityForResult(intent, SetlistSongsFragment.UPDATE_SONG);
                                break;
                            }
                            case 1: {
                                if(mSelectedSong != null) {
                                    Long setlistSongId = -1L;
                                    // With details off the lyric screen receives -1 as
                                    // setlistsongid; with details on it gets this row's
                                    // setlist-song id.
                                    if (mShowDetails) setlistSongId = mSelectedSong.getSetlistSongID();
                                    Intent intent = new Intent(context, LyricActivity.class);
                                    intent.putExtra("songid", mSelectedSong.getID());
                                    intent.putExtra("setlistsongid", setlistSongId);
                                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the
                                    // bind context is not an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                                break;
                            }
                            case 2: {
                                if(mSelectedSong != null) {
                                    // Removal is left to the ISetlistSong delegate; the adapter
                                    // does not change the database or its cursor here.
                                    mDelegate.removeSetlistSong(mSelectedSong);
                                }
                                break;
                            }
                            case 3: {
                                // The song ids already in this setlist are collected from this
                                // adapter and passed to the catalog selector, whose result returns
                                // to the fragment as ADD_SONG_TO_SETLIST_RESULT.
                                String idsFromSet = SongDBAdapter.getSongIdsInSetlist(SetlistSongItemAdapter.this);
                                SongCatalogSelectorActivity.openAddSongFromCatalogActivity(mMainFragment,
                                        idsFromSet, false, SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT);
                                break;
                            }
                            case 4: {
                                // The setlist row is read again by its setlist-song id to get its
                                // setlist id; if no row is found, nothing is opened.
                                SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(context.getContentResolver(), mSelectedSong.getSetlistSongID());
                                if (setlistSong!= null) {
                                    // The second argument is 0L here and 1L in the add-break
                                    // option, matching the song-type test below, where 0 marks a
                                    // playable song.
                                    SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 0L, setlistSong.getSetlistID());
                                }
                                break;
                            }
                            case 5: {
                                // Lyric Search
                                SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(context.getContentResolver(), mSelectedSong.getSetlistSongID());
                                if (setlistSong!= null) {
                                    Intent intent = new Intent(context, LyricSearchActivity.class);
                                    intent.putExtra("setlistId", setlistSong.getSetlistID());
                                    intent.putExtra("setlistSongId", setlistSong.getID());
                                    // Unlike the edit option, this activity is started directly,
                                    // so no result comes back to the fragment.
                                    ContextCompat.startActivity(context, intent, null);
                                }
                                break;
                            }
                            case 6: {
                                SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(context.getContentResolver(), mSelectedSong.getSetlistSongID());
                                if (setlistSong!= null) {
                                    SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 1L, setlistSong.getSetlistID());
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

                builder.create().show();
            }
        });

        // Is it a playable song
        if (listSong.getSongType() == 0L) {
            // The sequence number is written only when its view is visible; otherwise it is
            // cleared, so a recycled row does not keep another row's number.
            String sequence = listSong.getDisplaySequenceNumber().toString();
            if (holder.sequenceNumberView.getVisibility() == View.VISIBLE) {
                holder.sequenceNumberView.setText(sequence);
            } else {
                holder.sequenceNumberView.setText("");
            }

            TextView text = (TextView) view.findViewById(R.id.totalSonglength);
            // Break rows paint line2 gray and views are recycled, so song rows must reset it to
            // transparent.
            holder.line2.setBackgroundColor(Color.TRANSPARENT);

            // Gray text for THEME_LIGHT and light gray for any other theme; this also replaces the
            // white text a recycled break row may have left.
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
            // The drag handle and the lyrics icon are mutually exclusive, so drag mode hides the
            // options menu entry point.
            if (mShowDragger) {
                holder.iconDragger.setVisibility(View.VISIBLE);
                holder.iconLyrics.setVisibility(View.GONE);
            } else {
                holder.iconDragger.setVisibility(View.GONE);
                holder.iconLyrics.setVisibility(View.VISIBLE);
            }
        } else {
            // for a break, hide the song-only items
            holder.artistName.setVisibility(View.GONE);
            holder.key.setVisibility(View.GONE);
            holder.tempo.setVisibility(View.GONE);
            holder.genre.setVisibility(View.GONE);
            holder.tempoIcon.setVisibility(View.GONE);
            holder.sequenceNumberView.setText("");
            // hide notes unless there is something in it
            if (listSong.getNotes().length() > 0) {
                if (mShowDetails) holder.notes.setVisibility(View.VISIBLE);
            } else {
                holder.notes.setVisibility(View.GONE);
            }
            if (mShowDetails) {
                holder.songLength.setVisibility(View.VISIBLE);

                // Computed by SetlistSongDBAdapter from the setlist id and this break's sequence
                // number, with one query for each bind of a break row.
                long totalSetTime = SetlistSongDBAdapter.getTotalSetTime(context.getContentResolver(),
                        setlistID, listSong.getSequenceNumber());
                String songTime = "";
                // A break length of 0 gives empty text; otherwise the formatted time is followed
                // by the songbreak label and two spaces.
                if (listSong.getSongLength() != 0) {
                    songTime = TimeUtil.convertTimeToString(listSong.getSongLength()) + " " +
                            context
                                    .getString(R.string.songbreak) + "  ";
                }
                holder.songLength.setText(songTime);
                // display total set time
                TextView totalText = (TextView) view.findViewById(R.id.totalSonglength);
                String totalTime = "";
                // The label is built only for a non-zero total; a zero total hides the view here,
                // before the null check below.
                if (totalSetTime != 0)
                    totalTime = context.getString(R.string.totalsettime) + " " + TimeUtil.convertTimeToString(totalSetTime);
                else if (totalText != null) totalText.setVisibility(View.GONE);

                if (totalText != null) {
                    // Only a positive total is shown; zero or a negative value hides the total
                    // view.
                    if (totalSetTime > 0) {
                        totalText.setVisibility(View.VISIBLE);
                        totalText.setText(totalTime);
                        totalText.setTextColor(Color.WHITE);

                        // The cast requires the total view's parent in every break layout to be a
                        // LinearLayout. The left margin is 0 px when there is no break length and
                        // 50 px when the length text comes before the total.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) totalText.getLayoutParams();
                        if (listSong.getSongLength() == 0) {
                            params.setMargins(0, 0, 0, 0);
                        } else {
                            // leave space after the break length
                            params.setMargins(50, 0, 0, 0);
                        }

                    } else {
                        totalText.setVisibility(View.GONE);
                    }
                }
            }
            // Break styling is applied after the detail block, so the white text overrides any
            // colour set above.
            holder.line2.setBackgroundColor(Color.GRAY);
            holder.nameView.setTextColor(Color.WHITE);
            holder.songLength.setTextColor(Color.WHITE);

            if (mShowDragger) {
                holder.iconLyrics.setVisibility(View.GONE);
                holder.iconDragger.setVisibility(View.VISIBLE);
            } else {
                holder.iconLyrics.setVisibility(View.VISIBLE);
                holder.iconDragger.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Builds a six-item QuickAction whose listener dispatches on the action id rather than the
     * position, so the order of addActionItem calls does not affect behaviour. Every action works
     * on mSelectedSong, which only the options dialog sets.
     */
    private void initQuickActionItems() {
        ActionItem editItem = new ActionItem(R.id.quick_action_edit, mContext.getString(R.string.edit), mContext.getResources().getDrawable(R.drawable.ic_menu_edit));
        ActionItem lyricsItem = new ActionItem(R.id.quick_action_lyrics, mContext.getString(R.string.lyrics), mContext.getResources().getDrawable(R.drawable.ic_menu_lyrics));
        ActionItem removeItem = new ActionItem(R.id.quick_action_remove, mContext.getString(R.string.remove), mContext.getResources().getDrawable(R.drawable.ic_menu_delete));
        ActionItem addFromCatalog = new ActionItem(R.id.quick_action_add_catalog, "Catalog", mContext.getResources().getDrawable(R.drawable.ic_menu_add_to_playlist));
        ActionItem addNew = new ActionItem(R.id.quick_action_add_new, mContext.getString(R.string.add_new), mContext.getResources().getDrawable(R.drawable.ic_menu_create));
        ActionItem addBreak = new ActionItem(R.id.quick_action_add_break, mContext.getString(R.string.add_break), mContext.getResources().getDrawable(R.drawable.ic_menu_add_break));

        mQuickActionListItem = new QuickAction(mContext);
        mQuickActionListItem.addActionItem(editItem);
        mQuickActionListItem.addActionItem(lyricsItem);
        mQuickActionListItem.addActionItem(removeItem);
        mQuickActionListItem.addActionItem(addFromCatalog);
        mQuickActionListItem.addActionItem(addNew);
        mQuickActionListItem.addActionItem(addBreak);
        mQuickActionListItem.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                ActionItem actionItem = source.getActionItem(pos);
                // Nothing happens until a row has been selected through the options dialog.
                if (mSelectedSong == null) return;
                if (actionId == R.id.quick_action_edit) {
                    Intent intent = new Intent(mContext, SongEdit.class);
                    intent.putExtra("_id", mSelectedSong.getID());
                    intent.putExtra("song_type", mSelectedSong.getSongType());
                    mMainFragment.startActivityForResult(intent, SetlistSongsFragment.UPDATE_SONG);
                } else if (actionId == R.id.quick_action_remove) {
                    if(mSelectedSong != null) {
                        mDelegate.removeSetlistSong(mSelectedSong);
                    }
                } else if (actionId == R.id.quick_action_add_catalog) {
                    String idsFromSet = SongDBAdapter.getSongIdsInSetlist(SetlistSongItemAdapter.this);
                    SongCatalogSelectorActivity.openAddSongFromCatalogActivity(mMainFragment,
                            idsFromSet, false, SongCatalogSelectorActivity.ADD_SONG_TO_SETLIST_RESULT);
                } else if (actionId == R.id.quick_action_add_new) {
                    SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                    if (setlistSong!= null) {
                        SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 0L, setlistSong.getSetlistID());
                    }
                } else if (actionId == R.id.quick_action_add_break) {
                    SetlistSong setlistSong = SetlistSongDBAdapter.getSetlistSong(mContext.getContentResolver(), mSelectedSong.getSetlistSongID());
                    if (setlistSong!= null) {
                        SetlistSongsFragment.openAddNewSongActivity(mMainFragment, 1L, setlistSong.getSetlistID());
                    }
                } else if (actionId == R.id.quick_action_lyrics) {
                    if(mSelectedSong != null) {
                        Long setlistSongId = -1L;
                        if (mShowDetails) setlistSongId = mSelectedSong.getSetlistSongID();
                        Intent intent = new Intent(mContext, LyricActivity.class);
                        intent.putExtra("songid", mSelectedSong.getID());
                        intent.putExtra("setlistsongid", setlistSongId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            }
        });
    }

}
