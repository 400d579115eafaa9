/*
 * Data holder for one track that can be passed between components as a Parcelable. Its fields are
 * public and are written to and read from a Parcel in one fixed order.
 */
package com.selnotec.xiquku.serv;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicTrack implements Parcelable {

    /**
     * Used by the platform to rebuild single tracks and arrays of tracks from a Parcel.
     */
    public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
        @Override
        public MusicTrack createFromParcel(Parcel in) {
            return new MusicTrack(in);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };
    public String album;
    public String artist;
    public long id;
    public String path;
    public String title;
    public int trackNumber;
    public String albumArt;
    public int duration;
    public String lyrics;
    public String url;
    /**
     * Stays -1 unless set by the full constructor or by a caller; the two short constructors leave
     * it at -1.
     */
    public int status = -1;
    public int playCount;

    public MusicTrack() {
    }

    public MusicTrack(long id, int trackNumber) {
        this.id = id;
        this.trackNumber = trackNumber;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, trackNumber, title,
     * status, album, url, duration, path, artist, albumArt, lyrics, playCount. Adding or
     * reordering a field means changing both methods together.
     */
    private MusicTrack(Parcel in) {
        id = in.readLong();
        trackNumber = in.readInt();
        title = in.readString();
        status = in.readInt();
        album = in.readString();
        url = in.readString();
        duration = in.readInt();
        path = in.readString();
        artist = in.readString();
        albumArt = in.readString();
        lyrics = in.readString();
        playCount = in.readInt();
    }

    /**
     * The parameter order differs from the Parcel order, with artist before album here; this is
     * harmless because each value is assigned by name.
     */
    public MusicTrack(long id, int trackNumber, String title, int status, String artist, String album, String path, String url, int duration, String albumArt, String lyrics, int playCount) {
        this.id = id;
        this.trackNumber = trackNumber;
        this.title = title;
        this.status = status;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.url = url;
        this.duration = duration;
        this.albumArt = albumArt;
        this.lyrics = lyrics;
        this.playCount = playCount;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(trackNumber);
        out.writeString(title);
        out.writeInt(status);
        out.writeString(album);
        out.writeString(url);
        out.writeInt(duration);
        out.writeString(path);
        out.writeString(artist);
        out.writeString(albumArt);
        out.writeString(lyrics);
        out.writeInt(playCount);
    }
}
