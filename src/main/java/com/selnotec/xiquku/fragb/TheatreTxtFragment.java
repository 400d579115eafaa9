/*
 * Shows a paged list of theatres for a chosen city, swapping a loading or retry screen into a
 * frame until the first page arrives. showLoading resets paging, cancels any load in flight and
 * starts loadTheatres. loadTheatres fetches page 1 on a background task, then on the main thread
 * replaces the shared list and installs a fresh adapter. When scrolling stops on the last row, the
 * scroll listener starts a LoadMoreTask for the next page, unless all pages are loaded or a load
 * is already running. A broadcast receiver, registered for the fragment's lifetime, reacts to city
 * changes by calling updateCity, which reloads from page 1.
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
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.fraga.AllCityFragment;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.Theatre;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class TheatreTxtFragment extends BaseFragment {

    /**
     * Host frame whose single child is swapped between the loading view and contentView; each
     * change of state removes all its children first.
     */
    private FrameLayout loadFrame;
    private View contentView;
    /**
     * Index of the last row on screen, refreshed on every scroll step and compared with the item
     * count when scrolling stops.
     */
    private int lastVisiblePosition;
    private LinearLayoutManager layoutManager; //recyclerview线性布局
    private View loadingView; //loading animation
    private RecyclerView recyclerView;
    private TheatreListAdapter adapter;//列表适配器
    /**
     * Page 1 replaces the contents of this shared list and later pages append to it; the adapter
     * holds this same list.
     */
    private ArrayList<Object> theatres = new ArrayList<>();//剧场列表
    /**
     * Pages already shown and pages reported by the server. Both are reset to 1 before each
     * first-page load, so no further page is requested until page 1 reports a count.
     */
    private int currentPage=1,totalPages=1;
    // The load in flight, first page or later: one at a time, and a reload cancels it.
    private BackgroundTask loadTask;
    private TextView allClassText; //顶部选择省份的按钮
    private int cityCode;//城市代码
    private String cityName;//城市名字
    private Handler handler;

    /**
     * Hands the code and name to updateCity for the city-changed action; a missing code extra
     * becomes 0, the no-city value.
     */
    private BroadcastReceiver cityChangedReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.selnotec.xiquku.theatrecitychanged")){
                int code = intent.getIntExtra("curClassCode", 0);
                String name = intent.getStringExtra("curClassName");
                updateCity(code, name);
            }
        }
    };

    private void initView(){
        // Inflated without attaching, since loadFrame shows it only after the first page arrives.
        contentView = LayoutInflater.from(activity).inflate(R.layout.fragment_theatre_txt, loadFrame, false);
        allClassText = (TextView) contentView.findViewById(R.id.all_class);
        allClassText.setOnClickListener(new SafeClickListener(){
            @Override
            public void onSafeClick(View view) {
                // The city picker does not open without a network; otherwise it opens as a dialog
                // seeded with the current city code.
                if (DisplayUtil.getNetworkType(activity) == -1){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                AllCityFragment frag = AllCityFragment.newInstance(cityCode);
                frag.show(((AppCompatActivity) activity).getSupportFragmentManager(), "allcity");
            }
        });
        recyclerView = (RecyclerView) contentView.findViewById(R.id.story_list_recyclerview);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Changes in the adapter's contents do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        SplitLineDecoration itemDecoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(itemDecoration);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Example: with 20 rows, stopping with row index 19 visible triggers this; with
                // totalPages 3 and currentPage 1 it requests page 2, and once currentPage reaches
                // 3 only a redraw happens.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    if (currentPage >= totalPages){
                        adapter.notifyDataSetChanged();
                    }else if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
                        // currentPage advances when the page arrives, and no page is requested
                        // while one is in flight, so a failed page is asked again.
                        loadTask = new LoadMoreTask(currentPage + 1);
                        loadTask.execute();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Updated on every scroll event so the idle check above uses the final position.
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // Starts the first load as soon as the views exist, before onCreateView returns the
        // fragment's view.
        showLoading();

    }

    private void showLoading(){
        // With both at 1, the scroll listener requests nothing more until the new first page
        // reports its page count.
        currentPage = 1;
        totalPages = 1;
        // Cancels the previous load and clears the field, so the scroll listener's loadTask ==
        // null test and the new load track only the new request.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Replaces whatever the frame shows, list or retry screen, with a fresh loading view that
        // loadTheatres reuses for the no-network message.
        loadFrame.removeAllViews();
        loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
        loadFrame.addView(loadingView);
        loadTheatres();
    }
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        // Each new view starts with no city (0); initView then loads page 1 for it.
        cityCode = 0;
        View view = inflater.inflate(R.layout.load_framelayout, container, false);
        loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
        initView();
        return view;
    }

    /**
     * Stores the new city, updates the button label and reloads the list from page 1.
     */
    private void updateCity(int cityCode,String cityName){
        this.cityCode=cityCode;
        this.cityName=cityName;

        // Code 0 means no city is chosen, so the button shows the prompt to pick a province
        // instead of a name.
        if (cityCode==0){
            allClassText.setText("选择省份");
        }else{
            allClassText.setText(cityName);
        }

        showLoading();
    }

    private void loadTheatres(){
        // With no network, the loading view shows its text and retry area instead of loading;
        // retrying goes back through showLoading only once the network is back.
        if (DisplayUtil.getNetworkType(activity) == -1){
            // The loading view is removed, edited, then re-added, so it stays the frame's only
            // child.
            loadFrame.removeAllViews();
            TextView animText = (TextView) loadingView.findViewById(R.id.anim_text);
            animText.setText("无网络，请检查手机能否上网");
            loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View view) {
                    if (DisplayUtil.getNetworkType(activity) == -1){
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showLoading();
                }
            });
            loadFrame.addView(loadingView);
        }else{
            // Fills its own list, which replaces the previous city's results on the main thread,
            // so the new page 1 replaces them instead of adding to them.
            final ArrayList<Object> items = new ArrayList<>();
            loadTask = new BackgroundTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    // Always asks for page 1 of the current cityCode, read on the background
                    // thread when the task runs.
                    JsonObject jsonObject = NetworkClient.fetchJson(
                            ApiUrls.buildTheatreListUrl(1, cityCode, null, 1));
                    // A missing response or content returns null, which leaves totalPages at 1,
                    // while the empty item list still replaces the shown list below.
                    if (jsonObject == null) {
                        return null;
                    }
                    // Page count from the response, returned to onPostExecute to become
                    // totalPages.
                    int allPages = NetworkClient.pagesOf(jsonObject);
                    JsonArray content = NetworkClient.contentOf(jsonObject);
                    if (content == null) {
                        return null;
                    }
                    int count = content.size();
                    for (int i = 0; i < count; i++) {
                        Theatre theatre = CoreApplication.getGson()
                                .fromJson(content.get(i), Theatre.class);
                        items.add(theatre);
                    }
                    return allPages;
                }

                @Override
                protected void onPostExecute(Integer allPages) {
                    super.onPostExecute(allPages);
                    // Clearing the field first lets the scroll listener start a next-page load.
                    loadTask = null;
                    if (allPages != null) {
                        totalPages = allPages;
                    }
                    theatres.clear();
                    theatres.addAll(items);
                    // When the fragment is not added no adapter is made, but the frame still
                    // switches to contentView.
                    if (isAdded()){
                        // A fresh adapter for each first-page load; it is given the shared list,
                        // so later pages appended to theatres reach it too.
                        adapter = new TheatreListAdapter(theatres);
                        recyclerView.setAdapter(adapter);
                        // updateData notifies through the fragment's adapter field, which now
                        // points to this adapter.
                        adapter.updateData(theatres);
                    }

                    loadFrame.removeAllViews();
                    loadFrame.addView(contentView);

                }
            };
            loadTask.execute();
        }
    }

    /**
     * Shows one row per Theatre in the list; every position reports the item view type, so each
     * holder is a TheatreViewHolder.
     */
    class TheatreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Object> items;
        private int viewTypeItem = 0;
        private int viewTypeFooter = 1;
        private Bitmap icon;
        private ImageSpan iconSpan;
        private SpannableString iconText;

        public TheatreListAdapter(ArrayList<Object> items) {
            this.items=items;
            // Decodes the one_series_count bitmap and wraps it in a four-character spannable whose
            // whole text draws as that image, aligned to the text baseline.
            icon = BitmapFactory.decodeResource(activity.getResources(),
                    R.mipmap.one_series_count);
            iconSpan = new ImageSpan(activity, icon, ImageSpan.ALIGN_BASELINE);
            iconText = new SpannableString("icon");
            iconText.setSpan(iconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return  items == null ? 0 : items.size();
        }
        @Override
        public int getItemViewType(int position) {
            return viewTypeItem;
        }

        public void updateData(ArrayList<Object> items) {
            // Keeps the passed list and refreshes through the fragment's adapter field rather than
            // this instance; after loadTheatres installs this adapter, the two are the same.
            this.items = items;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof TheatreViewHolder){
                // Each element is cast to Theatre; both loaders add only Theatre objects.
                Theatre theatre = (Theatre) items.get(position);
                TheatreViewHolder theatreViewHolder = (TheatreViewHolder) viewHolder;
                theatreViewHolder.picture.setImageURI(Uri.parse(theatre.pic));
                theatreViewHolder.nameText.setText(theatre.name);
                theatreViewHolder.addressText.setText(theatre.address);
                // An empty tel leaves the line blank; otherwise it gets a prefix, so a tel of 123
                // becomes 电话：123.
                theatreViewHolder.telText.setText(theatre.tel.equals("")?"":"电话："+theatre.tel);
                theatreViewHolder.provinceText.setText(theatre.province);
                // A zuowei of 300 reads 座位：300 个.
                theatreViewHolder.seatsText.setText("座位："+theatre.zuowei +" 个");
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == viewTypeItem){
                return new TheatreViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.theatre_list_item, viewGroup, false));
            }else if (viewType == viewTypeFooter){
                return null;
            }
            return null;
        }

        class TheatreViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView picture;
            private TextView nameText,addressText,seatsText,telText,provinceText;

            public TheatreViewHolder(View itemView) {
                super(itemView);
                picture = (SimpleDraweeView) itemView.findViewById(R.id.pic);

                nameText = (TextView) itemView.findViewById(R.id.name);
                addressText = (TextView) itemView.findViewById(R.id.address);
                seatsText = (TextView) itemView.findViewById(R.id.zuowei);
                telText = (TextView) itemView.findViewById(R.id.tel);
                provinceText = (TextView) itemView.findViewById(R.id.province);
            }
        }
    }

    /**
     * Fetches one more page, then on completion adds its items to the shared list, makes it the
     * current page and refreshes the list.
     */
    class LoadMoreTask extends BackgroundTask{
        /**
         * Page number this task fetches; it becomes currentPage only on success.
         */
        private int page;
        /**
         * Filled off the main thread and appended to theatres in onPostExecute.
         */
        private ArrayList<Object> items = new ArrayList<>();

        public LoadMoreTask(int page){
            this.page=page;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Clearing loadTask before the result check lets a failed page be requested again at
            // the next stop on the last row.
            loadTask = null;
            if (result == null) {
                return;
            }
            // Example: page 2 arriving with 10 theatres after 20 rows makes currentPage 2 and the
            // list 30 rows long.
            currentPage = page;
            theatres.addAll(items);
            adapter.updateData(theatres);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reads cityCode at run time and uses the same filter arguments as the first-page load
            // except the page number.
            String url = ApiUrls.buildTheatreListUrl(page, cityCode, null, 1);
            JsonObject jsonObject = NetworkClient.fetchJson(url);
            // A failed fetch adds nothing, and the next scroll stop asks for the same page.
            if (jsonObject == null){
                return null;
            }
            // This loop fills the task's own list on the background thread; the shared list and
            // the adapter get it in onPostExecute.
            JsonArray jsonArray = NetworkClient.contentOf(jsonObject);
            if (jsonArray == null){
                return null;
            }
            int count = jsonArray.size();
            for (int i = 0; i < count; i++) {
                Theatre theatre = CoreApplication.getGson().fromJson(jsonArray.get(i), Theatre.class);
                items.add(theatre);
            }
            // Returns the list itself as the non-null success marker that onPostExecute checks.
            return items;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action matches the string the receiver tests, so city changes reach it.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.selnotec.xiquku.theatrecitychanged");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(cityChangedReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(cityChangedReceiver,intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives from onCreate to
        // onDestroy, across view re-creations.
        activity.unregisterReceiver(cityChangedReceiver);
        super.onDestroy();
    }
}
