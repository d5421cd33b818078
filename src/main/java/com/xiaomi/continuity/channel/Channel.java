package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

import java.util.concurrent.Executor;

/**
 * A channel to one device and service. send has a second form that also takes a progress callback
 * and an executor.
 */
public interface Channel {
    int getChannelId();

    ChannelInfo getChannelInfo();

    int getChannelRole();

    String getDeviceId();

    ServiceName getServiceName();

    boolean isActive();

    void send(Packet packet);

    void send(Packet packet, PacketTransferProgressCallback packetTransferProgressCallback, Executor executor);
}
