/*
 * Checks Parcelable round trips in two ways. roundTrip writes an object and reads it back, while
 * channelInfo and linkAddress build parcels by hand in the field order the creators read, so the
 * tests pin the layout and not just symmetry. read rewinds to the start before every read.
 * Sentinel ints written after a record check that a creator consumes exactly its own bytes.
 */
package com.xiaomi.continuity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.channel.ChannelInfo;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.continuity.channel.ConfirmInfo;
import com.xiaomi.continuity.channel.ServerChannelOptions;
import com.xiaomi.continuity.netbus.BtLinkAddress;
import com.xiaomi.continuity.netbus.IpLinkAddress;
import com.xiaomi.continuity.netbus.LinkAddress;
import com.xiaomi.continuity.netbus.P2pLinkAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Service names, channel data and link addresses, as they cross a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class ParcelableTest {
    /**
     * Writing leaves the position at the end, so without the rewind the creator would read past
     * the data.
     */
    private static <T> T read(Parcel parcel, Parcelable.Creator<T> creator) {
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    private static <T> T roundTrip(Parcelable parcelable, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        return read(parcel, creator);
    }

    @Test
    public void serviceNamesParseMergeAndCrossAParcel() {
        ServiceName name = ServiceName.parse("com.a:svc");
        assertEquals(new ServiceName("com.a", "svc"), name);
        assertEquals(name, ServiceName.parse(name.toMergeString()));
        assertEquals(name, roundTrip(name, ServiceName.CREATOR));
        assertEquals(new ServiceName("svc"), ServiceName.parse("svc"));
        // A trailing colon with nothing after it parses as a one-part name, and a third part is
        // dropped.
        assertEquals(new ServiceName("svc"), ServiceName.parse("svc:"));
        assertEquals(new ServiceName("a", "b"), ServiceName.parse("a:b:c"));
        // An empty first part is kept as an empty package, which is not equal to having no
        // package.
        assertEquals(new ServiceName("", "svc"), ServiceName.parse(":svc"));
        assertNotEquals(new ServiceName("svc"), new ServiceName("", "svc"));
        // Merging a one-part name writes the text null for the missing part, which parses back as
        // a package literally named null.
        assertEquals(new ServiceName("null", "svc"), ServiceName.parse(new ServiceName("svc").toMergeString()));
        assertNull(ServiceName.parse(""));
        assertNull(ServiceName.parse(null));
    }

    /**
     * Values go in the order ChannelInfo.CREATOR reads them. The test reads back the ids, the
     * service name, the local address (the last string), the sdk-socket flag and the key.
     */
    private static Parcel channelInfo(byte[] transKey) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(7);
        parcel.writeInt(8);
        parcel.writeString("device");
        parcel.writeParcelable(new ServiceName("com.a", "svc"), 0);
        parcel.writeString("10.0.0.2");
        parcel.writeInt(9000);
        parcel.writeInt(1);
        parcel.writeByte((byte) 1);
        parcel.writeString("10.0.0.1");
        // The key is a count followed by writeByteArray, which writes its own length too; a null
        // key writes only a zero count.
        if (transKey == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(transKey.length);
            parcel.writeByteArray(transKey);
        }
        return parcel;
    }

    @Test
    public void channelDataCrossesAParcel() {
        byte[] key = new byte[32];
        key[0] = 5;
        // Read from the hand-built layout, then written and read again, so writeToParcel must
        // produce that same layout; the nonzero first byte makes the wipe observable.
        ChannelInfo info = roundTrip(read(channelInfo(key), ChannelInfo.CREATOR), ChannelInfo.CREATOR);
        assertEquals(7, info.getChannelId());
        assertEquals(8, info.getPeerChannelId());
        assertEquals(new ServiceName("com.a", "svc"), info.getServiceName());
        assertEquals("10.0.0.1", info.getLocalAddress());
        assertTrue(info.isSdkSocket());
        assertArrayEquals(key, info.getTransKey());
        info.WipeTransKey();
        // Wiping keeps the 32-byte length and clears every byte.
        assertArrayEquals(new byte[32], info.getTransKey());

        ConfirmInfo confirm = roundTrip(new ConfirmInfo(2, "123456", "com.a", "sig", 3, 64), ConfirmInfo.CREATOR);
        // The constructor arguments map as trust 2, comparison 123456, package, signature,
        // platform type 3 and medium 64, checked in one joined string.
        assertEquals("123456 com.a sig 2 3 64", confirm.getComparisonNumber() + " " + confirm.getAppPackage() + " "
                + confirm.getAppSignature() + " " + confirm.getTrustLevel() + " " + confirm.getDevicePlatformType() + " "
                + confirm.getMediumType());
        ClientChannelOptions options = new ClientChannelOptions();
        options.setConnectMediumType(64);
        options.setTrustLevel(2);
        options.setTimeout(3000);
        options.setProtocolType(1);
        // Compared by toString, so every field that toString prints must survive the parcel.
        assertEquals(options.toString(), roundTrip(options, ClientChannelOptions.CREATOR).toString());
        assertEquals(4, roundTrip(new ServerChannelOptions(4), ServerChannelOptions.CREATOR).getTrustLevel());
    }

    @Test
    public void onlyA32ByteKeyIsKept() {
        // A 16-byte key is read but not kept, which leaves an empty key.
        assertEquals(0, read(channelInfo(new byte[16]), ChannelInfo.CREATOR).getTransKey().length);
        ChannelInfo keyless = read(channelInfo(null), ChannelInfo.CREATOR);
        assertEquals(0, keyless.getTransKey().length);
        keyless.WipeTransKey();

        // A dropped or empty key still leaves the values after it in place.
        Parcel parcel = channelInfo(new byte[16]);
        // 42 follows a dropped key; reading it next proves the creator consumed the 16 bytes it
        // discarded.
        parcel.writeInt(42);
        read(parcel, ChannelInfo.CREATOR);
        assertEquals(42, parcel.readInt());
        parcel = Parcel.obtain();
        // A keyless object written back must still read as a complete record ahead of the 42.
        keyless.writeToParcel(parcel, 0);
        parcel.writeInt(42);
        read(parcel, ChannelInfo.CREATOR);
        assertEquals(42, parcel.readInt());
    }

    /**
     * A medium-type int, then the payload's own fields, or nothing when payload is null.
     */
    private static Parcel linkAddress(int type, Parcelable payload) {
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(type);
        if (payload != null) {
            payload.writeToParcel(parcel, 0);
        }
        return parcel;
    }

    @Test
    public void linkAddressesArePickedByMediumType() {
        BtLinkAddress bt = (BtLinkAddress) read(linkAddress(1, new BtLinkAddress.Bt("AA:BB")), LinkAddress.CREATOR);
        assertEquals("AA:BB", roundTrip(bt, BtLinkAddress.CREATOR).getBt().getMac());
        P2pLinkAddress p2p = (P2pLinkAddress) read(linkAddress(32,
                new P2pLinkAddress.P2p("AA:BB", "ssid", "pwd", 6, "192.168.49.1", 8000)), LinkAddress.CREATOR);
        assertEquals(p2p.getP2p().toString(), roundTrip(p2p, P2pLinkAddress.CREATOR).getP2p().toString());
        for (int type : new int[]{64, 128, 256, 512, 8192, 16384}) {
            IpLinkAddress ip = (IpLinkAddress) read(linkAddress(type, new IpLinkAddress.Ip("10.0.0.2", 9000)), LinkAddress.CREATOR);
            assertEquals(type, ip.getMediumType());
            assertEquals(9000, roundTrip(ip, IpLinkAddress.CREATOR).getIp().getPort());
        }
        // Type 2 with nothing after it yields no object at all from the base creator, unlike the
        // subclass creators below.
        assertNull(read(linkAddress(2, null), LinkAddress.CREATOR));
        // Subclass creators, given these types and no payload, still build their class with a null
        // payload, and that null survives a round trip.
        assertNull(roundTrip(read(linkAddress(2, null), BtLinkAddress.CREATOR), BtLinkAddress.CREATOR).getBt());
        assertNull(read(linkAddress(1, null), P2pLinkAddress.CREATOR).getP2p());
        assertNull(read(linkAddress(32, null), IpLinkAddress.CREATOR).getIp());
    }
}
