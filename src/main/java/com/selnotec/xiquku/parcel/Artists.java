/*
 * Carries one artist record through Parcels in public fields: id, name, pic, cateid, catename and
 * descdetail. writeToParcel and the private constructor must handle the six fields in the same
 * order and with the same types.
 */
package com.selnotec.xiquku.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class Artists implements Parcelable {

    public int id;
    public String name;
    public String pic;
    public int cateid;
    public String catename;
    public String descdetail;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(pic);
        dest.writeInt(cateid);
        dest.writeString(catename);
        dest.writeString(descdetail);
    }

    private Artists(Parcel p) {
        id = p.readInt();
        name = p.readString();
        pic = p.readString();
        cateid = p.readInt();
        catename = p.readString();
        descdetail = p.readString();
    }

    /**
     * Android looks up this static field by name to rebuild an Artists object; outside this class
     * it is the only way to create one, because the constructor is private.
     */
    public static final Parcelable.Creator<Artists> CREATOR = new Parcelable.Creator<Artists>() {
        @Override
        public Artists createFromParcel(Parcel source) {
            return new Artists(source);
        }

        @Override
        public Artists[] newArray(int size) {
            return new Artists[size];
        }
    };

}
