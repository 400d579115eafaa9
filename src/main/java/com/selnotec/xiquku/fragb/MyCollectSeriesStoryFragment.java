/*
 * Shows the collected albums of the current user, read from FavoritesDao with the user id from
 * AppPreferences2, as a list inside a FrameLayout that is filled lazily. initView runs once, from
 * onCreateView or setUserVisibleHint, whichever sees the tab visible after the container exists.
 * It inflates the content view, wires the clear-all dialog and the list, then calls loadData.
 * loadData shows a loading view and starts LoadTask, whose onPostExecute refills collectList,
 * builds a new MyAdapter over that same list and swaps the content view into the container. Row
 * deletes and clear-all write to FavoritesDao at once and set the count text themselves.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.SingleSeriesActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the albums the current user has collected. The view tree is built the first time the tab
 * is visible with its view created.
 */
public class MyCollectSeriesStoryFragment extends BaseFragment {
    private MyAdapter adapter;
    /**
     * Shared by reference with the adapter that onPostExecute builds, so a row removed through
     * MyAdapter.items also leaves this list.
     */
    private ArrayList<AudioBean> collectList = new ArrayList<>();
    private TextView clearAllView;
    private TextView countText;
    private View loadingView;
    private FrameLayout container;
    private View contentView;
    private LoadTask loadTask;
    private TextView orderText;
    private ImageView playAllIcon;
    private TextView playAllText;
    private RelativeLayout emptyView;
    /**
     * Formats each record's collect time in the device's default time zone; SimpleDateFormat is
     * not thread-safe, and only LoadTask uses it here.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private NoRecordRecyclerView recyclerView;

    /**
     * Reads the favorites off the UI thread and publishes them on it. A new instance is made for
     * each load because a task runs only once.
     */
    class LoadTask extends BackgroundTask<Void, Void, Boolean> {
        // Filled off the UI thread, then swapped into collectList on it in onPostExecute.
        private ArrayList<AudioBean> items = new ArrayList<>();

        LoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The first argument, 2, is the same one passed to removeFavorite and removeAllFor
                // below, so the list, the single delete and the clear-all all work on one set of
                // records. A user id string that StringUtils.toInt cannot parse still yields
                // whatever int that helper returns.
                List<FavoriteRecord> records = FavoritesDao.getInstance(MyCollectSeriesStoryFragment.this.activity).getFavorites(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                for (FavoriteRecord record : records) {
                    AudioBean bean = new AudioBean();
                    bean.selected = false;
                    bean.albumId = record.albumId;
                    bean.albumName = record.albumName;
                    // shareUrl holds the formatted collect date, not a link; onBindViewHolder
                    // passes it to DisplayUtil.trimToEmpty for display.
                    bean.shareUrl = MyCollectSeriesStoryFragment.this.dateFormat.format(Long.valueOf(record.scDate));
                    bean.picUrl = record.imgUrl;
                    bean.playCount = record.storyCount;
                    bean.cateName = record.cateName;
                    this.items.add(bean);
                }
                // A failed read returns false, and onPostExecute then keeps the rows it showed
                // before.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Any rows the adapter deleted on its own are already gone from collectList, since
            // both share one list.
            if (result) {
                MyCollectSeriesStoryFragment.this.collectList.clear();
                MyCollectSeriesStoryFragment.this.collectList.addAll(this.items);
            }
            // The count is read after the refill, so on a failed read it still matches the rows
            // kept from before.
            MyCollectSeriesStoryFragment.this.countText.setText("(共 " + MyCollectSeriesStoryFragment.this.collectList.size() + " 个)");
            MyCollectSeriesStoryFragment.this.adapter = new MyAdapter(MyCollectSeriesStoryFragment.this.activity, MyCollectSeriesStoryFragment.this.collectList);
            MyCollectSeriesStoryFragment.this.recyclerView.setAdapter(MyCollectSeriesStoryFragment.this.adapter);
            // removeAllViews drops the loading view that loadData added, along with any earlier
            // content view, so the content view is added exactly once.
            MyCollectSeriesStoryFragment.this.container.removeAllViews();
            MyCollectSeriesStoryFragment.this.container.addView(MyCollectSeriesStoryFragment.this.contentView);
        }
    }

