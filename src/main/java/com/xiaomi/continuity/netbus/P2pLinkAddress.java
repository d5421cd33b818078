/*
 * Link address for medium type 32 that carries a P2p payload of MAC, SSID, password, channel, host
 * string and port. The Parcel layout is the type int followed, only when it is 32, by those six
 * fields in that fixed order. The P2p Parcel constructor and writeToParcel must stay in step, and
 * LinkAddress.CREATOR relies on the same layout after reading the type itself.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class P2pLinkAddress extends LinkAddress {
    /**
     * Package-private so LinkAddress.CREATOR can assign it after using the no-argument
     * constructor; it is null for any other type.
     */
    P2p mP2p;

    public static class P2p implements Parcelable {

        private final String mMac;
        private final String mSsid;
        private final String mPwd;
        private final int mChannel;
        private final String mIp;
        private final int mPort;

        public P2p(String mac, String ssid, String pwd, int channel, String ip, int port) {
            this.mMac = mac;
            this.mSsid = ssid;
            this.mPwd = pwd;
            this.mChannel = channel;
            this.mIp = ip;
            this.mPort = port;
        }

        /**
         * Reads strings and ints in exactly the order writeToParcel writes them: mac, ssid, pwd,
         * channel, ip, port. Swapping two reads of the same kind would silently give fields the
         * wrong values rather than fail.
         */
        public P2p(Parcel source) {
            mMac = source.readString();
            mSsid = source.readString();
            mPwd = source.readString();
            mChannel = source.readInt();
            mIp = source.readString();
            mPort = source.readInt();
        }

        public String getMac() {
            return mMac;
        }

        public String getSsid() {
            return mSsid;
        }

        public String getPwd() {
            return mPwd;
        }

        public int getChannel() {
            return mChannel;
        }

        public String getIp() {
            return mIp;
        }

        public int getPort() {
            return mPort;
        }

        @Override
        public String toString() {
            return "P2p{" +
                    "mMac='" + mMac + '\'' +
                    ", mSsid='" + mSsid + '\'' +
                    ", mPsw='" + mPwd + '\'' +
                    ", mChannel=" + mChannel +
                    ", mIp='" + mIp + '\'' +
                    ", mPort=" + mPort +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
            dest.writeString(mSsid);
            dest.writeString(mPwd);
            dest.writeInt(mChannel);
            dest.writeString(mIp);
            dest.writeInt(mPort);
        }

        public static final Creator<P2p> CREATOR = new Creator<P2p>() {
            @Override
            public P2p createFromParcel(Parcel parcel) {
                return new P2p(parcel);
            }

            @Override
            public P2p[] newArray(int size) {
                return new P2p[size];
            }
        };
    }

    /**
     * Used by LinkAddress.CREATOR, which sets mMediumType and mP2p itself.
     */
    P2pLinkAddress() {
    }

    /**
     * Reads its own type int, so the parcel must be at the start of the record, as it is when
     * P2pLinkAddress.CREATOR is used; type 32 is written here as 0x20.
     */
    public P2pLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        if (mMediumType == 0x20) {
            mP2p = new P2p(source);
        }
    }

    public P2p getP2p() {
        return mP2p;
    }

    @Override
    public String toString() {
        return "P2pLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mP2p=" + mP2p +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        // With type 32, mP2p must be set, or this throws NullPointerException. For any other type
        // only the int is written, which matches the constructor then reading no payload.
        if (mMediumType == 0x20) {
            mP2p.writeToParcel(dest, flags);
        }
    }

    public static final Creator<P2pLinkAddress> CREATOR = new Creator<P2pLinkAddress>() {
        @Override
        public P2pLinkAddress createFromParcel(Parcel parcel) {
            return new P2pLinkAddress(parcel);
        }

        @Override
        public P2pLinkAddress[] newArray(int size) {
            return new P2pLinkAddress[size];
        }
    };
}
