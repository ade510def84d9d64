/*
 * Derives a display file name and a MIME type for a Uri. getMimeType asks the content resolver
 * first for content URIs, and otherwise maps the extension of the name from getFileName.
 * getFileName likewise prefers the provider's display name and falls back to the URI's last path
 * segment.
 */
package com.app.slh.fileExplorer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import org.apache.commons.io.FilenameUtils;

public class UriHelpers {

    // true when the location is a content:// or file:// uri rather than a plain path
    public static boolean isPathUri(String path) {
        return path != null && (path.startsWith(ContentResolver.SCHEME_CONTENT + "://")
                || path.startsWith(ContentResolver.SCHEME_FILE + "://"));
    }

    public static String getFileName(Context context, Uri uri) {
        String result = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor even when reading the column throws.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                // Any failure of the provider query, such as a missing column or a denied read,
                // falls back to the path segment below.
                result = null;
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
            // A decoded last segment can contain slashes, so only the text after the last one is
            // kept; "a%2Fb.pdf" gives "b.pdf".
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (mimeType == null) {
            // MimeTypeMap expects a lower-case extension without the dot. A name without an
            // extension gives "" and no match.
            String extension = FilenameUtils.getExtension(getFileName(context, uri)).toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        // Unknown types fall back to the generic binary type.
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
