/*
 * Links one song to one setlist at a position, keeping a stored sequence number and a separate
 * number used for display.
 */
package com.app.slh.model;

import java.util.Date;

public class SetlistSong {
    long id;
    long setlistID;
    long songID;
    long sequenceNum;
    long displaySequenceNum;
    Date lastEdit;

    public long getID() {return this.id; }
    public long getSetlistID() { return this.setlistID; }
    public long getSongID() { return this.songID; }
    public long getSequenceNum() { return this.sequenceNum; }
    public long getDisplaySequenceNum() { return this.displaySequenceNum; };

    public SetlistSong(long setlistID, long songID, long seqNum, long displayNum) {
        // Uses id -1 for a link built without an id.
        this(new Long(-1), setlistID, songID, seqNum, displayNum);
    }

    public SetlistSong(Long id, long setlistID, long songID, long seqNum, long displayNum) {
        this.id = id;
        this.setlistID = setlistID;
        this.songID = songID;
        this.sequenceNum = seqNum;
        this.displaySequenceNum = displayNum;
    }

    @Override
    public String toString() {

        // Prints the two ids separated by a space, e.g. setlist 3 and song 12 give "3 12".
        return String.valueOf(setlistID) + " " + String.valueOf(songID);
    }
}
