/*
 * Shows a three-column grid of series for the key passed in its arguments, fetched page by page
 * from the series-list endpoint. Nothing is fetched until the tab first becomes visible:
 * setUserVisibleHint builds the list view and calls showLoading, which resets paging, cancels any
 * running load and has loadSeries fetch page 1 and then swap the loading view for the list.
 * Scrolling to the footer row while the list is idle starts a PageLoadTask for the next page,
 * which appends to the shared seriesList. SeriesAdapter renders that list plus one footer row
 * whose text follows the network state, pageIndex and totalPages, and the no-network retry areas
 * call reload to start again from page 1.
 */
package com.selnotec.xiquku.fragb;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.handler.AppHandler;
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

public class FindSeriesStoryFragment extends BaseFragment {
    private FrameLayout container;
    private Handler handler;
    private View loadingView;
    private View listView;
    private RecyclerView recyclerView;
    private SeriesAdapter adapter;
    /**
     * Shared backing list: the first-page load clears and refills it, each later page appends to
     * it, and SeriesAdapter holds this same reference, so changes appear after a notify.
     */
    private ArrayList<SeriesInfo> seriesList = new ArrayList<SeriesInfo>();
    private GridLayoutManager layoutManager;
    /**
     * Adapter position of the last visible item, updated on every scroll; the idle check compares
     * it with the item count to tell that the footer row is on screen.
     */
    private int lastVisiblePosition;
    /**
     * Highest page appended so far; it starts at 1 and is set only after a later page has arrived.
     */
    private int pageIndex = 1;
    /**
     * Page count reported with page 1; it stays 1 if that response fails, which leaves no further
     * pages to request.
     */
    private int totalPages = 1;
    /**
     * Key from the arguments, passed into every page URL.
     */
    private String key = null;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;

    /**
     * Static accessors used by the anonymous and inner classes below; each reads or assigns one
     * field and does nothing else.
     */
    static FrameLayout getLoadFrame(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.container;
    }

    static View getListView(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.listView;
    }

    static RecyclerView getRecyclerView(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.recyclerView;
    }

    static void setSeriesAdapter(FindSeriesStoryFragment findSeriesStoryFragment, SeriesAdapter seriesAdapter) {
        findSeriesStoryFragment.adapter = seriesAdapter;
    }

    static SeriesAdapter getAdapter(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.adapter;
    }

    static int getLastVisiblePosition(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.lastVisiblePosition;
    }

    static void setLastVisiblePosition(FindSeriesStoryFragment findSeriesStoryFragment, int i) {
        findSeriesStoryFragment.lastVisiblePosition = i;
    }

    static void setPageIndex(FindSeriesStoryFragment findSeriesStoryFragment, int i) {
        findSeriesStoryFragment.pageIndex = i;
    }

    static GridLayoutManager getLayoutManager(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.layoutManager;
    }

    static ArrayList getSeriesList(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.seriesList;
    }

    static int getPageIndex(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.pageIndex;
    }

    static void setTotalPages(FindSeriesStoryFragment findSeriesStoryFragment, int i) {
        findSeriesStoryFragment.totalPages = i;
    }

    static int getTotalPages(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.totalPages;
    }

    static String getKey(FindSeriesStoryFragment findSeriesStoryFragment) {
        return findSeriesStoryFragment.key;
    }

    /**
     * Retry entry point for the no-network views. It rebuilds the loading view and starts a
     * first-page load from page 1.
     */
    static void reload(FindSeriesStoryFragment findSeriesStoryFragment) {
        findSeriesStoryFragment.showLoading();
    }

    /**
     * The key travels in the arguments bundle, which the framework keeps when it recreates the
     * fragment; onCreateView reads it back.
     */
    public static FindSeriesStoryFragment newInstance(String key) {
        FindSeriesStoryFragment findSeriesStoryFragment = new FindSeriesStoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        findSeriesStoryFragment.setArguments(bundle);
        return findSeriesStoryFragment;
    }

