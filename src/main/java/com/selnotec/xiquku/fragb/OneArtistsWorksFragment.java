/*
 * Loads an artist's works and lists them, each work also carrying the artist's introduction text.
 * onCreateView sets up the list and starts the introduction fetch. When that fetch finishes,
 * loadWorks checks the network and runs LoadWorksTask, which fills audioList from the works JSON
 * and then attaches a new MyAdapter. Tapping a row opens ShowOneMusicActivity with that row's
 * AudioBean. audioList, introduction and adapter are shared between these steps, so they depend on
 * that order.
 */
package com.selnotec.xiquku.fragb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.InfoGson;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.ui.ShowOneMusicActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 *
 * 作品列表
 *
 */
public class OneArtistsWorksFragment extends BaseFragment {

    private ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();     //所有作品
    private TextView emptyText;

    private String introduction;   //简介

    private int artistId;
    private int worksCount;    //作品数量

    private MyAdapter adapter;
    private View rootView;
    private NoRecordRecyclerView recyclerView;
    private AudioBean currentAudio;
    private RelativeLayout emptyLayout;
    private LoadWorksTask loadWorksTask;

    public static OneArtistsWorksFragment newInstance(int artistId) {
        OneArtistsWorksFragment fragment = new OneArtistsWorksFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Until LoadWorksTask has finished, adapter is null and this refresh does nothing.
     */
    @Override
    public void onInit() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            this.artistId = getArguments().getInt("artistid");
        }
        // The works are loaded once the introduction has arrived (loadIntroduction's
        // onPostExecute), because every work carries it as its text.
        loadIntroduction();
        // The views are built after the fetch has started; the list is touched only in
        // LoadWorksTask.onPostExecute, which comes after both fetches.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_oneartists_txt, container, false);
        recyclerView = rootView.findViewById(R.id.my_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        recyclerView.setHasHeader(false);
        SplitLineDecoration splitLineDecoration = new SplitLineDecoration(activity, 1, true);
        recyclerView.addItemDecoration(splitLineDecoration);
        emptyText = rootView.findViewById(R.id.iv_empty_txt);
        emptyText.setGravity(Gravity.CENTER);
        emptyLayout = rootView.findViewById(R.id.empty);
        recyclerView.setEmptyView(emptyLayout);
        return rootView;
    }

    //网络判断再加载作品
    private void loadWorks() {
        // A network type of -1 means no connection, as the toast says; the works are then not
        // requested and the list keeps no rows.
        if (DisplayUtil.getNetworkType(activity) != -1) {
            loadWorksTask = new LoadWorksTask();
            loadWorksTask.execute();
        } else {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
        }
    }


    //加载简介的后台执行，且获得返回值
    private void loadIntroduction() {
        BackgroundTask<Void, Void, String> backgroundTask = new BackgroundTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                //通过网络获取json字符串数据，再用Gson解析动态获取字段对应的值，然后在传值，这样在onPostExecute里进行更新UI
                JsonObject joRes = NetworkClient.fetchJson(ApiUrls.buildArtistContentUrl(artistId));

                // A missing response gives null, which onPostExecute turns into the placeholder
                // text.
                if (joRes == null) return null;
                InfoGson res = CoreApplication.getGson().fromJson(joRes, InfoGson.class);
                if (res != null) {
                    return res.getContent();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                //        先默认：没有简介
                introduction = "大师简介(暂无)";
                // Null or blank content keeps the placeholder; otherwise the HTML is reduced to
                // its plain text, with the tags removed.
                if (result != null && !result.trim().equals("")) {
                    introduction = Html.fromHtml(result).toString();
                }
                // The works are requested whether or not the introduction arrived, so a failed
                // introduction still leaves the list loading.
                loadWorks();
            }
        };
        backgroundTask.execute();
    }

    class LoadWorksTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Clearing first means a repeated run refills the list instead of appending
                // duplicates.
                audioList.clear();
                String url = ApiUrls.buildArtistStoryUrl(artistId + "");
                JsonObject json = NetworkClient.fetchJson(url);
                // If the fetch returns null or has no "content" array, this line throws and the
                // catch below returns false.
                JsonArray jsonArray = json.get("content").getAsJsonArray();
                worksCount = jsonArray.size();
                for (int i = 0; i < worksCount; i++) {
                    MediaInfo bean = CoreApplication.getGson().fromJson(jsonArray.get(i), MediaInfo.class);
                    AudioBean audioBean = new AudioBean();
                    // song_id must parse as a long; otherwise the task ends in the catch, and
                    // audioList keeps only the works added before that one.
                    audioBean.trackId = Long.parseLong(bean.getSong_id());
                    audioBean.musicName = bean.getTitle();
                    audioBean.selected = false;
                    audioBean.albumId = DisplayUtil.parseIntSafe(bean.getAlbum_id());
                    audioBean.albumName = bean.getAlbum_title();
                    audioBean.picUrl = bean.getPic();
                    audioBean.dataPath = bean.getPath();
                    audioBean.durationString = bean.getDuration();
                    audioBean.playCount = bean.getPlaycount();
                    audioBean.cateName = bean.getCatename();
                    audioBean.coin = bean.getCoin();
                    // introduction was set by loadIntroduction before this task started.
                    audioBean.lyricText = DisplayUtil.toLyricText(introduction);
                    audioList.add(audioBean);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // The Boolean result is not read; the adapter is built from audioList as it stands,
            // whether full, partial or empty.
            super.onPostExecute(res);
            // isAdded keeps the fragment from using activity and recyclerView once it has been
            // detached.
            if (OneArtistsWorksFragment.this.isAdded()) {

                // The adapter holds the same list object as audioList, so later changes to
                // audioList show after a notifyDataSetChanged, as onInit does.
                adapter = new MyAdapter(activity, audioList);
                recyclerView.setAdapter(adapter);
            }
        }
    }


    /**
     * 作品音乐列表
     */
    class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Activity activity;
        /**
         * Every row reports type 1, and onCreateViewHolder ignores the type, so all rows use the
         * same layout.
         */
        private int viewType = 1;
        public ArrayList<AudioBean> items = null;

        public MyAdapter(Activity activity, ArrayList<AudioBean> items) {
            this.items = items;
            this.activity = activity;
        }

        /**
         * Replaces the list reference and redraws every row.
         */
        public void setItems(ArrayList<AudioBean> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;

                // currentAudio holds the row bound last, not the row that was tapped; onClick
                // looks its item up again by position.
                currentAudio = items.get(position);
                holder.titleView.setText(currentAudio.musicName);
                // The second line of a row shows the category name, not the album title.
                holder.albumView.setText(currentAudio.cateName);
                holder.coverView.setImageURI(Uri.parse(currentAudio.picUrl));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_oneartistsworks_item, parent, false));
        }

        /**
         * 作品
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            protected TextView titleView;
            protected TextView albumView;
            SimpleDraweeView coverView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.playlist_name);
                albumView = itemView.findViewById(R.id.album_name);
                coverView = itemView.findViewById(R.id.playlist_art);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                //网络判断
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                //跳转到 音乐详情页
                if (getAdapterPosition() > -1) {
                    AudioBean audioBean = items.get(getAdapterPosition());
                    Intent intent = new Intent(activity, ShowOneMusicActivity.class);
                    // The whole AudioBean, including lyricText copied from the introduction, is
                    // handed to the detail page under the key "music".
                    intent.putExtra("music", audioBean);
                    activity.startActivity(intent);
                    // The transition must follow startActivity to apply to this launch.
                    activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);   //进入详情页进入动画
                }
            }
        }
    }
}
