/*
 * Link address for medium type 1 that carries a MAC string in a nested Bt payload. The Parcel
 * layout is the medium-type int followed, only when that int is 1, by the Bt string. The Parcel
 * constructor, writeToParcel and LinkAddress.CREATOR all follow this layout.
 */
package com.xiaomi.continuity.netbus;

import android.os.Parcel;
import android.os.Parcelable;

public class BtLinkAddress extends LinkAddress {
    /**
     * Package-private so LinkAddress.CREATOR can fill it in directly after creating the instance
     * with the no-argument constructor.
     */
    Bt mBt;

    public static final Parcelable.Creator<BtLinkAddress> CREATOR = new Parcelable.Creator<BtLinkAddress>() {
        @Override
        public BtLinkAddress createFromParcel(Parcel source) {
            return new BtLinkAddress(source);
        }

        @Override
        public BtLinkAddress[] newArray(int size) {
            return new BtLinkAddress[size];
        }
    };

    public static class Bt implements Parcelable {
        private final String mMac;

        public Bt(String mac) {
            mMac = mac;
        }

        public String getMac() {
            return mMac;
        }

        public Bt(Parcel source) {
            mMac = source.readString();
        }

        @Override
        public String toString() {
            return "Bt{" +
                    "mMac='" + mMac + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mMac);
        }

        public static final Creator<Bt> CREATOR = new Creator<Bt>() {
            @Override
            public Bt createFromParcel(Parcel parcel) {
                return new Bt(parcel);
            }

            @Override
            public Bt[] newArray(int size) {
                return new Bt[size];
            }
        };
    }

    /**
     * Used by LinkAddress.CREATOR, which has already read the type int and sets mMediumType and
     * mBt itself.
     */
    BtLinkAddress() {
    }

    /**
     * Reads the type int itself, so the parcel must be positioned at the start of the record; for
     * any type other than 1, mBt stays null and no payload is read.
     */
    public BtLinkAddress(Parcel source) {
        mMediumType = source.readInt();
        if (mMediumType == 1) {
            mBt = new Bt(source);
        }
    }

    public Bt getBt() {
        return mBt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "BtLinkAddress{" +
                "mMediumType=" + mMediumType +
                ", mBt=" + mBt +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediumType);
        // When the type is 1, mBt must be non-null, or this throws NullPointerException.
        if (mMediumType == 0x01) {
            mBt.writeToParcel(dest, flags);
        }
    }
}
