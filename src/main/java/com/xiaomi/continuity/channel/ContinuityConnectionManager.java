/*
 * Public calls pass straight to NChannelManager, which the constructor builds with a reference
 * back to this manager. Every inner call goes through callService, so a missing binding is caught
 * in one place and the service is never touched. The only state the two paths share is mService:
 * the connection callbacks write it on the main thread, and callers on any thread read it.
 * bindService only starts the binding, so calls made before the main looper delivers
 * onServiceConnected fail, as the unbound manager in ChannelTest shows.
 */
package com.xiaomi.continuity.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.util.concurrent.Executor;
import java.util.function.ToIntFunction;

/**
 * The app's way in: serves and opens channels through the device's continuity service, which it
 * binds on construction. Each channel call goes to the native channel manager, which reaches the
 * service back through the package-private calls below. Until the service is bound those return
 * ERROR_SERVICE_NOT_BOUND. A null Executor runs the listener on the thread that the service calls
 * back on.
 */
public class ContinuityConnectionManager {
    /**
     * Each inner call returns this without calling the service while mService is null; ChannelTest
     * expects it from a manager whose binding has not yet been delivered.
     */
    public static final int ERROR_SERVICE_NOT_BOUND = -1;
    /**
     * Public so that tests can register a service for bindService to answer with.
     */
    public static final ComponentName SERVICE_COMPONENT =
            new ComponentName("com.xiaomi.continuity.service", "com.xiaomi.continuity.service.ContinuityService");

    private final NChannelManager mChannelManager;
    /**
     * Volatile because the connection callbacks write it on the main thread, while channel calls
     * read it from whatever thread they run on.
     */
    private volatile IContinuityService mService;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the in-process interface that the binder registered under DESCRIPTOR, then
            // casts it.
            mService = (IContinuityService) binder.queryLocalInterface(IContinuityService.DESCRIPTOR);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later calls fail until the system, under BIND_AUTO_CREATE, connects again and
            // onServiceConnected sets the field anew.
            mService = null;
        }
    };

    public ContinuityConnectionManager(Context context) {
        mChannelManager = new NChannelManager(context, this);
        // The connection is delivered later on the main thread, so channel calls work only after
        // that.
        context.bindService(new Intent().setComponent(SERVICE_COMPONENT), mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Serves serviceName: listener is told of each channel that a client opens to it. */
    public int registerChannelListener(ServiceName serviceName, ServerChannelOptions options, ChannelListener listener, Executor executor) {
        return mChannelManager.registerChannelListener(serviceName, options, listener, executor);
    }

    public int unregisterChannelListener(ServiceName serviceName) {
        return mChannelManager.unregisterChannelListener(serviceName);
    }

    /** Opens a channel to serviceName on the device deviceId, and returns its channel id. */
    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options, ChannelListener listener, Executor executor) {
        return mChannelManager.createChannel(deviceId, serviceName, options, listener, executor);
    }

    /** Opens a channel to serviceName on the device at linkAddress, and returns its channel id. */
    public int createChannel(LinkAddress linkAddress, ServiceName serviceName, ClientChannelOptions options, ChannelListener listener, Executor executor) {
        return mChannelManager.createChannel2(linkAddress, serviceName, options, listener, executor);
    }

    /** Answers onChannelConfirm: result 0 accepts the channel, any other refuses it. */
    public int confirmChannel(int channelId, int result) {
        return mChannelManager.confirmChannel(channelId, result);
    }

    public int destroyChannel(int channelId) {
        return mChannelManager.destroyChannel(channelId);
    }

    // Called by the native side, with its own listener in place of the app's.

    private int callService(ToIntFunction<IContinuityService> call) {
        // Read once into a local, so a disconnect between the null check and the call cannot leave
        // a null to call through.
        IContinuityService service = mService;
        return service == null ? ERROR_SERVICE_NOT_BOUND : call.applyAsInt(service);
    }

    int innerRegisterChannelListener(ServiceName serviceName, ServerChannelOptions options, ChannelInnerListener listener) {
        return callService(service -> service.registerChannelListener(serviceName, options, listener));
    }

    int innerUnregisterChannelListener(ServiceName serviceName) {
        return callService(service -> service.unregisterChannelListener(serviceName));
    }

    int innerCreateChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options, ChannelInnerListener listener) {
        return callService(service -> service.createChannel(deviceId, serviceName, options, listener));
    }

    int innerCreateChannel2(LinkAddress linkAddress, ServiceName serviceName, ClientChannelOptions options, ChannelInnerListener listener) {
        return callService(service -> service.createChannel(linkAddress, serviceName, options, listener));
    }

    int innerConfirmChannel(int channelId, int result) {
        return callService(service -> service.confirmChannel(channelId, result));
    }

    int innerDestroyChannel(int channelId) {
        return callService(service -> service.destroyChannel(channelId));
    }

    int innerSendPacket(int channelId, byte[] data) {
        return callService(service -> service.sendPacket(channelId, data));
    }
}
