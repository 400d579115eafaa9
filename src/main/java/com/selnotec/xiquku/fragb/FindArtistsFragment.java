/*
 * Shows artists matching a key from the fragment arguments in a four-column grid that loads more
 * pages as the user scrolls, with a trailing footer cell for loading, no-network, end-of-list or
 * empty states. The grid is built the first time the page becomes visible. showLoading then puts a
 * loading view in the frame and runs loadArtists, which fetches page 1 and swaps the loading view
 * for the list. When scrolling stops on the footer, an ArtistsPageTask fetches the next page and
 * appends it. Both tasks share loadTask, artists, currentPage and allPage, and update the list and
 * page counters in onPostExecute on the main thread.
 */
package com.selnotec.xiquku.fragb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.selnotec.xiquku.parcel.Artists;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.ui.SingleArtistActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 *
 * 大师列表
 *
 */
public class FindArtistsFragment extends BaseFragment {

    private Handler handler;
    /**
     * Inflated list layout holding recyclerView; null until the page is first shown, and
     * setUserVisibleHint checks it so the grid is not built twice.
     */
    private View listView;
    /**
     * Full-frame loading or no-network view, inflated anew on each showLoading.
     */
    private View loadingView;
    /**
     * Frame from load_framelayout; showLoading and both branches of loadArtists empty it before
     * adding one view, so it holds either loadingView or listView.
     */
    private FrameLayout container;
    private RecyclerView recyclerView;
    /**
     * Updated in onScrolled and compared with the item count when scrolling stops, to tell whether
     * the footer is on screen.
     */
    private int lastVisiblePosition;
    private GridLayoutManager layoutManager;
    /**
     * Replaced by a new adapter each time page 1 arrives; null before that.
     */
    private ArtistsAdapter adapter;
    /**
     * Single list instance handed to the adapter; the first-page load clears and refills it, and
     * page tasks append to it.
     */
    private ArrayList<Artists> artists = new ArrayList<>();
    //加载页数
    private int currentPage = 1;
    //总页数
    private int allPage = 1;
    //总数量
    private int allNum = 0;
    //关键字
    private String key = null;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;



    /**
     * Drops any load in flight, so at most one task runs, then shows a fresh loading view and
     * restarts from page 1. It is called on first display and by both retry buttons.
     */
    private void showLoading(){
        if(loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        container.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);
        loadArtists();
    }

