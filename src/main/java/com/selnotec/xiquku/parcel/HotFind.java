/*
 * Holds one entry with id, keyword and showtime behind getters and setters, and moves it through
 * Parcels. Serialization writes int, String, int, and the private constructor reads the values
 * back through the setters in that order.
 */
package com.selnotec.xiquku.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class HotFind implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public int getShowtime() {
        return showtime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setShowtime(int showtime) {
        this.showtime = showtime;
    }

    private int id;
    private String keyword;
    private int showtime;

    /**
     * Values in a Parcel carry no names, so this order is the format; any new field needs the
     * matching read at the same point in the constructor below.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(keyword);
        dest.writeInt(showtime);
    }

    private HotFind(Parcel p) {
        setId(p.readInt());
        setKeyword(p.readString());
        setShowtime(p.readInt());
    }

    /**
     * This is the only route to an instance, since the constructor is private and takes a Parcel.
     */
    public static final Parcelable.Creator<HotFind> CREATOR = new Parcelable.Creator<HotFind>() {
        @Override
        public HotFind createFromParcel(Parcel source) {
            return new HotFind(source);
        }

        @Override
        public HotFind[] newArray(int size) {
            return new HotFind[size];
        }
    };

}