    /**
     * Binds a list of AudioBean to rows of frag_my_detail_item. The list passed in is used as is,
     * not copied.
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<AudioBean> items;
        private Activity activity;

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView albumText;
            protected TextView durationText;
            ImageView deleteButton;
            SimpleDraweeView coverImage;
            TintImageView playingIcon;
            protected TextView timeText;
            protected TextView titleText;

            public ItemViewHolder(View v) {
                super(v);
                this.titleText = (TextView) v.findViewById(R.id.song_title);
                this.deleteButton = (ImageView) v.findViewById(R.id.my_delete);
                // The position is read when the click happens, not when the holder is bound,
                // because earlier deletes shift the rows below them.
                this.deleteButton.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(MyAdapter.this.activity) == -1) {
                            Toast.makeText(MyAdapter.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 when the row has no settled position, for
                        // example during a pending layout, so the click is then ignored.
                        int position = MyAdapter.ItemViewHolder.this.getAdapterPosition();
                        if (position > -1) {
                            int albumId = MyAdapter.this.items.get(position).albumId;
                            // The database row is removed before the in-memory one. A throw from
                            // removeFavorite leaves both the list and the count as they were.
                            FavoritesDao.getInstance(MyAdapter.this.activity).removeFavorite(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), 0, albumId, 0);
                            MyAdapter.this.items.remove(position);
                            MyAdapter.this.notifyItemRemoved(position);
                            // With 5 rows, deleting position 1 leaves 4, so rows 1 to 3 are marked
                            // changed. Deleting the last row, position 4, leaves a size of 4 that
                            // equals the position, so no range is sent.
                            if (position != MyAdapter.this.items.size()) {
                                MyAdapter.this.notifyItemRangeChanged(position, MyAdapter.this.items.size() - position);
                            }
                            // This full refresh follows the finer notices and makes every row
                            // rebind.
                            MyAdapter.this.notifyDataSetChanged();
                            // The count comes from the adapter's list, which is collectList after
                            // a successful load, so it matches the rows on screen.
                            MyCollectSeriesStoryFragment.this.countText.setText("(共 " + MyAdapter.this.items.size() + " 个)");
                        }
                    }
                });
                this.coverImage = (SimpleDraweeView) v.findViewById(R.id.play_state);
                this.albumText = (TextView) this.itemView.findViewById(R.id.album_name);
                this.durationText = (TextView) this.itemView.findViewById(R.id.playlist_one_duraion_red);
                // Album rows have no duration, so that view stays hidden for every row this holder
                // shows.
                this.durationText.setVisibility(View.GONE);
                this.playingIcon = (TintImageView) v.findViewById(R.id.my_playing);
                this.timeText = (TextView) this.itemView.findViewById(R.id.oprtime);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(MyAdapter.this.activity) == -1) {
                    Toast.makeText(MyAdapter.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else if (getAdapterPosition() > -1) {
                    AudioBean bean = MyAdapter.this.items.get(getAdapterPosition());
                    Intent intent = new Intent(MyAdapter.this.activity, SingleSeriesActivity.class);
                    // SingleSeriesActivity receives the album id as a string extra named "sid",
                    // not as an int.
                    intent.putExtra("sid", bean.albumId + "");
                    MyAdapter.this.activity.startActivity(intent);
                    MyAdapter.this.activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                }
            }
        }

        public MyAdapter(Activity activity, ArrayList<AudioBean> items) {
            this.items = items;
            this.activity = activity;
        }

        /**
         * Replaces the list reference and redraws everything. The clear-all path passes a new
         * empty list, so collectList itself is not emptied there.
         */
        public void setItems(ArrayList<AudioBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_detail_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioBean bean = this.items.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.titleText.setText(bean.albumName);
            // playCount holds the record's storyCount, shown with the category name. For example,
            // 12 and a category named X show as "共 12 集   X".
            vh.albumText.setText("共 " + bean.playCount + " 集   " + bean.cateName);
            vh.coverImage.setImageURI(Uri.parse(bean.picUrl));
            // shareUrl carries the date string made in LoadTask, and trimToEmpty keeps a missing
            // value from reaching setText.
            vh.timeText.setText(DisplayUtil.trimToEmpty(bean.shareUrl));
        }

