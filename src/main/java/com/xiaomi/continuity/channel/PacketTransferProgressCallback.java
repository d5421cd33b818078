/*
 * Having one method, it can be a lambda or a method reference, such as sent::add.
 */
package com.xiaomi.continuity.channel;

/**
 * Told of a sent packet's progress, on the executor that Channel.send was given.
 */
public interface PacketTransferProgressCallback {
    void onProgress(PacketTransferProgress packetTransferProgress);
}
