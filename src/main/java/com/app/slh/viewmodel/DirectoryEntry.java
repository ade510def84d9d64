/*
 * Plain data holder for one listed file: its id, name and MIME type.
 */
package com.app.slh.viewmodel;

public class DirectoryEntry {
	public String fileId;
	public String fileName;
	public String mimeType;
}