        @Override
        public int getItemCount() {
            // items can be null only if setItems is given null; the constructor and LoadTask
            // always pass a list.
            if (this.items == null) {
                return 0;
            }
            return this.items.size();
        }
    }

    /**
     * The favorites are on the phone, so they load offline too; offline a toast also warns. A
     * reload drops the load in flight, so an older read cannot land after it.
     */
    private void loadData() {
        if (DisplayUtil.getNetworkType(this.activity) == -1) {
            Toast.makeText(this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
        // Without this cancel, two tasks could finish in either order, and the older read could
        // replace collectList after the newer one.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        // The loading view is added over whatever the container holds, and onPostExecute clears it
        // again with removeAllViews.
        this.loadingView = LayoutInflater.from(this.activity).inflate(R.layout.loading, this.container, false);
        this.container.addView(this.loadingView);
        this.loadTask = new LoadTask();
        this.loadTask.execute();
    }

    private void initView() {
        // The content view is inflated with the container as the layout parent but not attached,
        // so onPostExecute can add it after the loading view is gone.
        this.contentView = LayoutInflater.from(this.activity).inflate(R.layout.frag_mycollect, this.container, false);
        this.orderText = (TextView) this.contentView.findViewById(R.id.order);
        this.orderText.setVisibility(View.GONE);
        this.playAllIcon = (ImageView) this.contentView.findViewById(R.id.play_all);
        this.playAllIcon.setImageResource(R.mipmap.ic_myalbum_blue);
        this.playAllText = (TextView) this.contentView.findViewById(R.id.play_all_text);
        this.playAllText.setText("收藏的专辑");
        this.countText = (TextView) this.contentView.findViewById(R.id.play_all_number);
        this.clearAllView = (TextView) this.contentView.findViewById(R.id.clear_all);
        this.clearAllView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(MyCollectSeriesStoryFragment.this.activity) == -1) {
                    Toast.makeText(MyCollectSeriesStoryFragment.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(MyCollectSeriesStoryFragment.this.activity).setTitle("确定要清空吗?").setPositiveButton(MyCollectSeriesStoryFragment.this.activity.getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Deletes every favorite with the first argument 2 for this user in one
                        // call, then empties the screen without reloading.
                        FavoritesDao.getInstance(MyCollectSeriesStoryFragment.this.activity).removeAllFor(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()));
                        if (MyCollectSeriesStoryFragment.this.adapter != null) {
                            MyCollectSeriesStoryFragment.this.adapter.setItems(new ArrayList<>());
                        }
                        // The count is set to zero directly because setItems does not touch
                        // countText.
                        MyCollectSeriesStoryFragment.this.countText.setText("(共 0 个)");
                        dialogInterface.dismiss();
                    }
                }).setNegativeButton(MyCollectSeriesStoryFragment.this.activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).show();
                // The buttons exist only after show().
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18.0f);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MyCollectSeriesStoryFragment.this.activity, R.color.dialogSureBg));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18.0f);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MyCollectSeriesStoryFragment.this.activity, R.color.dialogCancelBg));
            }
        });
        this.recyclerView = (NoRecordRecyclerView) this.contentView.findViewById(R.id.my_recyclerview);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
        this.recyclerView.setHasFixedSize(true);
        // The arguments 1 and true are passed to SplitLineDecoration as they stand.
        this.recyclerView.addItemDecoration(new SplitLineDecoration(this.activity, 1, true));
        this.emptyView = (RelativeLayout) this.contentView.findViewById(R.id.empty);
        // Registers emptyView with NoRecordRecyclerView, so an empty list, after a load or a
        // clear-all, can show the empty layout instead of blank rows.
        this.recyclerView.setEmptyView(this.emptyView);
        loadData();
    }

    @Override
    public void onRefresh() {
        // contentView stays null until initView has run, so a refresh before the first build is
        // ignored instead of adding views to a page not yet set up.
        if (this.contentView != null) {
            loadData();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // container is kept so that setUserVisibleHint can tell the view exists before it builds
        // the page.
        this.container = (FrameLayout) view.findViewById(R.id.loadframe);
        // A pager may make the tab visible before its view exists; the page is built here then.
        if (getUserVisibleHint()) {
            initView();
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Builds the page only on its first visible call once the view exists; later visibility
        // changes do nothing.
        if (isVisibleToUser && this.contentView == null && this.container != null) {
            initView();
        }
    }
}
