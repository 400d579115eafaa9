/*
 * Shows one artist's albums in a list where each row opens the album or marks it as a favourite.
 * onCreateView inflates a frame and reads the artist id from the arguments. Once the page is
 * visible, initViews builds the list page and loadSeries starts LoadSeriesTask behind a loading
 * view. The task fills the shared albums list off the main thread, then onPostExecute hands that
 * same list to MyAdapter and swaps the loading view for the list. Favourite state is read and
 * written through FavoritesDao, keyed by type 2, the current user's id and the album id.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.SeriesInfo;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.SingleSeriesActivity;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Lists one artist's albums as a lazily built page inside a pager tab. Nothing loads until the
 * page is first shown to the user, and then only once per view, because rootView stays set until
 * onCreateView makes a new one.
 */
public class SingleArtistsSeriesStoryFragment extends BaseFragment {
    private FrameLayout container;
    private RelativeLayout emptyView;
    private NoRecordRecyclerView recyclerView;
    /**
     * Filled by LoadSeriesTask and passed by reference to MyAdapter, so the adapter shows the very
     * list the task wrote.
     */
    private ArrayList<AudioBean> albums = new ArrayList<>();
    private View rootView;
    private TextView orderView;
    private ImageView playAllIcon;
    private TextView playAllText;
    private TextView countView;
    private View loadingView;
    private MyAdapter adapter;
    private LoadSeriesTask loadTask;
    /**
     * Overwritten by onBindViewHolder with whichever row it is binding at the moment.
     */
    private AudioBean currentBean;
    /**
     * Size of the last fetched content array; the count label uses albums.size() instead.
     */
    private int seriesCount;
    /**
     * Read from the "artistid" argument that newInstance stores; stays 0 when no arguments are
     * set.
     */
    private int artistId;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // build the content lazily the first time the page becomes visible
        if (isVisibleToUser && rootView == null && container != null) {
            // Runs only after onCreateView has set the container, because initViews inflates into
            // that container and attaches views to it; a page shown before that is built there.
            initViews();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = (FrameLayout) view.findViewById(R.id.loadframe);
        if (getArguments() != null) {
            artistId = getArguments().getInt("artistid");
        }
        // A new view is empty: it gets the list at once when the page is already shown, else
        // when it is first shown.
        rootView = null;
        if (getUserVisibleHint()) {
            initViews();
        }
        return view;
    }

