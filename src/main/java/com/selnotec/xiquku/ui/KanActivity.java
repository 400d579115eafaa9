/*
 * Drives a single video detail screen, from an optional interstitial ad through playback, related
 * titles and casting. checkAdThenPlay decides whether the CSJ or GDT interstitial shows first; its
 * close or failure callbacks, or the no-ad branch, lead to loadVideoDetail. loadVideoDetail
 * fetches the item for videoId, copies its fields into the activity, writes play history, rebuilds
 * the player, deducts coins and, the first time only, starts loadRelatedVideos. Tapping a related
 * row replaces videoId and reruns the same flow, so videoId and the fields copied from the last
 * detail response are the state every action reads. Casting goes through the Cling dialog or
 * popup, castToDevice and HomeActivity's static screenController.
 */
package com.selnotec.xiquku.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.video.ExoUserPlayer;
import chuangyuan.ycj.videolibrary.video.VideoPlayerManager;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.fraga.AlbumInfoFragment;
import com.selnotec.xiquku.fraga.ClingDeviceDialog;
import com.selnotec.xiquku.fraga.ClingDevicePopup;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.screen.control.ScreenController;
import com.selnotec.xiquku.screen.entity.ScreenEntity;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.tool.AdSdkInitializer;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.ShareHelper;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import dlna.ClingManager;
import org.fourthline.cling.model.meta.Device;
import screencast.ScreenCallback;

/**
 * 曲目详情播放页面
 */
public class KanActivity extends ParentActivity {
    /**
     * Set to this activity in onCreate before any listener is attached, so every click handler and
     * background callback can use it.
     */
    private Context context;
    /**
     * title, lrc, picUrl, path, categoryName, categoryId, coin and playCount are copied from the
     * detail response in loadVideoDetail. Until that response arrives they stay null or 0, and the
     * share, favorite, description and cast actions read whatever values they hold at click time.
     */
    private String title;
    private String lrc;
    private String picUrl;
    private String path;
    private String categoryName;
    /**
     * Parsed with StringUtils.toInt from the "danquId" string extra, then replaced when a related
     * row is tapped. It is the key for the detail request, the favorites and history rows, and the
     * description dialog.
     */
    private int videoId;
    private int categoryId;
    private int coin;
    private int playCount;
    /**
     * Mirrors whether the favorites table has a row for the current user and videoId.
     * refreshCollectionState sets it, and the favorite click flips it after changing the table.
     */
    private boolean collected = false;

    /**
     * Null until the first detail response, and rebuilt on each later one after the old instance
     * is released. That is why every use below checks for null first.
     */
    private ExoUserPlayer player;
    private AudioManager audioManager;

    /**
     * The status, device-name and change views belong to the cast overlay that castToDevice fills
     * in and the close button hides.
     */
    private TextView lelinkStatusView;
    private TextView lelinkNameView;
    private TextView lelinkChangeView;
    private LinearLayout closeButton;
    private RelativeLayout topStatusLayout;
    private RelativeLayout loadingWrap;
    private ImageView loadingImage;
    /**
     * varicalIcon opens the cast dialog in portrait and horizontalIcon opens the popup in
     * landscape; onConfigurationChanged shows one control or the other.
     */
    private ImageView varicalIcon;
    private ImageView horizontalIcon;

    private TextView titleView;
    private TextView typeView;
    private TextView playNumsView;
    private TextView coinView;

    private RecyclerView relatedRecycler;
    private GridLayoutManager layoutManager;
    private RelationListAdapter adapter;
    /**
     * The adapter is handed this same list instance, and loadRelatedVideos clears and refills it
     * in place. Its size decides whether the related request is sent, so it is filled once and
     * kept across row switches.
     */
    private ArrayList<AudioBean> audioList = new ArrayList<>();

    private ImageView collectionIcon;
    private ImageView shareIcon;
    private ImageView playIcon;

    /**
     * Null when no picker has been built. The close button resets both to null, so the next open
     * creates a fresh picker.
     */
    public ClingDeviceDialog clingDialog = null;
    public ClingDevicePopup devicePopup = null;

