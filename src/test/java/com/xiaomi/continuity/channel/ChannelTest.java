/*
 * Runs two ContinuityConnectionManager instances, a server and a client, against one
 * ContinuityServiceStandIn that Robolectric's shadow returns for SERVICE_COMPONENT, so channels
 * open from this device to itself. Each side's ChannelListener is a Recorder, whose queue turns
 * asynchronous callbacks into ordered, time-limited checks. Most tests start from open, which
 * registers SERVICE, creates a channel and waits for both ends. The rest cover confirmation by
 * trust level, failures and the unbound case.
 */
package com.xiaomi.continuity.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.netbus.IpLinkAddress;
import com.xiaomi.continuity.standin.ContinuityServiceStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    private static final String DEVICE_ID = "this-device";
    private static final String IP_ADDRESS = "127.0.0.1";
    private static final ServiceName SERVICE = new ServiceName("com.example.app", "chat");

    private Application mApplication;
    private ContinuityConnectionManager mServer;
    private ContinuityConnectionManager mClient;
    private final Recorder mServed = new Recorder();
    private final Recorder mConnected = new Recorder();

    /** Records each callback as {name, value}; next waits for one, for five seconds at most. */
    private static class Recorder implements ChannelListener {
        /**
         * A blocking queue, because callbacks may come on the service's thread or an executor's
         * thread while the test thread waits.
         */
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

        @Override
        public void onChannelConfirm(String deviceId, ServiceName serviceName, int channelId, ConfirmInfo confirmInfo) {
            events.add(new Object[]{"confirm", channelId, confirmInfo});
        }

        @Override
        public void onChannelCreateFailed(String deviceId, ServiceName serviceName, int channelId, int errorCode) {
            events.add(new Object[]{"failed", errorCode});
        }

        @Override
        public void onChannelCreateSuccess(Channel channel) {
            events.add(new Object[]{"created", channel});
        }

        @Override
        public void onChannelReceive(Channel channel, Packet packet) {
            events.add(new Object[]{"received", packet});
        }

        @Override
        public void onChannelRelease(Channel channel, int reason) {
            events.add(new Object[]{"released", channel});
        }

        @Override
        public void onChannelTransferProgressUpdate(Channel channel, Packet packet, PacketTransferProgress progress) {
            events.add(new Object[]{"progress", progress});
        }

        Object[] next(String name) throws InterruptedException {
            // The wait is bounded, so a missing callback fails the test instead of hanging it.
            Object[] event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + name, event);
            // Checks the next event in order, so an unexpected callback ahead of the awaited one
            // also fails.
            assertEquals(name, event[0]);
            return event;
        }

        @SuppressWarnings("unchecked")
        <T> T nextValue(String name) throws InterruptedException {
            // Unchecked: a wrong type shows up as a ClassCastException where the caller uses the
            // value.
            return (T) next(name)[1];
        }
    }

    @Before
    public void bindTheService() {
        mApplication = RuntimeEnvironment.getApplication();
        // Both managers below bind to the same service object, so whatever one registers the other
        // can reach.
        shadowOf(mApplication).setComponentNameAndServiceForBindService(ContinuityConnectionManager.SERVICE_COMPONENT,
                new ContinuityServiceStandIn(DEVICE_ID, IP_ADDRESS));
        mServer = new ContinuityConnectionManager(mApplication);
        mClient = new ContinuityConnectionManager(mApplication);
        // Running the main looper delivers onServiceConnected to both managers; without it, every
        // call would return ERROR_SERVICE_NOT_BOUND.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ClientChannelOptions trust(int trustLevel) {
        ClientChannelOptions options = new ClientChannelOptions();
        options.setTrustLevel(trustLevel);
        return options;
    }

    /** Serves SERVICE and opens a channel to it by this device's id: {server end, client end}. */
    private Channel[] open() throws InterruptedException {
        // Trust level 0 on both sides, so the channel opens without an onChannelConfirm step.
        assertEquals(0, mServer.registerChannelListener(SERVICE, new ServerChannelOptions(0), mServed, null));
        // The id returned at once must match the client end that is announced later.
        int channelId = mClient.createChannel(DEVICE_ID, SERVICE, trust(0), mConnected, null);
        Channel server = mServed.nextValue("created");
        Channel client = mConnected.nextValue("created");
        assertEquals(channelId, client.getChannelId());
        return new Channel[]{server, client};
    }

    @Test
    public void aClientOpensAChannelToARegisteredServer() throws InterruptedException {
        Channel[] ends = open();
        assertEquals(ContinuityServiceStandIn.ROLE_SERVER, ends[0].getChannelRole());
        assertEquals(ContinuityServiceStandIn.ROLE_CLIENT, ends[1].getChannelRole());
        // The client end's peer id is the server end's own channel id.
        assertEquals(ends[0].getChannelId(), ends[1].getChannelInfo().getPeerChannelId());
        assertEquals(DEVICE_ID, ends[1].getDeviceId());
        assertEquals(SERVICE, ends[1].getServiceName());
        // The client end carries a 32-byte key, the only length ChannelInfo keeps.
        assertEquals(32, ends[1].getChannelInfo().getTransKey().length);
        assertTrue(ends[0].isActive() && ends[1].isActive());

        // Opens a second channel by link address instead of device id, with callbacks run on a
        // single-thread executor.
        IpLinkAddress address = new IpLinkAddress.Builder().setMediumType(64)
                .setIp(new IpLinkAddress.Ip(IP_ADDRESS, 0)).build();
        mClient.createChannel(address, SERVICE, trust(0), mConnected, Executors.newSingleThreadExecutor());
        assertEquals(SERVICE, ((Channel) mConnected.nextValue("created")).getServiceName());
        // Drains the server's announcement of that second channel.
        mServed.next("created");
    }

    @Test
    public void packetsCrossTheChannelWithTheirProgress() throws Exception {
        Channel[] ends = open();
        byte[] content = "ping".getBytes(StandardCharsets.UTF_8);
        ends[1].send(Packet.fromBytes(content));
        // On the receiving side, progress comes before the packet; its total is 4 bytes for ping.
        assertEquals(content.length, ((PacketTransferProgress) mServed.nextValue("progress")).getTotalBytes());
        Packet received = mServed.nextValue("received");
        assertArrayEquals(content, received.asBytes());
        assertTrue(received.isReceived());
        // The received packet keeps the type that fromBytes gives.
        assertEquals(Packet.fromBytes(content).getPacketType(), received.getPacketType());

        BlockingQueue<PacketTransferProgress> sent = new LinkedBlockingQueue<>();
        Packet stream = Packet.fromFileStream(new java.io.ByteArrayInputStream(content), "text/plain", "reply");
        // Sender-side progress goes to sent::add on the given executor, apart from the recorders.
        ends[0].send(stream, sent::add, Executors.newSingleThreadExecutor());
        PacketTransferProgress progress = sent.poll(5, TimeUnit.SECONDS);
        // The first sender update already reports all 4 bytes.
        assertEquals(content.length, progress.getTransferredBytes());
        // Skips the client's receive-side progress before the packet.
        mConnected.next("progress");
        Packet reply = mConnected.nextValue("received");
        assertEquals("reply", reply.getTag());
        assertEquals(stream.getFilename(), reply.getFilename());
        assertArrayEquals(content, reply.asBytes());
    }

    @Test
    public void destroyingAChannelReleasesBothEnds() throws InterruptedException {
        Channel[] ends = open();
        // Destroying from the client releases both ends, and each end is told through its own
        // listener.
        assertEquals(0, mClient.destroyChannel(ends[1].getChannelId()));
        assertFalse(((Channel) mConnected.nextValue("released")).isActive());
        assertFalse(((Channel) mServed.nextValue("released")).isActive());
        // A second destroy of the same id fails with a negative code.
        assertTrue(mClient.destroyChannel(ends[1].getChannelId()) < 0);
    }

    @Test
    public void aServerTrustedAboveTheClientConfirmsFirst() throws InterruptedException {
        // Server trust 2 above the client's 1 means the server is asked to confirm before either
        // end is created.
        mServer.registerChannelListener(SERVICE, new ServerChannelOptions(2), mServed, null);
        mClient.createChannel(DEVICE_ID, SERVICE, trust(1), mConnected, null);
        Object[] confirm = mServed.next("confirm");
        assertEquals(1, ((ConfirmInfo) confirm[2]).getTrustLevel());
        // confirm[1] is the channel id, and result 0 accepts.
        assertEquals(0, mServer.confirmChannel((Integer) confirm[1], 0));
        mServed.next("created");
        mConnected.next("created");

        mClient.createChannel(DEVICE_ID, SERVICE, trust(1), mConnected, null);
        // Result 1 refuses: the call itself still returns 0, and the client hears ERROR_REFUSED.
        assertEquals(0, mServer.confirmChannel((Integer) mServed.next("confirm")[1], 1));
        assertEquals(ContinuityServiceStandIn.ERROR_REFUSED, (int) mConnected.nextValue("failed"));
    }

    @Test
    public void channelsToNoServerFail() throws InterruptedException {
        mServer.registerChannelListener(SERVICE, new ServerChannelOptions(0), mServed, null);
        // A device id other than DEVICE_ID is reported unreachable.
        mClient.createChannel("other-device", SERVICE, trust(0), mConnected, null);
        assertEquals(ContinuityServiceStandIn.ERROR_UNREACHABLE, (int) mConnected.nextValue("failed"));

        assertEquals(0, mServer.unregisterChannelListener(SERVICE));
        mClient.createChannel(DEVICE_ID, SERVICE, trust(0), mConnected, null);
        // With SERVICE unregistered, even this device gives the same unreachable code.
        assertEquals(ContinuityServiceStandIn.ERROR_UNREACHABLE, (int) mConnected.nextValue("failed"));

        // The looper is not run after this construction, so its binding is never delivered.
        ContinuityConnectionManager unbound = new ContinuityConnectionManager(mApplication);
        assertEquals(ContinuityConnectionManager.ERROR_SERVICE_NOT_BOUND,
                unbound.registerChannelListener(SERVICE, new ServerChannelOptions(0), mServed, null));
    }
}
