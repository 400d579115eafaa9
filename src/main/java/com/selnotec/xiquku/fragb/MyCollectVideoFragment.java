/*
 * Lists the current user's saved videos (favorites of kind 4) from the on-device favorites store
 * and lets the user delete one, clear all, or tap a row to play it. The views are built lazily:
 * onCreateView inflates only the frame that holds loadFrame, and initViews runs the first time the
 * page is both visible and has that frame. initViews calls loadData, which puts a loading view in
 * loadFrame and starts LoadCollectTask. The task maps records to AudioBean off the main thread.
 * Its onPostExecute copies them into audioList, builds a MyAdapter over that same list, and swaps
 * the loading view for contentView. Deletes and taps then work on the adapter's list and update
 * the count label.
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
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.KanActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyCollectVideoFragment extends BaseFragment {
    private Handler handler;
    private View contentView;
    /**
     * Used in doInBackground to turn each record's save time into the text that the row later
     * shows as its operation time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Shared with the adapter as the same list object. It is cleared and refilled on the main
     * thread when a load is done.
     */
    private ArrayList<AudioBean> audioList = new ArrayList();
    /**
     * Placeholder that loadData adds to loadFrame; it goes when onPostExecute clears the frame.
     */
    private View loadingView;
    /**
     * The most recent load started by loadData, kept so that a new load can cancel it.
     */
    private LoadCollectTask loadTask;

    private FrameLayout loadFrame;
    private RelativeLayout emptyView;
    private NoRecordRecyclerView recyclerView;
    private MyAdapter adapter;
    private TextView playAllText;
    private TextView orderText;
    private TextView playAllNumber;
    private ImageView playAllIcon;
    private TextView clearAll;
    private int pendingCount;

    /**
     * Called once, from setUserVisibleHint or onCreateView, when contentView is still null.
     * contentView is inflated against loadFrame but not attached; onPostExecute attaches it.
     */
    private void initViews() {
        // Passing loadFrame with attachToRoot false gives the view FrameLayout layout params
        // without adding it yet.
        contentView = LayoutInflater.from(activity).inflate(R.layout.frag_mycollect, loadFrame, false);

        orderText = (TextView) this.contentView.findViewById(R.id.order);
        orderText.setVisibility(View.GONE);
        playAllIcon = (ImageView) this.contentView.findViewById(R.id.play_all);
        playAllIcon.setImageResource(R.mipmap.ic_vod);
        playAllNumber = (TextView) this.contentView.findViewById(R.id.play_all_number);
        playAllText = (TextView) this.contentView.findViewById(R.id.play_all_text);
        playAllText.setText("看戏视频");
        clearAll = (TextView) this.contentView.findViewById(R.id.clear_all);
        clearAll.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Clearing is refused when getNetworkType reports -1, which this code treats as no
                // connection, even though the delete itself goes to the local store.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                final AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setTitle("确定要清空吗?")
                        .setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Removes every kind-4 favorite for the current user, then empties
                                // the list on screen without reloading. The user id string is
                                // turned into an int by StringUtils.toInt.
                                FavoritesDao.getInstance(activity).removeAllFor(4,
                                        StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                                if (adapter != null) {
                                    // Gives the adapter a fresh empty list instead of clearing
                                    // audioList. From here until the next load builds a new
                                    // adapter, audioList and the adapter no longer share a list.
                                    adapter.setData(new ArrayList<AudioBean>());
                                }
                                playAllNumber.setText("(共 0 个)");
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // AlertDialog creates its buttons only once the dialog is shown, so getButton must
                // come after show().
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));

                dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
                dlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });
        recyclerView = (NoRecordRecyclerView) this.contentView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // setHasFixedSize tells RecyclerView that item changes do not resize the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        SplitLineDecoration commonSplitDecoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(commonSplitDecoration);

        emptyView = (RelativeLayout) this.contentView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        // First load, made right after the list and its empty view are wired.
        loadData();
    }

    /**
     * The favorites are on the phone, so they load without a network too; the toast only warns. A
     * reload drops the load in flight, so an older read cannot land after it.
     */
    private void loadData() {
        if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // Every call adds one more loading view. A second call before the first load finishes
        // stacks two, and onPostExecute's removeAllViews clears both.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadTask = new LoadCollectTask();
        loadTask.execute();

    }

    //加载db数据
    class LoadCollectTask extends BackgroundTask<Void, Void, Boolean> {
        // Filled off the main thread, then swapped into audioList on it in onPostExecute.
        private ArrayList<AudioBean> items = new ArrayList<AudioBean>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Kind 4 plus the current user's id selects this page's records.
                List<FavoriteRecord> records = FavoritesDao.getInstance(activity).
                        getFavorites(4, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                for (FavoriteRecord record : records) {
                    AudioBean audio = new AudioBean();
                    // The record's groupId becomes trackId, which later keys deletes, the playing
                    // mark and the KanActivity extra.
                    audio.trackId = record.groupId;
                    audio.musicName = record.title;
                    audio.albumId = record.albumId;
                    // shareUrl carries the formatted save time, and onBindViewHolder shows it in
                    // opTimeText.
                    audio.shareUrl = dateFormat.format(record.scDate);
                    audio.picUrl = record.imgUrl;
                    audio.playCount = record.playCount;
                    audio.cateName = record.cateName;
                    audio.coin = record.coin;
                    items.add(audio);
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
            // Runs even when the fragment is detached. Only the adapter swap depends on isAdded(),
            // because the adapter constructor calls getResources().
            // Swapped in only when the query succeeded, so a failing query leaves the previous
            // rows in place.
            if (result) {
                audioList.clear();
                audioList.addAll(items);
            }
            // The count comes from audioList, so after a failed load it still shows the previous
            // total.
            playAllNumber.setText("(共 " + audioList.size() + " 个)");
            if (isAdded()) {
                // A new adapter is built on every finished load, and it wraps audioList itself.
                // Row deletes therefore shrink audioList directly.
                adapter = new MyAdapter(activity, audioList);

                recyclerView.setAdapter(adapter);
            }
            // Removing everything first clears the loading views and any contentView attached by
            // an earlier load. Adding a view that still has a parent would throw.
            loadFrame.removeAllViews();
            loadFrame.addView(contentView);
        }
    }

    /**
     * Binds AudioBean rows and handles row taps and per-row deletes. Its data list is the one the
     * fragment passed in or the one set by setData.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ImageSpan span;
        private Bitmap coinIcon;
        private Activity activity;
        public ArrayList<AudioBean> data;
        private SpannableString coinSpannable;

        public MyAdapter(Activity activity, ArrayList<AudioBean> datas) {
            this.data = datas;
            this.activity = activity;
            // The coin bitmap is decoded once per adapter. The span covers all four characters of
            // "icon" (0 to 4), so that placeholder text is drawn as the coin image.
            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
            span = new ImageSpan(this.activity, coinIcon, DynamicDrawableSpan.ALIGN_CENTER);
            coinSpannable = new SpannableString("icon");
            coinSpannable.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Replaces the list reference and redraws every row; the previous list is left untouched.
         */
        public void setData(ArrayList<AudioBean> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return data == null ? 0 : data.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioBean item = data.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.songTitle.setText(item.musicName);
            itemHolder.albumName.setText(item.cateName);
            // The coin label shows only when the preference allows it and the price is above zero.
            // For coin 5, setText puts the icon in and append adds " 5", giving the icon followed
            // by " 5".
            if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && item.coin > 0) {
                itemHolder.coinText.setVisibility(View.VISIBLE);
                itemHolder.coinText.setText(coinSpannable);
                itemHolder.coinText.append(" " + item.coin);
            } else {
                // Recycled holders must be hidden explicitly, or an earlier row's coin label would
                // stay visible.
                itemHolder.coinText.setVisibility(View.GONE);
            }

            itemHolder.opTimeText.setText(DisplayUtil.trimToEmpty(item.shareUrl));


            // An empty picUrl leaves the image view as it is rather than setting a blank image.
            if (!DisplayUtil.isEmpty(item.picUrl)) {
                itemHolder.playStateIcon.setImageURI(Uri.parse(item.picUrl));
            }

            // trackId is a long but is compared as an int cast with playingId. The match marks the
            // row whose video was last opened from a tap.
            if (DisplayUtil.playingId == (int) item.trackId) {
                itemHolder.playingIcon.setVisibility(View.VISIBLE);
                itemHolder.playingIcon.setImageResource(R.drawable.loading1);
            } else {
                itemHolder.playingIcon.setVisibility(View.GONE);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.frag_my_detail_item, parent, false));
        }


        /**
         * Holds one row's views. Its click listeners resolve the row at click time through
         * getAdapterPosition rather than capturing a position at bind time.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView songTitle;
            protected TextView albumName;
            protected TextView durationText;
            protected TextView coinText;
            ImageView deleteButton;
            protected TextView opTimeText;
            SimpleDraweeView playStateIcon;
            TintImageView playingIcon;

            public ItemViewHolder(View view) {
                super(view);
                songTitle = (TextView) view.findViewById(R.id.song_title);
                albumName = (TextView) itemView.findViewById(R.id.album_name);
                deleteButton = (ImageView) view.findViewById(R.id.my_delete);
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 while the holder has no current adapter
                        // position, such as during a pending removal. The check skips clicks in
                        // that state.
                        int position = getAdapterPosition();
                        if (position > -1) {
                            long trackId = data.get(position).trackId;
                            int albumId = data.get(position).albumId;
                            // albumId is copied from the stored record, so the key matches the row.
                            FavoritesDao.getInstance(activity).removeFavorite(4,
                                    StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), (int) trackId, albumId, 0);
                            // Example: with 5 rows, deleting position 2 leaves 4. Since 2 is not
                            // 4, rows 2 and 3 are rebound, and the label reads "(共 4 个)". The full
                            // notifyDataSetChanged after the precise notices then redraws every
                            // row anyway.
                            data.remove(position);
                            notifyItemRemoved(position);
                            if (position != data.size()) {
                                notifyItemRangeChanged(position, data.size() - position);
                            }

                            notifyDataSetChanged();
                            playAllNumber.setText("(共 " + data.size() + " 个)");
                        }

                    }
                });
                playStateIcon = (SimpleDraweeView) view.findViewById(R.id.play_state);

                durationText = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                // The duration field in the shared row layout is not used on this page.
                durationText.setVisibility(View.GONE);

                playingIcon = (TintImageView) view.findViewById(R.id.my_playing);
                coinText = (TextView) view.findViewById(R.id.coin);
                opTimeText = (TextView) itemView.findViewById(R.id.oprtime);
                // A tap anywhere on the row plays it; the delete button has its own listener
                // above.
                view.setOnClickListener(this);
            }


            @Override
            public void onClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                int position = getAdapterPosition();
                if (position > -1) {
                    AudioBean audio = data.get(position);
                    // When promptIfCoinsShort returns true, the tap ends here and no video opens.
                    if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audio.coin)) {
                        return;
                    }
                    // playingId is set before the broadcast and the redraw, so the next bind shows
                    // the playing icon on this row.
                    DisplayUtil.playingId = (int) audio.trackId;
                    Intent intent = new Intent("com.selnotec.xiquku.videoidchanged");
                    // setPackage limits the broadcast to receivers in this app's own package.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);

                    Intent playKanActivityIntent = new Intent(activity, KanActivity.class);
                    // The id goes out as a decimal string under the "danquId" extra.
                    playKanActivityIntent.putExtra("danquId", "" + audio.trackId);
                    activity.startActivity(playKanActivityIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    // Redraws the rows so the playing icon moves to the tapped row.
                    notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    public void onInit() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRefresh() {
        if (contentView != null) {
            loadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The handler is fetched here, but nothing in the code shown uses it.
        handler = AppHandler.getInstance(activity);
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        // A pager may make the page visible before its view exists; it is built here then.
        if (getUserVisibleHint()) {
            initViews();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && contentView == null && loadFrame != null) {
            initViews();
        }
    }
}
