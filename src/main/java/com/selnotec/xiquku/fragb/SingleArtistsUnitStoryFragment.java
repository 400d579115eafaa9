/*
 * Shows one artist's tracks in a list, fetched from the network by a background task into the
 * shared audioList that the inner adapter then displays. The list views are built lazily by
 * initViews, either in onCreateView or on the first visible-hint change, and initViews starts the
 * load. While loading, loadFrame holds a spinner; when the task finishes, the spinner is swapped
 * for the inflated list view. Tapping a row queues that one track, "play all" queues every row in
 * its current display order, and both routes check coins before opening TingActivity. The sort
 * label reverses audioList in place, and the adapter sees the change because it holds that same
 * list.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.fraga.MoreFragment;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.ui.TingActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SingleArtistsUnitStoryFragment extends BaseFragment {
    private NoRecordRecyclerView recyclerView;
    private MyAdapter adapter;
    private AudioBean currentAudio;
    /**
     * Filled by LoadSongsTask and handed by reference to MyAdapter, so the task's clear and add
     * calls and the in-place reverse all act on the list the adapter is showing.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private RelativeLayout emptyLayout;
    private View loadingView;
    private LoadSongsTask loadTask;
    private FrameLayout loadFrame;
    private View artistsView;
    private TextView orderText;
    /**
     * 0 means the label currently reads ascending and 1 means descending; each tap flips the value
     * and reverses the list.
     */
    private int sortOrder=0;

    private LinearLayout playAllLayout;


    private TextView playAllNumber;

    /**
     * Set to the size of the response's content array; the on-screen count comes from
     * audioList.size() instead.
     */
    private int songCount;
    private int artistId;

    @Override
    public void onInit() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    private void initViews() {
        // Inflated with loadFrame as the layout parent but not attached, so layout params resolve;
        // onPostExecute adds it once loading ends.
        artistsView=LayoutInflater.from(activity).inflate(R.layout.frag_singleartists, loadFrame,false);
        orderText=artistsView.findViewById(R.id.order);
        orderText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Only the label and flag change here; the data is reversed below. Before the
                // adapter exists, the label still toggles but the list is not touched, so the
                // label and the loaded order can disagree.
                if (sortOrder==0){
                    orderText.setText("倒序⬇");
                    sortOrder=1;
                }else {
                    orderText.setText("顺序⬆");
                    sortOrder=0;
                }
                if (adapter!=null){
                    // Reversing in place, e.g. tracks A,B,C become C,B,A, also changes the order
                    // that playAllSongs queues, because it reads adapter.items, which is this same
                    // list.
                    Collections.reverse(audioList);
                    adapter.updateItems(audioList);
                }
            }
        });
        playAllNumber=artistsView.findViewById(R.id.play_all_number);
        playAllLayout=artistsView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A network type of -1 is what every network check in this class treats as
                // offline.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    playAllSongs();

                }

            }
        });
        recyclerView =artistsView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setHasHeader(false);
        RecyclerView.ItemDecoration itemDecoration = new SplitLineDecoration(activity,
                1, true);
        recyclerView.addItemDecoration(itemDecoration);
        emptyLayout =artistsView.findViewById(R.id.empty);
        // The empty layout is given to the recycler view, which can then handle the case where the
        // load produced no tracks.
        recyclerView.setEmptyView(emptyLayout);

        // Loading starts only after every view used by onPostExecute (playAllNumber, recyclerView)
        // has been looked up above.
        loadData();
    }
    /**
     * The id is stored under "artistid", the key onCreateView reads back; a fragment created
     * without it keeps artistId at 0.
     */
    public static SingleArtistsUnitStoryFragment newInstance(int artistid) {
        SingleArtistsUnitStoryFragment fragment = new SingleArtistsUnitStoryFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistid);
        fragment.setArguments(args);
        return fragment;
    }
    private void playAllSongs() {
        // Does nothing until the adapter exists, that is, until a load has finished while the
        // fragment was added.
        if (adapter != null && adapter.items != null) {
            HashMap<Long, AudioBean> infoMap = new HashMap<Long, AudioBean>();
            AudioBean firstInfo = null;
            long[] ids;
            // The total coin cost is summed across every row, so a list of costs 0, 2 and 3 is
            // checked as 5 in one prompt.
            int coin = 0, trackNumber = adapter != null ? adapter.items.size() : 0;
            ids = new long[trackNumber];
            AudioBean info = null;
            // ids keeps the displayed order, and infoMap looks up each bean by track id; if two
            // rows share a track id, the map keeps the later bean while ids keeps both entries.
            for (int i = 0; i < trackNumber; i++) {
                info = adapter.items.get(i);
                ids[i] = info.trackId;
                coin += info.coin;
                infoMap.put(ids[i], info);
                if (i == 0) {
                    firstInfo = info;
                }
            }
            if (firstInfo != null) {
                // A true return means the user was prompted for lacking coins, so nothing is
                // queued and the player is not opened.
                if (RewardAdManager.getInstance(activity).promptIfCoinsShort(coin)) {
                    return;
                }
                // The queue is handed over before TingActivity starts, so the player screen opens
                // with these tracks already set.
                PlayerService.playTracks(infoMap, ids);
                Intent intent = new Intent(activity, TingActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        }
    }

    private void loadData() {
        // With no network, only a toast is shown and loadFrame stays empty, because the list view
        // is added only by onPostExecute.
        if (DisplayUtil.getNetworkType(activity) != -1) {
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame,false);

            // The spinner sits alone in loadFrame until onPostExecute calls removeAllViews.
            loadFrame.addView(loadingView);
            loadTask = new LoadSongsTask();
            loadTask.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame=rootView.findViewById(R.id.loadframe);
        Bundle bundle=getArguments();
        if (bundle!=null){
            // Read before initViews can run, because the load task builds its URL from artistId.
            artistId=bundle.getInt("artistid");

        }
        // The list views are built and loading starts if the fragment is visible at creation;
        // otherwise the setUserVisibleHint override below builds them when it is first shown.
        artistsView=null;
        if (getUserVisibleHint()){
            initViews();
        }
        return rootView;
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A null loadFrame means onCreateView has not run yet, and a non-null artistsView means
        // the views were already built, so a later hint change neither builds them twice nor loads
        // twice.
        if (isVisibleToUser && loadFrame!=null && artistsView==null){
            initViews();
        }
    }

    /**
     * Binds AudioBean rows using one row layout, and handles row taps (play) and the menu button
     * (MoreFragment).
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        public ArrayList<AudioBean> items;
        private Bitmap timeIcon;
        private Bitmap countIcon;
        private Bitmap coinIcon;
        private ImageSpan timeSpan;
        private ImageSpan countSpan;
        private ImageSpan coinSpan;
        private SpannableString timeText;
        private SpannableString countText;
        private SpannableString coinText;
        private int viewType = 1;
        public MyAdapter(Activity activity, ArrayList<AudioBean> items) {
            this.items = items;
            this.activity = activity;
            // The three icons are decoded once per adapter. Each one is wrapped in an ImageSpan
            // that covers the whole 4-character placeholder text, so setText with that text draws
            // only the icon, and append then adds the value after it.
            timeIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, ImageSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            countIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_show_count);
            countSpan = new ImageSpan(this.activity, countIcon, ImageSpan.ALIGN_CENTER);
            countText = new SpannableString("icon");
            countText.setSpan(countSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            coinIcon = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(this.activity, coinIcon, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the backing list and redraws every row; the sort toggle passes the same list it
         * just reversed.
         */
        public void updateItems(ArrayList<AudioBean>items){
            this.items=items;
            notifyDataSetChanged();
        }
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
        @Override
        public int getItemViewType(int position) {
            return viewType;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            if (holder instanceof ItemViewHolder) {
                // Writes the fragment-level currentAudio field, which afterwards holds the most
                // recently bound row, not the playing track.
                currentAudio = items.get(pos);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.titleText.setText(currentAudio.musicName);
                // With an album name the line becomes "category 专辑：album"; without one, only the
                // category name is shown.
                if (DisplayUtil.isNotEmpty(currentAudio.albumName)) {
                    itemViewHolder.albumText.setText(currentAudio.cateName + " 专辑："
                            + currentAudio.albumName);
                } else {
                    itemViewHolder.albumText.setText(currentAudio.cateName);
                }
                itemViewHolder.durationText.setText(timeText);
                itemViewHolder.durationText.append(" " + currentAudio.durationString);
                itemViewHolder.listenCountText.setText(countText);
                // Counts above 10000 are shown in units of 万 using integer division, so 25340
                // shows "2万"; exactly 10000 is not greater than 10000 and shows as "10000".
                if (currentAudio.playCount > 10000) {
                    int countNumber = currentAudio.playCount / 10000;
                    itemViewHolder.listenCountText.append(" " + countNumber + "万");
                } else {
                    itemViewHolder.listenCountText.append(" " + currentAudio.playCount);
                }
                itemViewHolder.coverImage.setImageURI(Uri.parse(currentAudio.picUrl));
                // The coin cost shows only when the AppPreferences2 check passes and the track
                // costs at least one coin; otherwise the view is hidden so a recycled row cannot
                // keep an old value.
                if (AppPreferences2.getInstance(activity).canShowAdOnHuawei()&&currentAudio.coin > 0) {
                    itemViewHolder.coinCountText.setVisibility(View.VISIBLE);
                    itemViewHolder.coinCountText.setText(coinText);
                    itemViewHolder.coinCountText.append(" " + currentAudio.coin);
                } else {
                    itemViewHolder.coinCountText.setVisibility(View.GONE);
                }
                // Marks the row whose track id matches the player's current id, with list_loading
                // while playing and loading1 when not playing; other rows hide the icon, which
                // resets recycled views.
                if (PlayerService.getCurrentAudioId() == currentAudio.trackId) {
                    itemViewHolder.playingIcon.setVisibility(View.VISIBLE);
                    if(PlayerService.isPlaying()) {
                        itemViewHolder.playingIcon.setImageResource(R.drawable.list_loading);
                    }else{
                        itemViewHolder.playingIcon.setImageResource(R.drawable.loading1);
                    }
                } else {
                    itemViewHolder.playingIcon.setVisibility(View.GONE);
                }
            }
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Attached to parent with attachToRoot false, which RecyclerView requires because it
            // adds the view itself.
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_find_unitstory_item, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {
            SimpleDraweeView coverImage;
            protected TextView titleText;
            protected TextView albumText;
            protected TextView listenCountText;
            protected TextView durationText;
            protected TextView coinCountText;
            LinearLayout popupMenuLayout;
            TintImageView playingIcon;
            public ItemViewHolder(View itemView) {
                super(itemView);
                titleText = itemView.findViewById(R.id.playlist_name);
                albumText = itemView.findViewById(R.id.album_name);
                coverImage = itemView.findViewById(R.id.playlist_art);
                durationText = itemView.findViewById(R.id.playlist_one_duraion);
                listenCountText = itemView.findViewById(R.id.playlist_listen_count);
                playingIcon = itemView.findViewById(R.id.my_playing);
                coinCountText = itemView.findViewById(R.id.coin);
                popupMenuLayout = itemView.findViewById(R.id.popup_menu_layout);
                // Opens MoreFragment for the tapped row's bean, passing 0, in the hosting
                // activity's support fragment manager; the cast assumes that activity is an
                // AppCompatActivity.
                popupMenuLayout.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        int pos = getAdapterPosition();
                        // getAdapterPosition returns -1 while the row is not bound to a position,
                        // for example during a data change, so such taps are ignored.
                        if (pos > -1) {
                            MoreFragment.newInstance(items.get(pos),0).show(((AppCompatActivity)activity).getSupportFragmentManager(),"morefragment");
                        }
                    }
                });
                itemView.setOnClickListener(this);
            }

            /**
             * When the tapped track is already the current one, no coin check or new queue happens
             * and only the player screen opens. Otherwise a one-track queue replaces the current
             * one, after the same coin prompt used by play-all.
             */
            private void playItem(List<AudioBean> list, int position) {
                if (position > -1) {
                    AudioBean info = list.get(position);
                    // Start a new queue unless this track is already the current one
                    if (PlayerService.getCurrentAudioId() < 0 || (PlayerService.getCurrentAudioId() > 0 && info.trackId != PlayerService.getCurrentAudioId())) {
                        if (RewardAdManager.getInstance(activity).promptIfCoinsShort(info.coin)) {
                            return;
                        }
                        HashMap<Long, AudioBean> infoMap = new HashMap<Long, AudioBean>();
                        long[] ids = new long[]{
                                info.trackId
                        };
                        infoMap.put(info.trackId, info);
                        PlayerService.playTracks(infoMap, ids);
                    }
                    // Reached both after queuing and when the track was already current, so
                    // tapping the playing row simply returns to the player.
                    Intent intent = new Intent(activity, TingActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                }
            }

            @Override
            public void onClick(View v) {
                // The network check runs before any position or coin logic, so an offline tap only
                // shows the toast.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (getAdapterPosition() > -1) {
                    playItem(items, getAdapterPosition());
                }
            }

        }
    }
    /**
     * Downloads the artist's track list and maps each entry from MediaInfo into an AudioBean in
     * audioList; onPostExecute then installs the adapter and shows the list view.
     */
    class LoadSongsTask extends BackgroundTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Clearing first means a repeat load replaces the old rows instead of adding to
                // them.
                audioList.clear();
                String urlString = ApiUrls.buildArtistStoryUrl(artistId+"");
                JsonObject json = NetworkClient.fetchJson(urlString);
                // The tracks must be in a top-level "content" array; if it is missing or is not an
                // array, an exception is thrown and the task returns false.
                JsonArray jsonArray = json.get("content").getAsJsonArray();
                songCount = jsonArray.size();
                for (int i = 0; i < songCount; i++) {
                    MediaInfo oneInfo = CoreApplication.getGson().fromJson(
                            jsonArray.get(i), MediaInfo.class);
                    AudioBean audioItem = new AudioBean();
                    // song_id must be numeric, because Long.parseLong throws on anything else,
                    // which ends the whole load. The album id goes through parseIntSafe instead.
                    audioItem.trackId = Long.parseLong(oneInfo.getSong_id());
                    audioItem.musicName = oneInfo.getTitle();
                    audioItem.selected = false;
                    audioItem.albumId = DisplayUtil.parseIntSafe(oneInfo
                            .getAlbum_id());
                    audioItem.albumName = oneInfo.getAlbum_title();
                    audioItem.picUrl = oneInfo.getPic();
                    audioItem.dataPath = oneInfo.getPath();
                    audioItem.durationString = oneInfo.getDuration();
                    audioItem.playCount = oneInfo.getPlaycount();
                    audioItem.cateName = oneInfo.getCatename();
                    audioItem.coin = oneInfo.getCoin();
                    audioList.add(audioItem);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The result flag is not checked, so the count and the list view are shown after both
            // success and failure.
            playAllNumber.setText("(共 "+audioList.size()+" 个)");
            // The adapter is only created while the fragment is still added, so a fragment removed
            // during loading leaves the adapter null, and playAllSongs and the sort toggle then
            // skip their data work.
            if (isAdded()){
                adapter = new MyAdapter(activity, audioList);
                recyclerView.setAdapter(adapter);
            }
            // Removes the loading spinner and puts the list view in its place, whatever the
            // outcome of the load.
            loadFrame.removeAllViews();
            loadFrame.addView(artistsView);
        }
    }
}
