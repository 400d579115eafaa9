/*
 * Shows a two-column grid of audio tracks fetched page by page from the story-list API, filtered
 * by a class code and a new/hot sort, and starts playback when a track is tapped. showLoading is
 * the one reset point: it resets paging, cancels the load in flight, shows the loading view and
 * calls loadPage, which fetches page 1 off the main thread and installs a fresh AudioListAdapter
 * over the shared audioList. When scrolling comes to rest on the footer row, a PageLoadTask for
 * the next page starts and appends to that same list. Tab clicks, the class-change broadcast from
 * the category dialog and the retry buttons all lead back to showLoading.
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
import android.text.SpannableString;
import android.text.Spanned;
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
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.TingActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class DanquFragment extends BaseFragment {

  private View loadingView;
  private FrameLayout loadFrame;
  private View contentView;
  private GridLayoutManager gridLayoutManager;
  private AudioListAdapter adapter;
  private RecyclerView recyclerView;
  private ArrayList<Object> audioList = new ArrayList<Object>();
  /**
   * Updated only in onScrolled; the idle check compares it with the footer's index to decide
   * whether to fetch the next page.
   */
  private int lastVisiblePosition;
  /**
   * currentPage counts pages already in audioList and totalPages is the server's page count; both
   * return to 1 on every reload, so the footer shows no "loading" text until page 1 says
   * otherwise.
   */
  private int currentPage = 1, totalPages = 1;
  private LinearLayout newHotLayout;
  private TextView newTextView;
  private TextView hotTextView;
  private TextView classTextView;
  /**
   * newMode and hotMode are kept mutually exclusive by the tab listeners and map to the sort
   * argument of the list URL: 0 for new, 1 for hot.
   */
  private boolean newMode, hotMode;
  // The load in flight, first page or later: one at a time, and a reload cancels it.
  private BackgroundTask loadTask;

  private String className;
  /**
   * 0 selects every class and shows the generic class label; any other value comes from the
   * class-change broadcast.
   */
  private int classCode;



  @Override
  public void onInit() {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered on the activity here and unregistered in onDestroy, so the receiver stays live
    // for the fragment's whole lifetime, including while its view is rebuilt.
    super.onCreate(savedInstanceState);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.selnotec.xiquku.danquclasschanged");
    // From API 33 a flag must be passed; RECEIVER_NOT_EXPORTED keeps this receiver from receiving
    // other apps' broadcasts.
    if (Build.VERSION.SDK_INT >= 33) {
      activity.registerReceiver(classChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      activity.registerReceiver(classChangeReceiver, filter);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Each new view starts from the all-classes code; initViews below then triggers a fresh
    // first-page load for it.
    classCode = 0;

    View view = inflater.inflate(R.layout.load_framelayout, container, false);

    loadFrame = (FrameLayout) view.findViewById(R.id.loadframe);
    initViews();
    return view;
  }

  @Override
  public void onDestroy() {
    activity.unregisterReceiver(classChangeReceiver);
    super.onDestroy();
  }

  private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {

      if (intent.getAction().equals("com.selnotec.xiquku.danquclasschanged")) {
        updateClassLabel(intent.getIntExtra("curClassCode", 0), intent.getStringExtra("curClassName"));
      }
    }
  };

  /**
   * Stores the chosen class and reloads from page 1 with it, since the list URL reads classCode
   * when each load runs.
   */
  private void updateClassLabel(int classCode, String newClassName) {
    this.classCode = classCode;
    this.className = newClassName;
    if (classCode == 0) {
      classTextView.setText(activity.getString(R.string.dramaclass));
    } else {
      classTextView.setText(newClassName);
    }
    showLoading();
  }

  private void initViews() {
    contentView = LayoutInflater.from(activity).inflate(R.layout.data_list, loadFrame, false);

    classTextView = (TextView) contentView.findViewById(R.id.tv_class);

    newHotLayout = (LinearLayout) contentView.findViewById(R.id.ll_newhot);
    newHotLayout.setVisibility(View.VISIBLE);
    // These defaults must match the selected state set on the new tab just below, or the first
    // click on the new tab would reload for nothing.
    newMode = true;
    newTextView = (TextView) contentView.findViewById(R.id.tv_new);
    hotMode = false;
    hotTextView = (TextView) contentView.findViewById(R.id.tv_hot);

    newTextView.setSelected(true);

    newTextView.setOnClickListener(new SafeClickListener() {
      @Override
      public void onSafeClick(View v) {
        // A network type of -1 is treated as offline: only a toast is shown and the mode is left
        // unchanged.
        if (DisplayUtil.getNetworkType(activity) == -1) {
          Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
          return;
        }
        // Clicking the tab that is already active does nothing, so no reload is repeated.
        if (!newMode) {
          newMode = true;
          hotMode = false;

          newTextView.setSelected(true);
          hotTextView.setSelected(false);
          showLoading();
        }
      }
    });

    hotTextView.setOnClickListener(new SafeClickListener() {
      @Override
      public void onSafeClick(View v) {

        if (DisplayUtil.getNetworkType(activity) == -1) {
          Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
          return;
        }

        if (!hotMode) {
          newMode = false;
          hotMode = true;

          newTextView.setSelected(false);
          hotTextView.setSelected(true);
          showLoading();
        }
      }
    });

    View classView = contentView.findViewById(R.id.ll_class);

    classView.setOnClickListener(new SafeClickListener() {
      @Override
      public void onSafeClick(View v) {
        if (DisplayUtil.getNetworkType(activity) == -1) {
          Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
          return;
        }
        // The action handed to the dialog is the one classChangeReceiver listens for, so the
        // user's choice comes back through updateClassLabel.
        AllCategoryFragment.newInstance(classCode, "com.selnotec.xiquku.danquclasschanged")
            .show(((AppCompatActivity) activity).getSupportFragmentManager(), "allclass");
      }
    });

    recyclerView = (RecyclerView) contentView.findViewById(R.id.story_list_recyclerview);

    gridLayoutManager = new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false);

    // audio items take one column, the footer row spans the full width
    gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // The literal 0 must stay equal to the adapter's TYPE_ITEM, or items would span the whole
        // row.
        return adapter.getItemViewType(position) == 0 ? 1 : gridLayoutManager.getSpanCount();
      }
    });

    recyclerView.setLayoutManager(gridLayoutManager);

    recyclerView.setHasFixedSize(true);

    recyclerView.addItemDecoration(new GridSplitDecoration(2, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));

    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The footer is always the last index, so with 20 items getItemCount is 21 and the check
        // fires when lastVisiblePosition is 20.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
          if (currentPage >= totalPages) {
            // On the last page nothing more is fetched; rebinding lets the footer switch from its
            // loading text to hidden or "no data".
            adapter.notifyDataSetChanged();
          } else {
            // Requiring loadTask to be null also blocks paging while the first-page load is still
            // running.
            if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
              // The page number advances when the page arrives, so a failed page is asked again.
              loadTask = new PageLoadTask(currentPage + 1);
              loadTask.execute();
            }
          }
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
      }
    });

    showLoading();
  }

  private void showLoading() {
    // Paging is reset before the old task is cancelled, so a later page can't be counted against
    // the new class or sort.
    currentPage = 1;
    totalPages = 1;
    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }
    loadFrame.removeAllViews();
    // loadingView is kept in a field because loadPage's offline branch edits this same view to
    // show the retry control.
    loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, loadFrame, false);
    loadFrame.addView(loadingView);
    loadPage();
  }

  private void loadPage() {

    if (DisplayUtil.getNetworkType(activity) != -1) {
      // Filled off the main thread, then swapped into the adapter's list on it.
      final ArrayList<Object> items = new ArrayList<Object>();
      loadTask = new BackgroundTask<Object, Void, Integer>() {

        @Override
        protected Integer doInBackground(Object... objects) {
          // Always page 1; the sort value is 0 for new, 1 for hot, and 0 again if neither flag is
          // set.
          JsonObject totalJsonObject = NetworkClient.fetchJson(ApiUrls.buildStoryListUrl(1, classCode, 0, null, newMode ? 0 : hotMode ? 1 : 0));

          if (totalJsonObject == null) return null;
          // "allpage" becomes totalPages, which drives both the scroll-to-load check and the footer
          // text.
          int allPages = NetworkClient.pagesOf(totalJsonObject);
          JsonArray jsonArray = NetworkClient.contentOf(totalJsonObject);
          if (jsonArray == null) return null;
          int arrayLength = jsonArray.size();
          // Long.parseLong throws on a missing or non-numeric song id, so one bad entry ends the
          // whole loop.
          for (int i = 0; i < arrayLength; i++) {
            JsonElement element = jsonArray.get(i);
            MediaInfo bean = CoreApplication.getGson().fromJson(element, MediaInfo.class);
            AudioBean audioBean = new AudioBean();
            // The song id is parsed strictly, while the album id goes through StringUtils.toInt.
            audioBean.trackId = Long.parseLong(bean.getSong_id());
            audioBean.musicName = bean.getTitle();
            audioBean.selected = false;
            audioBean.albumId = StringUtils.toInt(bean.getAlbum_id());
            audioBean.albumName = bean.getAlbum_title();
            audioBean.lyricText = bean.getLrc();
            audioBean.picUrl = bean.getPic();
            audioBean.dataPath = bean.getPath();
            audioBean.durationString = bean.getDuration();
            audioBean.playCount = bean.getPlaycount();
            audioBean.cateName = bean.getCatename();
            audioBean.coin = bean.getCoin();
            items.add(audioBean);
          }
          return allPages;
        }

        @Override
        protected void onPostExecute(Integer allPages) {
          super.onPostExecute(allPages);
          loadTask = null;
          // On failure allPages is null and totalPages keeps the 1 set by showLoading; with items
          // empty and currentPage equal to totalPages, the footer then shows "no data" with a
          // retry.
          if (allPages != null) {
            totalPages = allPages;
          }
          // audioList is cleared even when the fetch failed, so old results never stay under a new
          // class or sort.
          audioList.clear();
          audioList.addAll(items);
          // The adapter is rebuilt only while the fragment is attached, but the content view below
          // is swapped in either way.
          if (isAdded()) {
            adapter = new AudioListAdapter(audioList);
            recyclerView.setAdapter(adapter);
            adapter.updateList(audioList);
          }

          loadFrame.removeAllViews();
          loadFrame.addView(contentView);


        }
      };
      loadTask.execute();
    } else {
      // The loading view just added by showLoading is taken out, given the offline text and a
      // visible retry control, then added back.
      loadFrame.removeAllViews();
      ((TextView) (loadingView.findViewById(R.id.anim_text))).setText("无网络，请检查手机能否上网");
      loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
      loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
        @Override
        public void onSafeClick(View v) {
          if (DisplayUtil.getNetworkType(activity) == -1) {
            Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
            return;
          }
          showLoading();
        }
      });
      loadFrame.addView(loadingView);
    }

  }

  class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the fragment's audioList itself, so appends made by PageLoadTask show up here after a
     * notify.
     */
    private ArrayList<Object> items;
    /**
     * The footer's type sits after all item positions; getItemViewType assigns it to any position
     * at or past items.size().
     */
    private int TYPE_ITEM = 0;
    private int TYPE_LOADING = 1;
    private Bitmap coinBitmap;
    private ImageSpan coinSpan;
    private SpannableString coinText;

    public AudioListAdapter(ArrayList<Object> items) {
      this.items = items;
      // A new adapter is built on each first-page load, so the coin bitmap is decoded again each
      // time.
      coinBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_coin);
      coinSpan = new ImageSpan(activity, coinBitmap, ImageSpan.ALIGN_CENTER);
      // The ImageSpan covers all four characters of the text, so the word is drawn as the coin
      // image alone.
      coinText = new SpannableString("icon");
      coinText.setSpan(coinSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void updateList(ArrayList<Object> items) {
      this.items = items;
      // Notifies through the fragment's adapter field and not through this instance.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    public int getItemCount() {
      if (items == null) {
        return 0;
      } else {
        // one extra row for the loading / empty footer
        return items.size() + 1;
      }
    }

    @Override
    public int getItemViewType(int position) {
      if (position >= items.size()) {
        return TYPE_LOADING;
      }
      return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      if (holder instanceof AudioViewHolder) {
        AudioBean audioBean = (AudioBean) items.get(position);
        AudioViewHolder avh = (AudioViewHolder) holder;
        avh.artView.setImageURI(Uri.parse(audioBean.picUrl));
        avh.nameView.setText(audioBean.musicName);

        // With a coin cost of 5, the view shows the coin image followed by "5"; items costing 0,
        // or any item when the preference check fails, hide it.
        if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audioBean.coin > 0) {
          avh.coinView.setVisibility(View.VISIBLE);
          avh.coinView.setText(coinText);
          avh.coinView.append("" + audioBean.coin);
        } else {
          avh.coinView.setVisibility(View.GONE);
        }

        // Only the row whose trackId equals the player's current id shows the marker, with one
        // drawable while playing and another while paused.
        if (PlayerService.getCurrentAudioId() == audioBean.trackId) {
          avh.playingIcon.setVisibility(View.VISIBLE);

          if (PlayerService.isPlaying()) {
            avh.playingIcon.setImageResource(R.drawable.list_loading);
          } else {
            avh.playingIcon.setImageResource(R.drawable.loading1);
          }
        } else {
          avh.playingIcon.setVisibility(View.GONE);
        }
      } else {
        if (DisplayUtil.getNetworkType(activity) != -1) {
          //当前页小于总页数时显示加载提示；否则有数据则隐藏底部，没有数据则提示没找到数据。
          if (currentPage < totalPages) {
            // Reached only when more pages remain; the scroll listener is what actually fetches
            // them.
            LoadingViewHolder pvh = (LoadingViewHolder) holder;
            pvh.textView.setText("正在努力加载中...");
          } else {
            if (items.size() > 0) {
              LoadingViewHolder pvh = (LoadingViewHolder) holder;
              // The last page is in and the list is not empty, so the footer's loading and retry
              // parts are both hidden.
              pvh.loadingLayout.setVisibility(View.GONE);
              pvh.tryLayout.setVisibility(View.GONE);
            } else {
              LoadingViewHolder pvh = (LoadingViewHolder) holder;
              pvh.textView.setText("抱歉，没找到数据");
              pvh.textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
              pvh.tryLayout.setVisibility(View.VISIBLE);
              pvh.tryLayout.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                  if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                  }
                  showLoading();
                }
              });
            }
          }
        } else {
          LoadingViewHolder pvh = (LoadingViewHolder) holder;
          pvh.textView.setText("无网络，请检查手机能否上网");
          pvh.tryLayout.setVisibility(View.VISIBLE);
          pvh.tryLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
      // Only types 0 and 1 are ever produced, so the null result is never returned in practice.
      RecyclerView.ViewHolder viewHolder = null;
      if (viewType == TYPE_ITEM) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.audio_list_item, parent, false);
        viewHolder = new AudioViewHolder(v);
      } else if (viewType == TYPE_LOADING) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false);
        viewHolder = new LoadingViewHolder(view);
      }

      return viewHolder;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
      private LinearLayout tryLayout;
      private LinearLayout loadingLayout;
      private TextView textView;

      public LoadingViewHolder(View view) {
        super(view);
        textView = (TextView) view.findViewById(R.id.anim_text);
        tryLayout = (LinearLayout) view.findViewById(R.id.trylayout);
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadinglayout);
      }
    }

    class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      private SimpleDraweeView artView;
      private TextView nameView;
      TintImageView playingIcon;
      private TextView coinView;

      public AudioViewHolder(View itemView) {
        super(itemView);
        artView = (SimpleDraweeView) itemView.findViewById(R.id.playlist_art);
        nameView = (TextView) itemView.findViewById(R.id.playlist_name);
        playingIcon = (TintImageView) itemView.findViewById(R.id.my_playing);
        coinView = (TextView) itemView.findViewById(R.id.coin);
        itemView.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
        if (DisplayUtil.getNetworkType(activity) == -1) {
          Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
          return;
        }
        playAudio();
      }

      private void playAudio() {
        // NO_POSITION is -1, so any real adapter position passes; a row being removed or rebound
        // is ignored.
        if (getAdapterPosition() > RecyclerView.NO_POSITION) {
          AudioBean bean = (AudioBean) items.get(getAdapterPosition());

          // && binds tighter than ||: playback starts when the current id is negative, or positive
          // and different from this row; if it is 0 or equal to this row, only the player screen
          // opens.
          if (PlayerService.getCurrentAudioId() < 0
              || PlayerService.getCurrentAudioId() > 0
              && bean.trackId != PlayerService.getCurrentAudioId()) {

            // When the coin check returns true, the method returns before both playback and the
            // player screen.
            if (RewardAdManager.getInstance(activity).promptIfCoinsShort(bean.coin)) {
              return;
            }

            HashMap<Long, AudioBean> tracks = new HashMap<>();
            tracks.put(bean.trackId, bean);
            // Starts a queue of exactly this one track, with the array giving its order.
            PlayerService.playTracks(tracks, new long[]{bean.trackId});
          }

          Intent intent = new Intent(activity, TingActivity.class);
          // The player screen opens for a new track and also for the one already current.
          activity.startActivity(intent);
          activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
        }
      }
    }
  }

  /**
   * Appends one later page to the shared audioList on the main thread and makes it the current
   * page. It does not change totalPages, which only the first-page load sets.
   */
  class PageLoadTask extends BackgroundTask {
    private int page;
    /**
     * Each task fills its own list, so a cancelled task can't add rows to the list of a newer
     * load.
     */
    private ArrayList<Object> items = new ArrayList<Object>();

    public PageLoadTask(int page) {
      this.page = page;
    }

    @Override
    protected Object doInBackground(Object[] objects) {

      // Reads classCode and the mode flags at run time; a class or tab change cancels this task.
      JsonObject jsonObject = NetworkClient.fetchJson(ApiUrls.buildStoryListUrl(page, classCode, 0, null, newMode ? 0 : hotMode ? 1 : 0));

      if (jsonObject == null) return null;

      JsonArray jsonArray = NetworkClient.contentOf(jsonObject);
      if (jsonArray == null) return null;
      int arrayLength = jsonArray.size();
      for (int i = 0; i < arrayLength; i++) {
        JsonElement element = jsonArray.get(i);
        MediaInfo bean = CoreApplication.getGson().fromJson(element, MediaInfo.class);
        AudioBean audioBean = new AudioBean();
        audioBean.trackId = Long.parseLong(bean.getSong_id());
        audioBean.musicName = bean.getTitle();
        audioBean.selected = false;
        audioBean.albumId = StringUtils.toInt(bean.getAlbum_id());
        audioBean.albumName = bean.getAlbum_title();
        audioBean.lyricText = bean.getLrc();
        audioBean.picUrl = bean.getPic();
        audioBean.dataPath = bean.getPath();
        audioBean.durationString = bean.getDuration();
        audioBean.playCount = bean.getPlaycount();
        audioBean.cateName = bean.getCatename();
        audioBean.coin = bean.getCoin();
        items.add(audioBean);
      }
      return items;
    }

    @Override
    protected void onPostExecute(Object o) {
      super.onPostExecute(o);
      loadTask = null;
      // On a failed fetch only loadTask is cleared, so the next idle scroll over the footer can
      // start the same page again.
      if (o == null) {
        return;
      }
      // currentPage advances only with data in hand; when it reaches totalPages the footer stops
      // showing the loading text.
      currentPage = page;
      audioList.addAll(items);
      // The same list object is passed back in, so this only triggers a full rebind that takes in
      // the appended rows.
      adapter.updateList(audioList);
    }
  }
}
