/*
 * Shows a paged list of story audio tracks fetched from a server for the keyword passed in the
 * fragment's arguments, and starts playback when a row is tapped. setupRecyclerView builds the
 * list and calls showLoading, which resets paging and calls loadData to fetch page 1. Scrolling to
 * the footer row then starts a StoryPageTask for each later page. The fragment and its tasks share
 * audioList, currentPage, totalPages and loadTask, and all of these change only in UI-thread
 * callbacks. A tapped row is handed to PlayerService and opens TingActivity, and its menu area
 * opens a MoreFragment dialog.
 */
package com.selnotec.xiquku.fragb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.fraga.MoreFragment;
import com.selnotec.xiquku.handler.AppHandler;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.TingActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

public class FindUnitStoryFragment extends BaseFragment
{
	/**
	 * Frame that holds either the loading view or listView; each switch empties it with
	 * removeAllViews first, so only one child is present.
	 */
	private FrameLayout container;
	/**
	 * The adapter holds this same list object, so loadData clears it in place and page tasks
	 * append to it rather than replacing it.
	 */
	private ArrayList<AudioBean> audioList = new ArrayList<>();
	private RecyclerView recyclerView;
	private StoryAdapter adapter;
	/**
	 * showLoading resets this to 1; only a successful StoryPageTask advances it.
	 */
	private int currentPage = 1; 
	/**
	 * Set from the first page's response; while it equals currentPage, the footer shows the
	 * end-of-list state and no more pages are requested.
	 */
	private int totalPages = 1; 
	private LinearLayoutManager layoutManager;
	/**
	 * Written in onScrolled and read when scrolling stops, to tell whether the footer row is on
	 * screen.
	 */
	private int lastVisiblePosition;
	/**
	 * A new list view is inflated on each setupRecyclerView call, and it is attached to the
	 * container only once page 1 arrives.
	 */
	private View listView;
	private View loadingView;
	private Handler handler;
	private int categoryId = 0;
	/**
	 * Read from the "key" argument and sent with every page request.
	 */
	private String keyword = null;
	// The load in flight, first page or later: one at a time, and a reload cancels it.
	private BackgroundTask loadTask;

