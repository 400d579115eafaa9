/*
 * Shows a two-column grid of entries fetched page by page from a list endpoint, filtered by a
 * category code and a new-or-hot sort choice. resetAndLoad puts a loading view in contentFrame and
 * calls loadFirstPage, which fetches page 1 in the background. On the main thread it replaces
 * dataList, builds a fresh AudioListAdapter and swaps in the header view that holds the grid.
 * Scrolling to the footer row starts a PageLoadTask for the next page, which appends to the same
 * dataList. The receiver registered in onCreate and unregistered in onDestroy reloads the list on
 * a category change and rebinds rows when the playing id changes.
 */
package com.selnotec.xiquku.fragb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.fraga.AllCategoryFragment;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.ui.FindActivity;
import com.selnotec.xiquku.ui.KanActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class KanFragment extends BaseFragment {
    private View topView;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private AudioListAdapter adapter;
    private FrameLayout contentFrame;
    private View loadingView;
    /**
     * Holds the rows the adapter shows; the adapter keeps this same list object, so filling or
     * clearing it changes what the grid binds.
     */
    private ArrayList<Object> dataList = new ArrayList<>();
    /**
     * Updated on every scroll from the layout manager and read when scrolling stops, to tell
     * whether the footer row is on screen.
     */
    private int lastVisiblePosition;
    /**
     * Page bookkeeping: currentPage is the last page added to dataList, and totalPages comes from
     * the first-page response; both go back to 1 on each reload.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;

    private TextView searchView, newTab, hotTab, classTextView;
    /**
     * Exactly one of these is true after the tab handlers run; together they pick the sort
     * argument sent in the list URL.
     */
    private boolean sortByNew, sortByHot;

    private int classCode; //所属类别
    private String className; //类别名称
    /**
     * Handles the two app broadcasts registered in onCreate; an action that matches neither does
     * nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing category code arrives as 0, which onClassChanged treats as "all
            // categories" and labels with the dramaclass string.
            if (action.equals("com.selnotec.xiquku.videoclasschanged")) {
                onClassChanged(intent.getIntExtra("curClassCode", 0), intent.getStringExtra("curClassName"));
            }
            // Rebinding every row moves the playing icon to the row whose trackId now equals
            // DisplayUtil.playingId.
            if (action.equals("com.selnotec.xiquku.videoidchanged") && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Loads one further page and, on the main thread, appends its items to dataList and makes it
     * the current page; it never clears the list, so only loadFirstPage starts a fresh list.
     */
    class PageLoadTask extends BackgroundTask {
        /**
         * The page number sent in the URL; it becomes currentPage only if the fetch returns a
         * list.
         */
        private int page;
        private ArrayList<Object> items = new ArrayList<>();

        public PageLoadTask(int page) {
            this.page = page;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Clearing the slot first lets the scroll listener start another page load, even after
            // a failed fetch.
            loadTask = null;
            // A null result means the request or its content array failed; currentPage stays put,
            // so the same page is asked for again next time.
            if (result == null) {
                return;
            }
            currentPage = page;
            // Items are appended to the shared dataList here; handing the same list back to the
            // adapter triggers a full refresh so the new rows appear.
            dataList.addAll(items);
            adapter.setItems(dataList);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The last argument is 0 when the new tab is active and 1 when the hot tab is:
            // sortByNew=false, sortByHot=true gives (false || false) ? 0 : 1 = 1.
            JsonObject response = NetworkClient.fetchJson(ApiUrls.buildKanxiStoryListUrl(page, classCode, 0, null, (sortByNew || !sortByHot) ? 0 : 1));
            if (response == null) {
                return null;
            }
            JsonArray array = NetworkClient.contentOf(response);
            if (array == null) {
                return null;
            }
            int size = array.size();
            MediaInfo mediaInfo;
            AudioBean audioBean;
            for( int i = 0;i < size;++i )
            {
                mediaInfo = CoreApplication.getGson().fromJson(array.get(i), MediaInfo.class);
                audioBean = new AudioBean();
                // Long.parseLong throws NumberFormatException if the song id is not a decimal
                // number, and nothing in this loop catches it.
                audioBean.trackId = Long.parseLong(mediaInfo.getSong_id());
                audioBean.musicName = mediaInfo.getTitle();
                audioBean.picUrl = mediaInfo.getPic();
                audioBean.playCount = mediaInfo.getPlaycount();
                audioBean.cateName = mediaInfo.getCatename();
                audioBean.coin = mediaInfo.getCoin();
                items.add(audioBean);
            }
            return items;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selnotec.xiquku.videoclasschanged");
        intentFilter.addAction("com.selnotec.xiquku.videoidchanged");
        // RECEIVER_NOT_EXPORTED exists only from API 33, so older platforms use the overload
        // without flags.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, intentFilter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each new view starts from the all-categories code 0, and initViews then loads that list.
        classCode = 0;
        View view = inflater.inflate(R.layout.load_framelayout,container, false);
        contentFrame = view.findViewById(R.id.loadframe);
        initViews();
        return view;
    }

    private void initViews() {
        // The header layout also holds the RecyclerView, so it stays detached until the first page
        // arrives and loadFirstPage adds it to contentFrame.
        topView = LayoutInflater.from(activity).inflate(R.layout.data_list_topsearch,contentFrame, false);
        searchView = topView.findViewById(R.id.search);
        searchView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // getNetworkType returns -1 for no connection; every click handler here stops with
                // a toast in that case.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), FindActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        });
        classTextView = topView.findViewById(R.id.tv_class);

        View classView = topView.findViewById(R.id.ll_class);
        classView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Opens the category picker with the current code and the same action string the
                // receiver listens for.
                AllCategoryFragment.newInstance(classCode, "com.selnotec.xiquku.videoclasschanged").show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
            }
        });

        // The fragment starts sorted by newest, with the new tab shown as selected.
        sortByNew = true;
        newTab = topView.findViewById(R.id.tv_new);
        sortByHot = false;
        hotTab = topView.findViewById(R.id.tv_hot);

        newTab.setSelected(sortByNew);
        newTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping the tab that is already active does nothing, so no needless reload is
                // made.
                if(!sortByNew)
                {
                    sortByNew = true;
                    sortByHot = false;
                    newTab.setSelected(sortByNew);
                    hotTab.setSelected(sortByHot);
                    resetAndLoad();
                }
            }
        });

        hotTab.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Mirrors the new tab: it flips both flags and both selection states, then reloads
                // from page 1.
                if(!sortByHot)
                {
                    sortByNew = false;
                    sortByHot = true;
                    newTab.setSelected(sortByNew);
                    hotTab.setSelected(sortByHot);
                    resetAndLoad();
                }
            }
        });


        topView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                AllCategoryFragment.newInstance(classCode, "com.selnotec.xiquku.videoclasschanged").show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
            }
        });

        recyclerView = topView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Normal rows (type 0) take one of the two columns; the footer spans the full
                // width, so it always sits alone on the last line.
                return (adapter.getItemViewType(position) == 0) ? 1 : layoutManager.getSpanCount();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSplitDecoration(2, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The footer is the last adapter position, so with 10 rows the count is 11, and
                // the footer is visible when lastVisiblePosition is 10.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // With no more pages the footer is rebound so it shows its end-of-list or
                    // empty state rather than the loading text.
                    if (currentPage >= totalPages) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
                            // currentPage advances when the page arrives, so a failed page is
                            // asked again; without network nothing is requested and the footer
                            // later shows its retry option.
                            loadTask = new PageLoadTask(currentPage + 1);
                            loadTask.execute();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only the last visible position is kept; the load decision happens in
                // onScrollStateChanged once scrolling settles.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        resetAndLoad();
    }

    /*
     * 类别变化时重新加载
     * */
    private void onClassChanged(int classCode, String className) {
        this.classCode = classCode;
        this.className = className;
        // Code 0 shows the generic category label from resources; any other code shows the name
        // carried by the broadcast.
        if(classCode == 0) {
            classTextView.setText(activity.getString(R.string.dramaclass));
        } else {
            classTextView.setText(className);
        }
        resetAndLoad();
    }

    private void resetAndLoad() {
        // Paging restarts so the footer and scroll logic do not use the page counts of the
        // previous category or sort.
        currentPage = 1;
        totalPages = 1;
        // Any load still running is cancelled and the slot cleared, so the first-page task can
        // take it.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // A fresh loading view replaces whatever contentFrame held, whether that was the list
        // header or an older loading view.
        contentFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading,contentFrame, false);
        contentFrame.addView(loadingView);
        loadFirstPage();
    }

    private void loadFirstPage() {
        // Without network the freshly inflated loading view is turned into a message with a retry
        // button; no request is made.
        if (DisplayUtil.getNetworkType(activity) == -1) {
            contentFrame.removeAllViews();
            ((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            // Retry checks the network again and, once it is back, runs the whole reset so a new
            // loading view is built.
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (DisplayUtil.getNetworkType(activity) == -1) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    resetAndLoad();
                }
            });
            contentFrame.addView(loadingView);
        } else {
            // The list is replaced on the main thread once the fetch has filled items, so a
            // reload never keeps rows from the previous category or sort.
            final ArrayList<Object> items = new ArrayList<>();
            loadTask = new BackgroundTask<Object, Void, Integer>() {
                @Override
                protected void onPostExecute(Integer allPages) {
                    super.onPostExecute(allPages);
                    loadTask = null;
                    // A failed fetch returns null, so totalPages keeps the 1 set by resetAndLoad
                    // and no further pages are requested.
                    if (allPages != null) {
                        totalPages = allPages;
                    }
                    // dataList is cleared even when the fetch failed; items is then empty, and the
                    // footer falls to its not-found state with a retry.
                    dataList.clear();
                    dataList.addAll(items);
                    // The adapter and RecyclerView are only touched while the fragment is
                    // attached; otherwise the data is kept but not shown.
                    if (isAdded()) {
                        adapter = new AudioListAdapter(dataList);
                        recyclerView.setAdapter(adapter);
                        adapter.setItems(dataList);
                    }
                    // The header with the grid replaces the loading view, so the list appears only
                    // after the first load finishes.
                    contentFrame.removeAllViews();
                    contentFrame.addView(topView);
                }

                @Override
                protected Integer doInBackground(Object... params) {
                    JsonObject jsonObject = NetworkClient.fetchJson(ApiUrls.buildKanxiStoryListUrl(1, classCode, 0, null, (sortByNew || !sortByHot) ? 0 : 1));
                    if (jsonObject == null) {
                        return null;
                    }
                    // The page count is read before the content array, so a response that lacks
                    // the array returns null and drops this count.
                    int allPages = NetworkClient.pagesOf(jsonObject);
                    JsonArray array = NetworkClient.contentOf(jsonObject);
                    if (array == null) {
                        return null;
                    }
                    int size = array.size();
                    MediaInfo mediaInfo;
                    AudioBean audioBean;
                    for( int i = 0;i < size;++i )
                    {
                        mediaInfo = CoreApplication.getGson().fromJson(array.get(i), MediaInfo.class);
                        audioBean = new AudioBean();
                        audioBean.trackId = Long.parseLong(mediaInfo.getSong_id());
                        audioBean.musicName = mediaInfo.getTitle();
                        audioBean.lyricText= mediaInfo.getLrc();
                        audioBean.picUrl = mediaInfo.getPic();
                        audioBean.playCount = mediaInfo.getPlaycount();
                        audioBean.cateName = mediaInfo.getCatename();
                        audioBean.coin = mediaInfo.getCoin();
                        items.add(audioBean);
                    }
                    return allPages;
                }
            };
            loadTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the fragment.
        activity.unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Binds AudioBean rows and one trailing footer row whose text and buttons depend on network
     * state, paging state and whether any rows exist.
     */
    class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Object> items;
        private int TYPE_ITEM = 0;
        private int TYPE_FOOTER = 1;
        private Bitmap coinIcon;
        private ImageSpan coinSpan;
        private SpannableString coinText;

        /**
         * The coin marker is built once per adapter: the bitmap is decoded, and an ImageSpan
         * covers all four characters of "icon" so the text shows only the picture.
         */
        public AudioListAdapter(ArrayList<Object> list) {
            this.items = list;
            coinIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(activity, coinIcon, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        /**
         * Notifies through the fragment's adapter field; in both load paths this is the instance
         * being updated.
         */
        public void setItems(ArrayList<Object> items) {
            this.items = items;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            // One extra position is added for the footer, so an empty list still has one row,
            // which shows the empty or no-network state.
            return (items == null) ? 0 : items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position past the last data row is the footer; with 0 items, position 0 is the
            // footer.
            if (position >= items.size()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AudioViewHolder) {
                AudioBean audioBean = (AudioBean) items.get(position);
                AudioViewHolder audioHolder = (AudioViewHolder)holder;

                audioHolder.cover.setImageURI(Uri.parse(audioBean.picUrl));
                audioHolder.nameView.setText(audioBean.musicName);
                // The coin badge shows only when the preference check passes and the entry costs
                // coins; otherwise the view is hidden, which also clears a recycled badge.
                if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
                    audioHolder.coinView.setVisibility(View.VISIBLE);
                    audioHolder.coinView.setText(coinText);
                    // The count follows the icon span, so 5 coins reads as the coin picture then
                    // "5".
                    audioHolder.coinView.append("" + audioBean.coin);
                } else {
                    audioHolder.coinView.setVisibility(View.GONE);
                }
                // The playing icon marks the row whose trackId matches the id set when a row is
                // opened.
                if (DisplayUtil.playingId == audioBean.trackId) {
                    audioHolder.playingIcon.setVisibility(View.VISIBLE);
                    audioHolder.playingIcon.setImageResource(R.drawable.loading1);
                } else {
                    audioHolder.playingIcon.setVisibility(View.GONE);
                }
            } else {
                // Footer states are checked in order: no network, more pages to load, end of a
                // non-empty list, then an empty result.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    LoadingViewHolder footerHolder = (LoadingViewHolder) holder;
                    footerHolder.textView.setText("无网络，请检查手机能否上网");
                    footerHolder.tryLayout.setVisibility(View.VISIBLE);
                    footerHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (DisplayUtil.getNetworkType(activity) == -1) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            resetAndLoad();
                        }
                    });
                } else if (currentPage < totalPages) {
                    // This is the state shown while a next page is pending or about to be
                    // requested by the scroll listener.
                    LoadingViewHolder footerHolder = (LoadingViewHolder) holder;
                    footerHolder.tryLayout.setVisibility(View.GONE);
                    footerHolder.textView.setText("正在努力加载中...");
                } else if(items.size() > 0) {
                    // At the end of a non-empty list both the loading and retry parts are hidden,
                    // leaving the footer blank.
                    LoadingViewHolder footerHolder = (LoadingViewHolder) holder;
                    footerHolder.loadingLayout.setVisibility(View.GONE);
                    footerHolder.tryLayout.setVisibility(View.GONE);
                } else {
                    // An empty result offers a retry that reloads from the first page.
                    LoadingViewHolder footerHolder = (LoadingViewHolder) holder;
                    footerHolder.textView.setText("抱歉，没找到数据");
                    footerHolder.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
                    footerHolder.tryLayout.setVisibility(View.VISIBLE);
                    footerHolder.tryLayout.setOnClickListener(new SafeClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            if (DisplayUtil.getNetworkType(activity) == -1) {
                                Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            resetAndLoad();
                        }
                    });
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only yields these two types, so the null return below is never
            // reached by that path.
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_list_item, parent, false);
                return new AudioViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
                return new LoadingViewHolder(view);
            }
            return null;
        }

        class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private SimpleDraweeView cover;
            private TextView nameView;
            private TextView coinView;
            private TintImageView playingIcon;

            public AudioViewHolder(View itemView) {
                super(itemView);
                cover = itemView.findViewById(R.id.playlist_art);
                nameView = itemView.findViewById(R.id.playlist_name);
                playingIcon = itemView.findViewById(R.id.my_playing);
                coinView = itemView.findViewById(R.id.coin);
                itemView.setOnClickListener(this);
            }

            private void openDetail() {
                if(DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                    return;
                }
                // NO_POSITION is -1; a larger value means the row is still bound to a data item.
                int position = getAdapterPosition();
                if(position > RecyclerView.NO_POSITION) {
                    AudioBean audioBean = (AudioBean) items.get(position);
                    // When the entry costs more coins than available, the manager prompts and
                    // returns true, and nothing is opened.
                    if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audioBean.coin)) {
                        return;
                    }
                    // The id is stored before the broadcast so every list receiving it rebinds
                    // against the new playing id.
                    DisplayUtil.playingId = (int) audioBean.trackId;
                    Intent intent = new Intent("com.selnotec.xiquku.videoidchanged");
                    // Setting the package keeps the broadcast inside this app, which matches the
                    // not-exported receiver.
                    intent.setPackage(activity.getPackageName());
                    activity.sendBroadcast(intent);
                    Intent detailIntent=new Intent(activity, KanActivity.class);
                    detailIntent.putExtra("danquId", "" + audioBean.trackId);
                    activity.startActivity(detailIntent);
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                }
            }

            @Override
            public void onClick(View view) {
                if(DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The detail screen gets the track id as a decimal string under the danquId extra.
                openDetail();
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private LinearLayout tryLayout, loadingLayout;

            /**
             * The footer reuses the loading layout, so its text, retry and loading parts share ids
             * with the full-screen loading view.
             */
            public LoadingViewHolder(View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.anim_text);
                tryLayout = itemView.findViewById(R.id.trylayout);
                loadingLayout = itemView.findViewById(R.id.loadinglayout);
            }
        }
    }
}
