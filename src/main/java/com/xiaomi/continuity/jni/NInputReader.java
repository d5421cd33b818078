/*
 * Holds no Java logic: all three methods run natively against the handle inherited from NObject.
 */
package com.xiaomi.continuity.jni;

/**
 * Reads a packet's content from the native side. NInputStream adapts it to InputStream.
 */
public class NInputReader extends NObject {
    public native int read();

    public native int read(byte[] buffer, int byteOffset, int byteCount);

    public native long skip(long n);
}
