/*
 * Carries one theatre record through Parcels in public fields: two ints, id and pid, then
 * province, name, address, tel, zuowei and pic as Strings.
 */
package com.selnotec.xiquku.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Theatre implements Parcelable {

    public int id;
    public int pid;
    public String province;
    public String name;
    public String address;
    public String tel;
    public String zuowei;
    public String pic;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes two ints and then six Strings. The private constructor reads them in this same order,
     * so any change must be mirrored there.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(pid);
        dest.writeString(province);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(tel);
        dest.writeString(zuowei);
        dest.writeString(pic);
    }

    private Theatre(Parcel p) {
        id = p.readInt();
        pid = p.readInt();
        province = p.readString();
        name = p.readString();
        address = p.readString();
        tel = p.readString();
        zuowei = p.readString();
        pic = p.readString();
    }

    /**
     * This is the only way to create a Theatre outside this class, because the constructor is
     * private.
     */
    public static final Parcelable.Creator<Theatre> CREATOR = new Parcelable.Creator<Theatre>() {
        @Override
        public Theatre createFromParcel(Parcel source) {
            return new Theatre(source);
        }

        @Override
        public Theatre[] newArray(int size) {
            return new Theatre[size];
        }
    };

}