    /**
     * The key goes into the arguments, so a fragment recreated by the system still has it when
     * onCreateView reads it back.
     */
    public static FindArtistsFragment newInstance(String key){
        FindArtistsFragment fragment = new FindArtistsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState){
        handler = AppHandler.getInstance(activity);
        View v = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = v.findViewById(R.id.loadframe);
        if(getArguments() != null){
            key = getArguments().getString("key");
        }
        // A view made anew (its page was dropped and added again) gets its list when shown.
        if(getUserVisibleHint()){
            setUserVisibleHint(true);
        }
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // The list UI is built the first time this page becomes visible with its current view;
        // later visibility changes reuse it. Until then container holds only the inflated frame.
        if(isVisibleToUser && (listView == null || container.getChildCount() == 0)){
            listView = LayoutInflater.from(activity).inflate(R.layout.find_seriesstory_list, container, false);
            recyclerView = listView.findViewById(R.id.seriesstory_list_recyclerview);
            // Four columns; the span lookup below lets the footer take a whole row.
            layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Artist cells (type 0) take one span and the footer takes all four. With 6
                    // artists, positions 0–3 fill row one, 4–5 start row two, and the footer at 6
                    // sits alone on row three.
                    return adapter.getItemViewType(position) == 0 ? 1 : layoutManager.getSpanCount();
                }
            });
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            // The 4 here matches the layout manager's span count.
            recyclerView.addItemDecoration(new GridSplitDecoration(4, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState){
                    super.onScrollStateChanged(recyclerView, newState);
                    // The footer is always the last position, so with 20 artists the count is 21
                    // and a last visible position of 20 means the footer is shown.
                    if(newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()){
                        if(currentPage >= allPage){
                            // With no more pages, a rebind lets the footer switch to its end or
                            // empty state.
                            adapter.notifyDataSetChanged();
                        }else{
                            // A -1 network type means no connection, as everywhere in this class;
                            // the null check keeps a second page request from starting while one
                            // is running.
                            if(DisplayUtil.getNetworkType(activity) != -1 && loadTask == null){
                                // currentPage is raised when the page arrives, so a failed page
                                // is asked again. With no network nothing is requested and the
                                // counter stays put.
                                loadTask = new ArtistsPageTask(currentPage + 1);
                                loadTask.execute();
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){
                    super.onScrolled(recyclerView, dx, dy);
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                }
            });
            showLoading();
        }
    }


    /**
     * 获取数据
     */
    private void loadArtists(){
        // Without a network nothing is fetched, and the loading view turns into a retry prompt.
        boolean isNetworkAvailable = DisplayUtil.getNetworkType(activity) != -1;
        if(isNetworkAvailable){
            // The list is emptied and currentPage reset before page 1 is fetched again, so a
            // retry starts from a clean list.
            artists.clear();
            currentPage = 1;
            allPage = 1;
            final ArrayList<Artists> items = new ArrayList<>();
            // loadTask holds this task until onPostExecute clears it, which blocks
            // scroll-triggered page loads while page 1 is pending.
            loadTask = new BackgroundTask<Object, Void, Integer>()
            {
                @Override
                protected Integer doInBackground(Object... params){
                    String url = ApiUrls.buildArtistListUrl(1, 0, key, 0);
                    JsonObject jsonObject = NetworkClient.fetchJson(url);
                    // A null result leaves allPage at 1 and items empty, so onPostExecute still
                    // shows the list, with only the footer.
                    if(jsonObject == null){
                        return null;
                    }
                    // The page count becomes allPage on success and decides whether further pages
                    // are requested.
                    int pages = NetworkClient.pagesOf(jsonObject);
                    // Defaults to 0 when the response has no allnum field.
                    allNum = jsonObject.has("allnum") ? jsonObject.get("allnum").getAsInt() : 0;
                    JsonArray jsonElements = NetworkClient.contentOf(jsonObject);
                    if(jsonElements == null){
                        return null;
                    }
                    int size = jsonElements.size();
                    for(int i = 0; i < size; i++){
                        // Items are gathered on the worker thread and put in the shared list in
                        // onPostExecute, on the main thread.
                        Artists artist = CoreApplication.getGson().fromJson(jsonElements.get(i), Artists.class);
                        items.add(artist);
                    }
                    return pages;
                }

                @Override
                protected void onPostExecute(Integer result){
                    super.onPostExecute(result);
                    // Cleared first, so the next idle scroll at the footer may start a page task.
                    loadTask = null;
                    if(result != null){
                        allPage = result;
                    }
                    // After a failed fetch nothing is added. With network present, currentPage 1
                    // and allPage 1, the footer then binds to the no-data message.
                    artists.addAll(items);
                    // The new adapter wraps the same artists list that page tasks later append to.
                    adapter = new ArtistsAdapter(artists);
                    recyclerView.setAdapter(adapter);
                    // The list replaces the loading view only when page 1 finishes, successful or
                    // not.
                    FindArtistsFragment.this.container.removeAllViews();
                    FindArtistsFragment.this.container.addView(listView);
                }
            };
            loadTask.execute();
        }else{
            container.removeAllViews();
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            // The retry button rechecks the network and, when it is back, restarts through
            // showLoading.
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener(){
                @Override
                public void onSafeClick(View v){
                    if(DisplayUtil.getNetworkType(activity) == -1){
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    }else{
                        showLoading();
                    }
                }
            });
            container.addView(loadingView);
        }
    }

    /**
     * Fetches one further page and appends its items to the shared artists list on the main
     * thread, making it the current page. Unlike the first load, it leaves allPage untouched.
     */
    class ArtistsPageTask extends BackgroundTask
    {
        /**
         * Requested page number; it becomes currentPage only once the page arrives.
         */
        private int page;
        /**
         * Filled on the worker thread and appended to the shared list in onPostExecute.
         */
        private ArrayList<Artists> items = new ArrayList<>();

        public ArtistsPageTask(int page){
            this.page = page;
        }

        @Override
        protected void onPostExecute(Object result){
            super.onPostExecute(result);
            loadTask = null;
            // A failed fetch changes neither the list nor currentPage.
            if(result == null){
                return;
            }
            currentPage = page;
            artists.addAll(items);
            // Passing the same list just triggers a full refresh, which also rebinds the footer
            // against the new currentPage.
            adapter.setData(artists);
        }

        @Override
        protected Object doInBackground(Object[] params){
            String url = ApiUrls.buildArtistListUrl(page, 0, key, 0);
            JsonObject jsonObject = NetworkClient.fetchJson(url);
            if(jsonObject == null){
                return null;
            }
            JsonArray jsonElements = NetworkClient.contentOf(jsonObject);
            if(jsonElements == null){
                return null;
            }
            int size = jsonElements.size();
            for(int i = 0; i < size; i++){
                Artists artist = CoreApplication.getGson().fromJson(jsonElements.get(i), Artists.class);
                items.add(artist);
            }
            // A non-null result marks success even when the page holds zero items.
            return items;
        }
    }

    /**
     * Shows one cell per artist plus one trailing footer cell whose content depends on network and
     * page state.
     */
    class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Type values; the span lookup treats 0 as a one-column artist cell.
         */
        private int itemType = 0;
        private int loadingType = 1;
        private ArrayList<Artists> artists;
        private Bitmap icon;
        private ImageSpan imageSpan;
        private SpannableString iconText;

        public ArtistsAdapter(ArrayList<Artists> artists){
            this.artists = artists;
            this.icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_one_series_count);
            this.imageSpan = new ImageSpan(activity, icon, ImageSpan.ALIGN_BASELINE);
            this.iconText = new SpannableString("icon");
            iconText.setSpan(imageSpan, 0, iconText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
            // Chooses the layout by the type from getItemViewType: an artist card or a footer
            // using the loading layout.
            if(viewType == itemType){
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_item, parent, false);
                return new ArtistViewHolder(itemView);
            }else if(viewType == loadingType){
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position){
            if(holder instanceof ArtistViewHolder){
                // getItemViewType only gives an artist holder for positions below artists.size(),
                // so this get stays in range.
                final Artists artist = this.artists.get(position);
                ArtistViewHolder myViewHolder = (ArtistViewHolder) holder;
                myViewHolder.picView.setImageURI(Uri.parse(artist.pic));
                myViewHolder.nameView.setText(artist.name);
                myViewHolder.catenameView.setText(artist.catename);

                // Opens the artist page only when online, passing its fields as extras. An empty
                // description is replaced by a placeholder text.
                myViewHolder.itemView.setOnClickListener(new SafeClickListener(){
                    @Override
                    public void onSafeClick(View v){
                        boolean isNetworkAvailable = DisplayUtil.getNetworkType(activity) != -1;
                        if(isNetworkAvailable){
                            Intent intent = new Intent(activity, SingleArtistActivity.class);
                            intent.putExtra("id", artist.id);
                            intent.putExtra("pic", artist.pic);
                            intent.putExtra("name", artist.name);
                            intent.putExtra("catename", artist.catename);
                            intent.putExtra("descdetail", DisplayUtil.isEmpty(artist.descdetail) ? "大师简介(暂无)" : artist.descdetail);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                        }else{
                            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }else{
                // Footer states in priority order: no network, more pages to come, end of a
                // non-empty list, then empty result. For example, with network, currentPage 3 and
                // allPage 3 and 60 artists, the third branch hides the footer's contents.
                if(DisplayUtil.getNetworkType(activity) == -1){
                    LoadingViewHolder myViewHolder = (LoadingViewHolder) holder;
                    myViewHolder.animText.setText("无网络，请检查手机能否上网");
                    myViewHolder.tryLayout.setVisibility(View.VISIBLE);
                    myViewHolder.tryLayout.setOnClickListener(new SafeClickListener(){
                        @Override
                        public void onSafeClick(View v){
                            if(DisplayUtil.getNetworkType(activity) == -1){
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                            }else{
                                // A footer retry restarts from page 1 through showLoading,
                                // clearing the list instead of resuming at the next page.
                                showLoading();
                            }
                        }
                    });
                }else if(currentPage < allPage){
                    LoadingViewHolder myViewHolder = (LoadingViewHolder) holder;
                    myViewHolder.animText.setText("正在努力加载中...");
                }else if(artists.size() > 0){
                    LoadingViewHolder myViewHolder = (LoadingViewHolder) holder;
                    // At the end of a non-empty list both the loading and retry layouts are
                    // hidden, so the footer row shows nothing.
                    myViewHolder.loadingLayout.setVisibility(View.GONE);
                    myViewHolder.tryLayout.setVisibility(View.GONE);
                }else{
                    LoadingViewHolder myViewHolder = (LoadingViewHolder) holder;
                    myViewHolder.animText.setText("抱歉，没找到数据");
                    myViewHolder.animText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                }
            }
        }

        @Override
        public int getItemViewType(int position){
            // Only the last position, equal to artists.size(), reaches this branch, since
            // getItemCount is size + 1.
            if(position >= artists.size()){
                return loadingType;
            }else{
                return itemType;
            }
        }

        @Override
        public int getItemCount(){
            // One more than the list size for the footer; an empty list still yields a count of 1.
            return artists == null ? 0 : artists.size() + 1;
        }

        public void setData(ArrayList<Artists> artists){
            // Swaps the backing list and rebinds every cell.
            this.artists = artists;
            notifyDataSetChanged();
        }

        /**
         * Holds the picture, name and category views of one artist card.
         */
        class ArtistViewHolder extends RecyclerView.ViewHolder
        {
            private SimpleDraweeView picView;
            private TextView nameView;
            private TextView catenameView;

            public ArtistViewHolder(View itemView){
                super(itemView);
                picView = itemView.findViewById(R.id.pic);
                nameView = itemView.findViewById(R.id.name);
                catenameView = itemView.findViewById(R.id.catename);
            }

        }

        /**
         * Holds the footer's status text, loading animation layout and retry layout, which
         * onBindViewHolder toggles per state.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            private TextView animText;
            private LinearLayout loadingLayout;
            private LinearLayout tryLayout;

            public LoadingViewHolder(View itemView){
                super(itemView);
                animText = itemView.findViewById(R.id.anim_text);
                loadingLayout = itemView.findViewById(R.id.loadinglayout);
                tryLayout = itemView.findViewById(R.id.trylayout);
            }
        }
    }
}
