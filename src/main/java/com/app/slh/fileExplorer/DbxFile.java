/*
 * Plain holder that pairs a Dropbox file path and the revision last stored for it with the song
 * row and file type it belongs to; DropboxFileDownloader reads all four to decide whether to fetch
 * the file and which database record to update.
 */
package com.app.slh.fileExplorer;

public class DbxFile {

    private String filePath;

    /**
     * An empty revision makes DropboxFileDownloader fetch the newest copy without writing a
     * revision back to the database.
     */
    private String fileRevision;

    private long mSongId;

    private long mFileType;

    public static int AUDIO_FILE = 1;

    public static int DOCUMENT_FILE = 2;

    public DbxFile(String filePath, String fileRevision, long songId, long fileType){
        this.filePath = filePath;
        this.fileRevision = fileRevision;
        this.mSongId = songId;
        this.mFileType = fileType;

    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision(String fileRevision) {
        this.fileRevision = fileRevision;
    }

    public long getSongId() {
        return mSongId;
    }

    public void setSongId(long songId) {
        this.mSongId = songId;
    }

    public long getFileType() {
        return mFileType;
    }

    public void setFileType(long fileType) {
        this.mFileType = fileType;
    }
}
