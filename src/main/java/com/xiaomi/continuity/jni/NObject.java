/*
 * The first use of any subclass initializes this class first, so the library is loaded before any
 * subclass's native method can be called.
 */
package com.xiaomi.continuity.jni;

/**
 * Base of the Java faces of native objects. The native library is loaded once, here, and each
 * instance holds the handle of its native counterpart, which only the native side sets and reads.
 */
public class NObject {
    static {
        System.loadLibrary("continuity");
    }

    private long mNativeHandle;

    /**
     * Hands the native side the class loader that it finds the SDK's classes through.
     */
    public static native void setClassLoader(ClassLoader classLoader);
}
