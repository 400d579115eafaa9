/*
 * Shows the user's locally stored favorites of type 1 as a list that can be played one item at a
 * time or all at once, deleted row by row, cleared, or reversed. Either onCreateView or
 * setUserVisibleHint builds the page once through initViews, which wires the header buttons and
 * then calls loadData. loadData shows a loading view and runs LoadCollectTask: its background step
 * turns each FavoriteRecord into an AudioBean, and its main-thread step copies these into
 * audioList, sets a new MyAdapter and swaps contentView into loadFrame. The fragment and the
 * adapter share the audioList object until clear-all gives the adapter a fresh list, so row
 * deletes, the count label and playAll all see the same items. Playback goes through a coin check
 * and then PlayerService.playTracks, using a map keyed by trackId and an ordered queue, and
 * finally opens TingActivity.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.bean.FavoriteRecord;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.handler.AppHandler;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.TingActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MyCollectUnitStoryFragment extends BaseFragment {
    private FrameLayout loadFrame;
    private Handler handler;
    private LoadCollectTask loadTask;
    private View contentView, loadingView;
    private TextView playAllNumberView;
    /**
     * Used only in doInBackground to turn each record's scDate into text. SimpleDateFormat
     * instances are not thread-safe, so sharing this one with other threads would need care.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private MyAdapter adapter;
    private NoRecordRecyclerView recyclerView;
    private int selectedIndex;
    private RelativeLayout emptyView;
    /**
     * The adapter is built around this same object, so its row removals change it too.
     * onPostExecute refills it in place rather than replacing it.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();
    private TextView clearAllButton, orderButton;
    private LinearLayout playAllLayout;
    /**
     * A value of 0 pairs with the "顺序" label and 1 with "倒序". Each tap flips it and reverses
     * audioList in place, so two taps restore the loaded order.
     */
    private int sortOrder = 0;

    @Override
    public void onInit() {
        // Rebinding every row makes onBindViewHolder read PlayerService again, so the playing
        // indicator and its drawable follow the current track.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Ignored until initViews has built the page.
        if (contentView != null) {
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page created while hidden is built the first time it is shown.
        if (isVisibleToUser && loadFrame != null && contentView == null) {
            initViews();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        handler = AppHandler.getInstance(activity);
        // The root is only a container. loadFrame later holds either the loading view or
        // contentView.
        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) rootView.findViewById(R.id.loadframe);
        // Views are built here only if the fragment is visible when created. Otherwise loadFrame
        // stays empty until setUserVisibleHint shows it.
        if (getUserVisibleHint()) {
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        // Inflated with attachToRoot false, so contentView is not yet in loadFrame. onPostExecute
        // adds it after the load, which means the loading view is what shows first.
        contentView = LayoutInflater.from(activity).inflate(R.layout.frag_mycollect, loadFrame, false);
        //加载排序
        orderButton = (TextView) contentView.findViewById(R.id.order);
        orderButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (sortOrder == 0) {
                    orderButton.setText("倒序\u2B07");
                    sortOrder = 1;
                }
                else {
                    orderButton.setText("顺序\u2B06");
                    sortOrder = 0;
                }
                // The reversal needs an existing adapter, which exists only after a load.
                // setAudioList then rebinds the rows, and it also points the adapter back at
                // audioList if clear-all had given it a separate list.
                if (adapter != null) {
                    Collections.reverse(audioList);
                    adapter.setAudioList(audioList);
                }
            }
        });

        playAllNumberView = (TextView) contentView.findViewById(R.id.play_all_number);
        //加载全部播放
        playAllLayout = (LinearLayout) contentView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A getNetworkType result of -1 counts as offline. Here it blocks playback instead
                // of only warning.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                playAll();
            }
        });

        //加载全部清除
        clearAllButton = (TextView) contentView.findViewById(R.id.clear_all);
        clearAllButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Clearing asks for confirmation first. Only the positive button touches storage.
                AlertDialog mDialog = new AlertDialog.Builder(activity)
                        .setTitle("确定要清空吗?")
                        .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Removes all favorites for the same type code and user id that
                                // getFavorites reads. It then empties audioList and hands the
                                // adapter a new empty list, so the two stop sharing one list until
                                // the next sort tap or load.
                                FavoritesDao.getInstance(activity).removeAllFor(1, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                                audioList.clear();
                                if (adapter != null) {
                                    adapter.setAudioList(new ArrayList<AudioBean>());
                                }
                                playAllNumberView.setText("(共 0 个)");
                                dialogInterface.dismiss();
                            }
                        }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialogInterface.dismiss();
                            }
                        }).show();        
                // AlertDialog returns its buttons only after show(), which is why the styling
                // follows the show call.
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18f);
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));//手动设置按钮
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18f);
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));//手动设置按钮
            }
        });

        recyclerView = (NoRecordRecyclerView) contentView.findViewById(R.id.my_recyclerview);
        //设置RecyclerView样式
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change its own size, so item updates need
        // no relayout of the list view itself.
        recyclerView.setHasFixedSize(true);
        //添加分割线
        SplitLineDecoration decoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(decoration);

        //加载空图
        emptyView = (RelativeLayout) contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // Runs last, so every listener and the empty view are wired before the first result
        // arrives.
        loadData();
    }

    private void loadData() {
        // The favorites are on the phone, so they load without a network too; the toast only
        // warns.
        if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        // A reload drops the load in flight, so an older read cannot land after it.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Each call adds a fresh loading view on top of whatever loadFrame holds. onPostExecute
        // clears them all with removeAllViews.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadTask = new LoadCollectTask();
        loadTask.execute();
    }

    /**
     * One instance is created and executed per loadData call. It reads the favorites in
     * doInBackground and applies them to the shared fields in onPostExecute.
     */
    class LoadCollectTask extends BackgroundTask<Void, Void, Boolean> {
        // Filled off the main thread, then swapped into audioList on it in onPostExecute.
        private ArrayList<AudioBean> items = new ArrayList<AudioBean>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Builds one bean per record, in the order getFavorites returns them. Any
                // exception ends the loop and returns false, and the partly filled items are then
                // not used.
                List<FavoriteRecord> favList = FavoritesDao.getInstance(activity).getFavorites(1, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                for (FavoriteRecord f : favList) {
                    AudioBean s = new AudioBean ();
                    s.trackId = f.groupId;
                    s.musicName = f.title;
                    s.selected = false;
                    s.albumId = f.albumId;
                    s.albumName = f.albumName;
                    // The shareUrl field holds the favorite's save time as yyyy-MM-dd HH:mm:ss
                    // text, which onBindViewHolder shows in timeView.
                    s.shareUrl = dateFormat.format(f.scDate);
                    s.picUrl = f.imgUrl;
                    s.dataPath = f.audioUrl;
                    s.durationString = f.duration;
                    s.playCount = f.playCount;
                    s.cateName = f.cateName;
                    s.coin = f.coin;
                    items.add(s);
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
            // On failure audioList keeps its previous contents, so the count and the list show the
            // last successful load.
            if (result) {
                audioList.clear();
                audioList.addAll(items);
            }
            playAllNumberView.setText("(共 " + audioList.size() + " 个)");
            // A fragment that is no longer attached skips creating the adapter. The count text
            // above and the view swap below run either way.
            if (isAdded()) {
                adapter = new MyAdapter(activity, audioList);
                recyclerView.setAdapter(adapter);
            }
            // Clearing drops every loading view. Re-adding contentView works whether or not it was
            // a child before, because removeAllViews detached it first.
            loadFrame.removeAllViews();
            loadFrame.addView(contentView);
        }        
    }

    //显示数据
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Public so that playAll reads the list the adapter shows, in its current order.
         */
        public ArrayList<AudioBean> audioList;
        private Activity activity;
        private ImageSpan timeSpan;
        private SpannableString timeText;
        private ImageSpan coinSpan;
        private SpannableString coinText;
        private Bitmap timeIcon;
        private Bitmap coinIcon;

        public MyAdapter(Activity activity, ArrayList<AudioBean> audioList) {
            super();
            this.audioList = audioList;
            this.activity = activity;
            // Both icons are decoded and wrapped once per adapter, and every row reuses the same
            // two SpannableStrings.
            timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_show_time);
            timeSpan = new ImageSpan(this.activity, timeIcon, ImageSpan.ALIGN_CENTER);                        
            timeText = new SpannableString("icon");
            // The span covers all 4 characters of "icon", so the text renders as the bitmap alone,
            // centred. Binding then appends a space and the value, e.g. the icon followed by " 5"
            // for a coin cost of 5.
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(this.activity, coinIcon, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setAudioList(ArrayList<AudioBean> audioList) {
            this.audioList = audioList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            //判断列表是否为空
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            //转换为ItemViewHolder
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // The album line reads cateName, a space, "专辑：" and albumName when albumName is
            // non-empty, otherwise cateName alone.
            AudioBean audio = audioList.get(position);
            viewHolder.titleView.setText(audio.musicName);
            if (DisplayUtil.isNotEmpty(audio.albumName)) {
                viewHolder.albumView.setText(audio.cateName + " " + "专辑：" + audio.albumName);
            }
            else {
                viewHolder.albumView.setText(audio.cateName);
            }
            // setText replaces what a recycled row showed before, so the append that follows
            // cannot stack onto old text.
            viewHolder.durationView.setText(timeText);
            viewHolder.durationView.append(" " + audio.durationString);
            // The coin label shows only when the preference check passes and coin is above 0.
            // Otherwise it is GONE and takes no space.
            if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audio.coin > 0) {
                viewHolder.coinView.setVisibility(View.VISIBLE);
                viewHolder.coinView.setText(coinText);
                viewHolder.coinView.append(" " + audio.coin);
            } else {
                viewHolder.coinView.setVisibility(View.GONE);
            }
            viewHolder.timeView.setText(DisplayUtil.trimToEmpty(audio.shareUrl));

            if (!DisplayUtil.isEmpty(audio.picUrl)) {
                viewHolder.playStateView.setImageURI(Uri.parse(audio.picUrl));
            }
            // The playing indicator marks the row whose trackId matches the player's current
            // track. Its drawable shows whether the player is playing.
            if (PlayerService.getCurrentAudioId() == audio.trackId) {
                viewHolder.playingView.setVisibility(View.VISIBLE);
                if (PlayerService.isPlaying()) {
                    viewHolder.playingView.setImageResource(R.drawable.list_loading);
                } else {
                    viewHolder.playingView.setImageResource(R.drawable.loading1);
                }
            } else {
                viewHolder.playingView.setVisibility(View.GONE);
            }                        
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_detail_item, parent, false));
        }                

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            protected TextView albumView;
            protected TextView durationView;
            protected TextView coinView;
            protected TextView timeView;
            ImageView deleteButton;
            SimpleDraweeView playStateView;
            TintImageView playingView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (ImageView) itemView.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 when the holder is not bound to a
                        // position, e.g. while a layout is pending after another removal, so such
                        // clicks do nothing.
                        int position = getAdapterPosition();
                        if (position > -1) {
                            long trackId = audioList.get(position).trackId;
                            int albumId = audioList.get(position).albumId;
                            // trackId is narrowed to int for the DAO call. The type code 1 and the
                            // user id match the load, and albumId comes from the same row.
                            FavoritesDao.getInstance(activity)
                                    .removeFavorite(1, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), (int) trackId, albumId, 0);
                            // While the adapter and the fragment share the list, this also removes
                            // the row from the fragment's audioList. With 5 rows and position 1
                            // removed, the size becomes 4 and rows 1 to 3 are rebound. Removing
                            // the last row (position 4) leaves position equal to size, so the
                            // range call is skipped.
                            audioList.remove(position);
                            MyAdapter.this.notifyItemRemoved(position);
                            if (position != audioList.size()) {
                                MyAdapter.this.notifyItemRangeChanged(position, audioList.size() - position);
                            }

                            MyAdapter.this.notifyDataSetChanged();

                            playAllNumberView.setText("(共 " + audioList.size() + " 个)");
                        }
                    }
                });
                playStateView = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                playingView = (TintImageView) itemView.findViewById(R.id.my_playing);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the adapter's own list, so the position matches the row the user tapped.
                playItem(audioList, getAdapterPosition());
            }
        }
    }

    //点击item进行播放
    private void playItem(List<AudioBean> list, int position) {
        if (position > -1) {
            AudioBean s = list.get(position);
            // New playback starts only when the player's current id is negative, or is positive
            // and differs from this row. Example: current id 12 and row 12 just opens the player
            // screen, while row 30 goes through the coin check and plays. A current id of 0 also
            // skips playback.
            if (PlayerService.getCurrentAudioId() < 0 || (PlayerService.getCurrentAudioId() > 0 && s.trackId != PlayerService.getCurrentAudioId())) {
                // A true result stops here, before anything plays and before the player screen
                // opens.
                if (RewardAdManager.getInstance(activity).promptIfCoinsShort(s.coin)) {
                    return;
                }
                // A one-track queue: the map keyed by trackId supplies the bean, and the array
                // gives the play order.
                HashMap<Long, AudioBean> currentPlaylist = new HashMap<Long, AudioBean>();
                long[] queue = new long[1];
                queue[0] = s.trackId;
                currentPlaylist.put(s.trackId, s);
                PlayerService.playTracks(currentPlaylist, queue);
            }
            Intent intent = new Intent(activity, TingActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
        }
    }

    /**
     * Queues every row of the adapter's list in its displayed order, checks the combined coin cost
     * once, then starts playback and opens the player screen.
     */
    private void playAll() {
        if (adapter != null && adapter.audioList != null) {
            HashMap<Long, AudioBean> currentPlaylist = new HashMap<Long, AudioBean>();
            long[] queue = new long[adapter != null ? adapter.audioList.size() : 0];//音频数量
            AudioBean firstAudio = null;
            int totalCoin = 0;
            for (int i = 0; i < queue.length; i++) {
                AudioBean audio = adapter.audioList.get(i);
                queue[i] = audio.trackId;
                // Coin costs add up across all rows, e.g. 2, 0 and 3 give a total of 5, which is
                // checked once before anything plays.
                totalCoin += audio.coin;
                // The map is keyed by trackId, so two rows with one trackId share a single entry
                // while the queue lists that id twice.
                currentPlaylist.put(audio.trackId, audio);
                if (i == 0) {
                    firstAudio = audio;
                }
            }
            // firstAudio is set only when the list has at least one row, so an empty list plays
            // nothing and opens nothing.
            if (firstAudio != null) {
                if (RewardAdManager.getInstance(activity).promptIfCoinsShort(totalCoin)) {
                    return;
                }
                PlayerService.playTracks(currentPlaylist, queue);
                Intent intent = new Intent(activity, TingActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        }
    }
}
