/*
 * Shows artists in a four-column grid, one page at a time, under a header with a search entry, a
 * new/hot filter pair and a category picker. restartLoading resets paging, shows the loading
 * layout and calls loadArtists. loadArtists fetches page 1 in a background task, then on the main
 * thread replaces the shared list, installs a fresh adapter and swaps the header, which holds the
 * RecyclerView, into the frame. Scrolling to the footer while idle starts a LoadMoreTask for the
 * next page, and loadTask keeps later fetches to one at a time. Category choices arrive by a
 * broadcast that is registered in onCreate and unregistered in onDestroy.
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
import com.selnotec.xiquku.fraga.AllCategoryFragment;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.parcel.Artists;
import com.selnotec.xiquku.plugin.GridSplitDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.ui.FindActivity;
import com.selnotec.xiquku.ui.SingleArtistActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ArtistsFragment extends BaseFragment
{
	/**
	 * Shared list of Artists: loadArtists replaces its contents, LoadMoreTask appends to it, and
	 * the adapter holds this same reference.
	 */
	private ArrayList<Object> artists = new ArrayList<Object>();
	
	/**
	 * page is the last page appended and totalPages comes from the first page's response; with
	 * page 2 of 3, the next load fetches page 3.
	 */
	private int page = 1;
	private int totalPages = 1;
	// The load in flight, first page or later: one at a time, and a reload cancels it.
	private BackgroundTask loadTask;
	
	private FrameLayout frameLayout;
	private View loadingView;
	private View headerView;
	private RecyclerView recyclerView;
	private ArtistsAdapter adapter;
	private GridLayoutManager layoutManager;
	private TextView searchView;
	private TextView newTab;
	private TextView hotTab;
	private TextView classTab;
	
	/**
	 * After initHeader exactly one of the two flags is true; the request filter is 0 for new and 1
	 * for hot.
	 */
	private boolean newSelected;
	private boolean hotSelected;
	/**
	 * 0 means no category, and the category label then shows the default string.
	 */
	private int classCode;
	private String className;
	/**
	 * Updated on every scroll and read when scrolling stops, to tell whether the footer is in
	 * view.
	 */
	private int lastVisiblePosition;
	
	/**
	 * Setting paging to 1 of 1 stops the footer and the scroll listener from asking for more until
	 * the first page reports its page count.
	 */
	private void restartLoading()
	{
		page = 1;
		totalPages = 1;
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		frameLayout.removeAllViews();
		// A fresh loading layout each time; loadArtists reuses it for the offline message.
		loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, frameLayout, false);
		frameLayout.addView(loadingView);
		loadArtists();
	}
	
	private void initHeader()
	{
		// The header holds the search box, the tabs and the RecyclerView, and it replaces the
		// loading view only after the first page arrives.
		headerView = LayoutInflater.from(activity).inflate(R.layout.data_list_topsearch, frameLayout, false);
		
		searchView = headerView.findViewById(R.id.search);
		searchView.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				// A network type of -1 is treated as offline throughout: a toast shows and nothing
				// starts.
				if(DisplayUtil.getNetworkType(activity) == -1) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), FindActivity.class);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
				}
			}
		});
		
		newSelected = true;
		newTab = headerView.findViewById(R.id.tv_new);
		hotSelected = false;
		hotTab = headerView.findViewById(R.id.tv_hot);
		
		newTab.setSelected(true);
		newTab.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if(DisplayUtil.getNetworkType(activity) == -1) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				} else {
					// A click on the tab that is already selected does nothing, so there is no
					// reload.
					if(!newSelected) {
						newSelected = true;
						hotSelected = false;
						newTab.setSelected(true);
						hotTab.setSelected(false);
						restartLoading();
					}
				}
			}
		});
		hotTab.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if(DisplayUtil.getNetworkType(activity) == -1) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				} else {
					if(!hotSelected) {
						newSelected = false;
						hotSelected = true;
						newTab.setSelected(false);
						hotTab.setSelected(true);
						restartLoading();
					}
				}
			}
		});
		classTab = headerView.findViewById(R.id.tv_class);
		headerView.findViewById(R.id.ll_class).setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View view) {
				if(DisplayUtil.getNetworkType(activity) == -1) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
				} else {
					// The picker gets the current code and the action this fragment listens for;
					// the choice comes back through classChangeReceiver, not as a return value.
					AllCategoryFragment catefragment = AllCategoryFragment.newInstance(classCode, "com.selnotec.xiquku.artistclasschanged");
					catefragment.show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
				}
			}
		});

		recyclerView = headerView.findViewById(R.id.story_list_recyclerview);
		layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
		// Reads the adapter field at layout time, so it follows whichever adapter loadArtists
		// installed last.
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int i) {
				// the footer item spans the whole row
				return adapter.getItemViewType(i) == 0 ? 1 : layoutManager.getSpanCount();
			}
		});
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new GridSplitDecoration(4, DisplayUtil.dpToPx(activity, 15), DisplayUtil.dpToPx(activity, 8)));

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Fires only when scrolling stops with the footer visible: 20 artists give 21
				// items, so lastVisiblePosition must be 20.
				if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
					if(page < totalPages) {
						// With no network or a load in flight nothing happens until the next idle
						// stop at the bottom.
						if(DisplayUtil.getNetworkType(activity) != -1 && loadTask == null) {
							// page advances when the page arrives, so a failed page is fetched
							// again; only restartLoading goes back to page 1.
							loadTask = new LoadMoreTask(page + 1);
							loadTask.execute();
						}
					} else {
						// No pages remain, so the footer is rebound and hides itself, or shows the
						// no-data text when the list is empty.
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
			}
		});
		
		// Each view creation ends with exactly one first-page load.
		restartLoading();
	}
	
	private void loadArtists()
	{
		// Offline, the loading layout shows a message with a retry that runs restartLoading.
		if(DisplayUtil.getNetworkType(activity) != -1) {

			// The background task below fills its own list; it replaces the shared list's rows on
			// the main thread.
			final ArrayList<Object> items = new ArrayList<Object>();

			loadTask = new BackgroundTask<Object, Void, Integer>() {

				@Override
				protected Integer doInBackground(Object... objects) {

					// Category and tab flags are read when the task runs, not when it is created.
					int iClassCode = classCode;
					int iFilterBy = (newSelected ? 0 : (hotSelected ? 1 : 0));
					// Always page 1; later pages go through LoadMoreTask.
					JsonObject json = NetworkClient.fetchJson(ApiUrls.buildArtistListUrl(1, iClassCode, null, iFilterBy));
					// A null response or content returns null, so onPostExecute keeps totalPages
					// at 1 and clears the list, and the footer then offers the no-data retry.
					if(json == null) {
						return null;
					}

					// The page count is handed to onPostExecute, which sets totalPages on the main
					// thread where the scroll listener and the footer binding read it.
					int allPages = NetworkClient.pagesOf(json);
					JsonArray array = NetworkClient.contentOf(json);
					if(array == null) {
						return null;
					}

					int nSize = array.size();
					for(int i=0; i<nSize; i++) {
						Artists artist = CoreApplication.getGson().fromJson(array.get(i), Artists.class);
						items.add(artist);
					}
					return allPages;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// Clearing the task here lets the scroll listener start load-more requests.
					loadTask = null;
					if(result != null) {
						totalPages = result;
					}
					artists.clear();
					artists.addAll(items);

					// When the fragment is not added, the list still updates but no adapter is
					// built; the header is swapped in either way.
					if(ArtistsFragment.this.isAdded()) {
						// A new adapter for each first page, so the count icon is decoded again on
						// every reload.
						adapter = new ArtistsAdapter(artists);
						recyclerView.setAdapter(adapter);
						// updateArtists notifies through the adapter field, which was set just
						// above.
						adapter.updateArtists(artists);
					}

					frameLayout.removeAllViews();
					frameLayout.addView(headerView);
				}
			};
			loadTask.execute();
		} else {
			frameLayout.removeAllViews();
			
			TextView textView = loadingView.findViewById(R.id.anim_text);
			textView.setText("无网络，请检查手机能否上网");
			loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
			loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener() {
				@Override
				public void onSafeClick(View view) {
					if(DisplayUtil.getNetworkType(activity) == -1) {
						Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					} else {
						restartLoading();
					}
				}
			});
			frameLayout.addView(loadingView);
		}
	}
	
	/**
	 * Reloads on every call, even when the category has not changed.
	 */
	private void applyClass(int nClassCode, String sClassName)
	{
		classCode = nClassCode;
		className = sClassName;
		// Code 0 shows the default category label; any other code shows the given name.
		if(nClassCode == 0) {
			classTab.setText(activity.getString(R.string.dramaclass));
		} else {
			classTab.setText(sClassName);
		}
		restartLoading();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IntentFilter filters = new IntentFilter();
		filters.addAction("com.selnotec.xiquku.artistclasschanged");
		// From API 33 the receiver is registered as not exported, so only broadcasts sent from
		// within this app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			activity.registerReceiver(classChangeReceiver, filters, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.registerReceiver(classChangeReceiver, filters);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Each view creation starts with no category.
		classCode = 0;
		View view = inflater.inflate(R.layout.load_framelayout, container, false);
		frameLayout = view.findViewById(R.id.loadframe);
		initHeader();
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		// Pairs with the registration on the same activity in onCreate.
		activity.unregisterReceiver(classChangeReceiver);
		super.onDestroy();
	}
	
	/**
	 * Fetches one further page and appends its artists to the shared list on the main thread,
	 * making it the current page; the page number is fixed when the task is made.
	 */
	class LoadMoreTask extends BackgroundTask
	{
		/**
		 * Shadows the fragment's page; it is copied to the fragment only when the fetch succeeds.
		 */
		private int page;
		private ArrayList<Object> items = new ArrayList<Object>();
		
		public LoadMoreTask(int nPage)
		{
			page = nPage;
		}
		
		@Override
		protected void onPostExecute(Object object)
		{
			super.onPostExecute(object);
			loadTask = null;
			// A failed fetch discards any parsed items and leaves the fragment's page and list
			// unchanged.
			if(object == null) {
				return;
			}
			ArtistsFragment.this.page = page;
			artists.addAll(items);
			// Notifies through the fragment's adapter field, so the grid shows the appended rows.
			adapter.updateArtists(artists);
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Filter and class are read when the task runs; a tab or class change cancels it.
			int iFilterBy = (newSelected ? 0 : (hotSelected ? 1 : 0));
			// Uses this task's page number together with the category and filter as they stand
			// now.
			JsonObject json = NetworkClient.fetchJson(ApiUrls.buildArtistListUrl(page, classCode, null, iFilterBy));
			if (json == null) {
				return null;
			}

			JsonArray array = NetworkClient.contentOf(json);
			if(array == null) {
				return null;
			}

			int nSize = array.size();
			for(int i=0; i<nSize; i++) {
				Artists artist = CoreApplication.getGson().fromJson(array.get(i), Artists.class);
				items.add(artist);
			}
			// Any non-null result marks success to onPostExecute; the list itself is already held
			// in the field.
			return items;
		}
	}

	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals("com.selnotec.xiquku.artistclasschanged")) {
				// Missing extras give code 0, which shows the default category label.
				applyClass(intent.getIntExtra("curClassCode", 0), intent.getStringExtra("curClassName"));
			}
		}
	};

	class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * View types 0 and 1; the grid's span lookup gives one column to type 0 and the full row
		 * to anything else.
		 */
		private int artistType = 0;
		private int loadingType = 1;
		
		private ArrayList<Object> artistList;

		private Bitmap countIcon;
		private SpannableString countText;
		private ImageSpan countIconSpan;
		
		public ArtistsAdapter(ArrayList<Object> artists)
		{
			artistList = artists;
			countIcon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_one_series_count);
			countIconSpan = new ImageSpan(activity, countIcon, ImageSpan.ALIGN_BASELINE);
			// The image span covers all four placeholder characters, so the text shows as the icon
			// alone.
			countText = new SpannableString("icon");
			countText.setSpan(countIconSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		@Override
		public int getItemCount()
		{
			if(artistList == null) {
				return 0;
			} else {
				// One extra row for the footer, so an empty list still has a row that can show the
				// no-data state.
				return artistList.size() + 1;
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			// Any position at or past the artist count is the footer.
			if(position >= artistList.size()) {
				return loadingType;
			} else {
				return artistType;
			}
		}
		
		public void updateArtists(ArrayList<Object> artists)
		{
			artistList = artists;
			// Notifies through the fragment's adapter field, which is this adapter once
			// loadArtists has installed it.
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			if(holder instanceof ArtistViewHolder) {

				// The list holds only Artists parsed by the two load tasks, so the cast matches.
				Artists artist = (Artists) artistList.get(position);
				
				((ArtistViewHolder)holder).picView.setImageURI(Uri.parse(artist.pic));
				((ArtistViewHolder)holder).nameView.setText(artist.name);
				((ArtistViewHolder)holder).cateView.setText(artist.catename);
				// A new listener on each bind captures the artist now bound to this row, so
				// recycled rows open the right artist.
				holder.itemView.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View view) {
						if(DisplayUtil.getNetworkType(activity) == -1) {
							Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(activity, SingleArtistActivity.class);
							intent.putExtra("id", artist.id);
							intent.putExtra("pic", artist.pic);
							intent.putExtra("name", artist.name);
							intent.putExtra("catename", artist.catename);
							// An empty description is replaced by placeholder text before it is
							// passed on.
							intent.putExtra("descdetail", DisplayUtil.isEmpty(artist.descdetail) ? "大师简介(暂无)" : artist.descdetail);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
						}
					}
				});
			} else {
				// Footer states: offline shows a message with a full-reload retry, more pages show
				// loading text, no more pages hide it, and an empty list shows no-data with retry.
				if(DisplayUtil.getNetworkType(activity) == -1) {
					((LoadingViewHolder) holder).textView.setText("无网络，请检查手机能否上网");
					((LoadingViewHolder) holder).tryLayout.setVisibility(View.VISIBLE);
					((LoadingViewHolder) holder).tryLayout.setOnClickListener(new SafeClickListener() {
						@Override
						public void onSafeClick(View view) {
							if (DisplayUtil.getNetworkType(activity) == -1) {
								Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
							} else {
								restartLoading();
							}
						}
					});
				} else {
					// On page 1 of 3 this shows the loading text; on page 3 of 3 the branch below
					// runs.
					if(page < totalPages) {
						((LoadingViewHolder)holder).textView.setText("正在努力加载中...");
					} else {
						if(artistList.size() > 0) {
							((LoadingViewHolder)holder).loadingLayout.setVisibility(View.GONE);
							((LoadingViewHolder)holder).tryLayout.setVisibility(View.GONE);
						} else {
							((LoadingViewHolder)holder).textView.setText("抱歉，没找到数据");
							((LoadingViewHolder)holder).textView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
							((LoadingViewHolder)holder).tryLayout.setVisibility(View.VISIBLE);
							((LoadingViewHolder)holder).tryLayout.setOnClickListener(new SafeClickListener() {
								@Override
								public void onSafeClick(View view) {
									if(DisplayUtil.getNetworkType(activity) == -1) {
										Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
									} else {
										restartLoading();
									}
								}
							});
						}
					}
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			if(viewType == artistType) {
				return new ArtistViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.artists_list_item, viewGroup, false));
			} else if(viewType == loadingType) {
				return new LoadingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.loading, viewGroup, false));
			}
			// Only types 0 and 1 are produced by getItemViewType, so this line is reached only for
			// other types.
			return null;
		}
		
		class LoadingViewHolder extends RecyclerView.ViewHolder
		{
			private TextView textView;
			private LinearLayout tryLayout;
			private LinearLayout loadingLayout;
			
			public LoadingViewHolder(View v)
			{
				super(v);
				textView = v.findViewById(R.id.anim_text);
				tryLayout = v.findViewById(R.id.trylayout);
				loadingLayout = v.findViewById(R.id.loadinglayout);
			}
		}
		
		class ArtistViewHolder extends RecyclerView.ViewHolder
		{
			private SimpleDraweeView picView;
			private TextView nameView;
			private TextView cateView;
			
			public ArtistViewHolder(View v) {
				super(v);
				picView = v.findViewById(R.id.pic);
				nameView = v.findViewById(R.id.name);
				cateView = v.findViewById(R.id.catename);
			}
		}
	}
}
