/*
 * Shows the current user's followed artists from the local favorites store and lets the user open
 * an artist's page, unfollow one, or clear them all. onCreateView supplies an empty frame, and
 * initView builds the list view once the page is visible, either from onCreateView or from
 * setUserVisibleHint, then starts loadData. loadData lays a loading view over the frame and runs
 * LoadArtistsTask, whose onPostExecute fills artistList, binds a fresh MyAdapter to it and puts
 * the list view back in the frame. artistList, the adapter and countText are shared by the load,
 * the per-row unfollow and the clear-all dialog.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.ui.SingleArtistActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The view fields below stay null until initView runs, so anything that touches them waits until
 * collectView exists.
 */
public class MyCollectArtistsFragment extends BaseFragment {
    private TextView titleText;
    private NoRecordRecyclerView recyclerView;
    private MyAdapter adapter;
    private FrameLayout contentFrame;
    private View loadingView;
    private Handler handler;
    private ImageView iconView;

    private View collectView;
    private TextView countText;
    private TextView clearAllButton;
    private TextView orderView;
    private RelativeLayout emptyView;

    /**
     * Backing rows for the list; MyAdapter is given this same instance, so a row removed inside
     * the adapter is gone from here too, until updateList hands the adapter a different list.
     */
    private ArrayList<AudioBean> artistList = new ArrayList<>();
    /**
     * Formats the stored follow time, read as epoch milliseconds, into the text of each row's time
     * column, in the device time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Uses contentFrame from onCreateView here and the views from initView when the task finishes;
     * it is reached only from initView, or from onRefresh once collectView exists.
     */
    private void loadData() {
        // The follows are on the phone, so they load without a network too; the toast only warns.
        if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        // A reload drops the load in flight, so an older read cannot land after it.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The overlay sits on top of whatever the frame holds, and onPostExecute's removeAllViews
        // takes it away again.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, contentFrame, false);
        contentFrame.addView(loadingView);
        loadTask = new LoadArtistsTask();
        loadTask.execute();
    }

