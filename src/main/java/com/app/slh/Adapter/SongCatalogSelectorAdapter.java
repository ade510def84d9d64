/*
 * Shows each catalog song as a checkable row reading "name - artist - key", dropping the artist or
 * key part when it is empty. Each row is tagged with the song id so the list's item click handler
 * can tell which song was picked. The adapter starts with no cursor until the owner supplies one.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.app.slh.R;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.viewmodel.SongCatalogSelectedViewModel;
import com.app.slh.viewmodel.SongViewModel;

public class SongCatalogSelectorAdapter extends CursorAdapter {
    public SongCatalogSelectorAdapter(Context context) {
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View item = inflater.inflate(R.layout.song_catalog_selector_item, parent, false);
        bindView(item, context, cursor);

        return item;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        SongViewModel song = SongDBAdapter.getSongViewModelFromCursor(cursor);
        SongCatalogSelectedViewModel item = new SongCatalogSelectedViewModel(song);

        // A new holder is made on every bind and is not stored on the view.
        final ViewHolder holder = new ViewHolder();
        holder.text = (CheckedTextView) view.findViewById(android.R.id.text1);
        String artist = "";
        // Fixed spaces in the format remain when a part is empty, e.g. name "X", no artist and key
        // "G" give "X  - G".
        if(!song.getArtistName().isEmpty()) artist = String.format("- %s", song.getArtistName());
        String key = "";
        if (!song.getSongKey().isEmpty()) key = String.format("- %s", song.getSongKey());
        holder.text.setText(String.format("%s %s %s", item.getName(), artist, key));
        // Bind the song ID so that it can be used in ListView.OnItemClickListener
        holder.text.setTag(item.getID());
    }

    static class ViewHolder {
        protected CheckedTextView text;
    }
}
