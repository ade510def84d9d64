/*
 * Fills list rows for file-browser entries from Item objects. Each row's icon is the drawable
 * named by the item's image string, and its three text views show the item's name, data and date.
 * The layout, items and context come from the constructor, and getView inflates a new row only
 * when no view is being recycled.
 */
package com.app.slh.fileExplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.slh.R;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<Item> {

    private int id;
    private List<Item> items;

    public FileArrayAdapter(Context context, int textViewResourceId, List<Item> objects) {
        super(context, textViewResourceId, objects);
        c = context;
        id = textViewResourceId;
        items = objects;
    }
    @Override
    public Item getItem(int i)
    {
        return items.get(i);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }
        final Item item = items.get(position);
        if (item != null) {
            TextView t1 = (TextView)v.findViewById(R.id.TextView01);
            TextView t2 = (TextView)v.findViewById(R.id.TextView02);
            TextView t3 = (TextView)v.findViewById(R.id.TextViewDate);

            ImageView imageView = (ImageView) v.findViewById(R.id.fd_Icon1);
            // An image value of "file_icon" becomes "drawable/file_icon", which getIdentifier
            // resolves in this app's package, so the value must match a drawable resource name.
            String uri = "drawable/"+item.getImage();
            int imageResource = c.getResources().getIdentifier(uri,null, c.getPackageName());
            imageView.setImageDrawable(c.getResources().getDrawable(imageResource));

            if(t1!=null)
                t1.setText(item.getName());
            // All three texts are set on every bind, so a recycled row keeps no text from the
            // position it showed before.
            if(t2!=null)
                t2.setText(item.getData());
            if(t3!=null)
                t3.setText(item.getDate());
        }
        return v;
    }

    /**
     * Set by the constructor and used both to inflate rows and to resolve drawables.
     */
    private Context c;


}
