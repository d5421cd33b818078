/*
 * Provides a content provider that refuses every data operation: query, insert, update, delete and
 * getType all throw IllegalStateException. Its only output is a dump of the SDK's fixed version
 * code and version name.
 */
package com.xiaomi.continuity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class InitializationProvider extends ContentProvider {
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    /**
     * Writes a header line and then two indented lines, one with the version code as a decimal
     * string and one with the version name; the file descriptor and args are not used.
     */
    @Override
    public final void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] args) {
        printWriter.append("MiContinuitySdk:").println();
        printWriter.append("  ").append("VERSION_CODE: ").append(String.valueOf(3001561)).println();
        printWriter.append("  ").append("VERSION_NAME: ").append("3.1.561.10.1201105").println();
    }

    @Override
    public final String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        throw new IllegalStateException("Not allowed.");
    }

    /**
     * Returns true so the system treats the provider as loaded, and sets nothing up.
     */
    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }
}
