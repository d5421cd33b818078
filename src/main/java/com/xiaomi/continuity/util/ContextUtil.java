/*
 * Both Uri helpers branch on the scheme: content: Uris go to the app's ContentResolver, and other
 * Uris are read from the Uri's own text.
 */
package com.xiaomi.continuity.util;

import android.app.ActivityThread;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

/**
 * The app's Context and what a Uri names.
 */
public class ContextUtil {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }

    /**
     * The mime type: a content: Uri's from its provider, any other's from its extension.
     */
    public static String getMimeType(Uri uri) {
        // Comparing from the literal side keeps a Uri with no scheme, whose getScheme is null, on
        // the extension path.
        if ("content".equals(uri.getScheme())) {
            return getContext().getContentResolver().getType(uri);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
    }

    /**
     * The file name: a content: Uri's display name, any other's last path segment.
     */
    public static String getFileName(Uri uri) {
        if ("content".equals(uri.getScheme())) {
            // Only the display name is asked for, so it is column 0, and try-with-resources closes
            // the cursor on every path.
            try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor or an empty result falls through to null.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            }
            return null;
        }
        return uri.getLastPathSegment();
    }
}
