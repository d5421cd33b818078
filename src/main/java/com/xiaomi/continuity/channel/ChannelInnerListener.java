/*
 * Declares the low-level channel events, keyed by raw channel ids and byte arrays rather than
 * Channel and Packet objects. The events cover confirmation, creation success or failure, release,
 * received data, socket port requests, server registration status and errors.
 */
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;

public interface ChannelInnerListener {
    void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfo channelInfo);

    void onChannelRelease(int channelId, int reason);

    /**
     * The body is empty, so implementers need not override this.
     */
    default void onException(int errorCode) {
    }

    void onReceived(int channelId, byte[] data, int length);

    void onRequestSocketPort(String deviceId, ServiceName serviceName, int channelId);

    void onServerRegisterStatus(ServiceName serviceName, int status);
}
