/*
 * Each method mirrors one inner call of ContinuityConnectionManager, which reaches it only through
 * callService, so none of them runs while the service is unbound.
 */
package com.xiaomi.continuity.channel;

import android.os.IInterface;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.LinkAddress;

/**
 * What ContinuityConnectionManager calls on the device's continuity service once it is bound. The
 * service answers each call with a status or a channel id at once, and later through the
 * ChannelInnerListener that the call gave.
 */
public interface IContinuityService extends IInterface {
    /**
     * Key under which onServiceConnected looks up the local interface on the bound binder.
     */
    String DESCRIPTOR = "com.xiaomi.continuity.channel.IContinuityService";

    int registerChannelListener(ServiceName serviceName, ServerChannelOptions serverChannelOptions, ChannelInnerListener channelInnerListener);

    int unregisterChannelListener(ServiceName serviceName);

    int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions clientChannelOptions, ChannelInnerListener channelInnerListener);

    int createChannel(LinkAddress linkAddress, ServiceName serviceName, ClientChannelOptions clientChannelOptions, ChannelInnerListener channelInnerListener);

    /**
     * Its own return covers only this call; in ChannelTest a refusal returns 0 here while the
     * client hears ERROR_REFUSED.
     */
    int confirmChannel(int channelId, int result);

    int destroyChannel(int channelId);

    int sendPacket(int channelId, byte[] data);
}
