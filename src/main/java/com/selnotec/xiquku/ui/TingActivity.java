/*
 * Binds the player screen's controls to static PlayerService calls and draws every label from
 * PlayerService state instead of keeping its own copy. Each tap acts on the service and most then
 * call updateViews straight away. A main-thread handler also repeats updateViews once a second
 * between onResume and onPause, and onPlayStateChanged redraws when the play state changes. The
 * current piece's AudioBean is looked up in the service's track map by the current id; the story
 * sheet and the favourite toggle both depend on it. Favourites go through FavoritesDao under one
 * key and are announced by a broadcast limited to this package.
 */
package com.selnotec.xiquku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.DingshiFragment;
import com.selnotec.xiquku.fraga.StoryInfoFragment;
import com.selnotec.xiquku.fraga.TingQueueFragment;
import com.selnotec.xiquku.serv.MediaService;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.StringUtils;

import java.util.HashMap;

/**
 * The player screen: shows the piece PlayerService is playing (title, artist, cover, progress)
 * and drives it (play/pause, previous/next, seek, repeat mode), keeps it as a favourite, and
 * opens the queue, the sleep timer and the piece's story text. Opened with no extras.
 */
public class TingActivity extends ParentActivity {

    private TextView titleView;
    private TextView artistView;
    private ImageView coverView;
    private TextView positionView;
    private TextView durationView;
    private SeekBar seekBar;
    private Button playButton;
    private Button modeButton;
    private Button favoriteButton;
    /**
     * The last cover path handed to Glide, so the once-a-second redraw starts a new load only when
     * the path changes.
     */
    private String coverUrl;
    /**
     * True while the user drags the seek bar, so updateViews leaves the thumb and position text
     * alone until the drag ends.
     */
    private boolean seeking;

