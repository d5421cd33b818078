package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.jni.NObject;

/**
 * Every callback is native, including onException, which replaces the interface's empty default.
 * mDiscarded starts false.
 */
class NConnMgrChannelListener extends NObject implements ChannelInnerListener {
    private boolean mDiscarded = false;

    public NConnMgrChannelListener() {
    }

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onChannelCreated(String deviceId, ServiceName serviceName, ChannelInfo channelInfo);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onChannelRelease(int channelId, int reason);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onException(int errorCode);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onReceived(int channelId, byte[] data, int length);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onRequestSocketPort(String deviceId, ServiceName serviceName, int channelId);

    @Override // com.xiaomi.continuity.channel.ChannelInnerListener
    public native void onServerRegisterStatus(ServiceName serviceName, int status);
}
