/*
 * Exposes the Tag table through TableProvider's all-rows and single-row URIs, under its own
 * authority and the tag base path.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class TagProvider extends TableProvider {
    private static final String AUTHORITY = "com.app.slh.contentprovider.TagProvider";
    private static final String BASE_PATH = "tag";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH);

    public TagProvider() {
        // The table name given here is the one that all of the inherited CRUD calls use.
        super(AUTHORITY, BASE_PATH, "Tag");
    }
}
