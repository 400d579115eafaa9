/*
 * Shows a paged three-column grid of series for the current category, sorted newest or hottest,
 * inside a frame that switches between a loading view and the list. showLoading resets paging,
 * cancels any running load and calls loadData, which fetches page 1 in the background and replaces
 * the shared list. When scrolling stops on the trailing footer row, a SeriesLoadTask fetches the
 * next page and appends it. The fields page, totalPages, loadTask and seriesList are shared by
 * both tasks, the scroll listener and the adapter. A receiver registered in onCreate and
 * unregistered in onDestroy reloads on category changes.
 */
package com.selnotec.xiquku.fragb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.fraga.AllCategoryFragment;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.SeriesInfo;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.SingleSeriesActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class SeriesFragment extends BaseFragment {

    private View contentView;

    // 加载进度条
    private View loadingView;

    // 屏幕容器
    private FrameLayout loadFrame;

    // 最新 最热 选项卡
    private boolean newSelected;
    /**
     * The two flags are kept as a pair: each tab handler sets one true and the other false, and
     * requests ask for hot order only when hotSelected is true and newSelected is false.
     */
    private boolean hotSelected;
    private TextView newTab;
    private TextView hotTab;
    private LinearLayout newHotLayout;

    // UI 组件
    private TextView classLabel;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SeriesAdapter adapter;

    // 分类相关
    private int categoryCode;
    private String categoryName;

    /**
     * The same list instance is handed to the adapter, so clear and addAll here change what it
     * shows once it is notified.
     */
    private ArrayList<Object> seriesList = new ArrayList<>();
    
    /**
     * Last page loaded, starting at 1; showLoading resets it and only a successful SeriesLoadTask
     * advances it.
     */
    private int page = 1;
    
    /**
     * Taken from the first page's response only; if that response has no content it stays 1, which
     * stops further paging.
     */
    private int totalPages = 1;

    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;
    
    /**
     * Written by onScrolled and read when scrolling goes idle, to tell whether the footer row is
     * on screen.
     */
    private int lastVisiblePos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnotec.xiquku.alumbclasschanged");
        // From API 33 the receiver is registered as not exported, so broadcasts sent by other apps
        // do not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(categoryReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(categoryReceiver, intentFilter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts with the default category code, although categoryName keeps its old
        // value.
        categoryCode = 0;

        View rootView = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = rootView.findViewById(R.id.loadframe);

        initViews();

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregistered here because it was registered in onCreate, not with the view.
        activity.unregisterReceiver(categoryReceiver);
        super.onDestroy();
    }

    /**
     * The content view is only inflated here; loadData attaches it to loadFrame after the first
     * page arrives, and until then the loading view fills the frame.
     */
    private void initViews() {

        contentView = LayoutInflater.from(activity)
                .inflate(R.layout.data_list, loadFrame, false);

        newHotLayout = contentView.findViewById(R.id.ll_newhot);
        newHotLayout.setVisibility(View.VISIBLE);

        newSelected = true;
        newTab = contentView.findViewById(R.id.tv_new);
        hotSelected = false;
        hotTab = contentView.findViewById(R.id.tv_hot);

        newTab.setSelected(true);
        newTab.setOnClickListener(new SafeClickListener() {

            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Tapping the tab that is already selected does nothing, so it never triggers a
                // reload.
                if (!newSelected) {
                    newSelected = true;
                    hotSelected = false;
                    newTab.setSelected(true);
                    hotTab.setSelected(false);
                    // 刷新 数据列表
                    showLoading();
                }
            }
        });

        hotTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!hotSelected) {
                    newSelected = false;
                    hotSelected = true;
                    newTab.setSelected(false);
                    hotTab.setSelected(true);
                    // 刷新 数据列表
                    showLoading();
                }
            }
        });

        classLabel = contentView.findViewById(R.id.tv_class);

        if (categoryCode == 0) {
            classLabel.setText(activity.getString(R.string.dramaclass));
        } else {
            classLabel.setText(categoryName);
        }

        contentView.findViewById(R.id.ll_class)
                .setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The dialog is given the current code and the same action string the
                        // receiver listens for.
                        AllCategoryFragment.newInstance(categoryCode, "com.selnotec.xiquku.alumbclasschanged")
                                .show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
                    }
                });

        recyclerView = contentView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        // Series rows take one of the three columns and the footer (type 1) takes a whole row.
        // With 7 series, positions 0–6 fill rows of 3, 3 and 1; the footer at 7 needs 3 columns,
        // so it starts its own row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == 0 ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSplitDecoration(3, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The adapter counts one row more than the list, so the footer is the last
                // position. With 9 series the count is 10 and the footer is at 9, so
                // lastVisiblePos 9 plus 1 equals the count.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePos + 1 == adapter.getItemCount()) {
                    if (page >= totalPages) {
                        // With no pages left, rebinding lets the footer show its end state instead
                        // of the loading text.
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
                        // The page advances when the task's page arrives, so a failed page, like
                        // one not asked for while the network is down, is asked for on the next
                        // idle scroll; none is asked for while one is in flight.
                        loadTask = new SeriesLoadTask(page + 1);
                        loadTask.execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Stored here because onScrollStateChanged gets no position of its own.
                lastVisiblePos = layoutManager.findLastVisibleItemPosition();
            }
        });

        showLoading();
    }


    private BroadcastReceiver categoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code extra reads as 0, which setCategory shows with the default category
            // label.
            if (intent.getAction().equals("com.selnotec.xiquku.alumbclasschanged")) {
                setCategory(intent.getIntExtra("curClassCode", 0),
                        intent.getStringExtra("curClassName"));
            }
        }
    };

    /**
     * Stores the category the requests use, updates the label and reloads from page 1.
     */
    private void setCategory(int code, String name) {
        this.categoryCode = code;
        this.categoryName = name;

        if (code == 0) {
            classLabel.setText(activity.getString(R.string.dramaclass));
        } else {
            classLabel.setText(name);
        }

        //重置数据
        showLoading();
    }

    private void showLoading() {
        // Paging is reset before loading, so the scroll listener cannot request a page of the old
        // category or tab order.
        page = 1;
        totalPages = 1;
        if (loadTask != null) {
            // The reference is dropped as well as cancelled, so a later task is not blocked by the
            // old one.
            loadTask.cancel(true);
            loadTask = null;
        }
        loadFrame.removeAllViews();

        // loadingView is inflated anew on each reload; loadData relies on it when there is no
        // network.
        loadingView = LayoutInflater.from(activity)
                .inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);

        //加载数据
        loadData();
    }

    private void loadData() {
        // Without a network no task starts, loadTask stays null and the list is left as it was.
        if (DisplayUtil.getNetworkType(activity) != -1) {

            // The list is replaced on the main thread once the background task has filled items,
            // so a new category or tab never keeps earlier rows. When there is no network it is
            // left as it was.
            final ArrayList<Object> items = new ArrayList<>();

            // The Integer result is the page count, or null when the response or its content array
            // is missing.
            loadTask = new BackgroundTask<Object, Void, Integer>() {

                @Override
                protected Integer doInBackground(Object... objects) {
                    // 最热 1，最新 0
                    JsonObject responseObj = NetworkClient.fetchJson(
                            ApiUrls.buildSeriesListPagedUrl(
                                    1,
                                    categoryCode,
                                    0,
                                    null,
                                    !newSelected && hotSelected ? 1 : 0)
                    );

                    if (responseObj == null) {
                        return null;
                    }

                    // Read before the content check, but returned only when the content array is
                    // present too.
                    int allPages = NetworkClient.pagesOf(responseObj);

                    JsonArray seriesArray = NetworkClient.contentOf(responseObj);
                    // On this failure items stays empty, so onPostExecute empties the list and the
                    // footer, with page 1 equal to totalPages 1 and no rows, shows the not-found
                    // text with a retry button.
                    if (seriesArray == null) {
                        return null;
                    }

                    SeriesInfo info;
                    int size = seriesArray.size();
                    for (int i = 0; i < size; i++) {
                        // Each element is converted by the app-wide Gson instance into a
                        // SeriesInfo, the only type ever put in the list.
                        info = CoreApplication.getGson().fromJson(seriesArray.get(i), SeriesInfo.class);
                        items.add(info);
                    }
                    return allPages;
                }

                @Override
                protected void onPostExecute(Integer allPages) {
                    super.onPostExecute(allPages);
                    // Cleared first, so the scroll listener can start page 2 even when this load
                    // failed.
                    loadTask = null;
                    if (allPages != null) {
                        totalPages = allPages;
                    }
                    seriesList.clear();
                    seriesList.addAll(items);

                    if (isAdded()) {
                        // A new adapter is built on each reload. Without isAdded it is skipped,
                        // but the frame below is still switched.
                        adapter = new SeriesAdapter(seriesList);
                        recyclerView.setAdapter(adapter);
                        // 更新adapter
                        adapter.updateData(seriesList);
                    }

                    // 显示 contentView
                    loadFrame.removeAllViews();
                    // Swaps the loading view for the list, whether or not data arrived.
                    loadFrame.addView(contentView);
                }
            };
            loadTask.execute();
        } else {
            // 显示 无网络提示
            loadFrame.removeAllViews();

            ((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            // The retry button checks the network again and, if it is up, reloads from page 1.
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (DisplayUtil.getNetworkType(activity) == -1) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    showLoading();
                }
            });

            // Put back after removeAllViews so the no-network message is what the frame shows.
            loadFrame.addView(loadingView);
        }
    }

    /**
     * Shows one row per series plus one footer row that reflects the network and paging state.
     */
    class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        class SeriesViewHolder extends RecyclerView.ViewHolder{

            private TextView titleView;
            private SimpleDraweeView coverView;
            private TextView countView;
            public SeriesViewHolder(View itemView) {
                super(itemView);

                coverView = itemView.findViewById(R.id.playlist_art);
                titleView = itemView.findViewById(R.id.playlist_name);
                countView = itemView.findViewById(R.id.playlist_listen_count);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder{
            private LinearLayout tryLayout;
            private LinearLayout loadingLayout;
            private TextView messageView;
            public LoadingViewHolder(View itemView) {
                super(itemView);

                messageView = itemView.findViewById(R.id.anim_text);
                tryLayout = itemView.findViewById(R.id.trylayout);
                loadingLayout = itemView.findViewById(R.id.loadinglayout);
            }
        }

        /**
         * These values must match the span lookup, which gives one column only to type 0.
         */
        private int TYPE_ITEM = 0;
        private int TYPE_LOADING = 1;

        private ArrayList<Object> seriesList;

        public SeriesAdapter(ArrayList<Object> seriesList) {
            this.seriesList = seriesList;
        }

        @Override
        public int getItemCount() {
            // The footer is always counted, so an empty list still has one row.
            return seriesList == null ? 0 : seriesList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position at or after the list size is the footer.
            if (position >= seriesList.size()) {
                return TYPE_LOADING;
            } else {
                return TYPE_ITEM;
            }
        }

        /**
         * The notify goes through the fragment's adapter field, which loadData has just set to
         * this adapter.
         */
        public void updateData(ArrayList<Object> newList) {
            this.seriesList = newList;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.series_list_item, parent, false);
                return new SeriesViewHolder(view);
            } else if (viewType == TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(view);
            }
            // getItemViewType returns only the two known types, so this is not reached.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if(holder instanceof SeriesViewHolder) {
                // The cast holds because both tasks add only SeriesInfo objects.
                final SeriesInfo info = (SeriesInfo) seriesList.get(position);
                SeriesViewHolder viewHolder = (SeriesViewHolder) holder;

                viewHolder.coverView.setImageURI(Uri.parse(info.getPic_300()));
                viewHolder.titleView.setText(info.getTitle());

                // 集数
                viewHolder.countView.setText("");

                int countNumber = StringUtils.toInt(info.getCollectnum());
                // Counts above 10000 are shown in 万 units with integer division: 25300 becomes
                // "2万集全", while exactly 10000 stays "10000集全".
                if (countNumber > 10000) {
                    countNumber /= 10000;
                    viewHolder.countView.append(countNumber + "万");
                } else {
                    viewHolder.countView.append(info.getCollectnum());
                }

                viewHolder.countView.append("集全");

                // 点击打开剧集
                holder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Intent intent = new Intent(activity, SingleSeriesActivity.class);
                        // The series is passed to the detail screen under the key "sid".
                        intent.putExtra("sid", info.getListid());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    }
                });

            } else {
                // Without a network the footer offers a retry that calls showLoading, so it clears
                // the loaded pages and starts again from page 1.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                    viewHolder.messageView.setText("无网络，请检查手机能否上网");
                    viewHolder.tryLayout.setVisibility(View.VISIBLE);
                    viewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (DisplayUtil.getNetworkType(activity) == -1) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            showLoading();
                        }
                    });
                } else {
                    // More pages remain, so the footer keeps its loading text until the next page
                    // arrives.
                    if (page < totalPages) {
                        LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                        viewHolder.messageView.setText("正在努力加载中...");
                    } else {
                        if (seriesList.size() > 0) {
                            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                            // Every page is loaded and rows exist, so the spinner and retry button
                            // are hidden and the footer is blank.
                            viewHolder.loadingLayout.setVisibility(View.GONE);
                            viewHolder.tryLayout.setVisibility(View.GONE);
                        } else {
                            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                            // Page 1 brought no rows, so the footer shows the not-found text and a
                            // retry button.
                            viewHolder.messageView.setText("抱歉，没找到数据");
                            viewHolder.messageView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                            viewHolder.tryLayout.setVisibility(View.VISIBLE);
                            viewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    if (DisplayUtil.getNetworkType(activity) == -1) {
                                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    showLoading();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads one extra page and, on the main thread, appends it to the shared list and makes it the
     * current page; it never clears the list, so the result is added to what the first page loaded.
     */
    class SeriesLoadTask extends BackgroundTask {

        /**
         * The requested page; it becomes the current page only if the request succeeds.
         */
        private int pageNumber;
        /**
         * Filled on the background thread and read in onPostExecute after the background work
         * ends.
         */
        private ArrayList<Object> items = new ArrayList<>();

        public SeriesLoadTask(int pageNumber) {
            super();
            this.pageNumber = pageNumber;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared before the result check, so a failed page does not block later requests.
            loadTask = null;
            if (result == null) {
                return;
            }
            // totalPages is not updated here; it stays the value from the first page.
            page = pageNumber;
            seriesList.addAll(items);
            // 更新adapter
            adapter.updateData(seriesList);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // 最热 1，最新 0
            JsonObject responseObj = NetworkClient.fetchJson(
                    ApiUrls.buildSeriesListPagedUrl(
                            pageNumber,
                            categoryCode,
                            0,
                            null,
                            !newSelected && hotSelected ? 1 : 0)
            );

            if (responseObj == null) {
                return null;
            }

            // The page count is not read here, because the first page's count still holds.
            JsonArray seriesArray = NetworkClient.contentOf(responseObj);
            if (seriesArray == null) {
                return null;
            }

            SeriesInfo info;
            int size = seriesArray.size();
            for (int i = 0; i < size; i++) {
                info = CoreApplication.getGson().fromJson(seriesArray.get(i), SeriesInfo.class);
                items.add(info);
            }

            // A non-null list is returned even when it is empty, so an empty page still advances
            // the current page.
            return items;
        }
    }
}
