/*
 * A Song extended with artist and genre names, exposed only through getters. The one constructor
 * passes id, name, created date and type to Song, then assigns length, notes, key, tempo and
 * transpose directly to the inherited fields.
 */
package com.app.slh.viewmodel;

import com.app.slh.model.Song;

import java.util.Date;

public class SongViewModel extends Song {

	String mGenreName, mArtistName;
    
	public String getArtistName() {
		return mArtistName;
	}
	public String getGenreName() {
		return mGenreName;
	}
	
	public SongViewModel(Long songID, String songName, String artistName, String genreName, Date created, 
    		Long songType, Long songLength, String notes, String key, Long tempo, Long transpose) {
    	super(songID, songName,created, songType);

    	mGenreName = genreName;
    	mArtistName = artistName;
    	this.songLength = songLength;
        this.notes = notes;
        this.songKey = key;
        this.tempo = tempo;
        this.transpose = transpose;
    }
}
