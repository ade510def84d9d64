/*
 * Exposes the TagSongs table through TableProvider's all-rows and single-row URIs, under its own
 * authority and the tagsongs base path.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class TagSongsProvider extends TableProvider {
    private static final String AUTHORITY = "com.app.slh.contentprovider.TagSongsProvider";
    private static final String BASE_PATH = "tagsongs";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH);

    public TagSongsProvider() {
        // The table name given here is the one that all of the inherited CRUD calls use.
        super(AUTHORITY, BASE_PATH, "TagSongs");
    }
}