    private TTAdNative adNative;
    /**
     * Kept in a field so onRenderSuccess can call show() on the instance that loadGdtInterstitial
     * created.
     */
    private UnifiedInterstitialAD interstitialAd;
    // Set once one ad network has failed and the other is tried, so the two never reload each other.
    private boolean adFallenBack;

    /**
     * Looks up every view, wires the cast, favorite, share and description actions, and ends by
     * starting the ad-then-play flow. All handlers read the fields at click time, so they act on
     * whichever video is current.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.act_kan_play);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        videoId = StringUtils.toInt(getIntent().getStringExtra("danquId"));
        lelinkStatusView = (TextView) findViewById(R.id.tv_lelink_status);
        lelinkNameView = (TextView) findViewById(R.id.tv_lelink_name);
        lelinkChangeView = (TextView) findViewById(R.id.tv_lelink_change);
        // The change link picks the picker that suits the current orientation: the popup in
        // landscape, the dialog in portrait.
        lelinkChangeView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A network type of -1 is treated as offline: the handler shows a toast and does
                // nothing else. The other click handlers apply the same check.
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(KanActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (DisplayUtil.isLandscape(KanActivity.this)) {
                    showDeviceListPopup();
                } else {
                    showClingDialog();
                }
            }
        });
        closeButton = (LinearLayout) findViewById(R.id.ll_lelink_close);
        closeButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Closing a cast resumes local playback, asks the shared screenController to stop
                // the remote screen (both callbacks are empty), sends the destroy broadcast if the
                // service is bound and hides the overlay.
                if (player != null) {
                    player.startVideo();
                }
                // screenController is a static field on HomeActivity, so it is null whenever
                // HomeActivity has not set it.
                if (HomeActivity.screenController != null) {
                    HomeActivity.screenController.stopScreen(new ScreenCallback() {
                        @Override
                        public void onSuccess(ScreenEntity screenEntity) {
                        }

                        @Override
                        public void onFailure(ScreenEntity screenEntity) {

                        }
                    });
                }
                // The destroy broadcast is sent only while the Cling service is bound. The same
                // rule applies on row switch and in onDestroy.
                if (ClingManager.getInstance().getService() != null) {
                    Intent intent = new Intent("com.selnotec.xiquku.cling.service.destory");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
                if (player != null && player.getVideoPlayerView() != null) {
                    player.getVideoPlayerView().setLeLinkState(View.GONE);
                }
                clingDialog = null;
                devicePopup = null;
            }
        });
        loadingWrap = (RelativeLayout) findViewById(R.id.loading_wrap);
        loadingImage = (ImageView) findViewById(R.id.exo_load_first);
        varicalIcon = (ImageView) findViewById(R.id.iv_lelink_varical);
        varicalIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(KanActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showClingDialog();
            }
        });
        topStatusLayout = (RelativeLayout) findViewById(R.id.exo_controller_top_status);
        horizontalIcon = (ImageView) findViewById(R.id.iv_lelink_horizontal);
        horizontalIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(KanActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showDeviceListPopup();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        typeView = (TextView) findViewById(R.id.tv_type);
        playNumsView = (TextView) findViewById(R.id.tv_playnums);
        coinView = (TextView) findViewById(R.id.tv_coin);
        relatedRecycler = (RecyclerView) findViewById(R.id.relation_recyclerView);
        // A two-column vertical grid, matched by the column count of 2 passed to
        // GridSplitDecoration below.
        layoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        relatedRecycler.setLayoutManager(layoutManager);
        // setHasFixedSize tells RecyclerView that content changes do not resize the view, which
        // lets it skip layout passes.
        relatedRecycler.setHasFixedSize(true);
        //设置item之间的间隔
        GridSplitDecoration decoration = new GridSplitDecoration(
                2, DisplayUtil.dpToPx(this, 15), DisplayUtil.dpToPx(this, 8));
        relatedRecycler.addItemDecoration(decoration);
        collectionIcon = (ImageView) findViewById(R.id.iv_collection);
        collectionIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(KanActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both branches broadcast favorite_list_changed, restricted to this package, so
                // other screens reload their lists. The icon and the collected flag change only
                // after the table call.
                if (collected) {
                    FavoritesDao.getInstance(context).removeFavorite(4,
                            StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), videoId, 0, 0);
                    collectionIcon.setImageResource(R.drawable.ic_video_collection_new);
                    collected = false;
                    Intent intent = new Intent("com.selnotec.xiquku.favorite_list_changed");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    Toast.makeText(KanActivity.this, "取消收藏", Toast.LENGTH_SHORT).show();
                } else {
                    // The row is built from the detail fields at click time, so a tap before the
                    // first response stores a null title and picUrl and zero counts.
                    FavoritesDao.getInstance(context).addFavorite(
                            4, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                            videoId, title, 0, "", 0,
                            "", picUrl, "0", playCount, 0, "", categoryName, coin);
                    collectionIcon.setImageResource(R.drawable.ic_video_collection_select_new);
                    collected = true;
                    Intent intent = new Intent("com.selnotec.xiquku.favorite_list_changed");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    Toast.makeText(KanActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        shareIcon.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(context) == -1) {
                    Toast.makeText(KanActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The card subtitle is a fixed prefix followed by the current categoryName.
                ShareHelper.shareImageCard(
                        context, picUrl, title, lrc, "戏曲 | 免费 | " + categoryName);
            }
        });
        playIcon = (ImageView) findViewById(R.id.iv_is_play);
        Glide.with(this).load(R.drawable.ic_video_is_play).into(playIcon);
        // The description text and the arrow icon open the same AlbumInfoFragment, under the same
        // tag, with the current id, title and lyrics.
        findViewById(R.id.tv_video_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumInfoFragment.newInstance("" + videoId, title, lrc)
                        .show(getSupportFragmentManager(), "danxuDescFragment");
            }
        });
        findViewById(R.id.iv_video_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlbumInfoFragment.newInstance("" + videoId, title, lrc)
                        .show(getSupportFragmentManager(), "danxuDescFragment");
            }
        });
        // Playback starts from here only after the ad check, which may show an interstitial first.
        startPlaybackFlow();
    }

    /**
     * The single entry point for starting playback, used both on create and when a related row is
     * tapped.
     */
    private void startPlaybackFlow() {
        checkAdThenPlay();
    }

