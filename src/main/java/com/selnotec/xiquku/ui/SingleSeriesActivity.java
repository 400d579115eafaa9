/*
 * Shows one album. onCreate wires the list, description, play-all and favourite controls, and then
 * LoadSeriesTask fetches the header and the pieces off the main thread. The results reach series
 * and audioList only in onPostExecute, which also reveals the content and reads the favourite
 * state. Until then the favourite toggle does nothing and play all finds an empty list. Playback
 * hands PlayerService a trackId-to-bean map and an ordered id array after a RewardAdManager coin
 * check, then opens TingActivity. Play-state broadcasts from ParentActivity rebind every row, so
 * the playing marker follows the current track.
 */
package com.selnotec.xiquku.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.AlbumInfoFragment;
import com.selnotec.xiquku.fraga.MoreFragment;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.parcel.SeriesInfo;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The album page, started with the String extra "sid": the album's header (ApiUrls.buildSeriesUrl:
 * cover, title, category, count, description in AlbumInfoFragment), a favourite toggle (type 2,
 * as in SingleArtistsSeriesStoryFragment) and its pieces (ApiUrls.buildSeriesListUrl). "Play all"
 * queues every piece; a row plays that piece, as the other lists do.
 */
public class SingleSeriesActivity extends ParentActivity {

    /**
     * Album id as text; StringUtils.toInt turns a missing or non-numeric value into 0 for the
     * favourites keys.
     */
    private String sid;
    /**
     * Null until the header loads; toggleCollect returns early while it is null.
     */
    private SeriesInfo series;
    /**
     * Backs PieceAdapter; changed only on the main thread, in onPostExecute.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();
    private PieceAdapter adapter;
    private ImageView collectIcon;
    private boolean collected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_single_series);
        sid = getIntent().getStringExtra("sid");

        // The toolbar stays untitled; the loaded title appears in the header instead.
        initBackToolbar("");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.series_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PieceAdapter();
        recyclerView.setAdapter(adapter);

        findViewById(R.id.series_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumInfoFragment.newInstance(sid, series.getTitle(), series.getDesc())
                        .show(getSupportFragmentManager(), "albumInfoFragment");
            }
        });
        findViewById(R.id.play_all_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAll();
            }
        });
        collectIcon = (ImageView) findViewById(R.id.series_collect);
        collectIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCollect();
            }
        });

        // One load per onCreate; nothing retries it after a failure.
        new LoadSeriesTask().execute();
    }

    /** Redraws the "now playing" marker when the track or play state changes. */
    @Override
    public void onPlayStateChanged() {
        // Super redraws the listeners and the player button; rebinding every row then moves the
        // playing marker.
        super.onPlayStateChanged();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private int userId() {
        return StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId());
    }

    private void showCollectState() {
        // Type 2 keyed by the album id, e.g. sid "1234" looks up album 1234; the other id
        // arguments are 0.
        collected = FavoritesDao.getInstance(this).isFavorite(2, userId(), 0, StringUtils.toInt(sid), 0);
        collectIcon.setImageResource(collected ? R.drawable.play_icn_loved_blue_new
                : R.drawable.play_rdi_icn_love_blue_new);
    }

    private void toggleCollect() {
        // Nothing to store before the header has loaded, since the title, cover and count come
        // from series.
        if (series == null) {
            return;
        }
        FavoritesDao dao = FavoritesDao.getInstance(this);
        int albumId = StringUtils.toInt(sid);
        if (collected) {
            dao.removeFavorite(2, userId(), 0, albumId, 0);
            Toast.makeText(this, "取消收藏", Toast.LENGTH_SHORT).show();
        } else {
            // Stores the title, cover, collect count (through toInt, so 0 if it is not numeric)
            // and category; the unused slots get 0 or an empty string.
            dao.addFavorite(2, userId(), 0, "", albumId, series.getTitle(), 0, "", series.getPic_300(),
                    "", 0, StringUtils.toInt(series.getCollectnum()), "", series.getCatename(), 0);
            Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
        }
        // Re-queries rather than flipping collected, then tells every open screen in this app that
        // the favourites changed.
        showCollectState();
        Intent changed = new Intent(AppConstants.FAVORITE_LIST_CHANGED);
        changed.setPackage(getPackageName());
        sendBroadcast(changed);
    }

