/*
 * Bottom-anchored action menu for one audio track, built from an AudioBean passed through the
 * arguments bundle. onCreateView binds the views. initData then copies the bean's fields and
 * builds the menu rows, initAdapterListener wires row clicks and attaches the adapter, and
 * initDecoration adds dividers. onStart sizes the window from the row count. Clicks are dispatched
 * by row index, so what each index means depends on showType and on which rows initMenuItems
 * added; most actions close the dialog afterwards.
 */
package com.selnotec.xiquku.fraga;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.AudioFlowAdapter;
import com.selnotec.xiquku.ada.ItemBean;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.parcel.InfoGson;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.ShareHelper;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.SingleSeriesActivity;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreFragment extends BaseDialogFragment {
    private TextView            titleView;
    private RecyclerView        recyclerView;
    private AudioFlowAdapter    adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Menu rows in display order. The click switch relies on this order, and onStart reads its
     * size, so it must be filled before the window is sized.
     */
    private List<ItemBean>      items      = new ArrayList<>();
    private LinearLayout        closedLayout;

    /**
     * Track shown by the menu; never null after initData, which substitutes an empty AudioBean
     * when the argument is missing.
     */
    private AudioBean          audio;
    /**
     * Kept as strings made from the bean's numeric ids, and turned back into ints with
     * StringUtils.toInt when calling the favorites store or the content API.
     */
    private String             musicId;
    private String             albumId;
    private String               picUrl;
    private String               musicName;
    private String               durationString;
    private int                  playCount;
    private int                  coin;
    private String               cateName;
    private String               albumName;
    private String dataPath;
    
    /**
     * Zero means the play-queue row is shown, which shifts later rows: with showType 0 the indices
     * are favorite, queue, share, album; otherwise favorite, share, album.
     */
    private int                  showType;

    /**
     * 是否收藏
     */
    private boolean              favorited  = false;

    /**
     * 收藏歌曲
     */
    public static final int      ITEM_FAVORITE = 0;
    /**
     * 加入播放列表
     */
    public static final int      ITEM_PLAYLIST = 1;

    /**
     * Arguments go through a Bundle so they survive the fragment being recreated; putParcelable
     * requires AudioBean to be Parcelable.
     */
    public static MoreFragment newInstance(AudioBean audio, int showType) {
        MoreFragment fragment = new MoreFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("music", audio);
        bundle.putInt("showType", showType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so it runs here rather than in
        // onCreateView; STYLE_NO_FRAME drops the default dialog frame.
        setStyle(STYLE_NO_FRAME, R.style.CustomDatePickerDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before any content is attached to the window, so these
        // calls come before inflate.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog panel.
        getDialog().getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = getDialog().getWindow()
                .getAttributes();
        // Anchors the window to the bottom edge, centred horizontally.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setAttributes(params);
        View contentView = inflater.inflate(R.layout.more_fragment, container);

        titleView = (TextView) contentView.findViewById(R.id.pop_list_title);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.pop_list);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        closedLayout = (LinearLayout) contentView
                .findViewById(R.id.closed_layout);
        closedLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });

        // Order matters: initData needs titleView bound, and initAdapterListener needs the adapter
        // that initData creates before it attaches it to recyclerView.
        initData();
        initAdapterListener();
        initDecoration();
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each row counts as 50dp plus 1px, plus one extra 50dp. For example, if dipToPx(50) gives
        // 100, four rows give 101*4 + 100 = 504 px. items is already filled because onCreateView
        // runs before onStart.
        int height = (int) ((DisplayUtil.dipToPx(50.0F) + 1.0F) * items.size())
                + (int) DisplayUtil.dipToPx(50.0F);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
        getDialog().setCanceledOnTouchOutside(true);
    }

    private void initMenuItems() {
        // The favorite row is added first because updateFavoriteStatus and the click switch both
        // address it as index 0.
        addMenuItem("放入我的收藏", R.drawable.rcd_icn_love_blue_new, "");
        // The queue row exists only for showType 0, and its presence shifts the share and album
        // rows down by one.
        if (showType == 0) {
            addMenuItem("加入播放列表", R.drawable.addto_playqueen_blue_new, "");
        }
        addMenuItem("分享给好朋友", R.drawable.actionbar_share_blue_new, "");
        // The album row is skipped when albumName is empty, so the last switch case for this
        // layout is then never reached.
        if (DisplayUtil.isNotEmpty(albumName)) {
            addMenuItem("所属专辑：" + albumName, R.drawable.more_menu_alb_blue_new, "");
        }
        // Runs after all rows exist, so items.get(0) is valid here.
        updateFavoriteStatus();
    }

    public void updateFavoriteStatus() {
        // Looks the track up under the current user id, track id and album id, each converted to
        // int with StringUtils.toInt.
        boolean isFavorite = FavoritesDao.getInstance(activity).isFavorite(1, 
        		 StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
        		StringUtils.toInt(musicId), StringUtils.toInt(albumId),0);
        // Acts only on a hit, switching the row icon and setting favorited. On a miss nothing
        // changes, so the default icon and the false flag from initMenuItems remain.
        if (isFavorite) {
            // setCount carries a drawable resource id here, the row's icon, not a number.
            items.get(0).setCount(R.drawable.rcd_icn_love_selected_blue_new);
            favorited = true;
            // When called from initData the adapter already exists, because it is created just
            // before initMenuItems.
            if (adapter != null) {
                adapter.items = items;
                adapter.notifyDataSetChanged();
            }
        }
    }

 
    
    /**
     * Appends one row whose count field holds the icon resource id. The row's position is its list
     * index, which the click handler switches on.
     */
    public void addMenuItem(String text, int res, String label) {
        ItemBean item = new ItemBean();
        item.setText(text);
        item.setCount(res);
        item.setLabel(label);
        items.add(item);
    }

    private void initData() {
        // Missing arguments leave showType at 0, so the queue row is shown.
        if (getArguments() != null) {
            audio = getArguments().getParcelable("music");
            showType = getArguments().getInt("showType");
        }
        if (audio == null) {
            // An empty bean lets the field reads below run without a null check; the ids then come
            // from its default numeric fields.
            audio = new AudioBean();
        }
        // Concatenating with an empty string turns the numeric ids into strings.
        musicId = audio.trackId + "";
        albumId = audio.albumId + "";
        albumName = audio.albumName;
        musicName = audio.musicName;
        picUrl = audio.picUrl;
        durationString = audio.durationString;
        coin = audio.coin;
        playCount = audio.playCount;
        cateName = audio.cateName;
        dataPath = audio.dataPath;

        // titleView must already be bound, so this works only when called from onCreateView after
        // findViewById.
        this.titleView.setText(musicName);

        //初始化适配器
        adapter = new AudioFlowAdapter(activity, items, audio);

        // The adapter is created just before this, so updateFavoriteStatus can notify it if the
        // favorite icon changes.
        initMenuItems();
    }

    private void initAdapterListener() {
        if (adapter != null) {
            // Positions arrive as strings; what each index means depends on showType, as described
            // on that field.
            adapter.setOnItemClickListener(new AudioFlowAdapter.OnItemClickListener() {

                @Override
                public void onItemClick(View view, String position) {
                    //判断当前网络状态
                    if (DisplayUtil.getNetworkType(activity) == -1) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        // Returning here skips dismiss, so the menu stays open when there is no
                        // network.
                        return;
                    }
                    // Integer.parseInt throws NumberFormatException if a non-numeric position is
                    // ever passed.
                    switch (Integer.parseInt(position)) {
                        /**收藏*/
                        case ITEM_FAVORITE:
                            // favorited holds the state found when the menu was built, so a tap
                            // toggles it: the track is removed if it was a favorite and added
                            // otherwise.
                            if (favorited) {//已经收藏
                                FavoritesDao.getInstance(activity).removeFavorite(1, 
                               		 StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                               		StringUtils.toInt(musicId), StringUtils.toInt(albumId),0);
                                // Broadcast so other screens can reload their favorite lists;
                                // setPackage limits delivery to receivers inside this app.
                                Intent i = new Intent("com.selnotec.xiquku.favorite_list_changed");
                                i.setPackage(activity.getPackageName());
                                activity.sendBroadcast(i);
                                Toast.makeText(activity, "取消收藏", Toast.LENGTH_SHORT).show();
                            } else {
                                //加入收藏
                                FavoritesDao.getInstance(activity).addFavorite(1,
                               		 StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                                StringUtils.toInt(musicId), musicName, StringUtils.toInt(albumId), albumName, 0, "", 
                                picUrl, durationString, playCount, 0, dataPath,cateName,coin);

                                Intent i = new Intent("com.selnotec.xiquku.favorite_list_changed");
                                i.setPackage(activity.getPackageName());
                                activity.sendBroadcast(i);
                                Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show();
                            }
                            // The dialog closes after either branch, so favorited is never read
                            // again by this instance.
                            dismiss();
                            break;
                        /**加入播放列表*/
                        case ITEM_PLAYLIST:
                            // With showType 0, index 1 is the queue row; otherwise it is the share
                            // row, handled in the else branch.
                            if (showType == 0) {
                                
                                // On a coin shortfall the handler returns without queueing or
                                // dismissing, leaving the menu open.
                                if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audio.coin)) {
                                    return;
                                }
                                
                                // addToQueue is given an id array and a map keyed by the same ids;
                                // here both hold only this track.
                                HashMap<Long, AudioBean> audioBeanMap = new HashMap<Long, AudioBean>();
                                long[] ids = {audio.trackId};
                                audioBeanMap.put(ids[0], audio);
                                int ret = PlayerService.addToQueue(audioBeanMap, ids);
                                // Return codes as the toasts read them: 1 means added, 2 means
                                // already in the queue, and anything else is an error.
                                if (ret == 1) {
                                    Toast.makeText(activity, "加入播放列表,成功", Toast.LENGTH_SHORT).show();
                                } else if (ret == 2) {
                                    Toast.makeText(activity, "已在播放列表中", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(activity, "出现错误,稍后重试", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // doInBackground fetches the track's description by id and
                                // onPostExecute shares it.
                                new BackgroundTask<Void, Void, String>() {
        
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        int Id = StringUtils.toInt(musicId);
                                        JsonObject json = NetworkClient.fetchJson(ApiUrls.buildStoryContentUrl(Id));
        
                                        // A null response, or a null parse result further down,
                                        // yields null, which onPostExecute treats like a blank
                                        // description.
                                        if (json == null) {
                                            return null;
                                        }
        
                                        InfoGson info = CoreApplication.getGson().fromJson(json, InfoGson.class);
        
                                        if (info != null) {
                                            //返回内容简介
                                            return info.getContent();                
                                        }
        
                                        return null;
                                    }
        
                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);
                                        //分享
                                        String shareText = dataPath;
                                        // Falls back to dataPath when the description is null or
                                        // blank; otherwise Html.fromHtml reduces the markup to
                                        // plain text for the share.
                                        if (result != null && !result.trim().equals("")) {
                                            shareText = Html.fromHtml(result).toString();
                                        }
                                        ShareHelper.shareImageCard(activity, picUrl, musicName, 
                                                shareText, "戏曲 | 免费 | " + cateName);
        
                                    }
        
                                }.execute();
                            }
                            // dismiss is called without waiting for the task; the share step uses
                            // only activity and the copied fields, not this dialog's views.
                            dismiss();
                            break;
                        // Index 2 is the share row when the queue row is present, and the album
                        // row otherwise.
                        case 2:
                            if (showType == 0) {
                                new BackgroundTask<Void, Void, String>() {
        
                                    @Override
                                    protected String doInBackground(Void... params) {
                                        int Id = StringUtils.toInt(musicId);
                                        JsonObject json = NetworkClient.fetchJson(ApiUrls.buildStoryContentUrl(Id));
        
                                        if (json == null) {
                                            return null;
                                        }
        
                                        InfoGson info = CoreApplication.getGson().fromJson(json, InfoGson.class);
        
                                        if (info != null) {
                                            //返回内容简介
                                            return info.getContent();                
                                        }
        
                                        return null;
                                    }
        
                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);
                                        //分享
                                        String shareText = dataPath;
                                        if (result != null && !result.trim().equals("")) {
                                            shareText = Html.fromHtml(result).toString();
                                        }
                                        ShareHelper.shareImageCard(activity, picUrl, musicName, 
                                                shareText, "戏曲 | 免费 | " + cateName);
                                    }
        
                                }.execute();
                            } else if (DisplayUtil.isNotEmpty(albumId) && StringUtils.toInt(albumId) > 0) {
                                // Reached only for a non-empty albumId above zero;
                                // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing
                                // instance of the album screen in the task.
                                Intent intent = new Intent(activity, SingleSeriesActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The album id is passed as a string extra under the key sid.
                                intent.putExtra("sid", albumId);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                            }
                            
                            dismiss();
                            break;
                        //查看专辑信息
                        case 3:
                            // Index 3 exists only with showType 0 and a non-empty albumName. The
                            // album opens only if albumId is a positive number, and the dialog
                            // closes either way.
                            if (DisplayUtil.isNotEmpty(albumId) && StringUtils.toInt(albumId) > 0) {
                                Intent intent = new Intent(activity, SingleSeriesActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("sid", albumId);
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
                            }
                            dismiss();
                            break;
                        // Any other index does nothing and leaves the dialog open.
                        default:
                            break;
                    }
                }
            });
            // The adapter is attached only after its click listener is set.
            recyclerView.setAdapter(adapter);
        }
    }

    private void initDecoration() {
        // Adds divider lines between the vertically stacked rows.
        SplitLineDecoration dividerItemDecoration = new SplitLineDecoration(
                activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

}