    /**
     * Does nothing until initView has built the list view, since a finished load writes into those
     * views.
     */
    @Override
    public void onRefresh() {
        if(collectView!=null) {
            loadData();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.handler = AppHandler.getInstance(activity);
        View v = inflater.inflate(R.layout.load_framelayout, container, false);
        contentFrame = v.findViewById(R.id.loadframe);
        // A pager may make the page visible before its view exists; it is built here then.
        if (getUserVisibleHint()) {
            initView();
        }
        return v;
    }

    /**
     * Maps each stored follow record to an AudioBean row; any exception makes it report false
     * instead of failing the task.
     */
    class LoadArtistsTask extends BackgroundTask<Void, Void, Boolean> {
        // Filled off the main thread, then swapped into artistList on it in onPostExecute.
        private ArrayList<AudioBean> items = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                //从数据库加载关注的大师列表
                List<FavoriteRecord> list = FavoritesDao.getInstance(activity).getFavorites(3, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                AudioBean bean = null;
                for (FavoriteRecord record : list) {
                    bean = new AudioBean();
                    bean.selected = false;
                    // albumId holds the artist id here; the row click sends it as the page's id
                    // and the unfollow button removes by it.
                    bean.albumId = record.artistId;
                    bean.artistName = record.artistName;
                    // shareUrl carries the formatted follow time, not a link; onBindViewHolder
                    // passes it to DisplayUtil.trimToEmpty for the time column.
                    bean.shareUrl = dateFormat.format((long) record.scDate);
                    bean.picUrl = record.imgUrl;
                    bean.cateName = record.cateName;
                    items.add(bean);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean succeed) {
            // On failure the older rows stay, yet the count, adapter and frame are still refreshed
            // from them, so a failed reload over four rows shows "(共 4 个)" again.
            if (succeed) {
                artistList.clear();
                artistList.addAll(items);
            }
            //显示数量
            countText.setText("(共 " + artistList.size() + " 个)");
            // A new adapter is made on every load; it wraps artistList itself rather than a copy.
            adapter = new MyAdapter(activity, artistList);
            recyclerView.setAdapter(adapter);
            // collectView is detached along with the overlay before it is re-added, since adding a
            // view that still has a parent throws, and the frame ends with that one child.
            contentFrame.removeAllViews();
            contentFrame.addView(collectView);
        }

    }

    /**
     * The most recent load; loadData cancels it before starting another.
     */
    private LoadArtistsTask loadTask;


    /**
     * Binds AudioBean rows to frag_my_detail_item views; tapping a row opens the artist page and
     * its delete button unfollows that artist.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<AudioBean> list;
        private Activity activity;

        public MyAdapter(Activity activity, ArrayList<AudioBean> list) {
            this.list = list;
            this.activity = activity;
        }

        public void updateList(ArrayList<AudioBean> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows rather than throwing.
            return list == null ? 0 : list.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // currentBean is the fragment field, overwritten on every bind, so it holds just the
            // row bound last.
            currentBean = list.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            itemHolder.titleView.setText(currentBean.artistName);
            itemHolder.albumView.setText(currentBean.cateName);

            // The artist picture goes to the Fresco view named playStateView, with picUrl parsed
            // as a URI exactly as stored.
            itemHolder.playStateView.setImageURI(Uri.parse(currentBean.picUrl));
            itemHolder.timeView.setText(DisplayUtil.trimToEmpty(currentBean.shareUrl));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_detail_item, parent, false));
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            ImageView deleteButton;
            SimpleDraweeView playStateView;
            protected TextView albumView, durationView, timeView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.song_title);
                deleteButton = itemView.findViewById(R.id.my_delete);
                // Without a network the tap only shows the toast; otherwise the follow is removed
                // from the local store first, then the row and the count are updated.
                deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        } else {
                            final int position = getAdapterPosition();
                            // getAdapterPosition gives -1 while the row is being laid out or
                            // removed, and a tap at such a moment is ignored.
                            if (position > -1) {
                                final AudioBean bean = list.get(position);
                                // Removes by the row's artist id under the same 3 and user id the
                                // load read with.
                                FavoritesDao.getInstance(activity).removeFavorite(3, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), 0, 0, bean.albumId);
                                list.remove(position);
                                notifyItemRemoved(position);
                                // Rows after the removed one shift up, so their range is rebound:
                                // removing position 1 of 4 leaves 3 rows and rebinds positions 1
                                // to 2, while removing the last row needs no range.
                                if (position != list.size()) {
                                    notifyItemRangeChanged(position, (list.size() - position));
                                }
                                notifyDataSetChanged();
                                countText.setText("(共 " + list.size() + " 个)");
                            }
                        }
                    }
                });


                playStateView = itemView.findViewById(R.id.play_state);


                albumView = itemView.findViewById(R.id.album_name);
                durationView = itemView.findViewById(R.id.playlist_one_duraion_red);
                // The row layout's duration field is hidden; artist rows show name, category,
                // picture and follow time.
                durationView.setVisibility(View.GONE);
                timeView = itemView.findViewById(R.id.oprtime);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    final int position = getAdapterPosition();
                    if (position > -1) {
                        final AudioBean bean = list.get(position);
                        Intent intent = new Intent(activity, SingleArtistActivity.class);
                        intent.putExtra("id", bean.albumId);
                        intent.putExtra("pic", bean.picUrl);
                        intent.putExtra("name", bean.artistName);
                        intent.putExtra("catename", bean.cateName);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    }
                }
            }
        }
    }

    private AudioBean currentBean;

    /**
     * Builds collectView, wires its header, list and clear-all button, then starts the first load;
     * setUserVisibleHint calls it only while collectView is null.
     */
    private void initView() {
        collectView = LayoutInflater.from(activity).inflate(R.layout.frag_mycollect,contentFrame,false);
        orderView = collectView.findViewById(R.id.order);
        orderView.setVisibility(View.GONE);
        iconView = collectView.findViewById(R.id.play_all);
        iconView.setImageResource(R.mipmap.ic_art);
        titleText = collectView.findViewById(R.id.play_all_text);
        titleText.setText("关注的大师");
        countText = collectView.findViewById(R.id.play_all_number);
        clearAllButton = collectView.findViewById(R.id.clear_all);
        // Confirmed clearing deletes every follow stored under 3 and the user id, then gives the
        // adapter an empty list and sets the count to zero.
        clearAllButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("确定要清空吗?").setPositiveButton(activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavoritesDao.getInstance(activity).removeAllFor(3, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                        if(adapter!=null){
                            adapter.updateList(new ArrayList<AudioBean>());
                        }
                        countText.setText("(共 0 个)");
                        dialog.dismiss();
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                // The dialog's buttons exist only after show(), so their size and colour are set
                // after it.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogSureBg));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.dialogCancelBg));
            }
        });
        recyclerView = collectView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Row changes don't resize the RecyclerView itself, so adapter updates need not lay it out
        // again.
        recyclerView.setHasFixedSize(true);

        SplitLineDecoration decor = new SplitLineDecoration(activity, RecyclerView.VERTICAL, true);
        recyclerView.addItemDecoration(decor);

        emptyView = collectView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);

        loadData();
    }



    /**
     * When the page turns visible after onCreateView ran without building, the list view is built
     * here; before onCreateView contentFrame is null and onCreateView builds it instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if(collectView == null && contentFrame != null){
                initView();
            }
        }
    }
}
