/*
 * Carries a single integer trust level across a Parcel. The CREATOR rebuilds an instance by
 * reading back the one int that writeToParcel writes, so both sides must keep that single-int
 * layout.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ServerChannelOptions implements Parcelable {
    private final int mTrustLevel;

    public static final Creator<ServerChannelOptions> CREATOR = new Creator<ServerChannelOptions>() {
        @Override
        public ServerChannelOptions createFromParcel(Parcel parcel) {
            // Reads exactly the int that writeToParcel writes, so adding a field means changing
            // both methods in the same order.
            return new ServerChannelOptions(parcel.readInt());
        }

        @Override
        public ServerChannelOptions[] newArray(int size) {
            return new ServerChannelOptions[size];
        }
    };

    public ServerChannelOptions(int trustLevel) {
        mTrustLevel = trustLevel;
    }

    public int getTrustLevel() {
        return mTrustLevel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mTrustLevel);
    }
}
