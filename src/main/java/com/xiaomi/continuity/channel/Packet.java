/*
 * Defines a transferable unit of data and the ways to build and read it. The static factories
 * build NPacket instances from bytes, a File, a file descriptor, an InputStream or a Uri. Where a
 * filename, mime type or tag is not given they pass empty strings, and stream-based factories pass
 * a length of -1. The default readers turn a Uri or a file descriptor into the File or
 * OutputStream forms that implementations supply.
 */
package com.xiaomi.continuity.channel;

import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.continuity.util.ContextUtil;
import com.xiaomi.continuity.util.LogUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public interface Packet {
    public static final String TAG = "Packet";

    byte[] asBytes();

    default void asFile(Uri uri) {
        asFile(new File(uri.getPath()));
    }

    void asFile(File file);

    /**
     * The FileOutputStream is created here and handed to asOutput; this method does not close it.
     */
    default void asFile(FileDescriptor fileDescriptor) {
        asOutput(new FileOutputStream(fileDescriptor));
    }

    InputStream asInputStream();

    void asOutput(OutputStream outputStream);

    void discard();

    long getContentLength();

    String getFilename();

    int getPacketType();

    String getTag();

    boolean isDiscarded();

    boolean isReceived();

    void putExtras(Bundle bundle);

    static Packet fromBytes(byte[] bytes) {
        return NPacket.fromBytes(bytes);
    }

    static Packet fromFile(File file) {
        return NPacket.fromFile(file, "");
    }

    /**
     * Goes through the stream path with a length of -1 and an empty filename and mime type.
     * fromFile(File) instead passes the File itself to native code.
     */
    static Packet fromFile(FileDescriptor fileDescriptor) {
        return fromFileStream(new FileInputStream(fileDescriptor));
    }

    static Packet fromFile(File file, String tag) {
        return NPacket.fromFile(file, tag);
    }

    static Packet fromFile(FileDescriptor fileDescriptor, String tag) {
        return fromFileStream(new FileInputStream(fileDescriptor), tag);
    }

    /**
     * Passes a length of -1 along with an empty filename, mime type and tag.
     */
    static Packet fromFileStream(InputStream inputStream) {
        return NPacket.fromInputStream(inputStream, -1, "", "", "");
    }

    static Packet fromFileStream(InputStream inputStream, String tag) {
        return NPacket.fromInputStream(inputStream, -1, "", "", tag);
    }

    static Packet fromFileStream(InputStream inputStream, String mimeType, String tag) {
        return NPacket.fromInputStream(inputStream, -1, "", mimeType, tag);
    }

    static Packet fromUri(Uri uri) {
        return fromUri(uri, "");
    }

    static Packet fromUri(Uri uri, String tag) {
        LogUtil.i(TAG, "fromUri:fileUri = " + uri + ", tag = " + tag);
        try {
            // The mime type and filename are looked up before the stream is opened, and both are
            // passed with the stream to native code.
            String mimeType = ContextUtil.getMimeType(uri);
            String filename = ContextUtil.getFileName(uri);
            // For a file Uri the path is opened directly. Every other scheme goes through the app
            // context's ContentResolver.
            if ("file".equals(uri.getScheme())) {
                return NPacket.fromInputStream(new FileInputStream(uri.getPath()), -1, filename, mimeType, tag);
            }
            return NPacket.fromInputStream(ContextUtil.getContext().getContentResolver().openInputStream(uri), -1, filename, mimeType, tag);
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "fromUri:" + e.getMessage());
            return null;
        }
    }
}
