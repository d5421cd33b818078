/*
 * Holds the description of one channel as it crosses a process boundary: ids for both ends, the
 * peer device id, the service name, the remote and local address, the port, the role, an
 * SDK-socket flag and a transport key. Because the no-argument constructor is private, code
 * outside this class gets instances only through CREATOR. The fields have getters but no setters.
 * The parcel layout is a fixed sequence that writeToParcel and the parcel constructor must keep in
 * step, with the key sent as a count followed by its bytes.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.continuity.ServiceName;

public class ChannelInfo implements Parcelable {
    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {

        @Override // android.os.Parcelable.Creator
        public ChannelInfo createFromParcel(Parcel parcel) {
            return new ChannelInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };
    private String address;
    private int channelId;
    private int channelRole;
    private String deviceId;
    private boolean isSdkSocket;
    private String localAddress;
    private int peerChannelId;
    private int port;
    private ServiceName serviceName;
    private byte[] transKey;

    private ChannelInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The service name is rebuilt
     * with ServiceName's class loader.
     */
    private ChannelInfo(Parcel parcel) {
        this.channelId = parcel.readInt();
        this.peerChannelId = parcel.readInt();
        this.deviceId = parcel.readString();
        this.serviceName = parcel.readParcelable(ServiceName.class.getClassLoader());
        this.address = parcel.readString();
        this.port = parcel.readInt();
        this.channelRole = parcel.readInt();
        this.isSdkSocket = parcel.readByte() != 0;
        this.localAddress = parcel.readString();
        int keyLength = parcel.readInt();
        // Only a 32-byte key is accepted; anything else yields an empty key, and its array is
        // still read past.
        if (keyLength == 32) {
            // writeByteArray puts its own length before the bytes, so the stream holds the count
            // twice. readByteArray checks that inner length against this 32-byte array.
            this.transKey = new byte[keyLength];
            parcel.readByteArray(this.transKey);
            return;
        }
        if (keyLength > 0) {
            parcel.createByteArray();
        }
        this.transKey = new byte[0];
    }

    /**
     * Overwrites each key byte with zero in place. getTransKey hands out this same array, so any
     * reference a caller holds is zeroed too. An empty key leaves nothing to do.
     */
    public void WipeTransKey() {
        for (int i = 0; i < this.transKey.length; i++) {
            this.transKey[i] = 0;
        }
    }

    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return this.address;
    }

    public int getChannelId() {
        return this.channelId;
    }

    public int getChannelRole() {
        return this.channelRole;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public int getPeerChannelId() {
        return this.peerChannelId;
    }

    public int getPort() {
        return this.port;
    }

    public ServiceName getServiceName() {
        return this.serviceName;
    }

    /**
     * Returns the stored array itself, not a copy, so any change the caller makes alters this
     * object's key.
     */
    public byte[] getTransKey() {
        return this.transKey;
    }

    public boolean isSdkSocket() {
        return this.isSdkSocket;
    }

    /**
     * Leaves out the remote address, the local address and the transport key.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChannelInfo{channelId=");
        sb.append(this.channelId);
        sb.append(", peerChannelId=");
        sb.append(this.peerChannelId);
        sb.append(", deviceId='");
        sb.append(this.deviceId);
        sb.append('\'');
        sb.append(", serviceName='");
        sb.append(this.serviceName);
        sb.append('\'');
        sb.append(", port=");
        sb.append(this.port);
        sb.append(", channelRole=");
        sb.append(this.channelRole);
        sb.append(", isSdkSocket=");
        sb.append(this.isSdkSocket);
        sb.append('}');
        return sb.toString();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.channelId);
        parcel.writeInt(this.peerChannelId);
        parcel.writeString(this.deviceId);
        parcel.writeParcelable(this.serviceName, flags);
        parcel.writeString(this.address);
        parcel.writeInt(this.port);
        parcel.writeInt(this.channelRole);
        parcel.writeByte(this.isSdkSocket ? (byte) 1 : 0);
        parcel.writeString(this.localAddress);
        // A null or empty key is written as count 0 with no array, and the reader then builds an
        // empty key.
        if (this.transKey == null || this.transKey.length == 0) {
            parcel.writeInt(0);
            return;
        }
        // The reader compares this count with 32, so a key of any other size reaches the other
        // side as an empty array.
        parcel.writeInt(this.transKey.length);
        parcel.writeByteArray(this.transKey);
    }
}