    /** Queues every piece in list order after one coin check for all of them. */
    private void playAll() {
        // An empty or not yet loaded list queues nothing.
        if (audioList.isEmpty()) {
            return;
        }
        // ids keeps list order for the queue while map lets the player look up each bean; a
        // repeated trackId keeps the last bean in map but appears twice in ids.
        HashMap<Long, AudioBean> map = new HashMap<Long, AudioBean>();
        long[] ids = new long[audioList.size()];
        int coin = 0;
        for (int i = 0; i < ids.length; i++) {
            AudioBean bean = audioList.get(i);
            ids[i] = bean.trackId;
            map.put(bean.trackId, bean);
            // E.g. pieces costing 0, 2 and 3 sum to 5 for the single check.
            coin += bean.coin;
        }
        // When promptIfCoinsShort returns true, nothing is queued and the player is not opened.
        if (RewardAdManager.getInstance(this).promptIfCoinsShort(coin)) {
            return;
        }
        PlayerService.playTracks(map, ids);
        openPlayer();
    }

    /** Plays one piece unless it is already the current track, then opens the player. */
    private void playOne(AudioBean bean) {
        // Tapping the current track only opens the player, with no coin check and no restart of
        // playback.
        if (PlayerService.getCurrentAudioId() != bean.trackId) {
            if (RewardAdManager.getInstance(this).promptIfCoinsShort(bean.coin)) {
                return;
            }
            HashMap<Long, AudioBean> map = new HashMap<Long, AudioBean>();
            map.put(bean.trackId, bean);
            // The queue becomes just this piece.
            PlayerService.playTracks(map, new long[]{bean.trackId});
        }
        openPlayer();
    }

    private void openPlayer() {
        startActivity(new Intent(this, TingActivity.class));
        // Uses the enter and exit animations from these resources instead of the default
        // transition.
        overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
    }

