package com.app.slh.fileExplorer;

/** Implemented by screens that display files from dropbox */
public interface IDropboxRefresh {

    /**
     * Called when a dropbox refresh has completed
     */
    void completeDropboxRefresh();
}
