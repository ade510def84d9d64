/*
 * A song view extended with its setlist entry id and two ordering values. The entry id is fixed at
 * construction, while the sequence number and display sequence number can be changed through
 * setters.
 */
package com.app.slh.viewmodel;

import java.util.Date;

public class SetlistSongViewModel extends SongViewModel{

	Long mSetlistSongID;
    Long mSequenceNumber;
    Long mDisplaySequenceNumber;

    public Long getSetlistSongID() { return mSetlistSongID; }

    public Long getSequenceNumber() {
        return mSequenceNumber;
    }	        
    public void setSequenceNumber(Long sequenceNumber) {
        mSequenceNumber = sequenceNumber;
    }	    

    public Long getDisplaySequenceNumber() {
        return mDisplaySequenceNumber;
    }	        
    public void setDisplaySequenceNumber(Long displaySequenceNumber) {
        mDisplaySequenceNumber = displaySequenceNumber;
    }	        

    public SetlistSongViewModel(Long setlistSongID, Long songID, String songName, String artistName, 
    							String genreName, Date created, Long songType, Long songLength,
                                Long sequenceNumber, Long displaySequenceNumber,
                                String notes, String key, Long tempo, Long transpose) {
    	// The song fields go to the parent in the parent's own order. This constructor takes the
    	// two sequence numbers between songLength and notes, so callers must follow this order,
    	// not the parent's.
    	super(songID, songName, artistName, genreName, created, songType, songLength, notes, key, tempo, transpose);
        mSetlistSongID = setlistSongID;
        mSequenceNumber = sequenceNumber;
        mDisplaySequenceNumber = displaySequenceNumber;
    }    
}
