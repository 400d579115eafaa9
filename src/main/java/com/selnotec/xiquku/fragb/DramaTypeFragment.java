/*
 * Shows a three-column grid of categories fetched page by page from a server, with one extra
 * footer row that reports loading, no data or no network. onCreateView builds the list through
 * initRecyclerView, whose refresh puts a loading view in the frame and runs loadData. loadData
 * fetches page 1 in the background, fills the shared dataList, installs a new adapter and swaps
 * the list into the frame. When scrolling stops on the footer, a LoadMoreTask appends the next
 * page. Tapping a category opens ShowOneCateActivity with its id, pic, name and descdetail as
 * extras.
 */
package com.selnotec.xiquku.fragb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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
import com.selnotec.xiquku.parcel.CategoryTag;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.ui.ShowOneCateActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class DramaTypeFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private CategoryAdapter adapter;
    private GridLayoutManager layoutManager;
    private ArrayList<Object> dataList = new ArrayList<>();
    /**
     * Last page whose items are in dataList; it starts at 1 because the first load always asks for
     * page 1.
     */
    private int currentPage = 1;
    /**
     * Page count from the first-page response; while currentPage is below it the footer shows
     * loading text and reaching the footer asks for more. The default of 1 allows no further pages
     * until a response says otherwise.
     */
    private int totalPages = 1;
    /**
     * Item total from the first-page response's allnum field, 0 when that field is absent.
     */
    private int totalCount = 0;
    /**
     * Set on every scroll and compared with the item count once scrolling stops.
     */
    private int lastVisiblePosition;
    /**
     * Holds either stateView (loading or offline) or listView, swapped by removeAllViews and
     * addView.
     */
    private FrameLayout contentFrame;
    private View stateView;
    private View listView;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        // contentFrame must be set before initRecyclerView, which inflates the list against it and
        // shows the first state view in it.
        contentFrame = view.findViewById(R.id.loadframe);
        initRecyclerView();
        return view;
    }

    /**
     * Positions 0 to items.size()-1 are categories and one footer position follows them; with 12
     * items getItemCount gives 13 and position 12 is the footer.
     */
    class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Object> items;
        private int TYPE_ITEM = 0;
        private int TYPE_LOADING = 1;
        private Bitmap icon;

        private ImageSpan iconSpan;
        private SpannableString iconText;

        public CategoryAdapter(ArrayList<Object> items) {
            this.items = items;

            // Uses the fragment's activity, so the adapter can only be built once the fragment is
            // attached.
            icon = BitmapFactory.decodeResource(activity.getResources(),R.mipmap.one_series_count);

            iconSpan = new ImageSpan(activity, icon, ImageSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            // The span covers all four characters of the text, so the icon is drawn in their
            // place.
            iconText.setSpan(iconSpan, 0, iconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public int getItemCount() {
            // The footer row is counted even for an empty list, where it shows the no-data
            // message.
            return items == null?0:items.size()+1;
        }

        @Override public int getItemViewType(int position) {
            // Any position at or past the last item, that is the footer, gets the loading type.
            return position < items.size() ? TYPE_ITEM : TYPE_LOADING;
        }

        /**
         * Swaps in the list and asks the fragment's current adapter field to redraw every row.
         */
        public void updateData(ArrayList<Object> items) {
            this.items = items;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM) {
                return new CategoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cates_list_item, parent, false));
            } else if (viewType == TYPE_LOADING) {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof CategoryViewHolder) {
                // Both loads add only CategoryTag objects, so every item position holds one.
                final CategoryTag tag = (CategoryTag) items.get(position);
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

                categoryViewHolder.picView.setImageURI(Uri.parse(tag.pic));

                categoryViewHolder.nameView.setText(tag.getName());
                categoryViewHolder.itemView.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // A network type of -1 is treated as offline here and throughout; the tap
                        // then shows only a toast.
                        if (DisplayUtil.getNetworkType(activity) == -1) {
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The category's fields travel to the detail screen as extras under these
                        // four keys.
                        Intent intent = new Intent(activity, ShowOneCateActivity.class);
                        intent.putExtra("id", tag.getId());
                        intent.putExtra("pic", tag.getPic());
                        intent.putExtra("name", tag.getName());
                        intent.putExtra("descdetail", tag.getDescdetail());
                        activity.startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    }
                });
            } else {
                // Footer state: online with more pages shows loading text; online on the last page
                // hides the footer's content if items exist, else shows not found; offline shows a
                // retry control. With currentPage 2 and totalPages 5 the loading text is shown.
                if (DisplayUtil.getNetworkType(activity) != -1) {
                    if (currentPage < totalPages) {
                        LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                        viewHolder.textView.setText("正在努力加载中...");
                    } else {
                        if (items.size()>0) {
                            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                            // Hiding both layouts leaves an empty full-width row under the last
                            // items.
                            viewHolder.loadingLayout.setVisibility(View.GONE);
                            viewHolder.tryLayout.setVisibility(View.GONE);
                        }else{
                            LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                            viewHolder.textView.setText("抱歉，没找到数据");
                            viewHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                        }
                    }
                } else {
                    LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
                    viewHolder.textView.setText("无网络，请检查手机能否上网");
                    // The retry control reloads from page 1 once the network is back.
                    viewHolder.tryLayout.setVisibility(View.VISIBLE);

                    viewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (DisplayUtil.getNetworkType(activity) == -1) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            reloadData();
                        }
                    });
                }
            }
        }

        /**
         * Caches the image and name views of one grid cell.
         */
        class CategoryViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView picView;
            private TextView nameView;

            public CategoryViewHolder(View itemView) {
                super(itemView);

                picView = itemView.findViewById(R.id.pic);
                nameView = itemView.findViewById(R.id.name);
            }
        }

        /**
         * Caches the footer's text, retry and loading layouts.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private LinearLayout tryLayout;
            private LinearLayout loadingLayout;

            public LoadingViewHolder(View view) {
                super(view);

                textView = view.findViewById(R.id.anim_text);
                tryLayout = view.findViewById(R.id.trylayout);
                loadingLayout = view.findViewById(R.id.loadinglayout);
            }
        }
    }

    private void reloadData(){
        // Paging is reset before the reload so nothing requests later pages until the new first
        // response sets totalPages.
        currentPage = 1;
        totalPages = 1;
        refresh();
    }

    private void loadData() {
        // Online, page 1 is fetched in the background; offline, the state view turns into a retry
        // prompt.
        if (DisplayUtil.getNetworkType(activity) != -1) {
            // Filled off the main thread, then put in place of the shared list's categories on
            // it, so a reload replaces the categories instead of appending to them.
            final ArrayList<Object> items = new ArrayList<Object>();
            loadTask = new BackgroundTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    // Always page 1, whatever currentPage holds.
                    String url = ApiUrls.buildCategoryListUrl(1, null);

                    JsonObject object = NetworkClient.fetchJson(url);
                    // A failed fetch returns null, so totalPages stays as it was while
                    // onPostExecute still empties dataList; after a reload that leaves 1 and 1, so
                    // the online footer says nothing was found.
                    if (object == null)
                        return null;
                    int allPages = NetworkClient.pagesOf(object);
                    // Written on the background thread.
                    totalCount = object.has("allnum") ? object.get("allnum").getAsInt() : 0;

                    JsonArray array = NetworkClient.contentOf(object);
                    if (array == null)
                        return null;
                    int arrayLength = array.size();
                    for (int i = 0; i < arrayLength; i++) {
                        // Each array element is parsed by the application's shared Gson into one
                        // CategoryTag.
                        CategoryTag tag = CoreApplication.getGson().fromJson(array.get(i), CategoryTag.class);
                        items.add(tag);
                    }
                    return allPages;
                }

                @Override
                protected void onPostExecute(Integer allPages) {
                    super.onPostExecute(allPages);
                    // Clearing the field lets the scroll listener start a later page.
                    loadTask = null;
                    if (allPages != null) {
                        totalPages = allPages;
                    }
                    dataList.clear();
                    dataList.addAll(items);
                    // A new adapter is made on each first-page load, only while the fragment is
                    // attached.
                    if (isAdded()) {
                        adapter = new CategoryAdapter(dataList);
                        recyclerView.setAdapter(adapter);
                        adapter.updateData(dataList);
                    }
                    // The list replaces the loading view even when the fetch failed, so the footer
                    // shows the result.
                    contentFrame.removeAllViews();
                    contentFrame.addView(listView);
                }
            };
            loadTask.execute();
        } else {
            // The loading view made by refresh is reused, its text and retry control changed in
            // place.
            contentFrame.removeAllViews();
            final TextView textView = stateView.findViewById(R.id.anim_text);
            textView.setText("无网络，请检查手机能否上网");
            stateView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);

            stateView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (DisplayUtil.getNetworkType(activity) == -1) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Retrying resets paging and shows the loading view again before fetching.
                    reloadData();
                }
            });
            contentFrame.addView(stateView);
        }
    }

    /**
     * This task fetches one further page and, on the main thread, appends its categories to the
     * same list the adapter shows and makes it the current page.
     */
    class LoadMoreTask extends BackgroundTask {
        /**
         * Page to request; it becomes currentPage only if the fetch succeeds.
         */
        private int pageNumber;
        private ArrayList<Object> items = new ArrayList<Object>();

        public LoadMoreTask(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            loadTask = null;
            if (o == null) {
                // On failure dataList and currentPage are left untouched.
                return;
            }
            currentPage = pageNumber;
            // New categories go after the existing ones, so the footer moves down.
            dataList.addAll(items);
            adapter.updateData(dataList);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String url = ApiUrls.buildCategoryListUrl(pageNumber, null);

            JsonObject object = NetworkClient.fetchJson(url);
            if (object == null)
                return null;
            JsonArray array = NetworkClient.contentOf(object);
            if (array == null)
                return null;
            int arrayLength = array.size();
            for (int i = 0; i < arrayLength; i++) {
                CategoryTag tag = CoreApplication.getGson().fromJson(array.get(i), CategoryTag.class);
                items.add(tag);
            }
            // The non-null list tells onPostExecute the page arrived.
            return items;
        }
    }

    private void initRecyclerView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated against contentFrame for its layout parameters but not attached; loadData
        // attaches it.
        listView = inflater.inflate(R.layout.fragment_drama_type, contentFrame, false);
        recyclerView = listView.findViewById(R.id.story_list_recyclerview);

        layoutManager = new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                // Items take one of three columns and the footer takes a whole row; with 7 items
                // the rows hold 3, 3 and 1, then the footer alone.
                return (adapter.getItemViewType(position) == adapter.TYPE_ITEM) ? 1 : layoutManager.getSpanCount();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        //绘制列表分割线
        recyclerView.addItemDecoration(new GridSplitDecoration(3, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Acts only when scrolling stops with the footer as the last visible row; with 30
                // items the count is 31 and the footer sits at position 30.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (currentPage >= totalPages) {
                        // On the last page a full redraw rebinds the footer into its final state.
                        adapter.notifyDataSetChanged();
                    } else {
                        // A new page is asked for only when online and no load is running.
                        if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
                            // The task requests the page after the current one, which it makes
                            // current when it arrives, so a failed page is asked again.
                            loadTask = new LoadMoreTask(currentPage + 1);
                            loadTask.execute();
                        }
                    }
                }
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Read when scrolling stops, since onScrollStateChanged has no position of its
                // own.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        // Starts the first load as soon as the list exists.
        refresh();
    }

    private void refresh() {
        // Any load in flight is cancelled and dropped before the new first-page load starts.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        contentFrame.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // A fresh loading view is made for each refresh; loadData's offline branch edits this one.
        stateView = inflater.inflate(R.layout.loading, contentFrame, false);
        contentFrame.addView(stateView);
        loadData();
    }
}
