/*
 * Exposes the ARTIST table through TableProvider's all-rows and single-row URIs, under its own
 * authority and the artist base path.
 */
package com.app.slh.contentprovider;

import android.net.Uri;

public class ArtistProvider extends TableProvider {
    private static final String AUTHORITY = "com.app.slh.contentprovider.ArtistProvider";
    private static final String BASE_PATH = "artist";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + BASE_PATH);

    public ArtistProvider() {
        // The table name passed here must match the table that ArtistDBAdapter queries.
        super(AUTHORITY, BASE_PATH, "ARTIST");
    }
}
