/*
 * Receives low-level channel events through native implementations of ChannelInnerListener and
 * turns them into ChannelListener calls. It does this through static post helpers, each of which
 * runs one listener method as a single task on a given executor. The helpers cover confirmation,
 * creation failure, creation success, receipt and release.
 */
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.jni.NObject;

import java.util.concurrent.Executor;

class NConnMgrChannelListener extends NObject implements ChannelInnerListener {
    private boolean mDiscarded = false;

    public NConnMgrChannelListener() {
    }

    /**
     * Each override is native, so the event is handled in native code rather than in Java.
     */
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

    // The native side cannot make a Runnable: each of these hands one of the app's callbacks to
    // the executor that the app's call gave.

    private static void postChannelConfirm(Executor executor, ChannelListener listener, String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
        // With an executor that runs tasks later, the listener sees the event only after this
        // method has returned.
        executor.execute(() -> listener.onChannelConfirm(deviceId, serviceName, channelId, confirmInfo));
    }

    private static void postChannelCreateFailed(Executor executor, ChannelListener listener, String deviceId, ServiceName serviceName, int channelId, int errorCode) {
        executor.execute(() -> listener.onChannelCreateFailed(deviceId, serviceName, channelId, errorCode));
    }

    private static void postChannelCreateSuccess(Executor executor, ChannelListener listener, Channel channel) {
        executor.execute(() -> listener.onChannelCreateSuccess(channel));
    }

    private static void postChannelReceive(Executor executor, ChannelListener listener, Channel channel, Packet packet, PacketTransferProgress progress) {
        // Progress and then the packet are delivered in one task, so a listener always sees them
        // in that order and on the same thread.
        executor.execute(() -> {
            listener.onChannelTransferProgressUpdate(channel, packet, progress);
            listener.onChannelReceive(channel, packet);
        });
    }

    /**
     * Release goes through an executor just like the other events, so with an executor that runs
     * tasks in order, it arrives after any receive already queued.
     */
    private static void postChannelRelease(Executor executor, ChannelListener listener, Channel channel, int reason) {
        executor.execute(() -> listener.onChannelRelease(channel, reason));
    }
}
