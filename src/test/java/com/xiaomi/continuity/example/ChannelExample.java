/*
 * Runs one in-process session from start to end. A server manager registers a service name, and a
 * client manager opens a channel to it on the same device id, sends one packet, tries a device
 * that is not there, and destroys the channel. Each counted listener callback releases a permit on
 * mEvents. The test then waits in await for the exact number of callbacks each step produces, so
 * the steps stay in order even though the answers arrive asynchronously.
 */
package com.xiaomi.continuity.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.xiaomi.continuity.InitializationProvider;
import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelListener;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ContinuityConnectionManager;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.standin.ContinuityServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric is the host, which binds the service stand-in, and the rest is what an
 * app does with the SDK: one manager serves "com.example.chat:echo", another opens a channel to
 * it, sends a packet and closes the channel. Run it with mvn -q test -Dtest=ChannelExample.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    /**
     * The semaphore starts with no permits and every print adds one. A step that never gets its
     * callbacks times out instead of going on.
     */
    private final Semaphore mEvents = new Semaphore(0);
    /**
     * Written in a callback and read by the test method.
     */
    private volatile Channel mClientChannel;

    /** Prints each callback that the app's listener gets. */
    private ChannelListener printing(String side) {
        return new ChannelListener() {
            @Override
            public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
                print(side, "asked to confirm channel " + channelId);
            }

            @Override
            public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
                print(side, "channel " + channelId + " failed: " + errorCode);
            }

            @Override
            public void onChannelCreateSuccess(Channel channel) {
                // Only the client's end is kept, because send and destroyChannel below act from
                // that end.
                if (side.equals("client")) {
                    mClientChannel = channel;
                }
                print(side, "channel made: " + channel.getChannelInfo());
            }

            @Override
            public void onChannelReceive(Channel channel, Packet packet) {
                print(side, "received on channel " + channel.getChannelId() + ": type " + packet.getPacketType() + ", tag '"
                        + packet.getTag() + "', '" + new String(packet.asBytes(), StandardCharsets.UTF_8) + "'");
            }

            @Override
            public void onChannelRelease(Channel channel, int reason) {
                print(side, "channel " + channel.getChannelId() + " released, active: " + channel.isActive());
            }

            @Override
            public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
                // Uses println rather than print, so progress updates release no permit and await
                // does not count them.
                System.out.println(side + ": progress " + progress.getTransferredBytes() + "/" + progress.getTotalBytes());
            }
        };
    }

    private void print(String side, String line) {
        System.out.println(side + ": " + line);
        mEvents.release();
    }

    private void await(int events) throws InterruptedException {
        // Takes all the permits together within five seconds. On timeout it takes none and the
        // test fails.
        if (!mEvents.tryAcquire(events, 5, TimeUnit.SECONDS)) {
            throw new IllegalStateException("no answer from the service");
        }
    }

    @Test
    public void run() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        // Creates the SDK's InitializationProvider and runs its onCreate, as app start-up would,
        // then prints its dump.
        Robolectric.setupContentProvider(InitializationProvider.class).dump(null, new PrintWriter(System.out, true), new String[0]);

        Packet hello = Packet.fromBytes("hello".getBytes(StandardCharsets.UTF_8));
        System.out.println("packet: type " + hello.getPacketType() + ", " + hello.getContentLength() + " bytes");

        // From here any bind to SERVICE_COMPONENT reaches this ContinuityServiceStandIn, so both
        // managers share one service and one device id.
        shadowOf(application).setComponentNameAndServiceForBindService(ContinuityConnectionManager.SERVICE_COMPONENT,
                new ContinuityServiceStandIn("this-device", "127.0.0.1"));
        ContinuityConnectionManager server = new ContinuityConnectionManager(application);
        ContinuityConnectionManager client = new ContinuityConnectionManager(application);
        // Robolectric delivers bind results as posts to the main looper. Idling the looper
        // connects both managers before any call is made.
        shadowOf(Looper.getMainLooper()).idle();

        ServiceName echo = ServiceName.parse("com.example.chat:echo");
        System.out.println("server registered: " + server.registerChannelListener(echo, new ServerChannelOptions(0), printing("server"), null));
        int channelId = client.createChannel("this-device", echo, new ClientChannelOptions(), printing("client"), null);
        System.out.println("client asked for channel " + channelId);
        // Two callbacks are expected, one channel-made line from each side. The registration
        // result goes through println and is not counted.
        await(2);

        Packet ping = Packet.fromFileStream(new ByteArrayInputStream("ping".getBytes(StandardCharsets.UTF_8)), "text/plain", "greeting");
        mClientChannel.send(ping, progress -> print("client", "sent " + progress.getTransferredBytes() + "/"
                + progress.getTotalBytes() + " bytes"), null);
        // Two callbacks are expected: the client's sent line from the progress lambda and the
        // server's received line.
        await(2);

        // The ContinuityServiceStandIn serves only its own device id, so this request gives one
        // failed callback.
        client.createChannel("another-device", echo, new ClientChannelOptions(), printing("client"), null);
        await(1);

        client.destroyChannel(mClientChannel.getChannelId());
        // Destroying one end releases both, so each side prints a release line.
        await(2);
    }
}
