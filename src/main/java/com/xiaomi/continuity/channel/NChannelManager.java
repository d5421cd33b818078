/*
 * Serves as the entry point into the native channel layer. Construction hands the app context, a
 * ContinuityConnectionManager and a same-thread executor to the native initialize. The other
 * methods create, confirm and destroy channels and register or unregister server listeners, each
 * returning an int result from native code.
 */
package com.xiaomi.continuity.channel;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.jni.NObject;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.util.concurrent.Executor;

class NChannelManager extends NObject {

    /** Runs each task on the calling thread. */
    public static final class DirectExecutor implements Executor {
        @Override // java.util.concurrent.Executor
        public final void execute(Runnable runnable) {
            // A null task is skipped instead of throwing.
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public NChannelManager(Context context, ContinuityConnectionManager continuityConnectionManager) {
        NObject.setClassLoader(context.getClassLoader());
        // The DirectExecutor passed here runs each task on whatever thread calls execute, with no
        // hop to another thread.
        initialize(context, continuityConnectionManager, new DirectExecutor());
    }

    private native void initialize(Context context, ContinuityConnectionManager continuityConnectionManager, Executor executor);

    public native int confirmChannel(int channelId, int result);

    /**
     * createChannel names the peer by device id and createChannel2 by a LinkAddress. Both take the
     * same service name, options, listener and executor.
     */
    public native int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions clientChannelOptions, ChannelListener channelListener, Executor executor);

    public native int createChannel2(LinkAddress linkAddress, ServiceName serviceName, ClientChannelOptions clientChannelOptions, ChannelListener channelListener, Executor executor);

    public native int destroyChannel(int channelId);

    public native int registerChannelListener(ServiceName serviceName, ServerChannelOptions serverChannelOptions, ChannelListener channelListener, Executor executor);

    public native int unregisterChannelListener(ServiceName serviceName);
}