    /** Fetches the header (content[0]) and the pieces (content[]); a failed request leaves the loading text. */
    class LoadSeriesTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Results stay in the task until onPostExecute, so the adapter never reads a half-filled
         * list from the worker thread.
         */
        private final ArrayList<AudioBean> pieces = new ArrayList<AudioBean>();
        private SeriesInfo info;

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // An absent or empty content array throws, and the catch turns that into a failed
                // load.
                JsonArray head = NetworkClient.fetchJson(ApiUrls.buildSeriesUrl(sid)).get("content").getAsJsonArray();
                info = CoreApplication.getGson().fromJson(head.get(0), SeriesInfo.class);
                JsonArray array = NetworkClient.fetchJson(ApiUrls.buildSeriesListUrl(sid)).get("content").getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    MediaInfo media = CoreApplication.getGson().fromJson(array.get(i), MediaInfo.class);
                    AudioBean bean = new AudioBean();
                    // A non-numeric song_id throws NumberFormatException and fails the whole load,
                    // whereas a bad album_id only falls back to 0.
                    bean.trackId = Long.parseLong(media.getSong_id());
                    bean.musicName = media.getTitle();
                    bean.albumId = StringUtils.toInt(media.getAlbum_id());
                    bean.albumName = media.getAlbum_title();
                    bean.lyricText = media.getLrc();
                    bean.picUrl = media.getPic();
                    bean.dataPath = media.getPath();
                    bean.durationString = media.getDuration();
                    bean.playCount = media.getPlaycount();
                    bean.cateName = media.getCatename();
                    bean.coin = media.getCoin();
                    pieces.add(bean);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            // Also taken when the screen is finishing; in either case nothing is published.
            if (isFinishing() || !ok) {
                ((TextView) findViewById(R.id.anim_text)).setText("抱歉，没找到数据");
                return;
            }
            // Published here on the main thread; clear-then-addAll replaces any earlier list.
            series = info;
            audioList.clear();
            audioList.addAll(pieces);
            ((SimpleDraweeView) findViewById(R.id.series_pic)).setImageURI(series.getPic_300());
            ((TextView) findViewById(R.id.series_title)).setText(series.getTitle());
            ((TextView) findViewById(R.id.series_catename)).setText(series.getCatename());
            ((TextView) findViewById(R.id.series_count)).setText("共 " + series.getCollectnum() + " 集");
            ((TextView) findViewById(R.id.play_all_number)).setText("(共 " + audioList.size() + " 个)");
            // The favourite state is read only now, when series is set and the toggle can act.
            showCollectState();
            adapter.notifyDataSetChanged();
            findViewById(R.id.series_loading).setVisibility(View.GONE);
            findViewById(R.id.series_content).setVisibility(View.VISIBLE);
        }
    }

    class PieceAdapter extends RecyclerView.Adapter<PieceAdapter.PieceHolder> {

        @Override
        public int getItemCount() {
            return audioList.size();
        }

        @Override
        public PieceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PieceHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frag_find_unitstory_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PieceHolder holder, int position) {
            AudioBean bean = audioList.get(position);
            holder.coverView.setImageURI(bean.picUrl);
            holder.titleView.setText(bean.musicName);
            holder.albumView.setText(bean.cateName);
            holder.durationView.setText(bean.durationString);
            // Counts above 10000 show in units of 万 with integer division: 25000 becomes "2万",
            // while exactly 10000 stays "10000".
            holder.countView.setText(bean.playCount > 10000 ? bean.playCount / 10000 + "万" : "" + bean.playCount);
            // The coin badge shows only for pieces that cost coins, and only when
            // canShowAdOnHuawei allows it.
            if (AppPreferences2.getInstance(SingleSeriesActivity.this).canShowAdOnHuawei() && bean.coin > 0) {
                holder.coinView.setVisibility(View.VISIBLE);
                holder.coinView.setText("" + bean.coin);
            } else {
                holder.coinView.setVisibility(View.GONE);
            }
            // The current track's row shows list_loading while playing and loading1 otherwise; the
            // other rows hide the marker.
            if (PlayerService.getCurrentAudioId() == bean.trackId) {
                holder.playingView.setVisibility(View.VISIBLE);
                holder.playingView.setImageResource(PlayerService.isPlaying() ? R.drawable.list_loading : R.drawable.loading1);
            } else {
                holder.playingView.setVisibility(View.GONE);
            }
        }

        class PieceHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView coverView;
            TextView titleView;
            TextView albumView;
            TextView durationView;
            TextView countView;
            TextView coinView;
            ImageView playingView;

            PieceHolder(View itemView) {
                super(itemView);
                coverView = itemView.findViewById(R.id.playlist_art);
                titleView = itemView.findViewById(R.id.playlist_name);
                albumView = itemView.findViewById(R.id.album_name);
                durationView = itemView.findViewById(R.id.playlist_one_duraion);
                countView = itemView.findViewById(R.id.playlist_listen_count);
                coinView = itemView.findViewById(R.id.coin);
                playingView = itemView.findViewById(R.id.my_playing);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition can be NO_POSITION (-1) during layout changes, so
                        // such clicks are ignored.
                        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                            playOne(audioList.get(getAdapterPosition()));
                        }
                    }
                });
                // The row's menu opens MoreFragment for that piece, behind the same position
                // check.
                itemView.findViewById(R.id.popup_menu_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                            MoreFragment.newInstance(audioList.get(getAdapterPosition()), 0)
                                    .show(getSupportFragmentManager(), "morefragment");
                        }
                    }
                });
            }
        }
    }
}
