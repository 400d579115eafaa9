/*
 * Holds one series entry with listid, collectnum, title, pic_300, desc and catename, all Strings,
 * behind getters and setters, and moves it through Parcels. writeToParcel and the private
 * constructor share one field order, and CREATOR is the only way to build an instance from outside
 * the class.
 */
package com.selnotec.xiquku.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class SeriesInfo implements Parcelable {

    private String listid;

    public String getListid() {
        return listid;
    }

    public void setListid(String listid) {
        this.listid = listid;
    }

    private String collectnum;
    private String title;
    private String pic_300;
    private String desc;
    private String catename;

    public String getCatename() {
        return catename;
    }

    public void setCatename(String catename) {
        this.catename = catename;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPic_300() {
        return pic_300;
    }

    public void setPic_300(String pic_300) {
        this.pic_300 = pic_300;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCollectnum() {
        return collectnum;
    }

    public void setCollectnum(String collectnum) {
        this.collectnum = collectnum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes five Strings in order: listid, collectnum, title, pic_300 and desc. Catename is not
     * among them, so a copy rebuilt through CREATOR has catename null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(listid);
        dest.writeString(collectnum);
        dest.writeString(title);
        dest.writeString(pic_300);
        dest.writeString(desc);
    }

    /**
     * Reads the five Strings through the setters in the write order; any field added to
     * writeToParcel must be read here at the same position.
     */
    private SeriesInfo(Parcel p) {
        setListid(p.readString());
        setCollectnum(p.readString());
        setTitle(p.readString());
        setPic_300(p.readString());
        setDesc(p.readString());
    }

    /**
     * Android finds this static field by name when unparceling; newArray lets it allocate typed
     * SeriesInfo arrays.
     */
    public static final Parcelable.Creator<SeriesInfo> CREATOR = new Parcelable.Creator<SeriesInfo>() {
        @Override
        public SeriesInfo createFromParcel(Parcel source) {
            return new SeriesInfo(source);
        }

        @Override
        public SeriesInfo[] newArray(int size) {
            return new SeriesInfo[size];
        }
    };

}
