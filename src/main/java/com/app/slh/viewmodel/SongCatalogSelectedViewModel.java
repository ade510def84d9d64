/*
 * Copies a Song and adds a selection flag that starts unselected. It also holds a separate songID,
 * which stays null until setSongID sets it.
 */
package com.app.slh.viewmodel;

import com.app.slh.model.Song;

public class SongCatalogSelectedViewModel extends Song {

	private Long songID;

	public Long getSongID() { return songID; }
	public void setSongID(Long songID) {
		this.songID = songID; 
	}

    private boolean selected;
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {        
    	this.selected = selected;
    }    
    
    public SongCatalogSelectedViewModel(Song song) {
    	// Only the id, name, created date, song type and artist id are taken from the source song.
    	super(song.getID(), song.getName(), song.getCreated(), Long.valueOf(song.getSongType()));
    	this.artistID=song.getArtistID();
        this.selected = false;
    }
}
