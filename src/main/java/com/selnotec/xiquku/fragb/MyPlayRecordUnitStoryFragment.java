/*
 * Shows the signed-in user's play history as a list. The history is read from PlayHistoryDao in a
 * background task and shown inside a frame that first holds a loading view. The page is built
 * lazily: initViews runs when the fragment is visible at creation or first becomes visible, and it
 * starts loadRecords, whose LoadRecordsTask maps each stored DownloadTask into an AudioBean, fills
 * the shared records list and installs a new MyAdapter. Row taps, the play-all bar, the row delete
 * button and the clear control each check the network first and stop with a toast when offline;
 * playback opens TingActivity with a slide transition.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.selnotec.xiquku.bean.DownloadTask;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.fraga.BaseFragment;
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
import java.util.HashMap;
import java.util.List;

public class MyPlayRecordUnitStoryFragment extends BaseFragment {

    private RelativeLayout emptyLayout;
    private MyAdapter adapter;
    private NoRecordRecyclerView recyclerView;
    /**
     * Formats the stored play time of each row; it is used only inside doInBackground.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The one list that loads fill and that each new MyAdapter is built on, so deleting a row
     * through that adapter also shrinks this list. Clearing hands the adapter a fresh list
     * instead, so this one keeps its old rows until the next load.
     */
    private ArrayList<AudioBean> records = new ArrayList<>();
    private TextView playAllNumber;
    private LinearLayout playAllLayout;
    /**
     * The load in flight, if any; loadRecords cancels it before starting another.
     */
    private LoadRecordsTask loadTask;
    /**
     * Latest loading view put into loadFrame; onPostExecute empties the whole frame rather than
     * removing just this view.
     */
    private View loadingView;
    /**
     * The page content. It is null until initViews runs, which is how onRefresh and
     * setUserVisibleHint tell whether the page is built.
     */
    private View rootView;
    /**
     * Host frame from onCreateView; it holds loading views during a load and rootView once a load
     * finishes.
     */
    private FrameLayout loadFrame;
    private TextView clearAllView;
    /**
     * 播放历史记录
     */
    private void playRecord(List<AudioBean> records, int position) {

        // The row position comes from getAdapterPosition, which is -1 for a row not bound to the
        // adapter, so such a tap does nothing.
        if (position > -1) {
            AudioBean audioBean = records.get(position);

            // A new playlist is sent only when no track is current (negative id) or a different
            // positive id is current; otherwise the player screen opens on what is already loaded.
            if (PlayerService.getCurrentAudioId() < 0
                    || PlayerService.getCurrentAudioId() > 0 && audioBean.trackId != PlayerService.getCurrentAudioId()) {
                // When promptIfCoinsShort returns true for this track's coin cost, nothing is
                // queued and the player screen is not opened.
                if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audioBean.coin)) {
                    return;
                }
                // The player takes a map from track id to bean plus an ordered id array, here
                // holding the single tapped track.
                HashMap<Long, AudioBean> playlist = new HashMap<Long, AudioBean>();
                long[] trackArray = new long[1];
                trackArray[0] = audioBean.trackId;
                playlist.put(trackArray[0], audioBean);
                PlayerService.playTracks(playlist, trackArray);

            }

            // Reached both after queueing and when the tapped track is already current, so tapping
            // the playing row just reopens the player.
            Intent intent = new Intent(activity, TingActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
        }
    }

    private void playAll() {
        if (adapter == null || adapter.records == null) {
            return;
        }
        HashMap<Long, AudioBean> playlist = new HashMap<Long, AudioBean>();
        // Records are empty after a clear, so the array length is 0, first stays null and
        // nothing is played or opened.
        long[] trackArray = new long[adapter != null ? adapter.records.size() : 0];
        AudioBean first = null;
        int sumCoin = 0;
        // trackArray keeps list order for the player while the map looks each bean up by id. For
        // rows costing 0, 2 and 5 coins, sumCoin ends at 7, the ids go in row order and first is
        // row 0.
        for (int i = 0; i < trackArray.length; i++) {
            AudioBean audio = adapter.records.get(i);
            trackArray[i] = audio.trackId;
            sumCoin += audio.coin;
            playlist.put(trackArray[i], audio);
            if (i == 0) {
                first = audio;
            }
        }
        // The coin check covers the whole list at once: if promptIfCoinsShort returns true for the
        // sum, no track is queued.
        if (first != null) {
            if (RewardAdManager.getInstance(activity).promptIfCoinsShort(sumCoin)) {
                return;
            }
            PlayerService.playTracks(playlist, trackArray);
            Intent intent = new Intent(activity, TingActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
        }
    }

    @Override
    public void onInit() {
        // Rebinding makes onBindViewHolder reread PlayerService, so the playing marker follows the
        // player's current track and its playing or paused state.
        if (adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        // Ignored until initViews has built the page.
        if (rootView != null) {
            loadRecords();
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.load_framelayout, container,false);
        loadFrame=(FrameLayout)view.findViewById(R.id.loadframe);
        // Views are built here only when the fragment is visible at creation time. Otherwise
        // rootView, playAllNumber and recyclerView stay null until setUserVisibleHint shows it.
        if (this.getUserVisibleHint()) {
            initViews();
        }

        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page created while hidden is built the first time it is shown.
        if (isVisibleToUser && loadFrame != null && rootView == null) {
            initViews();
        }
    }

    /**
     * The history comes from the local DAO, so it loads offline too; offline a toast also warns.
     * A reload drops the load in flight, so an older read cannot land after it.
     */
    private void loadRecords() {
        if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Each load lays a fresh loading view over whatever the frame shows; onPostExecute later
        // swaps the frame back to rootView.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadTask = new LoadRecordsTask();
        loadTask.execute();
    }



    private void initViews() {

        // Inflated against loadFrame for its layout params but not attached; rootView enters the
        // frame only when a load finishes.
        rootView = LayoutInflater.from(activity).inflate(R.layout.frag_myplayrecord, loadFrame, false);
        playAllNumber = (TextView) rootView.findViewById(R.id.play_all_number);
        playAllLayout = (LinearLayout) rootView.findViewById(R.id.play_all_layout);
        playAllLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                playAll();
            }
        });

        clearAllView = (TextView) rootView.findViewById(R.id.clear_all);
        clearAllView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setTitle("确定要清空吗?")
                    .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                                public void onClick(DialogInterface dialog, int which) {

                                // Deletes every history entry of the user read from preferences.
                                // It uses the same first argument 1 that getHistory and
                                // clearByType use, and the user id string goes through
                                // StringUtils.toInt.
                                PlayHistoryDao.getInstance(activity).deleteByUser(1,
                                    StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));

                                if (adapter != null) {
                                    // The adapter gets a new empty list rather than having the
                                    // shared one cleared.
                                    adapter.setRecords(new ArrayList<AudioBean>());
                                }
                                playAllNumber.setText("(共 0 个)");
                                dialog.dismiss();

                            }
                        }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                // Styled only after show(), because AlertDialog creates its buttons when it is
                // shown.
                Button sure = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                sure.setTextSize(18);
                sure.setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));

                Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancel.setTextSize(18);
                cancel.setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));

            }
        });

        recyclerView = ((NoRecordRecyclerView) rootView.findViewById(R.id.my_recyclerview));
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(itemDecoration);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty);
        // emptyLayout is registered on the list as its empty view.
        recyclerView.setEmptyView(emptyLayout);
        // The first load starts as soon as the views exist.
        loadRecords();
    }

    /**
     * Reads the user's history from PlayHistoryDao and turns it into AudioBeans; the Boolean
     * result tells onPostExecute whether to replace the list.
     */
    class LoadRecordsTask extends BackgroundTask<Void, Void, Boolean> {
        // Filled off the UI thread, then swapped into records on it in onPostExecute.
        private ArrayList<AudioBean> items = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                List<DownloadTask> listDownloadTask = PlayHistoryDao.getInstance(activity).getHistory(1,
                    StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                // Each DownloadTask column is reused for an AudioBean field: fileName becomes the
                // title, localPath the album name, mimeType the cover address, remark the duration
                // text, etag the category and status the coin cost.
                for (DownloadTask downloadTask : listDownloadTask) {
                    AudioBean audioBean = new AudioBean();
                    audioBean.trackId=downloadTask.taskId;
                    audioBean.musicName=downloadTask.fileName;
                    audioBean.selected=false;

                    audioBean.albumId=downloadTask.flags;
                    audioBean.albumName=downloadTask.localPath;
                    // totalBytes holds the play time in epoch milliseconds. It is stored in
                    // shareUrl as "yyyy-MM-dd HH:mm:ss", which the row later passes to
                    // DisplayUtil.trimToEmpty.
                    audioBean.shareUrl=dateFormat.format(downloadTask.totalBytes);
                    audioBean.picUrl=downloadTask.mimeType;
                    audioBean.dataPath=downloadTask.url;
                    audioBean.durationString=downloadTask.remark;
                    audioBean.playCount=downloadTask.retryCount;
                    audioBean.cateName=downloadTask.etag;
                    audioBean.coin = downloadTask.status;
                    items.add(audioBean);
                }

            } catch (Exception e) {
                // Any exception ends the read with false; beans already added to items are then
                // ignored, because onPostExecute copies items only on true.
                e.printStackTrace();
                return false;

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // records is the same list the current adapter holds; it changes only here, on the UI
            // thread, and keeps its rows when the read failed.
            if (result) {
                records.clear();
                records.addAll(items);
            }
            // The count is set even after a failed read, from the rows that were kept.
            playAllNumber.setText("(共 " + records.size() + " 个)");
            // isAdded guards the adapter swap. A new MyAdapter is built on every load, so its icon
            // bitmaps are decoded again each time.
            if (isAdded()) {
                adapter = new MyAdapter(activity, records);
                recyclerView.setAdapter(adapter);
            }
            // removeAllViews drops every loading view added so far, including those from loads
            // started earlier, before the page is shown.
            loadFrame.removeAllViews();
            loadFrame.addView(rootView);
        }
    }

    /**
     * Binds AudioBeans to rows of frag_my_detail_item. The records list is public, so the fragment
     * and the holders read and change it directly.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ArrayList<AudioBean> records;
        private Activity activity;
        private Bitmap timeBitmap;
        private Bitmap coinBitmap;
        private SpannableString timeText;
        private ImageSpan timeSpan;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        public MyAdapter(Activity activity, ArrayList<AudioBean> list) {
            this.records = list;
            this.activity = activity;
            // Both icons are decoded once per adapter. Each ImageSpan covers all four characters
            // of the placeholder text, so that text is drawn as the image, and each span string is
            // shared by every row.
            timeBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_show_time);
            timeSpan = new ImageSpan(this.activity, timeBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            coinBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(this.activity, coinBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the list reference and rebinds everything; clear-all calls it with an empty
         * list.
         */
        public void setRecords(ArrayList<AudioBean> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows.
            return records == null ? 0 : records.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioBean audioBean = records.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(audioBean.musicName);
            if (DisplayUtil.isNotEmpty(audioBean.albumName)) {
                // For example, a category X with album Y shows "X 专辑：Y"; with no album name only
                // the category shows.
                itemHolder.albumView.setText(audioBean.cateName + " 专辑：" + audioBean.albumName);
            } else {
                itemHolder.albumView.setText(audioBean.cateName);
            }
            // setText resets the row to the shared icon span before the value is appended, so a
            // recycled row never gathers old durations or coin counts.
            itemHolder.durationView.setText(timeText);
            itemHolder.durationView.append(" " + audioBean.durationString);
            // The coin cost is shown only when canShowAdOnHuawei allows it, as in the other lists,
            // and only for tracks that cost something.
            if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
                itemHolder.coinView.setVisibility(View.VISIBLE);
                itemHolder.coinView.setText(coinText);
                itemHolder.coinView.append(" " + audioBean.coin);
            } else {
                itemHolder.coinView.setVisibility(View.GONE);
            }

            // shareUrl carries the formatted play time here, not a link.
            itemHolder.operationTimeView.setText(DisplayUtil.trimToEmpty(audioBean.shareUrl));
            // When picUrl is empty the cover view keeps whatever image it already had.
            if (!DisplayUtil.isEmpty(audioBean.picUrl)) {
                itemHolder.playStateView.setImageURI(Uri.parse(audioBean.picUrl));
            }
            // Marks the row of the track now in the player. Playing and paused show different icons.
            if (PlayerService.getCurrentAudioId() == audioBean.trackId) {
                itemHolder.playingIcon.setVisibility(View.VISIBLE);
                if (PlayerService.isPlaying()) {
                    itemHolder.playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    itemHolder.playingIcon.setImageResource(R.drawable.loading1);
                }
            } else {
                itemHolder.playingIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_detail_item, parent, false));
        }



        /**
         * Holds one row's views and wires its click targets. Clicks find the row through
         * getAdapterPosition at click time, not through the position it was bound at.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            protected TextView albumView;
            protected TextView operationTimeView;
            protected TextView durationView;
            protected TextView coinView;
            ImageView deleteButton;
            SimpleDraweeView playStateView;
            TintImageView playingIcon;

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
                        // getAdapterPosition returns -1 while the row is unbound, so a stale click
                        // is ignored.
                        int position = getAdapterPosition();
                        if (position > -1) {
                            long trackId = records.get(position).trackId;
                            int albumId = records.get(position).albumId;

                            // The DAO entry is removed by type 1, the user id and the track id
                            // cast to int.
                            PlayHistoryDao.getInstance(activity).clearByType( 1,
                                StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                                (int)trackId);

                            // With 5 rows, deleting position 2 leaves 4; since 2 differs from 4,
                            // rows 2 and 3 are rebound through notifyItemRangeChanged(2, 2).
                            // Deleting position 4 leaves 4 rows, so the range step is skipped.
                            records.remove(position);
                            notifyItemRemoved(position);
                            if (position != records.size()) {
                                notifyItemRangeChanged(position, records.size() - position);
                            }
                            // A full rebind follows the targeted notifications and refreshes every
                            // row.
                            notifyDataSetChanged();

                            // playAllNumber is the fragment's header view, so the header count
                            // follows each deletion.
                            playAllNumber.setText("(共 " + records.size() + " 个)");
                        }
                    }
                });

                playStateView = (SimpleDraweeView) itemView.findViewById(R.id.play_state);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                coinView = (TextView) itemView.findViewById(R.id.coin);

                operationTimeView = (TextView) itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Plays from the adapter's own list, which after a clear is the new empty one.
                playRecord(records, getAdapterPosition());
            }
        }
    }
}