    private void initViews() {
        // Inflated without attaching; the page joins container only in onPostExecute. With no
        // network it is never attached, yet rootView is already set, so later visibility changes
        // do not retry until a new view is created.
        rootView = LayoutInflater.from(activity).inflate(R.layout.frag_singleartists, container, false);
        orderView = (TextView) rootView.findViewById(R.id.order);
        orderView.setVisibility(View.GONE);
        playAllIcon = (ImageView) rootView.findViewById(R.id.play_all);
        playAllIcon.setImageResource(R.mipmap.ic_myalbum_blue);
        playAllText = (TextView) rootView.findViewById(R.id.play_all_text);
        playAllText.setText("专辑");
        countView = (TextView) rootView.findViewById(R.id.play_all_number);
        recyclerView = (NoRecordRecyclerView) rootView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setHasHeader(false);
        SplitLineDecoration decoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(decoration);
        emptyView = (RelativeLayout) rootView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyView);
        loadSeries();
    }

    private void loadSeries() {
        // A network type of -1 is treated as no connection: a toast is shown and nothing is
        // fetched.
        if (DisplayUtil.getNetworkType(activity) != -1) {
            // Stays in the frame until onPostExecute removes every child of container.
            loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
            container.addView(loadingView);
            loadTask = new LoadSeriesTask();
            loadTask.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }

    class LoadSeriesTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Cleared first so a repeated load does not append to the previous results.
                albums.clear();
                // artistId + "" gives the id as a string for the URL builder, e.g. 42 becomes
                // "42".
                JsonObject json = NetworkClient.fetchJson(ApiUrls.buildArtistSeriesUrl(artistId + ""));
                // A missing "content" member, a non-array value or a network error throws, and the
                // catch below returns false.
                JsonArray array = json.get("content").getAsJsonArray();
                seriesCount = array.size();
                for (int i = 0; i < seriesCount; i++) {
                    SeriesInfo info = CoreApplication.getGson().fromJson(array.get(i), SeriesInfo.class);
                    AudioBean bean = new AudioBean();
                    bean.selected = false;
                    // parseIntSafe turns the string list id and collect count into ints; the
                    // collect count is what each row later shows as its episode count.
                    bean.albumId = DisplayUtil.parseIntSafe(info.getListid());
                    bean.albumName = info.getTitle();
                    bean.picUrl = info.getPic_300();
                    bean.playCount = DisplayUtil.parseIntSafe(info.getCollectnum());
                    bean.cateName = info.getCatename();
                    albums.add(bean);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The result flag is not read: after a failure the count and list show whatever albums
            // holds, which may be empty or only the rows parsed before the error.
            super.onPostExecute(result);
            countView.setText("(共 " + albums.size() + " 个)");
            // Each load builds a new adapter over the same albums list, so no notify call is
            // needed here.
            adapter = new MyAdapter(activity, albums);
            recyclerView.setAdapter(adapter);
            container.removeAllViews();
            container.addView(rootView); // 在生成了adapter之后再移除加载界面
        }
    }

    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public ArrayList<AudioBean> items;
        /**
         * Every row reports view type 1, so onCreateViewHolder always inflates the same item
         * layout.
         */
        private int viewType = 1;
        private Activity activity;
        public MyAdapter(Activity activity, ArrayList<AudioBean> items) {
            this.items = items;
            this.activity = activity;
        }

        /**
         * Swaps in another list and redraws every row; after this the fragment's albums list is no
         * longer what is shown.
         */
        public void updateItems(ArrayList<AudioBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows instead of throwing.
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                currentBean = items.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.titleView.setText(currentBean.albumName);
                // playCount holds the collect count, e.g. 12 is shown as "共 12 集".
                itemHolder.timeView.setText("共 " + currentBean.playCount + " 集");
                itemHolder.albumView.setText(currentBean.cateName);
                itemHolder.coverView.setImageURI(Uri.parse(currentBean.picUrl));
                // The heart shows whether this album is already a favourite (type 2, same key as
                // the toggle), and a reused holder takes this row's state.
                itemHolder.isFavorited = FavoritesDao.getInstance(activity).isFavorite(2,
                        StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                        0, currentBean.albumId, 0);
                itemHolder.loveIcon.setImageResource(itemHolder.isFavorited
                        ? R.drawable.play_icn_loved_blue_new : R.drawable.play_rdi_icn_love_blue_new);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The viewType argument is ignored, since only one row layout exists.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_my_detail_item, parent, false);
                return new ItemViewHolder(itemView);
        }

        /**
         * Each holder holds the favourite state of the row it is bound to; onBindViewHolder reads
         * it from FavoritesDao.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView titleView;
            SimpleDraweeView coverView;
            ImageView loveIcon;
            protected TextView albumView;
            protected TextView durationView;
            protected TextView timeView;
            boolean isFavorited;

            public ItemViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.song_title);
                // The R.id.my_delete view acts as the favourite heart; it starts empty and
                // onBindViewHolder sets each row's real state.
                loveIcon = (ImageView) view.findViewById(R.id.my_delete);
                loveIcon.setImageResource(R.drawable.play_rdi_icn_love_blue_new);
                loveIcon.setOnClickListener(new SafeClickListener() {
                    // The holder's flag, set from FavoritesDao on bind, decides between adding and
                    // removing the favourite.
                    @Override
                    public void onSafeClick(View view) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // getAdapterPosition returns -1 (NO_POSITION) while the row is being
                        // removed or laid out, so a click then does nothing.
                        int pos = getAdapterPosition();
                        if (pos > -1) {
                            int favId = items.get(pos).albumId;
                            // The flag is flipped before the DAO call, and the icon and toast
                            // follow it.
                            if (!isFavorited) {
                                isFavorited = true;
                                FavoritesDao dao = FavoritesDao.getInstance(activity);
                                // Fields an album does not have are passed as 0 or empty strings;
                                // the record takes the album id, name, cover, count and category.
                                dao.addFavorite(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                                        0, "", favId,
                                        items.get(pos).albumName, 0, "", items.get(pos).picUrl,
                                        "", 0, items.get(pos).playCount, "", items.get(pos).cateName, 0);
                                loveIcon.setImageResource(R.drawable.play_icn_loved_blue_new);
                                Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
                            } else {
                                isFavorited = false;
                                FavoritesDao dao = FavoritesDao.getInstance(activity);
                                // Removal uses the same type 2, user id and album id that the add
                                // and the bind-time check use.
                                dao.removeFavorite(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                                        0, favId, 0);
                                loveIcon.setImageResource(R.drawable.play_rdi_icn_love_blue_new);
                                Toast.makeText(activity, "取消收藏", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                coverView = (SimpleDraweeView) view.findViewById(R.id.play_state);
                albumView = (TextView) itemView.findViewById(R.id.album_name);
                durationView = (TextView) itemView.findViewById(R.id.playlist_one_duraion_red);
                durationView.setVisibility(View.GONE);
                timeView = (TextView) itemView.findViewById(R.id.oprtime);
                // A tap anywhere else on the row opens the album; the heart has its own listener
                // above.
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Same NO_POSITION guard as the heart, so a row mid-change opens nothing.
                if (getAdapterPosition() > -1) {
                    AudioBean bean = items.get(getAdapterPosition());
                    Intent intent = new Intent(activity, SingleSeriesActivity.class);
                    // The album id is sent as the string extra "sid", e.g. 42 becomes "42".
                    intent.putExtra("sid", bean.albumId + "");
                    activity.startActivity(intent);
                    // Must follow startActivity to apply the slide-in animation to that
                    // transition.
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                }
            }
        }
    }

    /**
     * Stores the id under "artistid", the key onCreateView reads, so it survives the fragment
     * being recreated from its arguments.
     */
    public static SingleArtistsSeriesStoryFragment newInstance(int artistId) {
        SingleArtistsSeriesStoryFragment fragment = new SingleArtistsSeriesStoryFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistId);
        fragment.setArguments(args);
        return fragment;
    }
}
