/*
 * Reads the extras into fields once, fills the header, wires the description sheet and the
 * favourite toggle, and adds the tab fragment on first creation only. onCreate calls the
 * overridable layoutId and tabFragment after artistId is set, so a subclass can swap the layout
 * and the tabs. Each toggle writes through FavoritesDao and re-reads the state for the icon. It
 * then broadcasts FAVORITE_LIST_CHANGED within this package, so every open ParentActivity
 * refreshes.
 */
package com.selnotec.xiquku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.ArtistInfoFragment;
import com.selnotec.xiquku.fragb.SingleArtistsTabFragment;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.StringUtils;

/**
 * The artist page: the artist's picture, name and category, the description sheet
 * (ArtistInfoFragment), a favourite toggle (type 3, which MyCollectArtistsFragment lists), and the
 * artist's pieces and albums in SingleArtistsTabFragment. Started with the extras "id" (int),
 * "pic", "name", "catename" and "descdetail" (the favourites list passes no description).
 */
public class SingleArtistActivity extends ParentActivity {

    /**
     * Protected so a subclass's tabFragment can read it; 0 when the "id" extra is missing.
     */
    protected int artistId;
    private String pic;
    private String name;
    private String cateName;
    private String descDetail;
    private ImageView collectIcon;
    /**
     * The favourite state from the last showCollectState; a click removes when it is true and adds
     * when it is false.
     */
    private boolean collected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold artist_pic, artist_name, artist_catename, artist_collect and
        // artist_frame; artist_desc is optional.
        setContentView(layoutId());
        Intent intent = getIntent();
        artistId = intent.getIntExtra("id", 0);
        pic = intent.getStringExtra("pic");
        name = intent.getStringExtra("name");
        cateName = intent.getStringExtra("catename");
        descDetail = intent.getStringExtra("descdetail");

        initBackToolbar(name);

        ((SimpleDraweeView) findViewById(R.id.artist_pic)).setImageURI(pic);
        ((TextView) findViewById(R.id.artist_name)).setText(name);
        ((TextView) findViewById(R.id.artist_catename)).setText(cateName);
        View desc = findViewById(R.id.artist_desc);
        // The text-only layout has no description button, hence the null check.
        if (desc != null) {
            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // descDetail is null when the page is opened from the favourites list; the id
                    // goes as text, e.g. 42 becomes "42".
                    ArtistInfoFragment.newInstance("" + artistId, name, descDetail)
                            .show(getSupportFragmentManager(), "artistInfoFragment");
                }
            });
        }

        collectIcon = (ImageView) findViewById(R.id.artist_collect);
        showCollectState();
        collectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keyed like MyCollectArtistsFragment's removal: type 3, the artist id in the
                // artistId slot.
                FavoritesDao dao = FavoritesDao.getInstance(SingleArtistActivity.this);
                if (collected) {
                    dao.removeFavorite(3, userId(), 0, 0, artistId);
                    Toast.makeText(SingleArtistActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    // Only the artist id, name, picture and category are stored; the other slots
                    // get 0 or an empty string.
                    dao.addFavorite(3, userId(), 0, "", 0, "", artistId, name, pic,
                            "", 0, 0, "", cateName, 0);
                    Toast.makeText(SingleArtistActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
                // Re-queries the database instead of negating collected, so the icon follows what
                // isFavorite reports.
                showCollectState();
                Intent changed = new Intent(AppConstants.FAVORITE_LIST_CHANGED);
                // Delivered only inside this app; ParentActivity's receiver then calls
                // onFavoriteListChanged and each listener's onRefresh.
                changed.setPackage(getPackageName());
                sendBroadcast(changed);
            }
        });

        // After recreation the fragment manager restores the tab fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.artist_frame, tabFragment())
                    .commitAllowingStateLoss();
        }
    }

    protected int layoutId() {
        return R.layout.act_single_artist;
    }

    protected Fragment tabFragment() {
        return SingleArtistsTabFragment.newInstance(artistId);
    }

    private int userId() {
        // A missing or non-numeric user id becomes 0, and favourites are then keyed by user 0.
        return StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId());
    }

    private void showCollectState() {
        collected = FavoritesDao.getInstance(this).isFavorite(3, userId(), 0, 0, artistId);
        collectIcon.setImageResource(collected ? R.drawable.play_icn_loved_blue_new
                : R.drawable.play_rdi_icn_love_blue_new);
    }
}
