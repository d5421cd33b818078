/*
 * Base Parcelable for link addresses that holds the medium type. Its CREATOR reads the leading
 * type int and picks a subclass: BtLinkAddress for 1, P2pLinkAddress for 32, or IpLinkAddress for
 * the six IP types. It then reads that subclass's payload. The base class itself writes and reads
 * only the type int.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class LinkAddress implements Parcelable {
    public int mMediumType;

    public static final Creator<LinkAddress> CREATOR = new Creator<LinkAddress>() {
        @Override
        public LinkAddress createFromParcel(Parcel source) {
            // The type is read here, so subclasses are built through their no-argument
            // constructors or Builder, not their Parcel constructors, which would read the type a
            // second time.
            int type = source.readInt();
            LinkAddress linkAddress = null;
            // pick the concrete subclass by medium type; unknown types yield null
            if (type == 1) {
                linkAddress = new BtLinkAddress();
                linkAddress.mMediumType = type;
                ((BtLinkAddress)linkAddress).mBt = new BtLinkAddress.Bt(source);
            } else if (type == 32) {
                linkAddress = new P2pLinkAddress();
                linkAddress.mMediumType = type;
                ((P2pLinkAddress)linkAddress).mP2p = new P2pLinkAddress.P2p(source);
            } else if (type == 64
                    || type == 128
                    || type == 256
                    || type == 512
                    || type == 8192
                    || type == 16384) {
                linkAddress = new IpLinkAddress.Builder()
                        .setMediumType(type)
                        .setIp(new IpLinkAddress.Ip(source))
                        .build();
            }
            // For any other type the result is null, and no bytes after the type int are read.
            return linkAddress;
        }

        @Override
        public LinkAddress[] newArray(int size) {
            return new LinkAddress[size];
        }
    };

    public LinkAddress() {
    }

    public LinkAddress(Parcel source) {
        mMediumType = source.readInt();
    }

    public int getMediumType() {
        return mMediumType;
    }

    @Override
    public String toString() {
        return "LinkAddress{" +
                "mMediumType=" + mMediumType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
    }
}