    /**
     * Paging is reset first so a reload starts from page 1 with one page assumed. The old task is
     * cancelled and dropped, which lets the scroll listener's loadTask == null check pass again.
     * The loading view is inflated before loadSeries runs because its no-network branch writes
     * into that view.
     */
    private void showLoading() {
        this.pageIndex = 1;
        this.totalPages = 1;
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.container.removeAllViews();
        this.loadingView = LayoutInflater.from(this.activity).inflate(R.layout.loading, this.container, false);
        this.container.addView(this.loadingView);
        loadSeries();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        this.handler = AppHandler.getInstance(this.activity);
        View view = layoutInflater.inflate(R.layout.load_framelayout, viewGroup, false);
        this.container = view.findViewById(R.id.loadframe);
        // Arguments are absent only when the fragment was not made through newInstance; key then
        // stays null.
        if (getArguments() != null) {
            this.key = getArguments().getString("key");
        }
        // A view made anew (its page was dropped and added again) gets its list when shown.
        if (getUserVisibleHint()) {
            setUserVisibleHint(true);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Lazy setup runs the first time the tab becomes visible with its current view. listView
        // and an empty container are the "not yet built" flag, so the network is not hit for tabs
        // that are never opened.
        if (isVisibleToUser && (this.listView == null || this.container.getChildCount() == 0)) {
            // Each rebuild makes a new list view, RecyclerView and layout manager, so the
            // listeners and decoration below are attached once per RecyclerView.
            this.listView = LayoutInflater.from(this.activity).inflate(R.layout.find_seriesstory_list, this.container, false);
            this.recyclerView = this.listView.findViewById(R.id.seriesstory_list_recyclerview);
            // Three columns, the same column count given to GridSplitDecoration below.
            this.layoutManager = new GridLayoutManager(this.activity, 3, GridLayoutManager.VERTICAL, false);
            this.layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // series items take one cell, the footer row takes the full width
                @Override
                public int getSpanSize(int position) {
                    // View type 0 is a series cell and takes one of the three spans; the footer
                    // takes all of them, so it sits on a row of its own.
                    return FindSeriesStoryFragment.getAdapter(FindSeriesStoryFragment.this).getItemViewType(position) == 0 ? 1 : FindSeriesStoryFragment.getLayoutManager(FindSeriesStoryFragment.this).getSpanCount();
                }
            });
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.recyclerView.setHasFixedSize(true);
            // The decoration gets the column count and two spacings, 15dp and 8dp, converted to
            // pixels.
            this.recyclerView.addItemDecoration(new GridSplitDecoration(3, DisplayUtil.dpToPx(this.activity, 15), DisplayUtil.dpToPx(this.activity, 8)));
            this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Acts only when scrolling has stopped with the footer as the last visible
                    // row: with 10 series the adapter reports 11 items, so lastVisiblePosition 10
                    // plus 1 equals 11.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && FindSeriesStoryFragment.getLastVisiblePosition(FindSeriesStoryFragment.this) + 1 == FindSeriesStoryFragment.getAdapter(FindSeriesStoryFragment.this).getItemCount()) {
                        if (FindSeriesStoryFragment.getPageIndex(FindSeriesStoryFragment.this) >= FindSeriesStoryFragment.getTotalPages(FindSeriesStoryFragment.this)) {
                            // No pages left: the rebind lets the footer switch from its loading
                            // text to its finished or empty state.
                            FindSeriesStoryFragment.getAdapter(FindSeriesStoryFragment.this).notifyDataSetChanged();
                        } else if (DisplayUtil.getNetworkType(FindSeriesStoryFragment.this.activity) != -1 && FindSeriesStoryFragment.this.loadTask == null) {
                            // The page number is bumped when the page arrives, so a failed fetch
                            // is asked for again.
                            FindSeriesStoryFragment.this.loadTask = new PageLoadTask(FindSeriesStoryFragment.getPageIndex(FindSeriesStoryFragment.this) + 1);
                            // Only one load runs at a time: offline, or while the first page or an
                            // earlier page is still in flight, reaching the footer does nothing.
                            FindSeriesStoryFragment.this.loadTask.execute();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Recorded on every scroll event; onScrollStateChanged reads this stored value
                    // rather than querying the layout manager.
                    FindSeriesStoryFragment.setLastVisiblePosition(FindSeriesStoryFragment.this, FindSeriesStoryFragment.getLayoutManager(FindSeriesStoryFragment.this).findLastVisibleItemPosition());
                }
            });
            // Starts the first-page load now that the list view exists for loadSeries to put in
            // place.
            showLoading();
        }
    }

    /**
     * Fetches page 1 and replaces whatever the container holds with the list; offline, it shows
     * the loading view with a retry message instead and fetches nothing. It needs loadingView to
     * have been inflated already, which showLoading does first.
     */
    private void loadSeries() {
        if (DisplayUtil.getNetworkType(this.activity) == -1) {
            // The loading view is removed and added back, leaving it as the only child with its
            // retry area visible.
            this.container.removeAllViews();
            ((TextView) this.loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            this.loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            this.loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    // The retry checks the network again, so tapping while still offline only
                    // shows a toast and keeps this view.
                    if (DisplayUtil.getNetworkType(FindSeriesStoryFragment.this.activity) == -1) {
                        Toast.makeText(FindSeriesStoryFragment.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    } else {
                        FindSeriesStoryFragment.reload(FindSeriesStoryFragment.this);
                    }
                }
            });
            this.container.addView(this.loadingView);
            return;
        }
        // Cleared before the fetch starts, so items from an earlier load are gone before the new
        // ones are appended.
        this.seriesList.clear();
        final ArrayList<SeriesInfo> items = new ArrayList<SeriesInfo>();
        this.loadTask = new BackgroundTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                JsonObject rootObj = NetworkClient.fetchJson(ApiUrls.buildSeriesListPagedUrl(1, 0, 0, FindSeriesStoryFragment.getKey(FindSeriesStoryFragment.this), 0));
                // Both failures return null with items still empty; onPostExecute still installs
                // the list, so the footer then shows its empty or offline state.
                if (rootObj == null) {
                    return null;
                }
                // Read from the page-1 response so the total is known before any later page is
                // requested.
                int pages = NetworkClient.pagesOf(rootObj);
                JsonArray contentArr = NetworkClient.contentOf(rootObj);
                if (contentArr == null) {
                    return null;
                }
                int size = contentArr.size();
                for (int i = 0; i < size; i++) {
                    // Items are gathered on the worker thread; onPostExecute puts them in seriesList
                    // on the main thread.
                    SeriesInfo seriesInfo = CoreApplication.getGson().fromJson(contentArr.get(i), SeriesInfo.class);
                    items.add(seriesInfo);
                }
                return pages;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                FindSeriesStoryFragment.this.loadTask = null;
                // A null result keeps totalPages at 1, the value showLoading set, so the scroll
                // listener will not ask for page 2.
                if (result != null) {
                    FindSeriesStoryFragment.setTotalPages(FindSeriesStoryFragment.this, result);
                }
                FindSeriesStoryFragment.getSeriesList(FindSeriesStoryFragment.this).addAll(items);
                // Each first-page load makes a new adapter over the same seriesList; the scroll
                // listener and span lookup fetch it through getAdapter, so they follow the swap.
                FindSeriesStoryFragment.setSeriesAdapter(FindSeriesStoryFragment.this, new SeriesAdapter(FindSeriesStoryFragment.getSeriesList(FindSeriesStoryFragment.this)));
                FindSeriesStoryFragment.getRecyclerView(FindSeriesStoryFragment.this).setAdapter(FindSeriesStoryFragment.getAdapter(FindSeriesStoryFragment.this));
                // The list view replaces the loading view only now, so the loading view stays
                // until page 1 has been handled.
                FindSeriesStoryFragment.getLoadFrame(FindSeriesStoryFragment.this).removeAllViews();
                FindSeriesStoryFragment.getLoadFrame(FindSeriesStoryFragment.this).addView(FindSeriesStoryFragment.getListView(FindSeriesStoryFragment.this));
            }
        };
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Fetches one later page on the worker thread and appends it on the main thread. On failure it
     * clears loadTask and leaves pageIndex alone, so the next scroll to the footer asks for the
     * same page again.
     */
    class PageLoadTask extends BackgroundTask {
        private int page;
        /**
         * Filled by doInBackground and appended in onPostExecute; a fresh task is made for each
         * request.
         */
        private ArrayList<SeriesInfo> items = new ArrayList<SeriesInfo>();

        public PageLoadTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Unlike the first-page load, this response's page count is not read; totalPages keeps
            // the value from page 1.
            JsonObject rootObj = NetworkClient.fetchJson(ApiUrls.buildSeriesListPagedUrl(this.page, 0, 0, FindSeriesStoryFragment.getKey(FindSeriesStoryFragment.this), 0));
            if (rootObj == null) {
                return null;
            }
            JsonArray contentArr = NetworkClient.contentOf(rootObj);
            if (contentArr == null) {
                return null;
            }
            int size = contentArr.size();
            for (int i = 0; i < size; i++) {
                SeriesInfo seriesInfo = CoreApplication.getGson().fromJson(contentArr.get(i), SeriesInfo.class);
                this.items.add(seriesInfo);
            }
            return this.items;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Cleared before the null check so a failed page does not block later requests.
            FindSeriesStoryFragment.this.loadTask = null;
            if (result == null) {
                return;
            }
            // Example: with pageIndex 2 and totalPages 5, a successful page 3 sets pageIndex to 3
            // and appends its items; once pageIndex reaches 5 no further request is made.
            FindSeriesStoryFragment.setPageIndex(FindSeriesStoryFragment.this, this.page);
            FindSeriesStoryFragment.getSeriesList(FindSeriesStoryFragment.this).addAll(this.items);
            // setItems gets the same seriesList the adapter already holds; its
            // notifyDataSetChanged is what draws the new rows and rebinds the footer.
            FindSeriesStoryFragment.getAdapter(FindSeriesStoryFragment.this).setItems(FindSeriesStoryFragment.getSeriesList(FindSeriesStoryFragment.this));
        }
    }

    /**
     * Grid adapter over the shared series list with one extra footer row at the end; every
     * position at or past the list size is the footer.
     */
    class SeriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<SeriesInfo> items;
        /**
         * View types: 0 for a series cell, 1 for the footer; the span lookup relies on 0 meaning a
         * single cell.
         */
        private int typeItem = 0;
        private int typeLoading = 1;

        public SeriesAdapter(ArrayList<SeriesInfo> items) {
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == this.typeItem) {
                return new SeriesViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.series_list_item, viewGroup, false));
            }
            // The footer reuses the same loading layout the fragment shows while page 1 loads.
            return new LoadingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading, viewGroup, false));
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout loadingLayout;
            private TextView text;
            private LinearLayout tryLayout;

            public LoadingViewHolder(View view) {
                super(view);
                this.text = view.findViewById(R.id.anim_text);
                this.loadingLayout = view.findViewById(R.id.loadinglayout);
                this.tryLayout = view.findViewById(R.id.trylayout);
            }

            /**
             * Static accessors for onBindViewHolder; each returns one view field.
             */
            static TextView getText(LoadingViewHolder loadingViewHolder) {
                return loadingViewHolder.text;
            }

            static LinearLayout getLoadingLayout(LoadingViewHolder loadingViewHolder) {
                return loadingViewHolder.loadingLayout;
            }

            static LinearLayout getTryLayout(LoadingViewHolder loadingViewHolder) {
                return loadingViewHolder.tryLayout;
            }
        }

        class SeriesViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView image;
            private TextView title;
            private TextView count;

            public SeriesViewHolder(View view) {
                super(view);
                this.image = view.findViewById(R.id.playlist_art);
                this.title = view.findViewById(R.id.playlist_name);
                this.count = view.findViewById(R.id.playlist_listen_count);
            }

            static TextView getTitle(SeriesViewHolder seriesViewHolder) {
                return seriesViewHolder.title;
            }

            static SimpleDraweeView getImage(SeriesViewHolder seriesViewHolder) {
                return seriesViewHolder.image;
            }

            static TextView getCount(SeriesViewHolder seriesViewHolder) {
                return seriesViewHolder.count;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof SeriesViewHolder) {
                final SeriesInfo seriesInfo = this.items.get(position);
                SeriesViewHolder.getImage((SeriesViewHolder) viewHolder).setImageURI(Uri.parse(seriesInfo.getPic_300()));
                SeriesViewHolder.getTitle((SeriesViewHolder) viewHolder).setText(seriesInfo.getTitle());
                // The count text is cleared and rebuilt with append, since a recycled holder still
                // carries the previous item's text.
                SeriesViewHolder.getCount((SeriesViewHolder) viewHolder).setText("");
                // Counts above 10000 are divided by 10000 with integer division and followed by
                // "万": 25000 gives "2万", while 10000 itself shows the raw "10000"; "集全" is
                // appended in both cases.
                int parseCount = StringUtils.toInt(seriesInfo.getCollectnum());
                if (parseCount > 10000) {
                    SeriesViewHolder.getCount((SeriesViewHolder) viewHolder).append((parseCount / 10000) + "万");
                } else {
                    SeriesViewHolder.getCount((SeriesViewHolder) viewHolder).append(seriesInfo.getCollectnum());
                }
                SeriesViewHolder.getCount((SeriesViewHolder) viewHolder).append("集全");
                // Offline taps only show a toast; otherwise the series opens by its listid under
                // the "sid" extra, with a slide-in transition.
                viewHolder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (DisplayUtil.getNetworkType(FindSeriesStoryFragment.this.activity) == -1) {
                            Toast.makeText(FindSeriesStoryFragment.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent intent = new Intent(FindSeriesStoryFragment.this.activity, SingleSeriesActivity.class);
                        intent.putExtra("sid", seriesInfo.getListid());
                        FindSeriesStoryFragment.this.activity.startActivity(intent);
                        FindSeriesStoryFragment.this.activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    }
                });
            } else if (DisplayUtil.getNetworkType(FindSeriesStoryFragment.this.activity) == -1) {
                // Footer states, checked in order: offline shows a retry that reloads from page 1;
                // pages left shows the loading text; no pages left with items hides the footer's
                // content; no items at all shows the not-found text in the bottom_text_dark
                // colour.
                LoadingViewHolder.getText((LoadingViewHolder) viewHolder).setText("无网络，请检查手机能否上网");
                LoadingViewHolder.getTryLayout((LoadingViewHolder) viewHolder).setVisibility(View.VISIBLE);
                LoadingViewHolder.getTryLayout((LoadingViewHolder) viewHolder).setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (DisplayUtil.getNetworkType(FindSeriesStoryFragment.this.activity) == -1) {
                            Toast.makeText(FindSeriesStoryFragment.this.activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        } else {
                            FindSeriesStoryFragment.reload(FindSeriesStoryFragment.this);
                        }
                    }
                });
            } else if (FindSeriesStoryFragment.getPageIndex(FindSeriesStoryFragment.this) < FindSeriesStoryFragment.getTotalPages(FindSeriesStoryFragment.this)) {
                LoadingViewHolder.getText((LoadingViewHolder) viewHolder).setText("正在努力加载中...");
            } else if (this.items.size() > 0) {
                // Both areas are hidden, so the footer row stays in place but shows nothing once
                // all pages are in.
                LoadingViewHolder.getLoadingLayout((LoadingViewHolder) viewHolder).setVisibility(View.GONE);
                LoadingViewHolder.getTryLayout((LoadingViewHolder) viewHolder).setVisibility(View.GONE);
            } else {
                LoadingViewHolder.getText((LoadingViewHolder) viewHolder).setText("抱歉，没找到数据");
                LoadingViewHolder.getText((LoadingViewHolder) viewHolder).setTextColor(ContextCompat.getColor(FindSeriesStoryFragment.this.activity, R.color.bottom_text_dark));
            }
        }

        // one extra row at the end for the loading footer
        @Override
        public int getItemCount() {
            // A null list gives no rows, not even the footer; otherwise there is one more row than
            // series, so an empty list still shows the footer.
            if (this.items == null) {
                return 0;
            }
            return this.items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position >= this.items.size() ? this.typeLoading : this.typeItem;
        }

        /**
         * Swaps the list and redraws every row; PageLoadTask passes in the list the adapter
         * already has.
         */
        public void setItems(ArrayList<SeriesInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
