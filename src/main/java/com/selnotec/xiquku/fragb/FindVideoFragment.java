/*
 * Shows a two-column grid of entries for the category key given in the arguments, loading page one
 * when the fragment becomes visible and further pages when the user scrolls to the footer.
 * setUserVisibleHint builds the list view once and calls showLoading, which resets paging, cancels
 * any load in flight and runs loadData; loadData's task fills audioList, sets totalPages and
 * attaches a fresh AudioAdapter. The scroll listener records the last visible row and, when idle
 * on the footer, starts LoadMoreTask, which appends to the same audioList and advances
 * currentPage. loadTask is shared, so only one load runs at a time. Tapping an item stores its id
 * in DisplayUtil.playingId, broadcasts the change and opens KanActivity.
 */
package com.selnotec.xiquku.fragb;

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
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.ui.KanActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class FindVideoFragment extends BaseFragment{


    private View contentView;
    private View loadingView;
    private RecyclerView recyclerView;
    /**
     * One list instance shared by both load tasks and the adapter: it is cleared and appended to
     * but never replaced, so the adapter's reference stays valid across pages.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<>();
    private FrameLayout container;
    private AudioAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Updated on every scroll and compared with adapter.getItemCount() to tell when the footer row
     * is on screen.
     */
    private int lastVisiblePosition;
    /**
     * Both counters are reset to 1 by showLoading, and a further page is asked for only while
     * currentPage < totalPages; for example, totalPages 3 allows pages 2 and 3 to be loaded, then
     * stops.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private int totalCount = 0;
    /**
     * Read from the "key" argument that newInstance stores, and passed into the URL of every page
     * request.
     */
    private String argKey;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;

    @Override
    public void onInit() {
        // Rebinding every row re-reads DisplayUtil.playingId and the coin preference in
        // onBindViewHolder; before the first page arrives, adapter is null and nothing happens.
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout's loadframe container holds exactly one child at a time: either the loading
        // view or the list view.
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        this.container = view.findViewById(R.id.loadframe);
        if (getArguments() != null){
            argKey = getArguments().getString("key");
        }
        // A view made anew (its page was dropped and added again) gets its list when shown.
        if (getUserVisibleHint()){
            setUserVisibleHint(true);
        }
        return view;
    }

    /**
     * The content view is built on the first visible call after the fragment's view is made. Later
     * visibility changes keep the existing list and scroll position instead of reloading.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            // contentView survives in a field, but a container from a fresh onCreateView starts
            // empty, so an empty container also triggers a rebuild and a reload.
            if (contentView == null || container.getChildCount() == 0){
                contentView = LayoutInflater.from(activity).inflate(R.layout.find_unitstory_list, container, false);
                recyclerView = contentView.findViewById(R.id.unitstory_list_recyclerview);
                layoutManager = new GridLayoutManager(activity, 2, RecyclerView.VERTICAL, false);
                // Item rows take one of the two columns, while the footer, at position
                // list.size(), spans the full width.
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (adapter.getItemViewType(position) == adapter.TYPE_ITEM){
                            return 1;
                        } else {
                            return layoutManager.getSpanCount();
                        }
                    }
                });
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.addItemDecoration(new GridSplitDecoration(2, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        //如果GridLayoutManager.findLastVisibleItemPosition()的返回值加1等于adapter.getItemCount()， 那么就说明到底部了
                        if(newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()){
                            // On the last page no request is made; rebinding lets the footer show
                            // its end state instead of the loading text.
                            if (currentPage >= totalPages){
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            // A network type of -1 is treated as "no network" throughout this
                            // file.
                            if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null){
                                // The page counter is advanced when the page arrives, and no other
                                // page is asked meanwhile, so a failed page is asked again.
                                loadTask = new LoadMoreTask(currentPage + 1);
                                loadTask.execute();
                            }

                        }
                    }

                    @Override
                    public void onScrolled( RecyclerView recyclerView, int dx,  int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Stored here so that onScrollStateChanged can check it when scrolling
                        // stops.
                        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    }
                });

                // Shows the spinner and starts the first-page load for the newly built view.
                showLoading();
            }
        }
    }


    private void loadData(){
        if (DisplayUtil.getNetworkType(activity) != -1){
            // The list is cleared here on the calling thread and then refilled in onPostExecute,
            // which also attaches the adapter.
            audioList.clear();
            // Rows are collected on the background thread into this local list and only added to
            // audioList in onPostExecute, on the main thread.
            final ArrayList<AudioBean> items = new ArrayList<>();
            loadTask = new BackgroundTask<Object, Void, Integer>(){
                @Override
                protected Integer doInBackground(Object... objects) {
                    // Always requests page 1; later pages go through LoadMoreTask with the same
                    // key.
                    String urlstr = ApiUrls.buildKanxiStoryListUrl(1, 0, 0, argKey, 0);

                    JsonObject root = NetworkClient.fetchJson(urlstr);
                    // On a failed fetch, onPostExecute still runs with null: totalPages stays 1
                    // and an empty adapter is attached, so the footer shows the not-found message.
                    if (root == null) return null;
                    // The page count goes to totalPages in onPostExecute, on the main thread, where
                    // the scroll listener and the footer binding read it.
                    int pages = NetworkClient.pagesOf(root);
                    totalCount = root.has("allnum") ? root.get("allnum").getAsInt() : 0;

                    JsonArray jsonarr = NetworkClient.contentOf(root);
                    if (jsonarr == null) return null;
                    for (int i = 0, size = jsonarr.size(); i < size; i++) {
                        MediaInfo entity = CoreApplication.getGson().fromJson(jsonarr.get(i), MediaInfo.class);
                        AudioBean audioBean = new AudioBean();
                        audioBean.trackId = Long.parseLong(entity.getSong_id());
                        audioBean.musicName = entity.getTitle();
                        audioBean.picUrl = entity.getPic();
                        audioBean.playCount = entity.getPlaycount();
                        audioBean.cateName = entity.getCatename();
                        audioBean.coin = entity.getCoin();
                        items.add(audioBean);
                    }
                    return pages;
                }

                @Override
                protected void onPostExecute(Integer pages) {
                    super.onPostExecute(pages);
                    // Clearing the shared task reference is what lets the scroll listener start
                    // the next page.
                    loadTask = null;
                    if (pages != null){
                        totalPages = pages;
                    }
                    audioList.addAll(items);
                    // Each first-page load builds a new adapter over audioList, then swaps the
                    // loading view for the list.
                    adapter = new AudioAdapter(audioList);
                    recyclerView.setAdapter(adapter);
                    container.removeAllViews();
                    container.addView(contentView);
                }
            };
            loadTask.execute();
        }else{
            // Without a network, the loading view stays up with the no-network message and a retry
            // area; retrying rechecks the network before running showLoading again.
            container.removeAllViews();
            ((TextView) loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (DisplayUtil.getNetworkType(activity) == -1){
                        Toast.makeText(activity, "无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    retryLoad();
                }
            });
            container.addView(loadingView);
        }
    }

    /**
     * Resets paging to page 1 and cancels any load in flight, so a reload starts from scratch
     * whether it comes from first display or from a retry.
     */
    private void showLoading(){
        currentPage = 1;
        totalPages = 1;
        if (loadTask != null){
            loadTask.cancel(true);
            loadTask = null;
        }
        container.removeAllViews();
        // A new loading view is inflated each time; loadData's no-network branch writes into this
        // instance.
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
        container.addView(loadingView);
        loadData();
    }

    private void retryLoad(){
        showLoading();
    }

    /**
     * Binds one row per entry in list plus a single trailing footer that shows loading, retry,
     * end-of-list or not-found states.
     */
    class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private ArrayList<AudioBean> list;
        /**
         * TYPE_ITEM is also read by the span lookup in setUserVisibleHint to give item rows one
         * column each.
         */
        private int TYPE_ITEM = 0;
        private int TYPE_FOOTER = 1;

        // 金币图标的 SpannableString 只构造一次，绑定时复用
        private Bitmap coinBitmap;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        public AudioAdapter(ArrayList<AudioBean> list) {
            this.list = list;
            coinBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(activity, coinBitmap, DynamicDrawableSpan.ALIGN_CENTER);
            // The four characters of "icon" are covered by the image span set over range 0 to 4,
            // so only the coin image is drawn.
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * LoadMoreTask passes the same audioList instance here; notifyDataSetChanged rebinds every
         * row, the footer included.
         */
        public void updateList(ArrayList<AudioBean> list){
            this.list = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // The only position at or past list.size() is the footer, at exactly list.size().
            if (position >= list.size()){
                return TYPE_FOOTER;
            }else {
                return TYPE_ITEM;
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the footer; a null list yields 0 rows and no footer.
            return list == null ? 0 : list.size()+1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            if (viewType == TYPE_ITEM){
                return new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false));
            }else {
                return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
            }
        }


        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AudioViewHolder){
                AudioBean audioBean = list.get(position);
                AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
                audioViewHolder.cover.setImageURI(Uri.parse(audioBean.picUrl));
                audioViewHolder.title.setText(audioBean.musicName);
                // The coin badge appears only when the preference check passes and the entry's
                // coin value is above 0; otherwise it is hidden, so recycled rows do not keep a
                // stale badge.
                if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
                    audioViewHolder.coinView.setVisibility(View.VISIBLE);
                    // setText first resets the view to the icon alone, so the appended number does
                    // not pile up when a row is rebound.
                    audioViewHolder.coinView.setText(coinText);
                    audioViewHolder.coinView.append("" + audioBean.coin);
                } else {
                    audioViewHolder.coinView.setVisibility(View.GONE);
                }
                // The long id is narrowed to int for the comparison, matching how onClick stores
                // DisplayUtil.playingId.
                if (DisplayUtil.playingId == (int) audioBean.trackId) {
                    audioViewHolder.myPlaying.setVisibility(View.VISIBLE);
                    audioViewHolder.myPlaying.setImageResource(R.drawable.loading1);
                } else {
                    audioViewHolder.myPlaying.setVisibility(View.GONE);
                }


            }else {
                // Footer states are chosen in this order: no network shows the message and retry;
                // otherwise, more pages pending shows loading text; on the last page, a non-empty
                // list hides the footer content and an empty list shows the not-found message.
                if (DisplayUtil.getNetworkType(activity) == -1){
                    LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                    loadingViewHolder.textView.setText("无网络，请检查手机能否上网");
                    loadingViewHolder.tryLayout.setVisibility(View.VISIBLE);
                    loadingViewHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            if (DisplayUtil.getNetworkType(activity) == -1){
                                Toast.makeText(activity, "无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            retryLoad();
                        }
                    });
                }else {
                    if (currentPage < totalPages){
                        LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                        loadingViewHolder.textView.setText("正在努力加载中...");
                    }else {
                        // For example, after a first page with 0 entries and 1 page in total,
                        // currentPage 1 >= totalPages 1 and size 0 selects the not-found branch.
                        if (list.size() > 0){
                            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                            loadingViewHolder.loadingLayout.setVisibility(View.GONE);
                            loadingViewHolder.tryLayout.setVisibility(View.GONE);
                        }else {
                            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                            loadingViewHolder.textView.setText("抱歉，没找到数据");
                            loadingViewHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                        }
                    }
                }

            }
        }



        /**
         * Holds one entry row; tapping it checks the network and the coin requirement before
         * opening playback.
         */
        class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView cover;
            private TextView title;
            private TextView coinView;
            TintImageView myPlaying;
            public AudioViewHolder( View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.playlist_art);
                title = itemView.findViewById(R.id.playlist_name);
                myPlaying = itemView.findViewById(R.id.my_playing);
                coinView = itemView.findViewById(R.id.coin);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // NO_POSITION is -1, so this skips taps on a row that no longer has a place in the
                // adapter.
                if(getAdapterPosition() > RecyclerView.NO_POSITION){
                    AudioBean audioBean = list.get(getAdapterPosition());
                    // When this returns true, the tap stops here: no id is stored and nothing is
                    // opened.
                    if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audioBean.coin)) {
                        return;
                    }
                    // The id is stored before the broadcast and the rebind, so receivers and
                    // onBindViewHolder both see the newly tapped entry.
                    DisplayUtil.playingId = (int)audioBean.trackId;
                    Intent intent = new Intent("com.selnotec.xiquku.videoidchanged");
                    // Setting the package limits delivery of the broadcast to receivers in this
                    // app's own package.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                    Intent intent2 = new Intent(activity, KanActivity.class);
                    // The track id is passed as a string extra under "danquId".
                    intent2.putExtra("danquId", audioBean.trackId+"");
                    activity.startActivity(intent2);
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                    // Rebinding moves the playing marker to the tapped row.
                    notifyDataSetChanged();
                }


            }
        }

        /**
         * Reuses the full-screen loading layout as the footer row, so the footer's text and its
         * retry and loading areas are the same views used there.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder{
            private TextView textView;
            private LinearLayout loadingLayout;
            private LinearLayout tryLayout;
            public LoadingViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.anim_text);
                loadingLayout = itemView.findViewById(R.id.loadinglayout);
                tryLayout = itemView.findViewById(R.id.trylayout);
            }
        }

    }



    /**
     * Fetches one later page on the background thread, then appends its entries to the shared list
     * and refreshes the adapter on completion.
     */
    class LoadMoreTask extends BackgroundTask{
        private int page;
        /**
         * Filled on the background thread and appended to audioList only in onPostExecute; each
         * task instance loads a single page.
         */
        private ArrayList<AudioBean> items = new ArrayList<>();

        public LoadMoreTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            loadTask = null;
            // A null result means the fetch or parse step failed: only loadTask is cleared, so
            // currentPage stays the same.
            if (o == null){
                return;
            }
            // currentPage advances only once the page has arrived, which keeps the footer check
            // and the next request in step with what is actually shown.
            currentPage = page;
            audioList.addAll(items);
            adapter.updateList(audioList);

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            String urlstr = ApiUrls.buildKanxiStoryListUrl(page, 0, 0, argKey, 0);
            JsonObject root = NetworkClient.fetchJson(urlstr);
            if (root == null) return null;

            // Unlike the first-page load, totalPages is not read again here; the count from page 1
            // governs the whole list.
            JsonArray jsonarr = NetworkClient.contentOf(root);
            if (jsonarr == null) return null;
            for (int i = 0, size = jsonarr.size(); i < size; i++) {
                MediaInfo entity = CoreApplication.getGson().fromJson(jsonarr.get(i), MediaInfo.class);
                AudioBean audioBean = new AudioBean();
                audioBean.trackId = Long.parseLong(entity.getSong_id());
                audioBean.musicName = entity.getTitle();
                audioBean.picUrl = entity.getPic();
                audioBean.playCount = entity.getPlaycount();
                audioBean.cateName = entity.getCatename();
                audioBean.coin = entity.getCoin();
                items.add(audioBean);
            }
            // items is returned even when empty, so a page with no entries still advances
            // currentPage.
            return items;
        }
    }



    /**
     * The key is stored under "key", which onCreateView reads back into argKey.
     */
    public static FindVideoFragment newInstance(String key){
        FindVideoFragment fragment = new FindVideoFragment();
        Bundle args = new Bundle();
        args.putString("key",key);

        fragment.setArguments(args);
        return fragment;
    }


}
