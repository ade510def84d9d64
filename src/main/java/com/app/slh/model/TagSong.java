/*
 * Pairs a tag id with a song id under a row id, all three set by the constructor and returned by
 * getters.
 */
package com.app.slh.model;

public class TagSong {

    long _id;
    long _tagId;
    long _songId;

    public Long getId(){ return _id;}

    public long getTagId(){return _tagId;}

    public long getSongId(){return _songId;}

    public TagSong(long id, long tagId, long songId){
        _id = id;
        _songId = songId;
        _tagId = tagId;
    }
}
