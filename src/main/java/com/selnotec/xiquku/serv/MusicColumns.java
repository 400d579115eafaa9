/*
 * Column name constants for music rows, adding category, play count, coin, picture and duration
 * names to MediaStore's audio columns.
 */
package com.selnotec.xiquku.serv;

import android.provider.MediaStore;

public interface MusicColumns extends MediaStore.Audio.AudioColumns {

    public static final String CATEGORY_NAME = "catename";
    public static final String PLAY_COUNT = "playcount";
    public static final String COIN = "coin";
    public static final String PIC = "pic";
    public static final String DURATION = "duration";
}
