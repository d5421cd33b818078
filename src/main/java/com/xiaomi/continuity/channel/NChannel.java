/*
 * Presents a channel whose state and sending are held in native code. The getters for id, info,
 * role, device and service name, and the progress-reporting send, are all native. Sends that ask
 * for progress are tracked in a static map from a long id to the packet, callback and executor;
 * postSendProgress takes the entry out and reports on that executor. A static queue, filled by
 * keepListening and emptied by stopListening, holds native objects.
 */
package com.xiaomi.continuity.channel;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.jni.NObject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

class NChannel extends NObject implements Channel {
    /**
     * While an object is in this queue, the static reference stops the garbage collector from
     * freeing it. ConcurrentLinkedQueue lets threads add and remove entries without locking.
     */
    private static final ConcurrentLinkedQueue<NObject> sListeningNObjs = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by send id. An entry lives from addSendParams until postSendProgress removes it after
     * its single progress report.
     */
    private static final ConcurrentHashMap<Long, SendParams> sSendParamsMap = new ConcurrentHashMap<>();
    private boolean mActive = true;

    public NChannel() {
    }

    public static class SendParams {
        public final PacketTransferProgressCallback callback;
        public final Executor executor;
        public final Packet packet;

        public SendParams(Packet packet, PacketTransferProgressCallback packetTransferProgressCallback, Executor executor) {
            this.packet = packet;
            this.callback = packetTransferProgressCallback;
            this.executor = executor;
        }
    }

    private static void addSendParams(long id, SendParams sendParams) {
        sSendParamsMap.put(id, sendParams);
    }

    private static void delSendParams(long id) {
        sSendParamsMap.remove(id);
    }

    private static SendParams getSendParams(long id) {
        return sSendParamsMap.get(id);
    }

    /**
     * Run by the native side once the packet of send id has gone: hands the callback its progress
     * on the executor that send was given.
     */
    private static void postSendProgress(long id, long transferred, long total) {
        // The entry is removed before the callback is queued, so each send id reports progress
        // once and the map keeps no finished sends.
        SendParams sendParams = getSendParams(id);
        delSendParams(id);
        // The two counts are wrapped in a new PacketTransferProgress inside the task, so the
        // callback runs on the caller's executor and not on the thread that reported progress.
        sendParams.executor.execute(() -> sendParams.callback.onProgress(new PacketTransferProgress(transferred, total)));
    }

    private static void keepListening(NObject nObject) {
        sListeningNObjs.add(nObject);
    }

    private native void send2(Packet packet);

    private static void stopListening(NObject nObject) {
        sListeningNObjs.remove(nObject);
    }

    @Override // com.xiaomi.continuity.channel.Channel
    public native int getChannelId();

    @Override // com.xiaomi.continuity.channel.Channel
    public native ChannelInfo getChannelInfo();

    @Override // com.xiaomi.continuity.channel.Channel
    public native int getChannelRole();

    @Override // com.xiaomi.continuity.channel.Channel
    public native String getDeviceId();

    @Override // com.xiaomi.continuity.channel.Channel
    public native ServiceName getServiceName();

    @Override // com.xiaomi.continuity.channel.Channel
    public boolean isActive() {
        return this.mActive;
    }

    /**
     * Without progress reporting, the packet goes straight to native send2 and no map entry is
     * made.
     */
    @Override // com.xiaomi.continuity.channel.Channel
    public void send(Packet packet) {
        send2(packet);
    }

    @Override // com.xiaomi.continuity.channel.Channel
    public native void send(Packet packet, PacketTransferProgressCallback packetTransferProgressCallback, Executor executor);

    /**
     * Formats the channel as id, then a slash, then device id; both parts come from native
     * getters.
     */
    public String toString() {
        return getChannelId() + "/" + getDeviceId();
    }
}
