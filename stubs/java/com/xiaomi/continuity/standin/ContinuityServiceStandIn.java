/*
 * Acts as an IContinuityService that is also its own Binder, and attachInterface makes
 * queryLocalInterface(DESCRIPTOR) return this object. Every call hands its work to one
 * single-thread executor, so map changes and callbacks run in submission order, while the call
 * itself returns at once with 0 or a negative error. Channel ids come from one counter, and the
 * client id is always taken before the server id. Both ends are linked in mEnds, where each End
 * holds its peer's id. A client whose trust level is at least the server's is connected at once.
 * Otherwise the request waits in mWaiting, keyed by the server's id, until confirmChannel.
 */
package com.xiaomi.continuity.standin;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.ChannelInnerListener;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.IContinuityService;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.netbus.IpLinkAddress;
import com.xiaomi.continuity.netbus.LinkAddress;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the device's continuity service, which these sources lack; for the tests and the
 * example only. It is this one device, in process: a client reaches a server registered here when
 * it names this device's id or IP address. Channels carry packets as byte arrays from one end to
 * the other. It calls back on its own single thread, in order, as one-way binder calls would.
 */
public class ContinuityServiceStandIn extends Binder implements IContinuityService {
    public static final int ROLE_SERVER = 0;
    public static final int ROLE_CLIENT = 1;
    public static final int ERROR_NO_SUCH_CHANNEL = -2;
    public static final int ERROR_UNREACHABLE = -3;
    public static final int ERROR_REFUSED = -4;

    private final String mDeviceId;
    private final String mIpAddress;
    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger mNextChannelId = new AtomicInteger(1);
    private final Map<ServiceName, Server> mServers = new ConcurrentHashMap<>();
    private final Map<Integer, Request> mWaiting = new ConcurrentHashMap<>();
    private final Map<Integer, End> mEnds = new ConcurrentHashMap<>();

    private static class Server {
        final ServerChannelOptions options;
        final ChannelInnerListener listener;

        Server(ServerChannelOptions options, ChannelInnerListener listener) {
            this.options = options;
            this.listener = listener;
        }
    }

    private static class Request {
        final int clientId;
        final int serverId;
        final ServiceName serviceName;
        final ChannelInnerListener client;
        final ChannelInnerListener server;

        Request(int clientId, int serverId, ServiceName serviceName, ChannelInnerListener client, ChannelInnerListener server) {
            this.clientId = clientId;
            this.serverId = serverId;
            this.serviceName = serviceName;
            this.client = client;
            this.server = server;
        }
    }

    private static class End {
        final int peerId;
        final ChannelInnerListener listener;

        End(int peerId, ChannelInnerListener listener) {
            this.peerId = peerId;
            this.listener = listener;
        }
    }

