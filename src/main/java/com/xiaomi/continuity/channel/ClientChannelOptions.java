/*
 * Carries the settings a client passes when it asks for a channel: connection medium, trust level,
 * timeout and protocol type, all plain ints. The object is a mutable Parcelable, and the parcel
 * constructor and writeToParcel move the four ints in one fixed order. Three fields are public and
 * can be assigned directly, while protocolType can be changed only through its setter.
 */
package com.xiaomi.continuity.channel;

import android.os.Parcel;
import android.os.Parcelable;

public class ClientChannelOptions implements Parcelable {
    public static final Creator<ClientChannelOptions> CREATOR = new Creator<ClientChannelOptions>() {

        @Override // android.os.Parcelable.Creator
        public ClientChannelOptions createFromParcel(Parcel parcel) {
            return new ClientChannelOptions(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ClientChannelOptions[] newArray(int size) {
            return new ClientChannelOptions[size];
        }
    };
    public int connectMediumType;
    private int protocolType;
    public int timeout;
    public int trustLevel;

    /**
     * Leaves every field at 0 until a setter or a direct assignment changes it.
     */
    public ClientChannelOptions() {
    }

    /**
     * Reads the medium, the trust level, the timeout and then the protocol, matching
     * writeToParcel. A new field must be added at the same position in both methods, or every
     * later int shifts into the wrong field.
     */
    public ClientChannelOptions(Parcel parcel) {
        this.connectMediumType = parcel.readInt();
        this.trustLevel = parcel.readInt();
        this.timeout = parcel.readInt();
        this.protocolType = parcel.readInt();
    }

    public int describeContents() {
        return 0;
    }

    public int getConnectMediumType() {
        return this.connectMediumType;
    }

    public int getProtocolType() {
        return this.protocolType;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public int getTrustLevel() {
        return this.trustLevel;
    }

    public void setConnectMediumType(int connectMediumType) {
        this.connectMediumType = connectMediumType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setTrustLevel(int trustLevel) {
        this.trustLevel = trustLevel;
    }

    /**
     * Prints all four ints in parcel order.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChannelOptions{");
        sb.append(", connectMediumType=");
        sb.append(this.connectMediumType);
        sb.append(", trustLevel=");
        sb.append(this.trustLevel);
        sb.append(", timeout=");
        sb.append(this.timeout);
        sb.append(", protocolType=");
        sb.append(this.protocolType);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The write order here is the read order of the parcel constructor.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.connectMediumType);
        parcel.writeInt(this.trustLevel);
        parcel.writeInt(this.timeout);
        parcel.writeInt(this.protocolType);
    }
}
