/*
 * Holds one song's data: identity and cloud ID, name, creation and edit dates, artist and genre
 * links, tempo, time signature, length and key. It also keeps transpose, notes, lyrics, media and
 * document locations, display scales, and deprecated and deleted markers. The shorter constructors
 * fill in defaults and all pass through to the sixteen-argument one. Some getters change state as
 * they read: the location and name getters store "" in place of null, and getTimeSignature()
 * stores 4 in place of zero.
 */
package com.app.slh.model;

import com.app.slh.helpers.DateConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Song {
	protected long id;
	protected long cloudID = -1;
	String name = "";
	protected Date created;
    protected long songType;
	/**
	 * -1 is the value the short constructors use when no artist or genre is given.
	 */
	protected long artistID = -1;
	protected long genreID = -1;
	protected long tempo = 0;
	protected String notes;
	protected String lyrics;
	protected String createByUserName;
	protected long webViewScale;
	/**
	 * Backing value for getWebviewScale and setWebViewScale; starts at 0.
	 */
	protected long _webViewScale = 0;
	/**
	 * Time signature starts as 4/4, and getTimeSignature() also turns a stored zero into 4.
	 */
	protected long timeSignatureBeats = 4;
	protected long timeSignatureNoteValue = 4;
	protected long songLength = 4;
	protected long privateNotes = 0;
    protected String songKey;
    protected long deprecated = 0;
    protected long _deleted = 0;
    protected long transpose = 0;
    protected Date lastEdit;

    protected long _autoScrollSpeed;

	/**
	 * Every Long argument is unboxed into a primitive field, so null for any of them throws
	 * NullPointerException. Fields not listed here, such as time signature, transpose and the
	 * media paths, keep their initial values.
	 */
	public Song(Long id, String name, Date created, Long songType, Long artistID, Long genreID, Long tempo, Long songLength, String notes, Long privateNotes, String lyrics, String createByUserName, long deprecated, String songKey, long cloudID, Date lastEdit) {
		this.id = id;
		this.name = name;
		this.created = created;
		this.songType = songType;
		this.artistID = artistID;
		this.genreID = genreID;
		this.tempo = tempo;
		this.songLength = songLength;
		this.notes = notes;
		this.privateNotes = privateNotes;
		this.lyrics = lyrics;
		this.createByUserName = createByUserName;
        this.deprecated = deprecated;
        this.songKey = songKey;
        this.cloudID = cloudID;
        this.lastEdit = lastEdit;
	}

	public Long getID() { return this.id; }

    public long getCloudID() { return this.cloudID; }
	
	public void setName (String newName) {this.name = newName;}
	public String getName() { return this.name; }
	public Date getCreated() { return this.created; }

    public long getSongType() {
    	return this.songType;
    }
    public void setGenreID(Long genreID) {this.genreID = genreID;};
	public Long getGenreID(){
		return this.genreID;
	};
    public Long getTempo() {
    	return this.tempo;
    }
    public void setTempo(Long tempo) {this.tempo = tempo; };
    public Long getWebviewScale() {
    	return this._webViewScale;
    }
    /**
     * _blob is declared further down and starts null.
     */
    public String getBlob() {
    	return this._blob;
    }
    public void setWebViewScale(Long scale) {this._webViewScale = scale; };
    public void setBlob(String blob) {this._blob = blob; };

	/**
	 * Builds a fresh MetronomeValues from the stored time signature. The result's tempo keeps
	 * MetronomeValues' default of 120 and is not taken from this song. A zero beat or note value
	 * is first rewritten to 4 in this object, so a stored 0/8 comes back as 4/8 and stays 4/8
	 * afterwards.
	 */
	public MetronomeValues getTimeSignature() {
		MetronomeValues values = new MetronomeValues();
		if (this.timeSignatureBeats == 0)
			this.timeSignatureBeats = 4;
		values.beats = this.timeSignatureBeats;
		
		if (this.timeSignatureNoteValue == 0)
			this.timeSignatureNoteValue = 4;
		values.noteValue = this.timeSignatureNoteValue;
		return values;
	}
	/**
	 * Copies beats and note value only, ignoring timeSig's tempo; null in either throws
	 * NullPointerException on unboxing.
	 */
	public void setTimeSignature(MetronomeValues timeSig) {
		this.timeSignatureBeats = timeSig.beats;
		this.timeSignatureNoteValue = timeSig.noteValue;
	}
	
	public void setSongLength(long length) {
        this.songLength = length;
    }
    public Long getSongLength() {
        return this.songLength;
    }
    			
	public void setNotes(String notes) {
        this.notes = notes;
    }
    public String getNotes() {
        return this.notes;
    }

	public Long getArtistID() {
		return this.artistID;
	};
	public void setArtistID(Long artistID) {this.artistID = artistID;};

    public Long getPrivateNotes() {
        return this.privateNotes;
    }

	public String getLyrics() {
        return this.lyrics;
    }
    public void setLyrics(String newLyrics) {this.lyrics = newLyrics; }

    protected String youTubeUrl;
    /**
     * Each location and name getter here stores and returns "" when its field is null, and the
     * matching setters turn null into "", so callers always get a non-null string.
     */
    public String getYouTubeUrl() {
        if (this.youTubeUrl == null)
            this.youTubeUrl = "";
        return this.youTubeUrl;
    }
    public void setYouTubeUrl(String value) {
        this.youTubeUrl = value == null ? "" : value;
    }
    protected String other;
    public String getOther() {
        if (this.other == null)
            this.other = "";
        return this.other;
    }
    public void setOther(String value) {
        this.other = value == null ? "" : value;
    }
    protected String audioLocation;
    public String getAudioLocation() {
        if (this.audioLocation == null)
            this.audioLocation = "";
        return this.audioLocation;
    }
    protected String audioFileName;
    public String getAudioFileName() {
        if (this.audioFileName == null)
            this.audioFileName = "";
        return this.audioFileName;
    }
    public void setaudioLocation(String value) {
        this.audioLocation = value == null ? "" : value;
    }
    public void setAudioFileName(String value) {
        this.audioFileName = value == null ? "" : value;
    }
    protected String documentLocation;
    public String getDocumentLocation() {
        if (this.documentLocation == null)
            this.documentLocation = "";
        return this.documentLocation;
    }
    protected String documentFileName;
    public String getDocumentFileName() {
        if (this.documentFileName == null)
            this.documentFileName = "";
        return this.documentFileName;
    }
    public void setDocumentLocation(String value) {
        this.documentLocation = value == null ? "" : value;
    }
    public void setDocumentFileName(String value) {
        this.documentFileName = value == null ? "" : value;
    }
    protected String _blob;

    public long getTranspose(){
	    return this.transpose;
    }

    public void setTranspose(long t) { this.transpose = t; };

    public String getCreateByUserName() { return this.createByUserName; };

    public void setDeprecated(long value) {
        this.deprecated = value;
    }

    public Long getDeprecated() { return this.deprecated; };

    public void setDeleted(long value) {
        this._deleted = value;
    }

    public Long getDeleted() { return this._deleted; }

    public String getSongKey() {return this.songKey; };
    public void setSongKey(String songkey) { this.songKey = songkey; };

    public Date getLastEdit() { return this.lastEdit; };

    /**
     * The short constructors fill in defaults: no artist or genre (-1), tempo 120, length 240,
     * private notes 0, and empty notes, lyrics, creator and key. Cloud ID is -1 and lastEdit is
     * the current UTC date.
     */
    public Song(Long id, String name, Date created, Long songType) {
        this(id, name, created, songType, new Long(-1), new Long(-1), new Long(120), new Long(240), "", new Long(0), "", "", new Long(0), "", new Long(-1), DateConverter.getCurrentUTCDate());
    }

    public Song(Long id, String name, Long songType) {
        this(id, name, DateConverter.getCurrentUTCDate(), songType, new Long(-1), new Long(-1), new Long(120), new Long(240), "", new Long(0), "", "", new Long(0), "", new Long(-1), DateConverter.getCurrentUTCDate());
    }

	/**
	 * Also uses song type 0, and the current UTC date for created.
	 */
	public Song(Long id, String name) {
		this(id, name, DateConverter.getCurrentUTCDate(), new Long(0), new Long(-1), new Long(-1), new Long(120), new Long(240), "", new Long(0), "", "", new Long(0), "", new Long(-1), DateConverter.getCurrentUTCDate());
	}

	/**
	 * Primitive-argument variant: created is always the current UTC date rather than a passed
	 * value, while lastEdit is taken as given.
	 */
	public Song(Long id, String name, long songType, long artistID, long genreID, long tempo, long songLength, String notes, long privateNotes, String lyrics, String createByUserName, long deprecated, String songKey, long cloudID, Date lastEdit) {
		this(id, name, DateConverter.getCurrentUTCDate(), Long.valueOf(songType), Long.valueOf(artistID), Long.valueOf(genreID),  Long.valueOf(tempo), Long.valueOf(songLength), notes, Long.valueOf(privateNotes), lyrics, createByUserName, deprecated, songKey, cloudID, lastEdit);
	}

    @Override
    public String toString()
    {
        // Same dd/MM/yy label as SetlistItem, built from the creation date.
        return "("+new SimpleDateFormat("dd/MM/yy").format(this.created)+") "+name;
    }

    protected String dbxAudioRev, dbxDocumentRev;

    public String getDbxAudioRev() {
        return dbxAudioRev;
    }

    public void setDbxAudioRev(String dbxAudioRev) {
        this.dbxAudioRev = dbxAudioRev;
    }

    public String getDbxDocumentRev() {
        return dbxDocumentRev;
    }

    public void setDbxDocumentRev(String dbxDocumentRev) {
        this.dbxDocumentRev = dbxDocumentRev;
    }

    /**
     * Defaults to 7 until set.
     */
    private long lyricsScale = 7;

    public long getLyricsScale() {
        return this.lyricsScale;
    }

    public void setLyricsScale (long lyricsScale) {
        this.lyricsScale = lyricsScale;
    }

    public void setAutoScrollSpeed(Long scrollSpeed) {
        this._autoScrollSpeed = scrollSpeed;
    }

    /**
     * A stored speed of 0 reads back as 6, so setAutoScrollSpeed(0L) then getAutoScrollSpeed()
     * returns 6, while 3 stays 3; null passed to the setter throws NullPointerException.
     */
    public long getAutoScrollSpeed() {
        return _autoScrollSpeed == 0 ? 6 : _autoScrollSpeed;
    }
}
