/*
 * Implements a packet whose content lives in native code. The factories that build from bytes, a
 * file or a stream, and the readers that return bytes, a file, a stream or output, are all native.
 * Length, filename, type and tag are served from the PacketInfo fixed at construction. The only
 * constructor is private, and putExtras merges into the Bundle held from construction.
 */
package com.xiaomi.continuity.channel;

import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.continuity.jni.NObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

class NPacket extends NObject implements Packet {
    private final Bundle mBundle;
    private final PacketInfo mPacketInfo;

    private NPacket(PacketInfo packetInfo, Bundle bundle) {
        this.mPacketInfo = packetInfo;
        this.mBundle = bundle;
    }

    public static native NPacket fromBytes(byte[] bytes);

    /**
     * Uses only the Uri's path, so a content Uri is not resolved here. Packet.fromUri handles that
     * case through a content resolver.
     */
    public static NPacket fromFile(Uri uri, String tag) {
        return fromFile(new File(uri.getPath()), tag);
    }

    public static native NPacket fromFile(File file, String tag);

    public static native NPacket fromInputStream(InputStream inputStream, long length, String filename, String mimeType, String tag);

    @Override // com.xiaomi.continuity.channel.Packet
    public native byte[] asBytes();

    @Override // com.xiaomi.continuity.channel.Packet
    public native void asFile(File file);

    @Override // com.xiaomi.continuity.channel.Packet
    public native InputStream asInputStream();

    @Override // com.xiaomi.continuity.channel.Packet
    public native void asOutput(OutputStream outputStream);

    @Override // com.xiaomi.continuity.channel.Packet
    public native void discard();

    @Override // com.xiaomi.continuity.channel.Packet
    public long getContentLength() {
        return this.mPacketInfo.contentLength;
    }

    @Override // com.xiaomi.continuity.channel.Packet
    public String getFilename() {
        return this.mPacketInfo.filename;
    }

    @Override // com.xiaomi.continuity.channel.Packet
    public int getPacketType() {
        return this.mPacketInfo.packetType;
    }

    @Override // com.xiaomi.continuity.channel.Packet
    public String getTag() {
        return this.mPacketInfo.tag;
    }

    @Override // com.xiaomi.continuity.channel.Packet
    public native boolean isDiscarded();

    @Override // com.xiaomi.continuity.channel.Packet
    public native boolean isReceived();

    @Override // com.xiaomi.continuity.channel.Packet
    public void putExtras(Bundle bundle) {
        // Keys already in the held Bundle are overwritten by those in bundle.
        this.mBundle.putAll(bundle);
    }
}
