/*
 * Binds a mixed list of Dropbox entries to list rows. FileMetadata rows show a file icon, the name
 * and the client-modified time; FolderMetadata rows show a folder icon and the name; Item rows
 * show a directory_up icon and the name. getItem and getView read the same list that is handed to
 * the superclass. Callback declares the folder and file click events that a hosting fragment
 * handles.
 */
package com.app.slh.fileExplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.slh.R;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;

import java.text.DateFormat;
import java.util.List;

public class DropboxFilesAdapter extends ArrayAdapter<Object> {

    private Context mContext;
    /**
     * The layout resource inflated for each new row.
     */
    private int id;
    private List<Object> mFiles;
    private boolean mDirectoryOnly;

    /**
     * Callback used to communicate with the Fragment hosting this Adapter.
     */
    public interface Callback {
        void onFolderClicked(FolderMetadata folder);
        void onFileClicked(FileMetadata file);
    }

    public DropboxFilesAdapter(Context context, int textViewResourceId, List<Object> files, boolean directoryOnly) {
        super(context, textViewResourceId, files);
        mContext = context;
        id = textViewResourceId;
        mFiles = files;
        mDirectoryOnly = directoryOnly;
    }
    @Override
    public Object getItem(int i)
    {
        return mFiles.get(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled convertView may come from a row of another type, so every branch sets the
        // date field's visibility itself instead of relying on the layout default.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(id, null);
        }

        final Object entry = mFiles.get(position);
        if (entry != null) {
            TextView t1 = (TextView)view.findViewById(R.id.TextView01);
            TextView t2 = (TextView)view.findViewById(R.id.TextView02);
            TextView t3 = (TextView)view.findViewById(R.id.TextViewDate);

            if (entry instanceof FileMetadata) {
                FileMetadata file = (FileMetadata) entry;
                ImageView imageView = (ImageView) view.findViewById(R.id.fd_Icon1);

                String res = "drawable/file_icon";

                // This local id shadows the layout field; it holds the drawable found by name in
                // this app's package, and getIdentifier returns 0 when no such resource exists.
                int id = getContext().getResources().getIdentifier(res, null, mContext.getPackageName());
                imageView.setImageDrawable(ContextCompat.getDrawable(mContext, id));

                if(t1!=null)
                    t1.setText(file.getName());
                if(t3!=null){
                    // Made visible again because a recycled folder or Item row may have hidden it.
                    t3.setVisibility(View.VISIBLE);
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    // The time the client reported for the file's last change, formatted in the
                    // device's default locale and time zone.
                    t3.setText(dateFormat.format(file.getClientModified()));;
                }
            } else if(entry instanceof FolderMetadata) {
                FolderMetadata folder = (FolderMetadata)entry;
                ImageView imageView = (ImageView) view.findViewById(R.id.fd_Icon1);

                String res = "drawable/directory_icon";

                int id = getContext().getResources().getIdentifier(res, null, mContext.getPackageName());
                imageView.setImageDrawable(ContextCompat.getDrawable(mContext, id));
                // Folders have no date shown, so the field is hidden.
                t3.setVisibility(View.GONE);
                if(t1!=null)
                    t1.setText(folder.getName());

            }else if(entry instanceof Item) {
                Item item =  (Item) entry;

                ImageView imageView = (ImageView) view.findViewById(R.id.fd_Icon1);
                String res = "drawable/directory_up";

                int id = getContext().getResources().getIdentifier(res, null, mContext.getPackageName());
                imageView.setImageDrawable(ContextCompat.getDrawable(mContext, id));
                t3.setVisibility(View.GONE);

                if(t1!=null)
                    t1.setText(item.getName());
            }
            // The second text line is hidden for every entry type, files included.
            t2.setVisibility(View.GONE);
        }

        return view;
    }


}