	/**
	 * Runs from onCreateView or setUserVisibleHint, whichever first finds the fragment visible,
	 * and ends by starting the first load.
	 */
	private void setupRecyclerView()
	{
		listView = LayoutInflater.from(activity).inflate(R.layout.find_unitstory_list, container, false);
		recyclerView = (RecyclerView)listView.findViewById(R.id.unitstory_list_recyclerview);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new SplitLineDecoration(activity, 1, false));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				// Reached the footer row: load the next page if there is one
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount())
				{
					// Example: with totalPages 3 and currentPage 3, no request is made; the footer
					// is only rebound to its end-of-list state.
					if (currentPage >= totalPages)
					{
						adapter.notifyDataSetChanged();
						return;
					}
					else
					{
						// Requires a network and no load in flight, so repeated idle events at the
						// footer cannot start two requests for the same page.
						if (DisplayUtil.getNetworkType(activity) != -1 && loadTask == null)
						{
							// currentPage is advanced when the page arrives, so a failed page is
							// asked again.
							loadTask = new StoryPageTask(currentPage + 1);
							loadTask.execute();
						}
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);
				// Example: with 20 items the footer sits at index 20 and the item count is 21, so
				// 20 + 1 == 21 triggers the check above.
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
		});
		showLoading();
	}

	/**
	 * Also called by both retry buttons, so a retry always restarts from page 1 with a fresh
	 * loading view.
	 */
	private void showLoading()
	{
		currentPage = 1;
		totalPages = 1;
		if (loadTask != null)
		{
			// Cancelling and clearing the field lets loadData store its new task here and lets the
			// scroll guard see the new load as in flight.
			loadTask.cancel(true);
			loadTask = null;
		}
		container.removeAllViews();
		// loadData's offline branch writes its message into this view, so it must be inflated
		// before loadData runs.
		loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, container, false);
		container.addView(loadingView);
		loadData();
	}

	/**
	 * Fetches page 1 when a network is present; otherwise it turns the loading view into a retry
	 * prompt.
	 */
	private void loadData()
	{
		if (DisplayUtil.getNetworkType(activity) != -1)
		{
			// Rows are collected in items on the worker thread and merged into audioList only in
			// onPostExecute, on the UI thread.
			audioList.clear();
			final ArrayList<AudioBean> items = new ArrayList<>();
			loadTask = new BackgroundTask<Object, Void, Integer>()
			{
				@Override
				protected Integer doInBackground(Object... params)
				{
					String url = ApiUrls.buildStoryListUrl(1, categoryId, 0, keyword, 0);
					JsonObject jo_res = NetworkClient.fetchJson(url);
					if (jo_res == null)
					{
						// On a null response, onPostExecute keeps totalPages at 1 and adds
						// nothing, so the footer binds with no items and shows the not-found
						// message.
						return null;
					}

					// totalPages is set from this in onPostExecute, on the UI thread, where the
					// scroll listener and the footer binding read it.
					int pages = NetworkClient.pagesOf(jo_res);
					JsonArray ja_songlist = NetworkClient.contentOf(jo_res);
					if (ja_songlist == null)
					{
						return null;
					}
					int size = ja_songlist.size();

					for (int i = 0; i < size; i++)
					{
						MediaInfo mediaInfo = CoreApplication.getGson().fromJson(ja_songlist.get(i), MediaInfo.class);
						AudioBean audio = new AudioBean();
						// parseLong throws NumberFormatException for a song id that is not a whole
						// number.
						audio.trackId = Long.parseLong(mediaInfo.getSong_id());
						audio.musicName = mediaInfo.getTitle();
						audio.selected = false;
						audio.albumId = StringUtils.toInt(mediaInfo.getAlbum_id());
						audio.albumName = mediaInfo.getAlbum_title();
						audio.lyricText = mediaInfo.getLrc();
						audio.picUrl = mediaInfo.getPic();
						audio.dataPath = mediaInfo.getPath();
						audio.durationString = mediaInfo.getDuration();
						audio.playCount = mediaInfo.getPlaycount();
						audio.cateName = mediaInfo.getCatename();
						audio.coin = mediaInfo.getCoin();
						items.add(audio);
					}					

					return pages;
				}

				@Override
				protected void onPostExecute(Integer pages)
				{
					super.onPostExecute(pages);
					// Clearing the field lets the scroll listener request page 2.
					loadTask = null;
					if (pages != null)
					{
						totalPages = pages;
					}
					audioList.addAll(items);
					// Each first-page load gets a new adapter, which decodes its three icons
					// again.
					adapter = new StoryAdapter(audioList);
					recyclerView.setAdapter(adapter);
					// The loading view is replaced by the list whether or not the request
					// succeeded.
					container.removeAllViews();
					container.addView(listView);
					
				}
			};
			loadTask.execute();
		}
		else
		{
			// With no network, the loading view is emptied from the container, filled with the
			// message and retry area, and added back.
			container.removeAllViews();
			((TextView)loadingView.findViewById(R.id.anim_text)).setText("无网络，请检查手机能否上网");
			loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
			loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener()
				{
					@Override
					public void onSafeClick(View view)
					{
						// The network is checked again at tap time, so a tap while still offline
						// only shows a toast.
						if (DisplayUtil.getNetworkType(activity) == -1)
						{
							Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
						}
						else
						{
							showLoading();
						}
					}
				});
			container.addView(loadingView);
		}
	}

	/**
	 * The keyword is stored under "key", the same key onCreateView reads back.
	 */
	public static FindUnitStoryFragment newInstance(String keyword)
	{
		FindUnitStoryFragment fragment = new FindUnitStoryFragment();
		Bundle args = new Bundle();
		args.putString("key", keyword);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Rebinding every row refreshes each playing indicator from PlayerService's current state.
	 */
	@Override
	public void onInit()
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		categoryId = 0;
		handler = AppHandler.getInstance(activity);
		View view = inflater.inflate(R.layout.load_framelayout, container, false);
		// setUserVisibleHint relies on this being non-null and empty to decide whether the list
		// still has to be built.
		this.container = (FrameLayout)view.findViewById(R.id.loadframe);
		if (getArguments() != null)
		{
			keyword = getArguments().getString("key");
		}

		// The list is built here when the fragment is visible at view creation, else by
		// setUserVisibleHint when it is shown.
		if (super.getUserVisibleHint())
		{
			setupRecyclerView();
		}

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		// A view made while hidden gets its list when first shown.
		if (isVisibleToUser && container != null && container.getChildCount() == 0)
		{
			setupRecyclerView();
		}
	}

	/**
	 * Binds one row per track plus a trailing footer whose text depends on network state and
	 * paging.
	 */
	class StoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private ArrayList<AudioBean> items;
		private int viewTypeItem = 0;
		private int viewTypeFooter = 1;
		private Bitmap timeIcon;
		private ImageSpan timeSpan;
		private SpannableString timeText;
		private Bitmap countIcon;
		private ImageSpan countSpan;
		private SpannableString countText;
		private Bitmap coinIcon;
		private ImageSpan coinSpan;
		private SpannableString coinText;

		public StoryAdapter(ArrayList<AudioBean> list)
		{
			this.items = list;
			// Each label is the four-character string "icon" with a span covering characters 0 to
			// 4, so it draws as the bitmap alone and can be shared by every row.
			timeIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_show_time);
			timeSpan = new ImageSpan(activity, timeIcon, ImageSpan.ALIGN_CENTER);
			timeText = new SpannableString("icon");
			timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_show_count);
			countSpan = new ImageSpan(activity, countIcon, ImageSpan.ALIGN_CENTER);
			countText = new SpannableString("icon");
			countText.setSpan(countSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			coinIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_coin);
			coinSpan = new ImageSpan(activity, coinIcon, ImageSpan.ALIGN_CENTER);
			coinText = new SpannableString("icon");
			coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		public void updateItems(ArrayList<AudioBean> list)
		{
			this.items = list;
			notifyDataSetChanged();
		}

		/**
		 * A null list gives zero rows, so not even the footer appears.
		 */
		@Override
		public int getItemCount()
		{
			// One extra row for the loading / end-of-list footer
			return items == null ?0: items.size() + 1;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Example: with 15 items, positions 0 to 14 are tracks and position 15 is the footer.
			if (position >= items.size())
				return viewTypeFooter;
			else
				return viewTypeItem;
		}

		/**
		 * Holds one track row; tapping the row plays it, and tapping the menu area opens the
		 * options dialog.
		 */
		class StoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
		{
			private SimpleDraweeView cover;
			private TextView nameText;
			private TextView albumText;
			private TextView durationText;
			private TextView listenCountText;
			private TextView coinText;
			TintImageView playingIcon;
			LinearLayout menuLayout;
			public StoryViewHolder(View itemView)
			{
				super(itemView);
				cover = (SimpleDraweeView)itemView.findViewById(R.id.playlist_art);
				nameText = (TextView)itemView.findViewById(R.id.playlist_name);
				albumText = (TextView)itemView.findViewById(R.id.album_name);
				durationText = (TextView)itemView.findViewById(R.id.playlist_one_duraion);
				listenCountText = (TextView)itemView.findViewById(R.id.playlist_listen_count);
				coinText = (TextView)itemView.findViewById(R.id.coin);
				playingIcon = (TintImageView)itemView.findViewById(R.id.my_playing);
				menuLayout = (LinearLayout)itemView.findViewById(R.id.popup_menu_layout);
				menuLayout.setOnClickListener(new SafeClickListener(){

						@Override
						public void onSafeClick(View view)
						{
							// The position is read at click time, so it matches the row's current
							// place in the list.
							int position=getAdapterPosition();
							AudioBean audio=items.get(position);							
							MoreFragment frag = MoreFragment.newInstance(audio, 0);
							frag.show(((AppCompatActivity)activity).getSupportFragmentManager(), "morefragment");
						}
					});
				itemView.setOnClickListener(this);
			}

			private void playSong()
			{
				int position = getAdapterPosition();
				// NO_POSITION is -1, so a tap while the row has no adapter position is ignored.
				if (position > RecyclerView.NO_POSITION)
				{
					AudioBean audio=items.get(position);
					// Start playback only if a different track is selected
					if (PlayerService.getCurrentAudioId() < 0 || 
						(PlayerService.getCurrentAudioId() > 0 && audio.trackId != PlayerService.getCurrentAudioId()))
					{
						// When this returns true the tap ends here, without starting playback or
						// opening the player screen.
						boolean bCoinLess = RewardAdManager.getInstance(activity).promptIfCoinsShort(audio.coin);
						if (bCoinLess)
						{
							return;
						}
						// The queue holds only the tapped track: a one-entry map and an id array
						// of length one.
						HashMap<Long, AudioBean> audioMap = new HashMap<>();
						audioMap.put(audio.trackId, audio);
						long[] audioIds = { audio.trackId };		
						PlayerService.playTracks(audioMap, audioIds);
					}
					// Example: if track 42 is playing and its row is tapped, playback is left
					// alone and only the player screen opens.
					Intent intent = new Intent(activity, TingActivity.class);
					activity.startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
				}
			}

			@Override
			public void onClick(View v)
			{
				// Without a network the tap only shows a toast and playback is not attempted.
				if (DisplayUtil.getNetworkType(activity) == -1)
				{
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				}
				else
				{
					playSong();
				}
			}				
		}

		/**
		 * The footer reuses the full-screen loading layout, and its three parts are toggled in
		 * onBindViewHolder.
		 */
		class LoadingViewHolder extends RecyclerView.ViewHolder
		{
			private LinearLayout loadingLayout;
			private LinearLayout retryLayout;
			private TextView messageText;

			public LoadingViewHolder(View itemView)
			{
				super(itemView);
				messageText = (TextView)itemView.findViewById(R.id.anim_text);
				retryLayout = (LinearLayout)itemView.findViewById(R.id.trylayout);
				loadingLayout = (LinearLayout)itemView.findViewById(R.id.loadinglayout);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			if (holder instanceof StoryViewHolder)
			{
				AudioBean audio = items.get(position);
				StoryViewHolder storyHolder = (StoryViewHolder)holder;
				// Uri.parse takes the server's picture string as given.
				storyHolder.cover.setImageURI(Uri.parse(audio.picUrl));
				storyHolder.nameText.setText(audio.musicName);
				if (DisplayUtil.isNotEmpty(audio.albumName))
				{
					// The album name follows the category only when it is not empty; otherwise the
					// category is shown alone.
					storyHolder.albumText.setText(audio.cateName + " 专辑：" + audio.albumName);
				}
				else
				{
					storyHolder.albumText.setText(audio.cateName);
				}
				// setText puts the icon first, and append adds a space and the duration after it.
				storyHolder.durationText.setText(timeText);
				storyHolder.durationText.append(" " + audio.durationString);
				storyHolder.listenCountText.setText(countText);
				int playCount = audio.playCount;
				// Counts above ten thousand are shown in units of 万 using integer division: 25300
				// becomes "2万", while exactly 10000 is shown as 10000.
				if (playCount > 10000)
				{
					playCount = playCount / 10000;
					storyHolder.listenCountText.append(" " + playCount + "万");
				}
				else
				{
					storyHolder.listenCountText.append(" " + audio.playCount);
				}
				// The coin label needs both the preference check and a positive coin count;
				// otherwise it is set to GONE, since recycled holders may still show one.
				if (AppPreferences2.getInstance(activity).canShowAdOnHuawei() && audio.coin > 0)
				{
					storyHolder.coinText.setVisibility(View.VISIBLE);
					storyHolder.coinText.setText(coinText);
					storyHolder.coinText.append(" " + audio.coin);
				}
				else
				{
					storyHolder.coinText.setVisibility(View.GONE);
				}
				
				// Only the row matching the current track shows the indicator, whose image follows
				// whether the player is playing.
				if (PlayerService.getCurrentAudioId() == audio.trackId)
				{
					storyHolder.playingIcon.setVisibility(View.VISIBLE);
					if (PlayerService.isPlaying())
					{
						storyHolder.playingIcon.setImageResource(R.drawable.list_loading);
					}
					else
					{
						storyHolder.playingIcon.setImageResource(R.drawable.loading1);	
					}
				}
				else
				{
					// The indicator is hidden explicitly because a recycled holder may come from
					// the playing row.
					storyHolder.playingIcon.setVisibility(View.GONE);
				}
			}
			else
			{
				// The footer has three states: loading when more pages remain, blank or not-found
				// at the end, and a retry prompt when offline.
				if (DisplayUtil.getNetworkType(activity) != -1)
				{
					if (currentPage < totalPages)
					{
						((LoadingViewHolder)holder).messageText.setText("正在努力加载中...");
					}
					else
					{
						// At the end of a non-empty list both footer parts are hidden, leaving a
						// blank row; an empty list shows the not-found message in a darker color.
						if (items.size() > 0)
						{
							((LoadingViewHolder)holder).loadingLayout.setVisibility(View.GONE);
							((LoadingViewHolder)holder).retryLayout.setVisibility(View.GONE);
						}
						else
						{
							((LoadingViewHolder)holder).messageText.setText("抱歉，没找到数据");
							((LoadingViewHolder)holder).messageText.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
						}
					}
				}
				else
				{
					((LoadingViewHolder)holder).messageText.setText("无网络，请检查手机能否上网");
					((LoadingViewHolder)holder).retryLayout.setVisibility(View.VISIBLE);
					((LoadingViewHolder)holder).retryLayout.setOnClickListener(new SafeClickListener()
						{
							@Override
							public void onSafeClick(View view)
							{
								if (DisplayUtil.getNetworkType(activity) == -1)
								{
									Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
								}
								else
								{
									showLoading();
								}
							}
						});
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Only view type 0 inflates a track row; every other type gets the loading footer.
			if (viewType == viewTypeItem)
			{
				return new StoryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_find_unitstory_item, parent, false));
			}
			else
			{
				return new LoadingViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
			}
		}	
	}	
	
	/**
	 * Fetches one later page; its result is the list of rows on success, or null when the response
	 * or its content array is missing.
	 */
	class StoryPageTask extends BackgroundTask
	{
		private int page;
		/**
		 * Each task fills its own list, which onPostExecute appends to the shared audioList.
		 */
		private ArrayList<AudioBean> items = new ArrayList<>();

		public StoryPageTask(int page)
		{
			this.page = page;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);
			// Cleared before the null check, so a failed page can be asked again on the next idle
			// scroll at the footer.
			loadTask = null;
			if (result == null)
			{
				return;
			}
			// Example: after page 2 arrives with totalPages 2, currentPage becomes 2, and the
			// rebound footer switches to its end state.
			currentPage = page;
			audioList.addAll(items);
			// The same list object is passed back, so the effect is a full redraw through
			// notifyDataSetChanged.
			adapter.updateItems(audioList);
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			String url = ApiUrls.buildStoryListUrl(page, categoryId, 0, keyword, 0);
			// A null response or missing array leaves the list and currentPage unchanged, so the
			// failed page is asked again.
			JsonObject jo_res = NetworkClient.fetchJson(url);
			if (jo_res == null)
			{
				return null;
			}
			JsonArray ja_songlist = NetworkClient.contentOf(jo_res);
			if (ja_songlist == null)
			{
				return null;
			}
			int size = ja_songlist.size();

			for (int i = 0; i < size; i++)
			{
				MediaInfo mediaInfo = CoreApplication.getGson().fromJson(ja_songlist.get(i), MediaInfo.class);
				AudioBean audio = new AudioBean();
				audio.trackId = Long.parseLong(mediaInfo.getSong_id());
				audio.musicName = mediaInfo.getTitle();
				audio.selected = false;
				audio.albumId = StringUtils.toInt(mediaInfo.getAlbum_id());
				audio.albumName = mediaInfo.getAlbum_title();
				audio.lyricText = mediaInfo.getLrc();
				audio.picUrl = mediaInfo.getPic();
				audio.dataPath = mediaInfo.getPath();
				audio.durationString = mediaInfo.getDuration();
				audio.playCount = mediaInfo.getPlaycount();
				audio.cateName = mediaInfo.getCatename();
				audio.coin = mediaInfo.getCoin();
				items.add(audio);
			}
			// An empty page still returns a non-null list, so currentPage advances even when no
			// rows are added.
			return items;
		}
	}
}
