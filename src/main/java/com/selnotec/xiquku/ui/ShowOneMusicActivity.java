package com.selnotec.xiquku.ui;

import android.os.Bundle;
import android.widget.TextView;


import com.facebook.drawee.view.SimpleDraweeView;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;

/**
 * One work of an artist in the text-only home: its picture, title, drama type, album and text
 * (AudioBean.lyricText, which OneArtistsWorksFragment fills). Started with the work as a
 * Parcelable AudioBean under "music".
 */
public class ShowOneMusicActivity extends ParentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initBackToolbar, which finds R.id.toolbar in this layout.
        setContentView(R.layout.activity_show_one_music);
        // Required: music is used below without a null check.
        AudioBean music = getIntent().getParcelableExtra("music");

        initBackToolbar(music.musicName);

        ((SimpleDraweeView) findViewById(R.id.music_pic)).setImageURI(music.picUrl);
        ((TextView) findViewById(R.id.music_name)).setText(music.musicName);
        ((TextView) findViewById(R.id.music_catename)).setText(music.cateName);
        ((TextView) findViewById(R.id.music_album)).setText(music.albumName);
        ((TextView) findViewById(R.id.music_text)).setText(music.lyricText);
    }
}
