package com.selnotec.xiquku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fragb.OneArtistsTabTxtFragment;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.StringUtils;

/**
 * The text-only home's artist page: the artist's picture, name and category, a favourite toggle
 * (type 3, which MyCollectTxtActivity lists), and OneArtistsTabTxtFragment with the introduction
 * and works tabs. Started with the extras "id" (int), "pic", "name" and "catename"; the
 * introduction tab loads the description itself, so "descdetail" (absent from the favourites
 * list) is not needed here.
 */
public class SingleArtistTxtActivity extends ParentActivity {

    private int artistId;
    private String pic;
    private String name;
    private String cateName;
    private ImageView collectIcon;
    private boolean collected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_artist_txt);
        Intent intent = getIntent();
        artistId = intent.getIntExtra("id", 0);
        pic = intent.getStringExtra("pic");
        name = intent.getStringExtra("name");
        cateName = intent.getStringExtra("catename");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ((SimpleDraweeView) findViewById(R.id.artist_pic)).setImageURI(pic);
        ((TextView) findViewById(R.id.artist_name)).setText(name);
        ((TextView) findViewById(R.id.artist_catename)).setText(cateName);

        collectIcon = (ImageView) findViewById(R.id.artist_collect);
        showCollectState();
        collectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed like MyCollectTxtActivity's removal: type 3, the artist id in the
                // artistId slot.
                FavoritesDao dao = FavoritesDao.getInstance(SingleArtistTxtActivity.this);
                if (collected) {
                    dao.removeFavorite(3, userId(), 0, 0, artistId);
                    Toast.makeText(SingleArtistTxtActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    dao.addFavorite(3, userId(), 0, "", 0, "", artistId, name, pic,
                            "", 0, 0, "", cateName, 0);
                    Toast.makeText(SingleArtistTxtActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
                showCollectState();
                Intent changed = new Intent(AppConstants.FAVORITE_LIST_CHANGED);
                changed.setPackage(getPackageName());
                sendBroadcast(changed);
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.artist_frame, OneArtistsTabTxtFragment.newInstance(artistId))
                    .commitAllowingStateLoss();
        }
    }

    private int userId() {
        return StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId());
    }

    private void showCollectState() {
        collected = FavoritesDao.getInstance(this).isFavorite(3, userId(), 0, 0, artistId);
        collectIcon.setImageResource(collected ? R.drawable.play_icn_loved_blue_new
                : R.drawable.play_rdi_icn_love_blue_new);
    }
}
