/*
 * Asks the implementer to remove a setlist song and report whether it succeeded.
 */
package com.app.slh.Fragments;

import com.app.slh.viewmodel.SetlistSongViewModel;

public interface ISetlistSong {
	public boolean removeSetlistSong(SetlistSongViewModel sSong);


}