    /**
     * Runs at the start of every detail load, so the favorite icon follows videoId when the user
     * switches rows. Type 4 and the zero arguments match the ones the favorite click passes to add
     * and remove.
     */
    private void refreshCollectionState() {
        if (FavoritesDao.getInstance(context).isFavorite(
                4, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()),
                videoId, 0, 0)) {
            collectionIcon.setImageResource(R.drawable.ic_video_collection_select_new);
            collected = true;
        } else {
            collectionIcon.setImageResource(R.drawable.ic_video_collection_new);
            collected = false;
        }
    }

    /**
     * Clearing adFallenBack gives each new video one fallback between the two ad networks.
     * Decision table: ads off goes straight to the detail load; ads on with isTimeExpired() true
     * loads the CSJ ad; ads on without expiry skips the ad when isVivoOrOppoBrand() is true and
     * otherwise loads it.
     */
    private void checkAdThenPlay() {
        adFallenBack = false;
        if (AppPreferences2.getInstance(this).isShowAd()) {
            if (AppPreferences2.getInstance(this).isTimeExpired()) {
                loadFullScreenAd();
            } else {
                if (AppPreferences2.getInstance(this).isVivoOrOppoBrand()) {
                    loadVideoDetail();
                } else {
                    loadFullScreenAd();
                }
            }
        } else {
            loadVideoDetail();
        }
    }

    /**
     * Shows the loading overlay and starts its frame animation, so loadingImage's background must
     * be an AnimationDrawable or the cast fails. The fetch for videoId runs in doInBackground, and
     * onPostExecute applies the result.
     */
    private void loadVideoDetail() {
        loadingWrap.setVisibility(View.VISIBLE);
        ((AnimationDrawable) loadingImage.getBackground()).start();
        refreshCollectionState();
        new BackgroundTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... voids) {
                return NetworkClient.fetchJson(ApiUrls.buildKanxiStoryUrl(videoId));
            }

            @Override
            protected void onPostExecute(JsonObject jsonObject) {
                super.onPostExecute(jsonObject);
                // When the response is null, or its content array is missing or empty, the method
                // returns with the loading overlay still showing and no player built.
                if (jsonObject != null) {
                    JsonArray array = NetworkClient.contentOf(jsonObject);
                    if (array == null || array.size() < 1) return;
                    // Only the first element of the content array is used.
                    MediaInfo mediaInfo = CoreApplication.getGson().fromJson(array.get(0), MediaInfo.class);
                    if (mediaInfo != null) {
                        // History is written with type 2, from the response itself, before the
                        // activity fields are updated.
                        PlayHistoryDao.getInstance(CoreApplication.appContext).
                                saveRecord(2, StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()), videoId, mediaInfo.getTitle(), 0,
                                        "", mediaInfo.getPic(), "0", mediaInfo.getPlaycount(),
                                        mediaInfo.getPath(), mediaInfo.getCatename(), mediaInfo.getCoin());
                        title = mediaInfo.getTitle();
                        lrc = mediaInfo.getLrc();
                        picUrl = mediaInfo.getPic();
                        categoryId = mediaInfo.getCateid();
                        categoryName = mediaInfo.getCatename();
                        playCount = mediaInfo.getPlaycount();
                        coin = mediaInfo.getCoin();
                        path = mediaInfo.getPath();
                        titleView.setText(mediaInfo.getTitle());
                        typeView.setText(mediaInfo.getCatename());
                        playNumsView.setText("播放 " + mediaInfo.getPlaycount() + " 次");
                        // The coin label appears only when canShowAdOnHuawei() is true and the
                        // price is positive. The four characters "icon" (indices 0 to 4) are
                        // covered by the coin image span, and the amount is appended after a
                        // space; a price of 5 shows as the coin image followed by " 5".
                        if (AppPreferences2.getInstance(context).canShowAdOnHuawei() && mediaInfo.getCoin() > 0) {
                            coinView.setVisibility(View.VISIBLE);
                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_coin);
                            ImageSpan span = new ImageSpan(context, bitmap, ImageSpan.ALIGN_CENTER);
                            SpannableString spannableString = new SpannableString("icon");
                            spannableString.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            coinView.setText(spannableString);
                            coinView.append(" " + mediaInfo.getCoin());
                        } else {
                            coinView.setVisibility(View.GONE);
                        }
                        // Releasing the previous player before building the next keeps only one
                        // player bound to the exo_play_context_id container.
                        if (player != null) {
                            player.releasePlayers();
                            player = null;
                        }
                        // Only onPlayStart has a body: it hides the loading overlay once the first
                        // frame is ready. Errors and end of playback leave the screen unchanged.
                        player = new VideoPlayerManager.Builder(KanActivity.this, 1,
                                R.id.exo_play_context_id)
                                .setTitle(title)
                                .setPlayerGestureOnTouch(true)
                                .setPlayUri(mediaInfo.getPath())
                                .setShowVideoSwitch(false)
                                .addVideoInfoListener(new VideoInfoListener() {
                                    @Override
                                    public void isPlaying(final boolean isPlaying) {

                                    }

                                    @Override
                                    public void onLoadingChanged() {

                                    }

                                    @Override
                                    public void onPlayerError(final ExoPlaybackException error) {

                                    }

                                    @Override
                                    public void onPlayEnd() {

                                    }

                                    @Override
                                    public void onPlayStart(long duration) {
                                        loadingWrap.setVisibility(View.GONE);
                                    }
                                }).create();
                        player.startPlayer();
                        // Audio playback pauses once the video player starts.
                        PlayerService.pausePlayback();
                        // This runs on every successful detail load, including row switches. A
                        // positive user id charges the stored coin balance; otherwise the guest
                        // balance is charged. The result is clamped at 0 (balance 3, price 5 gives
                        // 0; balance 10, price 5 gives 5), saved back as a string, and
                        // refreshmycoin is broadcast so the balance views update.
                        if (AppPreferences2.getInstance(context).canShowAdOnHuawei() && coin > 0) {
                            if (StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId()) > 0) {
                                int currentCoin = StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getMyCoin()) - coin;
                                if (currentCoin < 0) currentCoin = 0;
                                AppPreferences2.getInstance(CoreApplication.appContext).setMyCoin(currentCoin + "");
                                Intent intent = new Intent("com.selnotec.xiquku.refreshmycoin");
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                            } else {
                                int currentCoin = StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getGuestCoin()) - coin;
                                if (currentCoin < 0) currentCoin = 0;
                                AppPreferences2.getInstance(CoreApplication.appContext).setGuestCoin(currentCoin + "");
                                Intent intent = new Intent("com.selnotec.xiquku.refreshmycoin");
                                intent.setPackage(getPackageName());
                                sendBroadcast(intent);
                            }
                        }
                        // Related titles load only while the list is empty, which in practice
                        // means only for the first video opened on this screen.
                        if (audioList.size() == 0) {
                            loadRelatedVideos();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Depends on categoryId, which loadVideoDetail sets just before calling it. Each content item
     * becomes an AudioBean, with song_id parsed as a long into trackId.
     */
    private void loadRelatedVideos() {
        audioList.clear();
        new BackgroundTask<Void, Void, JsonObject>() {
            @Override
            protected JsonObject doInBackground(Void... voids) {
                return NetworkClient.fetchJson(ApiUrls.buildRelatedVideoUrl(categoryId));
            }

            @Override
            protected void onPostExecute(JsonObject jsonObject) {
                super.onPostExecute(jsonObject);
                if (jsonObject != null) {
                    JsonArray array = NetworkClient.contentOf(jsonObject);
                    // An empty or missing array returns before any adapter is set. A null response
                    // skips the loop and still sets an adapter over the empty list.
                    if (array == null || array.size() < 1) return;
                    for (int i = 0; i < array.size(); i++) {
                        MediaInfo mediaInfo = CoreApplication.getGson().fromJson(array.get(i), MediaInfo.class);
                        AudioBean audioBean = new AudioBean();
                        audioBean.trackId = Long.parseLong(mediaInfo.getSong_id());
                        audioBean.musicName = mediaInfo.getTitle();
                        audioBean.picUrl = mediaInfo.getPic();
                        audioBean.playCount = mediaInfo.getPlaycount();
                        audioBean.cateName = mediaInfo.getCatename();
                        audioBean.coin = mediaInfo.getCoin();
                        audioList.add(audioBean);
                    }
                }
                // The new adapter wraps the same audioList instance the activity holds.
                adapter = new RelationListAdapter(KanActivity.this, audioList);
                relatedRecycler.setAdapter(adapter);
            }
        }.execute();
    }

    /**
     * A non-static inner class, so its row clicks can reach the activity's player, videoId and
     * startPlaybackFlow directly.
     */
    class RelationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Activity activity;
        /**
         * This field shadows the activity's list of the same name. It is the same object unless
         * setAudioList swaps in a different one.
         */
        public ArrayList<AudioBean> audioList;
        /**
         * Always 1, so every row uses the single ItemViewHolder layout.
         */
        private int viewType = 1;
        private ImageSpan coinSpan;
        private Bitmap coinBitmap;
        private SpannableString coinText;

        public RelationListAdapter(Activity activity, ArrayList<AudioBean> audioList) {
            this.audioList = audioList;
            this.activity = activity;
            // The coin bitmap, span and "icon" text are built once and reused by every bound row.
            coinBitmap = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_coin);
            coinSpan = new ImageSpan(activity, coinBitmap, ImageSpan.ALIGN_CENTER);
            coinText = new SpannableString("icon");
            coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        public void setAudioList(ArrayList<AudioBean> audioList) {
            this.audioList = audioList;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return audioList == null ? 0 : audioList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return viewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                AudioBean audioBean = audioList.get(position);
                ItemViewHolder vh = (ItemViewHolder) holder;
                vh.nameView.setText(audioBean.musicName);
                vh.artView.setImageURI(Uri.parse(audioBean.picUrl));
                // Uses the same coin rule as the detail view, but the amount is appended without a
                // space.
                if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
                    vh.coinView.setVisibility(View.VISIBLE);
                    vh.coinView.setText(coinText);
                    vh.coinView.append("" + audioBean.coin);
                } else {
                    vh.coinView.setVisibility(View.GONE);
                }
                // DisplayUtil.playingId is shared state. The row whose trackId matches it shows
                // the list_loading icon, and every other row hides that icon.
                if (DisplayUtil.playingId == audioBean.trackId) {
                    vh.playingIcon.setVisibility(View.VISIBLE);
                    vh.playingIcon.setImageResource(R.drawable.list_loading);
                } else {
                    vh.playingIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.audio_list_item, parent, false));
        }

        /**
         * The whole row is the click target. A click switches the screen to that row's video.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            protected TextView nameView;
            protected SimpleDraweeView artView;
            protected TextView coinView;
            protected TintImageView playingIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView) itemView.findViewById(R.id.playlist_name);
                artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
                coinView = (TextView) itemView.findViewById(R.id.coin);
                playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                // NO_POSITION is -1, so this skips clicks that arrive while the row is being
                // removed or rebound.
                if (getAdapterPosition() > RecyclerView.NO_POSITION) {
                    AudioBean audioBean = audioList.get(getAdapterPosition());
                    // promptIfCoinsShort returning true stops the switch here, so neither videoId
                    // nor the current player changes.
                    if (RewardAdManager.getInstance(activity).promptIfCoinsShort(audioBean.coin)) {
                        return;
                    }
                    // Before switching, an active cast overlay is hidden and the Cling service is
                    // torn down if bound, so the new video starts locally.
                    if (player != null && player.getVideoPlayerView() != null) {
                        if (player.getVideoPlayerView().getLeLinkVisibilty()) {
                            player.getVideoPlayerView().setLeLinkState(View.GONE);
                        }
                        if (ClingManager.getInstance().getService() != null) {
                            Intent intent = new Intent("com.selnotec.xiquku.cling.service.destory");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }
                    }
                    // The row's trackId is narrowed to int and becomes the id for every later
                    // request, favorite and history entry; DisplayUtil.playingId is updated
                    // too, so the next rebind marks this row as playing.
                    videoId = (int) audioBean.trackId;
                    DisplayUtil.playingId = videoId;
                    // playingId is set first so that notifyDataSetChanged rebinds the rows with
                    // the new highlight. startPlaybackFlow clears adFallenBack, so an ad may show
                    // before the new video plays.
                    startPlaybackFlow();
                    notifyDataSetChanged();
                    // videoidchanged is sent only to this package, after the switch has started.
                    Intent intent = new Intent("com.selnotec.xiquku.videoidchanged");
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * A new TTAdNative is created on each call. The slot carries the CSJ code id, vertical
     * orientation and a 500 by 500 accepted size. Whatever happens, playback continues through
     * loadVideoDetail, either on close or on the final failure.
     */
    private void loadFullScreenAd() {
        adNative = AdSdkInitializer.getAdManager().createAdNative(this);
        //创建全屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getCsjAdCodeId())
                .setSupportDeepLink(true)
                //方向
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(500, 500)
                .build();

        //请求广告，对请求回调的广告作渲染处理
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            // On a load error, GDT is tried once, and only when the open-ad config contains the
            // CSJ key shown. Otherwise, or after a fallback has already happened, the detail loads
            // without an ad.
            @Override
            public void onError(int code, String message) {
                if (!adFallenBack && AppPreferences2.getInstance(KanActivity.this).containsInAdOpenConfig("playing_chaping=CSJ-Y")) {
                    adFallenBack = true;
                    loadGdtInterstitial();
                } else {
                    loadVideoDetail();
                }
            }

            // Loading only registers the interaction listener. The ad is shown from the cached
            // callback below.
            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        //广告展示时回调
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        //视频点击时回调
                    }

                    // Playback begins only when the user closes the ad.
                    @Override
                    public void onAdClose() {
                        //视频广告关闭时回调
                        loadVideoDetail();
                    }

                    @Override
                    public void onVideoComplete() {
                        //视频播放完成时回调
                    }

                    @Override
                    public void onSkippedVideo() {
                        //视频播放被跳过时回调
                    }
                });
            }

            // The no-argument overload has no body; the overload that receives the ad does the
            // showing.
            @Override
            public void onFullScreenVideoCached() {
            }

            // The ad is shown as soon as its video is cached, with the GAME_GIFT_BONUS scene and a
            // null scene name.
            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                ttFullScreenVideoAd.showFullScreenVideoAd(
                        KanActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            }
        });
    }

    /**
     * The CSJ slot id is read from a string resource.
     */
    private String getCsjAdCodeId() {
        return getResources().getString(R.string.csj_home_chaping);
    }

    /**
     * The GDT counterpart to loadFullScreenAd. The ad is shown once it has rendered, and closing
     * it or a final no-ad result both continue to loadVideoDetail.
     */
    private void loadGdtInterstitial() {
        String adId = getResources().getString(R.string.gdt_home_chaping);
        interstitialAd = new UnifiedInterstitialAD(this, adId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {

            }

            @Override
            public void onVideoCached() {

            }

            @Override
            public void onNoAD(AdError adError) {
                // The reverse fallback to CSJ depends on its own config key, and is skipped when
                // this GDT ad was itself the fallback, so the two loaders never call each other.
                if (!adFallenBack && AppPreferences2.getInstance(KanActivity.this).containsInAdOpenConfig("playing_chaping=GDT-Y")) {
                    adFallenBack = true;
                    loadFullScreenAd();
                } else {
                    loadVideoDetail();
                }
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {

            }

            @Override
            public void onADClicked() {

            }

            @Override
            public void onADLeftApplication() {

            }

            // Closing the interstitial starts the detail load, in the same way as the CSJ close
            // callback.
            @Override
            public void onADClosed() {
                loadVideoDetail();
            }

            // interstitialAd is assigned before loadAD is called, so this callback can use it.
            @Override
            public void onRenderSuccess() {
                interstitialAd.show();
            }

            @Override
            public void onRenderFail() {

            }
        });
        // The ad video plays muted, both inline and on its detail page.
        VideoOption videoOption = new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setDetailPageMuted(true)
                .build();
        interstitialAd.setVideoOption(videoOption);
        interstitialAd.loadAD();
    }

    /**
     * Pauses local playback, shows the cast overlay with a loading status and the device's
     * friendly name, then asks screenController to cast path, the media path from the last detail
     * response. The status text is updated through runOnUiThread on success or failure.
     */
    private void castToDevice(Device device) {
        // The popup sends a null device before the chosen one; it casts nothing.
        if (device == null) {
            return;
        }
        if (player != null && player.getVideoPlayerView() != null) {
            player.getVideoPlayerView().setLeLinkState(View.VISIBLE);
            player.onPause();
        }
        lelinkStatusView.setText("加载中...");
        lelinkNameView.setText(device.getDetails().getFriendlyName());
        HomeActivity.screenController.startScreen(path, new ScreenCallback() {
            @Override
            public void onSuccess(ScreenEntity screenEntity) {
                ClingManager.getInstance().bindService(context);
                ClingManager.getInstance().unbindService(context);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lelinkStatusView.setText("投屏中");
                    }
                });
            }

            @Override
            public void onFailure(ScreenEntity screenEntity) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lelinkStatusView.setText("投屏失败");
                    }
                });

            }
        });
    }

    /**
     * The portrait picker. It sends the Cling init broadcast, dismisses any dialog already
     * showing, and builds a new one on HomeActivity's shared deviceListener. Choosing a device
     * goes to castToDevice.
     */
    private void showClingDialog() {
        Intent intent = new Intent("com.selnotec.xiquku.cling.service.init");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        if (clingDialog != null && clingDialog.isShowing()) {
            clingDialog.dismiss();
            clingDialog = null;
        }
        // The registry listener is added, and discovery started, only when the Cling service is
        // already bound; otherwise the init broadcast binds it and HomeActivity does both.
        if (ClingManager.getInstance().getService() != null) {
            ClingManager.getInstance().getRegistry().addListener(HomeActivity.deviceListener);
            ClingManager.getInstance().searchDevices();
        }
        clingDialog = new ClingDeviceDialog(this, this, HomeActivity.deviceListener);
        clingDialog.setSelectListener(new ClingDeviceDialog.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(Device device) {
                castToDevice(device);
            }
        });
        clingDialog.show();
    }

    /**
     * The landscape counterpart to showClingDialog. It uses the same init broadcast and discovery
     * steps, but builds a PopupWindow that also removes the registry listener when it is
     * dismissed.
     */
    private void showDeviceListPopup() {
        Intent intent = new Intent("com.selnotec.xiquku.cling.service.init");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
            devicePopup = null;
        }
        if (ClingManager.getInstance().getService() != null) {
            ClingManager.getInstance().getRegistry().addListener(HomeActivity.deviceListener);
            ClingManager.getInstance().searchDevices();
        }
        devicePopup = new ClingDevicePopup(this, this, HomeActivity.deviceListener);
        devicePopup.setSelectListener(new ClingDevicePopup.DeviceSelectListener() {
            @Override
            public void onDeviceSelected(Device device) {
                castToDevice(device);
            }
        });
        // The listener added on open is removed when the popup closes, under the same service check
        // that added it.
        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (ClingManager.getInstance().getService() != null) {
                    ClingManager.getInstance().getRegistry().removeListener(HomeActivity.deviceListener);
                }
            }
        });
        // horizontalIcon supplies the window token for the popup, which sits at the right edge
        // with no offset.
        devicePopup.showAtLocation(horizontalIcon, Gravity.RIGHT, 0, 0);
    }

    /**
     * finishAfterTransition plays the shared-element return transition when one is set, and
     * otherwise just finishes.
     */
    @Override
    public void onBackPressed() {
        // The screen finishes when the player lets back close it, or when there is no player.
        if (player == null || player.onBackPressed()) {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /**
     * Forwards the change to the player first. Each orientation then keeps only its own picker:
     * landscape shows the top status bar and dismisses the dialog, portrait shows the vertical
     * cast icon and dismisses the popup.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            varicalIcon.setVisibility(View.GONE);
            topStatusLayout.setVisibility(View.VISIBLE);
            if (clingDialog != null && clingDialog.isShowing()) {
                clingDialog.dismiss();
            }
        } else {
            varicalIcon.setVisibility(View.VISIBLE);
            topStatusLayout.setVisibility(View.GONE);
            if (devicePopup != null && devicePopup.isShowing()) {
                devicePopup.dismiss();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The Cling service is destroyed only while a cast is visible and the service is bound,
        // and before the player itself is released.
        if (player != null && player.getVideoPlayerView() != null && player.getVideoPlayerView().getLeLinkVisibilty() && ClingManager.getInstance().getService() != null) {
            Intent intent = new Intent("com.selnotec.xiquku.cling.service.destory");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        // The player is released after the destroy broadcast check, which reads its view.
        if (player != null) {
            player.onDestroy();
        }
        if (clingDialog != null) {
            clingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Pausing here stops local playback whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
        }
    }

    /**
     * Requests music-stream audio focus with no listener each time the screen resumes. The player
     * resumes only when no cast overlay is visible, so an active cast keeps local playback paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (player != null) {
            if (player.getVideoPlayerView() == null || !player.getVideoPlayerView().getLeLinkVisibilty()) {
                player.onResume();
            }
        }
    }
}
