/*
 * Bundles the details passed with a channel confirmation: trust level, a comparison number, the
 * requesting app's package and signature, the device platform type and the medium type. Every
 * field is final and set once, either by the constructor or from a parcel, and exposed only
 * through getters, so an instance does not change after it is built. Apps receive it through
 * ChannelListener.onChannelConfirm.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfirmInfo implements Parcelable {
    public static final Creator<ConfirmInfo> CREATOR = new Creator<ConfirmInfo>() {

        @Override // android.os.Parcelable.Creator
        public ConfirmInfo createFromParcel(Parcel parcel) {
            return new ConfirmInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ConfirmInfo[] newArray(int size) {
            return new ConfirmInfo[size];
        }
    };
    private final String mAppPackage;
    private final String mAppSignature;
    private final String mComparisonNumber;
    private final int mDevicePlatformType;
    private final int mMediumType;
    private final int mTrustLevel;

    /**
     * Takes its arguments in parcel order, with trust level first and medium type last.
     */
    public ConfirmInfo(int trustLevel, String comparisonNumber, String appPackage, String appSignature, int devicePlatformType, int mediumType) {
        this.mTrustLevel = trustLevel;
        this.mComparisonNumber = comparisonNumber;
        this.mAppPackage = appPackage;
        this.mAppSignature = appSignature;
        this.mDevicePlatformType = devicePlatformType;
        this.mMediumType = mediumType;
    }

    /**
     * Reads one int, three strings and two ints in the order writeToParcel writes them. If either
     * side is reordered, fields of the same type are swapped without any error being raised.
     */
    public ConfirmInfo(Parcel parcel) {
        this.mTrustLevel = parcel.readInt();
        this.mComparisonNumber = parcel.readString();
        this.mAppPackage = parcel.readString();
        this.mAppSignature = parcel.readString();
        this.mDevicePlatformType = parcel.readInt();
        this.mMediumType = parcel.readInt();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getAppPackage() {
        return this.mAppPackage;
    }

    public String getAppSignature() {
        return this.mAppSignature;
    }

    public String getComparisonNumber() {
        return this.mComparisonNumber;
    }

    public int getDevicePlatformType() {
        return this.mDevicePlatformType;
    }

    public int getMediumType() {
        return this.mMediumType;
    }

    public int getTrustLevel() {
        return this.mTrustLevel;
    }

    /**
     * Any change to this order must be matched in the parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.mTrustLevel);
        parcel.writeString(this.mComparisonNumber);
        parcel.writeString(this.mAppPackage);
        parcel.writeString(this.mAppSignature);
        parcel.writeInt(this.mDevicePlatformType);
        parcel.writeInt(this.mMediumType);
    }
}
