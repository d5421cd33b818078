/*
 * Adapts an NInputReader to the InputStream API by passing single-byte reads, bulk reads and skips
 * to it unchanged, so end-of-stream and error results are whatever the reader returns.
 */
package com.xiaomi.continuity.jni;

import java.io.InputStream;

public class NInputStream extends InputStream {

    private final NInputReader mNReader;

    public NInputStream(NInputReader nReader) {
        mNReader = nReader;
    }

    @Override
    public int read() {
        return mNReader.read();
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        return mNReader.read(buffer, byteOffset, byteCount);
    }

    @Override
    public long skip(long n) {
        return mNReader.skip(n);
    }
}
