/*
 * Identifies a service by an optional package name and a service name, and carries it across
 * processes as a Parcelable. Values come from the constructors, from parse of colon-separated
 * text, or from a parcel. equals and hashCode compare both fields, so two instances match only
 * when package and name are both equal, with nulls counting as equal to each other. toMergeString
 * joins the two fields back into the colon form that parse splits.
 */
package com.xiaomi.continuity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceName implements Parcelable {
    public static final Creator<ServiceName> CREATOR = new Creator<ServiceName>() {

        @Override // android.os.Parcelable.Creator
        public ServiceName createFromParcel(Parcel parcel) {
            return new ServiceName(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ServiceName[] newArray(int size) {
            return new ServiceName[size];
        }
    };
    private String name;
    private String packageName;

    /**
     * Reads the package and then the name, the same order writeToParcel uses; changing one order
     * without the other swaps the two fields.
     */
    public ServiceName(Parcel parcel) {
        this.packageName = parcel.readString();
        this.name = parcel.readString();
    }

    /**
     * Leaves packageName null, so toMergeString gives "null:" plus the name, and the object is not
     * equal to one built with an empty package.
     */
    public ServiceName(String name) {
        this.name = name;
    }

    public ServiceName(String packageName, String name) {
        this.packageName = packageName;
        this.name = name;
    }

    /**
     * Parses a "packageName:name" or "name" string.
     */
    public static ServiceName parse(String text) {
        // Null or empty text gives null. Otherwise the text is split on every colon: "svc" gives a
        // name with no package, "pkg:svc" gives both, and ":svc" gives an empty package. With more
        // parts, as in "a:b:c", only the first two are used. Text made only of colons splits to an
        // empty array, so it returns null.
        if (!(text == null || text.length() == 0)) {
            String[] split = text.split(":");
            if (split == null || split.length == 0) {
                return null;
            }
            if (split.length == 1) {
                if (split[0].contains(":")) {
                    return null;
                }
                return new ServiceName(split[0]);
            } else if (split[0].contains(":") || split[1].contains(":")) {
                return null;
            } else {
                return new ServiceName(split[0], split[1]);
            }
        }
        return null;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ServiceName serviceName = (ServiceName) obj;
        if (!Objects.equals(this.packageName, serviceName.packageName) || !Objects.equals(this.name, serviceName.name)) {
            return false;
        }
        return true;
    }

    public String getName() {
        return this.name;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int hashCode() {
        return Objects.hash(this.packageName, this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Joins the fields with a single colon; a null field appears as the text "null".
     */
    public String toMergeString() {
        return this.packageName + ":" + this.name;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ServiceName{packageName='");
        sb.append(this.packageName);
        sb.append('\'');
        sb.append(", name='");
        sb.append(this.name);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Writes the package before the name, and the parcel constructor must read them in that order.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.packageName);
        parcel.writeString(this.name);
    }
}
