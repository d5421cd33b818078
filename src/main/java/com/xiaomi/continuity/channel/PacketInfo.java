/*
 * Immutable record of a packet's type, content length, file name and tag, whose package-private
 * final fields callers read directly.
 */
package com.xiaomi.continuity.channel;

/**
 * What NPacket describes its content with. The native side builds it.
 */
class PacketInfo {
    final int packetType;
    final long contentLength;
    final String filename;
    final String tag;

    PacketInfo(int packetType, long contentLength, String filename, String tag) {
        this.packetType = packetType;
        this.contentLength = contentLength;
        this.filename = filename;
        this.tag = tag;
    }
}
