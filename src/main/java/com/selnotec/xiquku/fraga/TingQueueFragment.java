/*
 * Shows the player's queue as a dialog pinned to the bottom of the screen. A background task
 * builds playList from PlayerService's track map in queue id order, then the UI thread swaps the
 * loading view for the list and sizes the window to at most five rows. Row taps, deletions, the
 * sort toggle, the repeat-mode button and the clear-all button all act on PlayerService and, for
 * removals, on the PlaybackListDao database, so the shown list and the service queue must change
 * together. A receiver registered in onCreate and unregistered in onDestroy, together with onInit,
 * redraws the rows when the current track or the play state changes.
 */
package com.selnotec.xiquku.fraga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.PlaybackListDao;
import com.selnotec.xiquku.handler.AppHandler;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.serv.MediaService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.ui.ActivityListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 播放队列的dialogfragment
 */
public class TingQueueFragment extends BaseDialogFragment implements ActivityListener {

    // 所有的音频
    private HashMap<Long, AudioBean> audioMap = null;

    /**
     * Rows in queue order, filled on the background thread; the adapter holds this same list
     * object, so deletions through the adapter also shrink it, and updateDialogSize reads its
     * size.
     */
    private ArrayList<AudioBean> playList = null;


    private View loadingView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private QueueAdapter adapter;

    // 播放模式
    private LinearLayout playModeLayout;
    private ImageView playModeIcon;
    private TextView playListNumber;
    private TextView orderView;
    /**
     * 0 means the label offers a reverse, 1 means the list is currently reversed; each tap on
     * orderView flips it.
     */
    private int sortOrder = 0;

    private TextView clearAllView;
    private LinearLayout cancelLayout;

    private Handler handler;

    // 分割线
    private SplitLineDecoration splitDecoration;

    private View rootView;
    private FrameLayout frameLayout;

    // 数据库
    private PlaybackListDao database;

    /**
     * Row count cached for updatePlayModeText, because the play-mode click handler has no direct
     * access to the list.
     */
    private int queueSize;

    /**
     * Redraws every row when the track or play state changes, so the highlighted row and its
     * play-state icon follow the service.
     */
    private BroadcastReceiver queueReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.selnotec.xiquku.change_music") || action.equals("com.selnotec.xiquku.playstatechanged")) {
                if (adapter != null) {
                    // A full refresh is used because the receiver does not know which rows lost or
                    // gained the highlight.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
        // Both singletons are taken here, before any view exists, because the click handlers built
        // in onCreateView use them.
        database = PlaybackListDao.getInstance(activity);
        handler = AppHandler.getInstance(activity);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.selnotec.xiquku.change_music");
        filter.addAction("com.selnotec.xiquku.playstatechanged");
        // From API 33 the three-argument form with RECEIVER_NOT_EXPORTED is used, so broadcasts
        // from other apps do not reach this receiver; older versions have only the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(queueReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(queueReceiver, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // 显示在最下方
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);

        // The returned view is this wrapper frame; it shows the loading view first and gets
        // rootView only after the queue has loaded.
        View viewGroup = inflater.inflate(R.layout.load_framelayout, container, false);
        frameLayout = viewGroup.findViewById(R.id.loadframe);

        // 初始化View
        rootView = LayoutInflater.from(activity).inflate(R.layout.frag_queue, frameLayout, false);