    /**
     * Bound to the main looper so progressRunnable can touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Redraws the screen once a second while it is shown.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews();
            // Reschedules itself, which makes one post in onResume enough to keep the redraw
            // going.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ting);
        titleView = findViewById(R.id.ting_title);
        artistView = findViewById(R.id.ting_artist);
        coverView = findViewById(R.id.ting_cover);
        positionView = findViewById(R.id.ting_position);
        durationView = findViewById(R.id.ting_duration);
        seekBar = findViewById(R.id.ting_seekbar);
        playButton = findViewById(R.id.ting_play);
        modeButton = findViewById(R.id.ting_mode);
        favoriteButton = findViewById(R.id.ting_favorite);

        findViewById(R.id.ting_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService.togglePlayback();
                // Redraws now so the label follows the tap instead of waiting up to a second for
                // the next tick.
                updateViews();
            }
        });
        findViewById(R.id.ting_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike next, previous goes to the service as a start command (the test delivers
                // it as an intent with the previous action), so the screen catches up on the next
                // tick or play-state notice.
                PlayerService.sendPreviousCommand(TingActivity.this, false);
            }
        });
        findViewById(R.id.ting_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService.skipToNext();
                updateViews();
            }
        });
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerService.cycleRepeatMode();
                updateViews();
            }
        });
        findViewById(R.id.ting_queue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TingQueueFragment().show(getSupportFragmentManager(), "tingqueuefragment");
            }
        });
        findViewById(R.id.ting_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DingshiFragment.newInstance().show(getSupportFragmentManager(), "dingshifragment");
            }
        });
        findViewById(R.id.ting_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioBean bean = currentBean();
                if (bean != null) {
                    StoryInfoFragment.newInstance(bean.musicName, bean.lyricText)
                            .show(getSupportFragmentManager(), "storyinfofragment");
                }
            }
        });
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFavorite();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags need the text set here, because updateViews sets it itself
                // whenever it moves the thumb.
                if (fromUser) {
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                // The bar's max is the duration in milliseconds, so its progress is already a
                // position in milliseconds.
                PlayerService.seekTo(bar.getProgress());
                updateViews();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first means a repeated onResume can never leave two redraw loops running.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
    }

    @Override
    protected void onPause() {
        // Stops the ticking while the screen is not in front.
        handler.removeCallbacks(progressRunnable);
        super.onPause();
    }

    @Override
    public void onPlayStateChanged() {
        super.onPlayStateChanged();
        updateViews();
    }

    private AudioBean currentBean() {
        HashMap<Long, AudioBean> map = PlayerService.getTrackMap();
        // Null when the service has no track map, or when the current id is not in it, for example
        // with an empty queue.
        return map == null ? null : map.get(PlayerService.getCurrentAudioId());
    }

    private void updateViews() {
        // updateViews can be called before onCreate has found the views; this guard returns early
        // in that case.
        if (titleView == null) {
            return;
        }
        titleView.setText(PlayerService.getTitle());
        String artist = PlayerService.getArtist();
        // When the artist is null or empty the category is shown instead; the test's pieces have
        // no artist, so the label reads their cateName.
        artistView.setText(artist != null && artist.length() > 0 ? artist : PlayerService.getCategory());
        String cover = PlayerService.getCoverPath();
        // A null cover keeps whatever image is already shown.
        if (cover != null && !cover.equals(coverUrl)) {
            coverUrl = cover;
            Glide.with(this).load(cover).into(coverView);
        }
        long duration = PlayerService.getDuration();
        long position = PlayerService.getPosition();
        // Negative durations or positions clamp to 0, so the bar never gets a negative max or
        // progress.
        seekBar.setMax((int) Math.max(duration, 0));
        if (!seeking) {
            seekBar.setProgress((int) Math.max(position, 0));
            positionView.setText(formatTime(position));
        }
        durationView.setText(formatTime(duration));
        playButton.setText(PlayerService.isPlaying() ? "暂停" : "播放");
        // Any mode other than repeat-current or repeat-all shows the in-order label.
        switch (PlayerService.getRepeatMode()) {
            case MediaService.REPEAT_MODE_CURRENT:
                modeButton.setText("单曲循环");
                break;
            case MediaService.REPEAT_MODE_ALL:
                modeButton.setText("列表循环");
                break;
            default:
                modeButton.setText("顺序播放");
                break;
        }
        AudioBean bean = currentBean();
        // The key is type 1, the user id, the track id cast to int, the album id and 0;
        // toggleFavorite checks, adds and removes with the same key.
        boolean favorite = bean != null && FavoritesDao.getInstance(this).isFavorite(1, userId(),
                (int) bean.trackId, bean.albumId, 0);
        favoriteButton.setText(favorite ? "已收藏" : "收藏");
        favoriteButton.setTextColor(ContextCompat.getColor(this, favorite ? R.color.text_color_red : R.color.text_color));
    }

    /**
     * Keeps the piece as an audio favourite (type 1) with the same key MoreFragment uses, or
     * removes it, then tells the favourite lists to reload.
     */
    private void toggleFavorite() {
        AudioBean bean = currentBean();
        if (bean == null) {
            return;
        }
        FavoritesDao dao = FavoritesDao.getInstance(this);
        // Checks the stored state first, so repeated taps alternate between remove and add and
        // never store the same key twice.
        if (dao.isFavorite(1, userId(), (int) bean.trackId, bean.albumId, 0)) {
            dao.removeFavorite(1, userId(), (int) bean.trackId, bean.albumId, 0);
            Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
        } else {
            dao.addFavorite(1, userId(), (int) bean.trackId, bean.musicName, bean.albumId, bean.albumName, 0, "",
                    bean.picUrl, bean.durationString, bean.playCount, 0, bean.dataPath, bean.cateName, bean.coin);
            Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
        }
        Intent intent = new Intent(AppConstants.FAVORITE_LIST_CHANGED);
        // Setting the package keeps the change notice inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        updateViews();
    }

    private int userId() {
        // The user id is stored as a string and converted to int for the favourite key.
        return StringUtils.toInt(AppPreferences2.getInstance(this).getUserId());
    }

    private static String formatTime(long ms) {
        // Whole seconds, shown as minutes and seconds; minutes go past 59 rather than rolling into
        // hours. Example: 253000 ms gives 253 s, which shows as 04:13; a negative value shows as
        // 00:00.
        long seconds = Math.max(ms, 0) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
