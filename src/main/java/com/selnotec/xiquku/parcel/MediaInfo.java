/*
 * Describes one track in thirteen private fields with getters and setters: pic, duration, title,
 * song_id, path, playcount, lrc, oprtime, album_id, album_title, cateid, catename and coin. It is
 * Parcelable: writeToParcel flattens the fields into a Parcel, and the private constructor reads
 * them back through the setters in the same sequence. CREATOR is the entry point Android uses to
 * rebuild it.
 */
package com.selnotec.xiquku.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {

    /**
     * Returns 0 because no field is a file descriptor, so the Parcel needs no special handling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getAlbum_title() {
        return album_title;
    }

    public int getCateid() {
        return cateid;
    }

    public String getCatename() {
        return catename;
    }

    public int getCoin() {
        return coin;
    }

    /**
     * Duration is kept as a String exactly as set; nothing here parses or checks it as a number.
     */
    public String getDuration() {
        return duration;
    }

    public String getLrc() {
        return lrc;
    }

    public String getOprtime() {
        return oprtime;
    }

    public String getPath() {
        return path;
    }

    public String getPic() {
        return pic;
    }

    public int getPlaycount() {
        return playcount;
    }

    public String getSong_id() {
        return song_id;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public void setAlbum_title(String album_title) {
        this.album_title = album_title;
    }

    public void setCateid(int cateid) {
        this.cateid = cateid;
    }

    public void setCatename(String catename) {
        this.catename = catename;
    }

    public void setCoin(int coin) {
        this.coin = coin;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setLrc(String lrc) {
        this.lrc = lrc;
    }

    public void setOprtime(String oprtime) {
        this.oprtime = oprtime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public void setPlaycount(int playcount) {
        this.playcount = playcount;
    }

    public void setSong_id(String song_id) {
        this.song_id = song_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The fields are declared in the same order as the writes below, which makes it easy to check
     * that the two stay aligned.
     */
    private String pic;
    private String duration;
    private String title;
    private String song_id;
    private String path;
    private int playcount;
    private String lrc;
    private String oprtime;
    private String album_id;
    private String album_title;
    private int cateid;
    private String catename;
    private int coin;

    /**
     * Writes ten Strings and three ints: playcount is sixth, cateid eleventh and coin last.
     * Reordering or inserting here without the same change in the constructor shifts every later
     * value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pic);
        dest.writeString(duration);
        dest.writeString(title);
        dest.writeString(song_id);
        dest.writeString(path);
        dest.writeInt(playcount);
        dest.writeString(lrc);
        dest.writeString(oprtime);
        dest.writeString(album_id);
        dest.writeString(album_title);
        dest.writeInt(cateid);
        dest.writeString(catename);
        dest.writeInt(coin);
    }

    /**
     * Reads in exactly the write order, since readString and readInt consume positions one by one;
     * a null String written above comes back as null.
     */
    private MediaInfo(Parcel p) {
        setPic(p.readString());
        setDuration(p.readString());
        setTitle(p.readString());
        setSong_id(p.readString());
        setPath(p.readString());
        setPlaycount(p.readInt());
        setLrc(p.readString());
        setOprtime(p.readString());
        setAlbum_id(p.readString());
        setAlbum_title(p.readString());
        setCateid(p.readInt());
        setCatename(p.readString());
        setCoin(p.readInt());
    }

    /**
     * Android uses this to rebuild MediaInfo from Intents or Bundles; newArray lets it allocate
     * typed MediaInfo arrays.
     */
    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel source) {
            return new MediaInfo(source);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

}
