/*
 * Carries one track's metadata and moves it between Android components as a Parcelable. The
 * private constructor rebuilds an instance by reading fields back in exactly the order
 * writeToParcel wrote them, and CREATOR is the entry point Android uses for that. The selected
 * flag is not written, so it starts false in every copy read from a parcel.
 */
package com.selnotec.xiquku.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioBean implements Parcelable {
	/**
	 * Android calls this to rebuild AudioBean objects and arrays when a parcel is read back.
	 */
	public static final Parcelable.Creator<AudioBean> CREATOR = new Parcelable.Creator<AudioBean>() {
		public AudioBean createFromParcel(Parcel parcel) {
			return new AudioBean(parcel);
		}

		public AudioBean[] newArray(int size) {
			return new AudioBean[size];
		}
	};
	public String albumName;
	public String artistName;
	public String artistUrl;
	public int bitrate;
	public String dataPath;
	public int playCount;
	public String quality;
	public long modifiedTime;
	public String lyricText;
	public String musicName;
	/**
	 * -1 marks an album id that was never set, because the Parcel constructor and callers always
	 * overwrite it with a real value.
	 */
	public int albumId = -1;
	/**
	 * -1 marks a track with no id yet; 0 could be a real row id.
	 */
	public long trackId = -1L;
	public String cateName;
	public String shareUrl;
	public String durationString;
	public int mediaType;
	public boolean selected;
	public String picUrl;
	public int rank = 0;
	public int coin;

	public AudioBean() {
	}

	/**
	 * Each read must match the type and position of the matching write in writeToParcel, because a
	 * Parcel has no field names. Adding, removing or reordering a field on one side only shifts
	 * every later value, for example reading a string where an int was written.
	 */
	private AudioBean(Parcel source) {
		this.trackId = source.readLong();
		this.albumId = source.readInt();
		this.albumName = source.readString();
		this.picUrl = source.readString();
		this.bitrate = source.readInt();
		this.durationString = source.readString();
		this.playCount = source.readInt();
		this.musicName = source.readString();
		this.artistName = source.readString();
		this.modifiedTime = source.readLong();
		this.dataPath = source.readString();
		this.artistUrl = source.readString();
		this.mediaType = source.readInt();
		this.lyricText = source.readString();
		this.shareUrl = source.readString();
		this.quality = source.readString();
		this.rank = source.readInt();
		this.cateName = source.readString();
		// Selection is not part of the parcel, so a copy always comes back unselected.
		this.selected = false;
		this.coin = source.readInt();
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes trackId first and coin last; keep this order in step with the Parcel constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.trackId);
		dest.writeInt(this.albumId);
		dest.writeString(this.albumName);
		dest.writeString(this.picUrl);
		dest.writeInt(this.bitrate);
		dest.writeString(this.durationString);
		dest.writeInt(this.playCount);
		dest.writeString(this.musicName);
		dest.writeString(this.artistName);
		dest.writeLong(this.modifiedTime);
		dest.writeString(this.dataPath);
		dest.writeString(this.artistUrl);
		dest.writeInt(this.mediaType);
		dest.writeString(this.lyricText);
		dest.writeString(this.shareUrl);
		dest.writeString(this.quality);
		dest.writeInt(this.rank);
		dest.writeString(this.cateName);
		dest.writeInt(this.coin);
	}
}
