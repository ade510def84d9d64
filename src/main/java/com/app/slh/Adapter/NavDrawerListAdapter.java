/*
 * Feeds a navigation drawer list from items that are either section headers or entries with an
 * icon, a title and an optional counter. getView checks each item's isSection flag, casts it to
 * the matching type and inflates the matching row layout. The two kinds of row are never mixed,
 * because a new view is inflated on every call.
 */
package com.app.slh.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.slh.Adapter.Items.Item;
import com.app.slh.Adapter.Items.NavDrawerItem;
import com.app.slh.Adapter.Items.NavDrawerSection;
import com.app.slh.R;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter {
	
    private Context context;
    /**
     * The adapter keeps this reference and indexes it directly by list position for count, item
     * and row.
     */
    private ArrayList<? extends Item> navDrawerItems;
    private LayoutInflater mInflater;
     
    public NavDrawerListAdapter(Context context, ArrayList<? extends Item> navDrawerItems){
        this.context = context;
        this.navDrawerItems = navDrawerItems;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return navDrawerItems.size();
    }
 
    @Override
    public Object getItem(int position) {        
        return navDrawerItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes if items before it are added or
        // removed.
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        // A null entry skips all binding and returns the incoming convertView unchanged, which may
        // itself be null.
        if (navDrawerItems.get(position) != null) {
        	Item i = navDrawerItems.get(position);
	        if(i.isSection()){
	        	NavDrawerSection section = (NavDrawerSection) i;
				// A fresh view is inflated instead of reusing convertView, since a recycled view
				// could have been built from the entry layout.
				convertView = mInflater.inflate(R.layout.drawer_list_item_section, parent, false);
	        	// Header rows drop click and long-click handling so they act as labels rather than
	        	// choices.
	        	convertView.setOnClickListener(null);
	            convertView.setOnLongClickListener(null);
	            convertView.setLongClickable(false);
	            			    
	            final TextView sectionView = (TextView) convertView.findViewById(R.id.list_item_section_text);
	            sectionView.setText(section.getTitle());
	            sectionView.setTextColor(Color.WHITE);
	        }else{
	        NavDrawerItem navDrawerItem = (NavDrawerItem) i;
	        
	        convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
            ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
            TextView txtCounter = (TextView) convertView.findViewById(R.id.counter);
            
            // getIcon is used as a drawable resource id and getTitle as the row text.
            imgIcon.setImageResource(navDrawerItem.getIcon());        
	        txtTitle.setText(navDrawerItem.getTitle());
	         
	        // displaying count
	        // check whether it set visible or not
	        if(navDrawerItem.getCounterVisibility()){
	        	txtCounter.setText(navDrawerItem.getCount());
	        }else{
	        	// hide the counter view
	        	txtCounter.setVisibility(View.GONE);
	        }
        }
        }
         
        return convertView;
    }

}
