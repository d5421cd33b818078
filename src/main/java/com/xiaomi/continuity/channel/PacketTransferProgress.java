/*
 * Immutable pair of counts, taken as given with no check of one against the other; in ChannelTest,
 * sending "ping" reports 4 as both the total and the bytes done.
 */
package com.xiaomi.continuity.channel;

/**
 * How much of a packet has crossed a channel: the bytes done and the bytes in all.
 */
public class PacketTransferProgress {
    private final long mTransferredBytes;
    private final long mTotalBytes;

    public PacketTransferProgress(long transferredBytes, long totalBytes) {
        mTransferredBytes = transferredBytes;
        mTotalBytes = totalBytes;
    }

    public long getTransferredBytes() {
        return mTransferredBytes;
    }

    public long getTotalBytes() {
        return mTotalBytes;
    }
}