    public ContinuityServiceStandIn(String deviceId, String ipAddress) {
        mDeviceId = deviceId;
        mIpAddress = ipAddress;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int registerChannelListener(ServiceName serviceName, ServerChannelOptions options, ChannelInnerListener listener) {
        mThread.execute(() -> {
            mServers.put(serviceName, new Server(options, listener));
            listener.onServerRegisterStatus(serviceName, 0);
        });
        return 0;
    }

    @Override
    public int unregisterChannelListener(ServiceName serviceName) {
        mThread.execute(() -> mServers.remove(serviceName));
        return 0;
    }

    @Override
    public int createChannel(String deviceId, ServiceName serviceName, ClientChannelOptions options, ChannelInnerListener listener) {
        return connect(mDeviceId.equals(deviceId), deviceId, serviceName, options, listener);
    }

    @Override
    public int createChannel(LinkAddress linkAddress, ServiceName serviceName, ClientChannelOptions options, ChannelInnerListener listener) {
        boolean here = linkAddress instanceof IpLinkAddress && ((IpLinkAddress) linkAddress).getIp() != null
                && mIpAddress.equals(((IpLinkAddress) linkAddress).getIp().getIp());
        return connect(here, mDeviceId, serviceName, options, listener);
    }

    /** Returns the client's channel id at once; the rest follows on the service's thread. */
    private int connect(boolean here, String deviceId, ServiceName serviceName, ClientChannelOptions options, ChannelInnerListener client) {
        int clientId = mNextChannelId.getAndIncrement();
        mThread.execute(() -> {
            Server server = here ? mServers.get(serviceName) : null;
            if (server == null) {
                client.onChannelCreateFailed(deviceId, serviceName, clientId, ERROR_UNREACHABLE);
                return;
            }
            Request request = new Request(clientId, mNextChannelId.getAndIncrement(), serviceName, client, server.listener);
            if (server.options.getTrustLevel() <= options.getTrustLevel()) {
                open(request);
                return;
            }
            mWaiting.put(request.serverId, request);
            String comparisonNumber = String.format("%06d", new SecureRandom().nextInt(1000000));
            server.listener.onChannelConfirm(mDeviceId, serviceName, request.serverId, new ConfirmInfo(options.getTrustLevel(),
                    comparisonNumber, null, null, 0, options.getConnectMediumType()));
        });
        return clientId;
    }

    @Override
    public int confirmChannel(int channelId, int result) {
        Request request = mWaiting.remove(channelId);
        if (request == null) {
            return ERROR_NO_SUCH_CHANNEL;
        }
        mThread.execute(() -> {
            if (result == 0) {
                open(request);
            } else {
                request.client.onChannelCreateFailed(mDeviceId, request.serviceName, request.clientId, ERROR_REFUSED);
            }
        });
        return 0;
    }

    private void open(Request request) {
        byte[] transKey = new byte[32];
        new SecureRandom().nextBytes(transKey);
        mEnds.put(request.serverId, new End(request.clientId, request.server));
        mEnds.put(request.clientId, new End(request.serverId, request.client));
        request.server.onChannelCreated(mDeviceId, request.serviceName,
                channelInfo(request.serverId, request.clientId, request.serviceName, ROLE_SERVER, transKey));
        request.client.onChannelCreated(mDeviceId, request.serviceName,
                channelInfo(request.clientId, request.serverId, request.serviceName, ROLE_CLIENT, transKey));
    }

    /** Built as it would cross a binder: written in ChannelInfo's order, read with its CREATOR. */
    private ChannelInfo channelInfo(int channelId, int peerChannelId, ServiceName serviceName, int role, byte[] transKey) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(channelId);
        parcel.writeInt(peerChannelId);
        parcel.writeString(mDeviceId);
        parcel.writeParcelable(serviceName, 0);
        parcel.writeString(mIpAddress);
        parcel.writeInt(0);
        parcel.writeInt(role);
        parcel.writeByte((byte) 1);
        parcel.writeString(mIpAddress);
        parcel.writeInt(transKey.length);
        parcel.writeByteArray(transKey);
        parcel.setDataPosition(0);
        ChannelInfo channelInfo = ChannelInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return channelInfo;
    }

    @Override
    public int sendPacket(int channelId, byte[] data) {
        End end = mEnds.get(channelId);
        if (end == null) {
            return ERROR_NO_SUCH_CHANNEL;
        }
        mThread.execute(() -> {
            End peer = mEnds.get(end.peerId);
            if (peer != null) {
                peer.listener.onReceived(end.peerId, data, data.length);
            }
        });
        return 0;
    }

    @Override
    public int destroyChannel(int channelId) {
        End end = mEnds.remove(channelId);
        if (end == null) {
            return ERROR_NO_SUCH_CHANNEL;
        }
        End peer = mEnds.remove(end.peerId);
        mThread.execute(() -> {
            end.listener.onChannelRelease(channelId, 0);
            if (peer != null) {
                peer.listener.onChannelRelease(end.peerId, 0);
            }
        });
        return 0;
    }
}
