/*
 * Declares the callbacks an app supplies to follow a channel's life: a confirmation request,
 * creation success or failure, received packets, release and transfer progress.
 */
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

public interface ChannelListener {
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelCreateSuccess(Channel channel);

    void onChannelReceive(Channel channel, Packet packet);

    void onChannelRelease(Channel channel, int reason);

    /**
     * Does nothing by default. NConnMgrChannelListener calls it just before onChannelReceive for
     * each delivered packet.
     */
    default void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress packetTransferProgress) {
    }
}