        playModeLayout = rootView.findViewById(R.id.playing_mode_layout);
        playModeLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The mode is cycled in the service first, so updatePlayModeText reads the new
                // value; the broadcast then tells other screens, and setPackage keeps it inside
                // this app.
                PlayerService.cycleRepeatMode();
                updatePlayModeText(queueSize);
                Intent intent = new Intent("com.selnotec.xiquku.playmodechanged");
                intent.setPackage(activity.getPackageName());
                activity.sendBroadcast(intent);
            }
        });

        playListNumber = rootView.findViewById(R.id.play_list_number);
        playModeIcon = rootView.findViewById(R.id.playing_mode);

        orderView = rootView.findViewById(R.id.order);
        orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: from the start state sortOrder 0, a tap shows "倒序⬇" and sets 1; the
                // next tap shows "顺序⬆" and sets 0.
                if (sortOrder == 0) {
                    orderView.setText("倒序⬇");
                    sortOrder = 1;
                } else {
                    orderView.setText("顺序⬆");
                    sortOrder = 0;
                }
                // The local list and the service queue are reversed together, so a row's position
                // keeps matching the queue index used by playAt. If the adapter is not built yet,
                // only the label and sortOrder change.
                if (adapter != null) {
                    Collections.reverse(playList);
                    adapter.setItems(playList);
                    PlayerService.reverseQueue();
                }

            }
        });

        clearAllView = rootView.findViewById(R.id.playlist_clear_all);
        clearAllView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确定要清空播放列表吗?")
                        .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirmed clear empties the service queue, stops playback,
                                // sends the stop action to MediaService and wipes the stored
                                // tracks, then closes this dialog.
                                PlayerService.clearAll();
                                PlayerService.stopPlayback();
                                Intent intent = new Intent(activity, MediaService.class);
                                intent.setAction("com.selnotec.xiquku.stop");
                                // From API 26 the service is started with startForegroundService;
                                // older versions use startService.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    activity.startForegroundService(intent);
                                } else {
                                    activity.startService(intent);
                                }
                                database.clearTracks();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                dismiss();
                            }
                        }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                // The buttons are styled only after show(), because AlertDialog.getButton returns
                // the buttons only once the dialog has been shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));

            }
        });

        cancelLayout = rootView.findViewById(R.id.cancel_layout);
        cancelLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        recyclerView = rootView.findViewById(R.id.play_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Rows have a fixed height of 66dp, which updateDialogSize also relies on.
        recyclerView.setHasFixedSize(true);

        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, frameLayout, false);
        frameLayout.addView(loadingView);
        // 初始化播放队列
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // This runs off the UI thread; if the map is null or empty, playList is not
                // rebuilt and the dialog shows no rows.
                audioMap = PlayerService.getTrackMap();
                if (audioMap != null && audioMap.size() > 0) {
                    long[] playListAll = PlayerService.getQueue();
                    int length = playListAll.length;
                    playList = new ArrayList<>();
                    for (int i = 0; i < length; i++) {
                        // Rows follow the id order from PlayerService.getQueue; an id missing from the map
                        // adds a null entry, which the scroll loop below skips.
                        playList.add(audioMap.get(playListAll[i]));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // isAdded stops the adapter being attached when the fragment has been detached
                // while the task ran.
                if (playList != null && playList.size() > 0 && isAdded()) {
                    adapter = new QueueAdapter(playList);
                    recyclerView.setAdapter(adapter);
                    splitDecoration = new SplitLineDecoration(activity, LinearLayoutManager.VERTICAL, false);
                    recyclerView.addItemDecoration(splitDecoration);
                    queueSize = playList.size();
                    updatePlayModeText(queueSize);
                    // The loop does not stop at the first match, so if the current id appears more
                    // than once, the last matching row is the one scrolled to.
                    for (int i = 0; i < playList.size(); i++) {
                        // 初始化打开时将播放列表滚动到正在播放的歌曲
                        AudioBean audioBean = playList.get(i);
                        if (audioBean != null && PlayerService.getCurrentAudioId() == audioBean.trackId) {
                            recyclerView.scrollToPosition(i);
                        }
                    }
                }
                // The loading view is replaced by the real content in every case, even when no
                // rows were loaded.
                frameLayout.removeAllViews();
                frameLayout.addView(rootView);
                updateDialogSize();
            }
        }.execute();

        return viewGroup;
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate, so the receiver lives exactly as long as the
        // fragment.
        activity.unregisterReceiver(queueReceiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 刷新播放队列
    @Override
    public void onInit() {
        // Called through ActivityListener; it only redraws rows and does not reload the queue from
        // the service.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 刷新整个View的大小
    private void updateDialogSize() {
        // The height counts at most five rows, and the list scrolls past that. Example: if
        // dipToPx(66) were 198 and dipToPx(96) were 288, eight tracks would give 5 rows, 5 × 199 =
        // 995, and a height of 995 + 288 + 3 = 1286 px. An empty or null list leaves only the
        // controls height.
        int rowCount = playList != null ? (playList.size() > 5 ? 5 : playList.size()) : 0;
        // Each row adds one extra pixel, which allows for the split line drawn between rows.
        int listHeight = (int) (rowCount * (DisplayUtil.dipToPx(66) + 1));
        int controlsHeight = (int) DisplayUtil.dipToPx(96);
        // The dialog or its window may be gone when this runs after a delete or late in loading,
        // so the resize is skipped in that case.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    listHeight + controlsHeight + 3);
        }
    }

    /**
     * 播放队列的切换
     */

    class QueueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The same list object as playList; setItems and the delete handler change what the rows
         * show.
         */
        private ArrayList<AudioBean> items;

        /**
         * A single view type is used, so onCreateViewHolder always builds an ItemHolder.
         */
        private int viewType = 1;

        private Bitmap timeBitmap;
        private ImageSpan timeSpan;
        private SpannableString timeText;

        private Bitmap countBitmap;
        private ImageSpan countSpan;
        private SpannableString countText;

        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        /**
         * The three icon bitmaps are decoded once here and reused for every row. Each ImageSpan
         * covers all 4 characters of the "icon" placeholder, so the picture is drawn in place of
         * the text.
         */
        public QueueAdapter(ArrayList<AudioBean> items) {
            this.items = items;
            timeBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_show_time);
            timeSpan = new ImageSpan(activity, timeBitmap, ImageSpan.ALIGN_CENTER);
            timeText = new SpannableString("icon");
            timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            countBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_show_count);
            countSpan = new ImageSpan(activity, countBitmap, ImageSpan.ALIGN_CENTER);
            countText = new SpannableString("icon");
            countText.setSpan(countSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            coinBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(activity, coinBitmap, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the backing list and redraws all rows; the sort toggle calls it with the list
         * it has just reversed in place.
         */
        public void setItems(ArrayList<AudioBean> items) {
            this.items = items;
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
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemHolder) {
                AudioBean audioBean = items.get(position);
                ItemHolder itemHolder = (ItemHolder) holder;
                itemHolder.musicNameText.setText(items.get(position).musicName);
                // setText puts in the icon span first, and append then adds the value after a
                // space, so each row shows the icon followed by its number.
                itemHolder.durationText.setText(timeText);

                String durationTime = items.get(position).durationString;
                itemHolder.durationText.append(" " + durationTime);
                itemHolder.listenCountText.setText(countText);

                int count = items.get(position).playCount;
                // Counts above 10000 are shown in units of 万 with integer division: 25000 becomes
                // " 2万" and 19999 becomes " 1万", while exactly 10000 still shows " 10000".
                if (count > 10000) {
                    int countInt = count / 10000;
                    itemHolder.listenCountText.append(" " + countInt + "万");
                } else {
                    itemHolder.listenCountText.append(" " + items.get(position).playCount);
                }
                // The coin cost is shown only when the preference check allows it and the track
                // costs coins; otherwise the view is hidden, so a recycled row does not keep an
                // old value.
                if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
                    itemHolder.coinCountText.setVisibility(View.VISIBLE);
                    itemHolder.coinCountText.setText(coinText);
                    itemHolder.coinCountText.append(" " + audioBean.coin);
                } else {
                    itemHolder.coinCountText.setVisibility(View.GONE);
                }
                itemHolder.albumNameText.setText(items.get(position).cateName);
                // The current track's row hides its number, shows the play-state icon and turns
                // the title red; every other row resets these, because holders are recycled.
                if (PlayerService.getCurrentAudioId() == audioBean.trackId) {
                    itemHolder.trackNumberText.setVisibility(View.GONE);
                    itemHolder.playStateIcon.setVisibility(View.VISIBLE);

                    if (PlayerService.isPlaying()) {
                        itemHolder.playStateIcon.setImageResource(R.drawable.list_loading);
                    } else {
                        itemHolder.playStateIcon.setImageResource(R.drawable.loading1);
                    }
                    itemHolder.musicNameText.setTextColor(ContextCompat.getColor(activity, R.color.text_color_red));

                } else {
                    itemHolder.playStateIcon.setVisibility(View.GONE);
                    itemHolder.trackNumberText.setVisibility(View.VISIBLE);
                    // The number is 1-based: position 0 shows "1".
                    itemHolder.trackNumberText.setText(position + 1 + "");
                    itemHolder.musicNameText.setTextColor(ContextCompat.getColor(activity, R.color.text_color));
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_playqueue_item, parent, false));
        }

        class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TintImageView playStateIcon;
            TextView trackNumberText;
            ImageView deleteIcon;
            TextView musicNameText;
            TextView durationText;
            TextView listenCountText;
            TextView coinCountText;

            TextView albumNameText;

            ImageView menuIcon;

            public ItemHolder(View itemView) {
                super(itemView);
                playStateIcon = itemView.findViewById(R.id.play_state);
                trackNumberText = itemView.findViewById(R.id.trackNumber);
                deleteIcon = itemView.findViewById(R.id.play_list_delete);
                menuIcon = itemView.findViewById(R.id.popup_menu);
                musicNameText = itemView.findViewById(R.id.play_list_musicname);
                durationText = itemView.findViewById(R.id.playlist_one_duraion_red);
                listenCountText = itemView.findViewById(R.id.playlist_listen_count_red);
                coinCountText = itemView.findViewById(R.id.coin);
                albumNameText = itemView.findViewById(R.id.albumname);

                itemView.setOnClickListener(this);

                deleteIcon.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // Deleting the last remaining row does the same as the confirmed
                        // clear-all: it clears the service and the database, stops playback and
                        // closes the dialog.
                        if (items.size() == 1) {
                            PlayerService.clearAll();
                            PlayerService.stopPlayback();
                            Intent intent = new Intent(activity, MediaService.class);
                            intent.setAction("com.selnotec.xiquku.stop");
                            if (Build.VERSION.SDK_INT >= 26) {
                                activity.startForegroundService(intent);
                            } else {
                                activity.startService(intent);
                            }
                            database.clearTracks();
                            notifyDataSetChanged();
                            dismiss();
                            return;
                        }
                        // The position is read at click time, and -1 means the holder is no longer
                        // bound, so the click is ignored.
                        int position = getAdapterPosition();
                        if (position > -1) {
                            // The id is read before the row is removed, because it is needed
                            // afterwards to remove the track from the service and the database and
                            // to check whether it was playing.
                            long trackId = items.get(position).trackId;
                            items.remove(position);
                            notifyItemRemoved(position);
                            // Rows after the removed one shift up and their shown numbers change,
                            // so they are redrawn; when the last row was removed, none follow it.
                            if (position != items.size()) {
                                notifyItemRangeChanged(position, items.size() - position);
                            }
                            PlayerService.removeTrack(trackId);
                            database.removeTrack(trackId);
                            notifyDataSetChanged();
                            // The cached size is updated here so the play-mode label and later
                            // play-mode clicks show the new count.
                            queueSize = items.size();
                            updatePlayModeText(queueSize);
                            // 删除的是正在播放的曲目
                            if (PlayerService.isPlaying() && PlayerService.getCurrentAudioId() == trackId) {
                                // The skip runs after removeTrack, so the service has already
                                // dropped the deleted track when it moves on; nothing happens if
                                // the track was only paused.
                                PlayerService.skipToNext();
                            }
                            // Resizing after a delete lets the dialog shrink once fewer than five
                            // rows remain.
                            updateDialogSize();
                        }
                    }
                });

                menuIcon.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        int position = getAdapterPosition();
                        if (position > -1) {
                            // 打开菜单
                            AudioBean audioBean = items.get(position);
                            // Opens the track's menu sheet on the hosting activity's fragment
                            // manager, which requires the activity to be an AppCompatActivity.
                            MoreFragment moreFragment = MoreFragment.newInstance(audioBean, 1);
                            moreFragment.show(((AppCompatActivity) activity).getSupportFragmentManager(), "morefragment");
                        }
                    }
                });

            }

            @Override
            public void onClick(View v) {
                // The play request runs 70 ms later on the shared app handler, and the position is
                // read again at that point, so a row that was unbound in the meantime gives -1 and
                // is skipped.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int position = getAdapterPosition();
                        if (position >= 0) {
                            AudioBean clickedAudio = items.get(position);
                            // When promptIfCoinsShort returns true for the track's coin cost, the
                            // track is not played.
                            if (RewardAdManager.getInstance(activity).promptIfCoinsShort(clickedAudio.coin)) {
                                return;
                            }
                            // The adapter position is passed straight to PlayerService.playAt, which
                            // plays that index of the service queue, so the row order must match the
                            // queue order; the sort toggle keeps this true by reversing the list and
                            // then calling PlayerService.reverseQueue, which reverses the queue.
                            PlayerService.playAt(position);
                        }
                    }
                }, 70);
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onClear() {
    }

    // 根据不同的mode初始化画面
    private void updatePlayModeText(int size) {
        // Repeat mode 0 shows the sequential label, 2 the list-loop label and 1 the single-track
        // label, each with the row count in brackets, for example "列表循环（12）" for mode 2 with 12
        // rows; any other value leaves the icon and text as they were.
        switch (PlayerService.getRepeatMode()) {
            case 0:
                playModeIcon.setImageResource(R.drawable.play_queen_shuffle_blue_new);
                playListNumber.setText("顺序播放（" + size + "）");
                break;
            case 2:
                playModeIcon.setImageResource(R.drawable.play_queen_loop_blue_new);
                playListNumber.setText("列表循环（" + size + "）");
                break;
            case 1:
                playModeIcon.setImageResource(R.drawable.play_queen_one_blue_new);
                playListNumber.setText("单曲循环（" + size + "）");
                break;
        }

    }
}
