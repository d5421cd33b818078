/*
 * Link address carrying an Ip payload, a host string and a port, for medium types 64, 128, 256,
 * 512, 8192 and 16384. Instances come either from the Parcel constructor or from Builder, which
 * LinkAddress.CREATOR uses after reading the type int itself. The Parcel layout is the type int
 * followed, for those six types only, by the string and then the port int. The type checks in the
 * constructor and in writeToParcel must list the same six values.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class IpLinkAddress extends LinkAddress {
    /**
     * Stays null for types outside the six, and also when the Builder is used without setIp.
     */
    private Ip mIp;

    public static final Parcelable.Creator<IpLinkAddress> CREATOR = new Parcelable.Creator<IpLinkAddress>() {
        @Override
        public IpLinkAddress createFromParcel(Parcel source) {
            return new IpLinkAddress(source);
        }

        @Override
        public IpLinkAddress[] newArray(int size) {
            return new IpLinkAddress[size];
        }
    };

    public static class Ip implements Parcelable {
        private final String mIp;

        private final int mPort;

        public Ip(String ip, int port) {
            mIp = ip;
            mPort = port;
        }

        public Ip(Parcel source) {
            mIp = source.readString();
            mPort = source.readInt();
        }

        public String getIp() {
            return mIp;
        }

        public int getPort() {
            return mPort;
        }

        @Override
        public String toString() {
            return "Ip{" +
                    "mIp='" + mIp + '\'' +
                    ", mPort=" + mPort +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }

        public static final Creator<Ip> CREATOR = new Creator<Ip>() {
            @Override
            public Ip createFromParcel(Parcel parcel) {
                return new Ip(parcel);
            }

            @Override
            public Ip[] newArray(int size) {
                return new Ip[size];
            }
        };
    }


    /**
     * Mutates and returns one shared instance, so calling build twice gives the same object, and
     * later setter calls change an address that was already returned.
     */
    public static class Builder {
        private final IpLinkAddress mLinkAddress;

        public Builder() {
            mLinkAddress = new IpLinkAddress();
        }

        public Builder setMediumType(int mediumType) {
            mLinkAddress.mMediumType = mediumType;
            return this;
        }

        public Builder setIp(Ip ip) {
            // Rejects a null Ip with NullPointerException when it is set, rather than later when
            // the address is written.
            Objects.requireNonNull(ip);
            mLinkAddress.mIp = ip;
            return this;
        }

        public IpLinkAddress build() {
            return mLinkAddress;
        }
    }

    IpLinkAddress() {
    }

    /**
     * For example, a parcel holding 128, then a host string, then 5000 yields type 128 with an Ip
     * of that host and port 5000. A parcel holding 2 yields type 2 and a null Ip, and nothing more
     * is read.
     */
    public IpLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        int type = mMediumType;
        // medium types that carry an Ip payload
        if (type == 64
                || type == 128
                || type == 256
                || type == 512
                || type == 8192
                || type == 16384) {
            mIp = new Ip(source);
        }
    }

    public Ip getIp() {
        return mIp;
    }

    @Override
    public String toString() {
        return "IpLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mIp=" + mIp +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        int type = mMediumType;
        if (type == 64
                || type == 128
                || type == 256
                || type == 512
                || type == 8192
                || type == 16384) {
            // Throws NullPointerException if one of the listed types was set without an Ip.
            mIp.writeToParcel(dest, flags);
        }
    }
}
