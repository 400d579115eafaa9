/*
 * Shows a grid of artists fetched from the network for one class code, under a header that holds a
 * class picker button and a total count, and loads later pages as the user scrolls to the end. A
 * broadcast receiver registered on the activity in onCreate passes the picked class to
 * onClassSelected. That method, like the retry buttons, goes through showLoading, which resets
 * paging, cancels any task in flight, shows the loading view and calls loadArtists for page 1.
 * That first load replaces the shared artists list and installs a new adapter, and PageLoadTask
 * then appends later pages to the same list. The adapter adds one full-width status row after the
 * artists, and its text depends on network state and on currentPage against totalPages.
 */
package com.selnotec.xiquku.fragb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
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
import com.selnotec.xiquku.ui.SingleArtistTxtActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ArtistsTxtFragment extends BaseFragment{
	private FrameLayout container;
	private TextView allClassButton;
	private TextView artistCountView;
	private RecyclerView recyclerView;
	private GridLayoutManager layoutManager;
	private String className;
	private SpannableString countText;
	private View loadingView;
	private View headerView;
	private ArtistsAdapter adapter;
	/**
	 * Updated on every scroll. Its value plus one equals the item count only while the trailing
	 * status row is visible.
	 */
	private int lastVisiblePosition;
	/**
	 * Shared by both loads: the first-page load clears and refills it, PageLoadTask appends to it,
	 * and the adapter holds this same list object.
	 */
	private ArrayList<Object> artists=new ArrayList<Object> ();
	/**
	 * The last page appended. showLoading resets it and totalPages to 1, so no further page is
	 * asked for until a first-page response sets totalPages.
	 */
	private int currentPage =1;
	private int totalPages=1;
	/**
	 * Read from the first-page response's "allnum" field, or 0 when that field is absent.
	 */
	private int totalCount=0;
	/**
	 * Sent with each request. At 0 the button shows the default label, and onCreateView resets it
	 * to 0.
	 */
	private int classCode;
	// The load in flight, first page or later: one at a time, and a reload cancels it.
	private BackgroundTask loadTask;
	private BroadcastReceiver classChangeReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registers only this action, so every delivered intent matches. A missing
			// code extra falls back to 0, which selects the default label.
			if(intent.getAction().equals("com.selnotec.xiquku.artistclasschanged")){
				int code=intent.getIntExtra("curClassCode", 0);
				String className=intent.getStringExtra("curClassName");
				onClassSelected(code,className);
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.selnotec.xiquku.artistclasschanged");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if(Build.VERSION.SDK_INT >= 33){
			activity.registerReceiver(classChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			activity.registerReceiver(classChangeReceiver, filter);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState ){
		// Each new view starts unfiltered, matching the fresh header built in setupViews.
		classCode=0;
		View contentView = inflater.inflate(R.layout.load_framelayout, container, false);
		this.container = contentView.findViewById(R.id.loadframe);
		setupViews();
		return contentView;
	}
	
	private void setupViews(){
		// Inflated but not attached: the header replaces the loading view only when the first-page
		// load finishes.
		headerView = LayoutInflater.from(activity).inflate(R.layout.fragment_mingjia_txt, this.container, false);
		allClassButton = headerView.findViewById(R.id.all_class);
		artistCountView = headerView.findViewById(R.id.unit_story_count);
		allClassButton.setOnClickListener(new SafeClickListener(){
			@Override
			public void onSafeClick(View view){
				if(DisplayUtil.getNetworkType(activity) == -1){
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// The picker gets the current code and the same action string the receiver from
				// onCreate listens on.
				AllCategoryFragment classPicker=AllCategoryFragment.newInstance(classCode, "com.selnotec.xiquku.artistclasschanged");
				classPicker.show(((AppCompatActivity)activity).getSupportFragmentManager(), "allclass");
			}
		});

		recyclerView = headerView.findViewById(R.id.story_list_recyclerview);
		GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup(){
            @Override
            public int getSpanSize(int i){
                // Type 0 is typeArtist, so each artist takes 1 of the 4 columns while the status
                // row spans all 4. This relies on typeArtist staying 0.
                return adapter.getItemViewType(i) == 0 ? 1 : layoutManager.getSpanCount();
            }
        };
		layoutManager = new GridLayoutManager(activity, 4, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(spanSizeLookup);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        int spacingDp = 15;
        // The column count given here matches the 4 spans of the layout manager.
        recyclerView.addItemDecoration(new GridSplitDecoration(4, DisplayUtil.dpToPx(activity,spacingDp), DisplayUtil.dpToPx(activity,8)));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){    
			@Override  
            public void onScrollStateChanged(RecyclerView view, int status) {   
                super.onScrollStateChanged(view, status);  
                // Acts only when scrolling has stopped with the status row as the last visible
                // item. For example, with 9 artists the item count is 10 and position 9 must be
                // visible.
                if (status==RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {  
                    if(currentPage >= totalPages){
                    	// No page is left. Rebinding lets the status row switch from its loading
                    	// message to its end state.
                    	adapter.notifyDataSetChanged();
                    	return;
                    }
                    if(DisplayUtil.getNetworkType(activity) != -1 && loadTask == null){
                    	// The task asks for the page after currentPage and makes it current when
                    	// it arrives, so a failed page is asked again. A second idle scroll at the
                    	// bottom while it is in flight requests nothing.
                    	loadTask = new PageLoadTask(currentPage + 1);
                    	loadTask.execute();
                    }
                }  
            }  
  
            @Override  
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {  
                super.onScrolled(recyclerView, dx, dy); 
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();  
            }  
        });
		// Starts the first-page load as soon as the views exist.
		showLoading();
	}
	
	private SpannableString buildCountText(String count){
		// The prefix is four characters including its trailing space, so the colour and size spans
		// cover just the number. For "120" they run from index 4 to 7.
		countText = new SpannableString("共收录 "+count+" 位大师");
		countText.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFF9800")), 4,
            count.length()+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		countText.setSpan(new AbsoluteSizeSpan(DisplayUtil.spToPx(18.0f)),4, count.length()+4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return countText;
	}
	
	private void showLoading(){
		currentPage=1;
		totalPages=1;
		// Cancelling stops an older load from delivering into the reset list or taking the loading
		// slot.
		if(loadTask!=null){
			loadTask.cancel(true);
			loadTask=null;
		}
		container.removeAllViews();
		loadingView = LayoutInflater.from(activity).inflate(R.layout.loading, this.container, false);
		container.addView(loadingView);
	    loadArtists();
	}
	
	private void onClassSelected(int code, String name){
		this.classCode=code;
		this.className = name;
		// Code 0 uses the default string resource; any other code shows the picked name.
		if(code==0){
			allClassButton.setText(activity.getString(R.string.dramaclass));
		}else{
			allClassButton.setText(name);
		}
		currentPage=1;
        showLoading();
	}
	
	private void loadArtists(){
		// Without a network the loading view stays in place and gains a retry button instead of
		// requesting anything.
		if(DisplayUtil.getNetworkType(activity) != -1){
			// The shared list's rows are replaced on the main thread when the new query is in, so
			// a class change or retry replaces the rows instead of adding to them.
			final ArrayList<Object> items=new ArrayList<Object>();
			loadTask = new BackgroundTask<Object,Void,Integer>(){
				@Override
				protected Integer doInBackground(Object... params){
					// Always fetches page 1 for the current classCode; later pages come from
					// PageLoadTask.
					JsonObject rootObj = NetworkClient.fetchJson(ApiUrls.buildArtistListUrl(1, classCode, null, 9));
					if(rootObj==null){
						return null;
					}
					int allPages = NetworkClient.pagesOf(rootObj);
					totalCount = rootObj.has("allnum") ? rootObj.get("allnum").getAsInt() : 0;
					JsonArray contentArr = NetworkClient.contentOf(rootObj);
					if(contentArr==null){
						return null;
					}
					int length = contentArr.size();
					for(int i=0; i<length;i++){
						Artists artist = CoreApplication.getGson().fromJson(contentArr.get(i), Artists.class);
						// The list is filled on the background thread and handed to the adapter
						// afterward in onPostExecute, through the shared list that PageLoadTask
						// appends to.
						items.add(artist);
					}
					return allPages;
				}
				@Override
				protected void onPostExecute(Integer allPages){
					super.onPostExecute(allPages);
					// Clearing the field lets the scroll listener start PageLoadTask.
					loadTask=null;
					// On failure totalPages keeps the 1 set by showLoading. The rows are then
					// emptied, and the status row shows its no-data message.
					if(allPages!=null){
						totalPages=allPages;
					}
					// Clearing and refilling keeps the same list object the adapters and
					// PageLoadTask use.
					artists.clear();
					artists.addAll(items);
					// Views are touched only while the fragment is attached. A new adapter is
					// built each time, which also resets the status row.
					if(isAdded()){
						adapter = new ArtistsAdapter(artists);
						recyclerView.setAdapter(adapter);
						adapter.setItems(artists);
						artistCountView.setText(buildCountText(totalCount+""));
					}
					// Puts the header with the grid in place of the loading view, even when the
					// load failed.
					container.removeAllViews();
					container.addView(headerView);
				}
			};
			loadTask.execute();
		}else{
			container.removeAllViews();
			// The message and retry button live in the loading view added by showLoading. Retry
			// checks the network again before reloading.
			TextView textHint = loadingView.findViewById(R.id.anim_text);
			textHint.setText("无网络，请检查手机能否上网");
			loadingView.findViewById(R.id.trylayout).setVisibility(View.VISIBLE);
			loadingView.findViewById(R.id.trylayout).setOnClickListener(new SafeClickListener(){
				@Override
				public void onSafeClick(View view){
					if(DisplayUtil.getNetworkType(activity) == -1){
						Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
						return;
					}
					showLoading();
				}
			});
			container.addView(loadingView);
		}
	}
	
	@Override
	public void onDestroy(){
		// The receiver is registered on the activity, so it must be removed here to pair with
		// onCreate; otherwise it would outlive the fragment.
		activity.unregisterReceiver(classChangeReceiver);
		super.onDestroy();
	}
	
	/**
	 * Lists artist cells followed by one status row. setItems refreshes through the fragment's
	 * current adapter field.
	 */
	class ArtistsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		private Bitmap icon;
		private ImageSpan iconSpan;
		private SpannableString iconText;
		private int typeArtist = 0;
		private int typeLoading = 1;
		private ArrayList<Object> items;
		
		public ArtistsAdapter(ArrayList<Object> items){
			this.items = items;
			icon = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.one_series_count);
			iconSpan = new ImageSpan(activity,icon, ImageSpan.ALIGN_BASELINE);
			iconText = new SpannableString("icon");
			iconText.setSpan(iconSpan,0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		@Override
		public int getItemCount(){
			if(items==null) return 0;
			// One extra row for status. For 9 artists the count is 10, with the status row at
			// position 9.
			return items.size() + 1;
		}
		
		@Override
		public int getItemViewType(int position){
			// Only the position just past the artists reaches this, since getItemCount adds
			// exactly one row.
			if(position >= items.size()) return typeLoading; // last line for status message
			return typeArtist;
		}
		
		public void setItems(ArrayList<Object> items){
			this.items = items;
			// This notifies the adapter stored in the fragment, which is this instance once the
			// first load has set it.
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
			if(viewType == typeArtist){
				return new ArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list_item, parent, false));
			}else if(viewType == typeLoading){
				return new StatusViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.loading, parent, false));
			}
			// Only two view types are produced, so this return is not reached.
			return null;
		}
		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position){
			if(viewHolder instanceof ArtistViewHolder){
				// The cast holds because both loads add only parsed Artists objects to the list.
				final Artists item = (Artists)items.get(position);
				ArtistViewHolder holder = (ArtistViewHolder)viewHolder;
				holder.thumb.setImageURI(Uri.parse(item.pic));
				holder.name.setText(item.name);
				holder.category.setText(item.catename);
				holder.itemView.setOnClickListener(new SafeClickListener(){
					@Override
					public void onSafeClick(View view){
						if(DisplayUtil.getNetworkType(activity) == -1){
							Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
							return;
						}
						Intent intent = new Intent(activity, SingleArtistTxtActivity.class);
						intent.putExtra("id", item.id);
						intent.putExtra("pic", item.pic);
						intent.putExtra("name", item.name);
						intent.putExtra("catename", item.catename);
						// An empty description is replaced with placeholder text before it is
						// passed to the detail screen.
						String descdetail = DisplayUtil.isEmpty(item.descdetail)?"大师简介(暂无)":item.descdetail;
						intent.putExtra("descdetail", descdetail);
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
					}
				});
			}else{
				// Checked at bind time: without a network the status row offers a retry that
				// reloads from page 1.
				if(DisplayUtil.getNetworkType(activity) == -1){
					StatusViewHolder statusHolder = (StatusViewHolder)viewHolder;
					statusHolder.messageView.setText("无网络，请检查手机能否上网");
					statusHolder.retryLayout.setVisibility(View.VISIBLE);
					statusHolder.retryLayout.setOnClickListener(new SafeClickListener(){
						@Override
						public void onSafeClick(View view){
							if(DisplayUtil.getNetworkType(activity) == -1){
								Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
								return;
							}
							showLoading();
						}
					});
				}else{
					// More pages remain, so the row shows a loading message while a scroll at the
					// end requests the next page.
					if(currentPage < totalPages){
						StatusViewHolder statusHolder = (StatusViewHolder)viewHolder;
						statusHolder.messageView.setText("正在努力加载中...");
					}else{
						// At the last page, the status row is hidden when there are artists, and
						// shows a not-found message when there are none.
						if(items.size()>0){
							StatusViewHolder statusHolder = (StatusViewHolder)viewHolder;
							statusHolder.loadingLayout.setVisibility(View.GONE);
							statusHolder.retryLayout.setVisibility(View.GONE);
						}else{
							StatusViewHolder statusHolder = (StatusViewHolder)viewHolder;
							statusHolder.messageView.setText("抱歉，没找到数据");
							statusHolder.messageView.setTextColor(ContextCompat.getColor(activity, R.color.bottom_text_dark));
						}
					}
				}
			}
		}
		
		class ArtistViewHolder extends RecyclerView.ViewHolder{
			private SimpleDraweeView thumb;
			private TextView name;
			private TextView category;
			public ArtistViewHolder(View itemView){
				super(itemView);
				thumb = itemView.findViewById(R.id.pic);
				name = itemView.findViewById(R.id.name);
				category = itemView.findViewById(R.id.catename);
			}
		}
		
		class StatusViewHolder extends RecyclerView.ViewHolder{
			private TextView messageView;
			private LinearLayout retryLayout;
			private LinearLayout loadingLayout;
			public StatusViewHolder(View view){
				super(view);
				messageView = view.findViewById(R.id.anim_text);
				retryLayout = view.findViewById(R.id.trylayout);
				loadingLayout = view.findViewById(R.id.loadinglayout);
			}
		}
	}
	
	/**
	 * Fetches one later page into its own list, and appends it to the shared list only once the
	 * result is back on the main thread.
	 */
	class PageLoadTask extends BackgroundTask{
		private int page;
		private ArrayList<Object> items=new ArrayList<Object>();
		public PageLoadTask(int page){
			this.page = page;
		}
		
		@Override
		protected void onPostExecute(Object result){
			super.onPostExecute(result);
			loadTask=null;
			// A failed fetch leaves currentPage and the list unchanged.
			if(result==null){
				return;
			}
			currentPage=page;
			// Appends after the existing rows, so the new artists appear before the status row.
			artists.addAll(items);
			adapter.setItems(artists);
		}
		
		@Override
		protected Object doInBackground(Object... params){
			// Uses the classCode current when the task runs in the background, with the same other
			// arguments as the first-page load.
			JsonObject rootObj = NetworkClient.fetchJson(ApiUrls.buildArtistListUrl(page, classCode, null, 9));
			if(rootObj==null){
				return null;
			}
			JsonArray contentArr = NetworkClient.contentOf(rootObj);
			if(contentArr==null){
				return null;
			}
			int length = contentArr.size();
			for(int i=0;i<length;i++){
				Artists artist = CoreApplication.getGson().fromJson(contentArr.get(i), Artists.class);
				items.add(artist);
			}
			// Returning the list marks success; null from either check above marks failure.
			return items;
		}
	}
}
