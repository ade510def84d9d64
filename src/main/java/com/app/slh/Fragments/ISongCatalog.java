/*
 * Song actions by id: add to setlist, remove, or add to tag.
 */
package com.app.slh.Fragments;

public interface ISongCatalog {
	public boolean addSongToSetlist(Long SongId);
	public boolean removeSong(Long SongId);
	public boolean addSongToTag(Long SongId);
}
