/*
 * Shows the user's followed artists as a list, loaded from the favorites that FavoritesDao returns
 * for the current user's id. startLoading puts a loading view into loadingFrame and starts
 * LoadCollectTask, which turns each FavoriteRecord into an AudioBean off the main thread. Its
 * onPostExecute then copies them into the shared audioList and sets a new MyAdapter over that
 * list. The adapter binds name, category, picture and saved date for each row. Its delete button
 * removes the favorite from the DAO and from the list, and a row tap opens
 * SingleArtistTxtActivity. onFavoriteListChanged reloads the list, and onDestroy cancels the task
 * that is still held.
 */
package com.selnotec.xiquku.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.bean.FavoriteRecord;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.plugin.NoRecordRecyclerView;
import com.selnotec.xiquku.plugin.SplitLineDecoration;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyCollectTxtActivity extends ParentActivity {
	private MyAdapter adapter;
	private FrameLayout loadingFrame;
	private Toolbar toolbar;
	private ActionBar actionBar;
	/**
	 * Only LoadCollectTask uses this format, to turn each record's scDate into the row's time
	 * text. It uses the device's default locale and time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	private Context context;
	private LoadCollectTask loadTask;
	private NoRecordRecyclerView recyclerView;
	private View loadingView;
	private RelativeLayout emptyView;
	/**
	 * One list object is shared with every MyAdapter built in onPostExecute. The delete button
	 * removes rows from it in place, so the activity's list and the adapter's list stay the same
	 * object.
	 */
	private ArrayList<AudioBean> audioList = new ArrayList<AudioBean>();
	/**
	 * Rewritten by onBindViewHolder on every bind, so it holds whichever row was bound last, not a
	 * selected row.
	 */
	private AudioBean currentAudio;

	private void startLoading() {

		// The follows are on the phone, so they load without a network too; the toast only warns.
		if (DisplayUtil.getNetworkType(this) == -1) {
			Toast.makeText(this, "无网络，请检查手机能否上网",Toast.LENGTH_SHORT)
			.show();
		}

		// onPostExecute clears the frame of this loading view.
		loadingView = LayoutInflater.from(this).inflate(R.layout.loading,
				loadingFrame, false);
		loadingFrame.addView(loadingView);

		// A new task is created on every call, including each onFavoriteListChanged; it drops
		// the one in flight, so an older read cannot land after it. onDestroy cancels the task
		// held in loadTask.
		if (loadTask != null) {
			loadTask.cancelLoad();
		}
		// This runs after the loading view is added, so the task's onPostExecute has a view to
		// remove.
		loadTask = new LoadCollectTask();
		loadTask.execute();

	}

	/**
	 * Hides the title and turns the toolbar's navigation icon into a back arrow that calls
	 * onBackPressed. The toolbar field must already be set.
	 */
	private void initToolbar() {
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("");

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onBackPressed();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.activity_myfavorite_txt);
		loadingFrame = (FrameLayout) findViewById(R.id.loading_frame);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Runs after the toolbar is found, because initToolbar passes that field to
		// setSupportActionBar.
		initToolbar();
		recyclerView = (NoRecordRecyclerView) findViewById(R.id.my_recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setHasFixedSize(true);
		SplitLineDecoration decoration = new SplitLineDecoration(this,
				LinearLayoutManager.VERTICAL, true);
		recyclerView.addItemDecoration(decoration);
		emptyView = (RelativeLayout) findViewById(R.id.empty);
		recyclerView.setEmptyView(emptyView);
		recyclerView.setHasHeader(false);
		// Runs last because startLoading needs loadingFrame, and the task's result needs
		// recyclerView.
		startLoading();

	}

	@Override
	public void onFavoriteListChanged() {
		startLoading();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without inflating anything, so this screen shows no menu items.
		return true;
	}

	@Override
	protected void onDestroy() {

		// Any task still held is cancelled before the activity is torn down, so no further result
		// is handled against this activity.
		if (loadTask != null) {
			loadTask.cancelLoad();
		}

		super.onDestroy();
	}

	class LoadCollectTask extends BackgroundTask<Void, Void, Boolean> {
		// Filled off the main thread, then swapped into audioList on it in onPostExecute.
		private ArrayList<AudioBean> items = new ArrayList<AudioBean>();

		@Override
		protected Boolean doInBackground(Void... param) {
			boolean ret;
			try {
				FavoritesDao favoritesDao = FavoritesDao.getInstance(context);
				// The user id is read from AppPreferences2 and converted by StringUtils.toInt. The
				// result is read on every load, so it follows the current user.
				List<FavoriteRecord> list = favoritesDao.getFavorites(3,
						StringUtils.toInt(AppPreferences2
								.getInstance(CoreApplication.appContext)
								.getUserId()));
				for (FavoriteRecord r : list) {
					AudioBean item = new AudioBean();
					item.selected = false;
					// albumId carries the artist id. The delete button passes it to
					// removeFavorite, and a row tap sends it as the "id" extra.
					item.albumId = r.artistId;
					item.artistName = r.artistName;
					// The date is stored as a "yyyy-MM-dd HH:mm:ss" string, for example
					// "2020-01-02 03:04:05". onBindViewHolder passes that string to
					// DisplayUtil.trimToEmpty.
					item.shareUrl = dateFormat.format(r.scDate);
					item.picUrl = r.imgUrl;
					// playCount receives the record's storyCount; the adapter does not display it.
					item.playCount = r.storyCount;
					item.cateName = r.cateName;
					items.add(item);

				}

				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// The current adapter holds audioList, so it changes only here, on the main thread;
			// a failed read keeps the rows shown before.
			if (result) {
				audioList.clear();
				audioList.addAll(items);
			}
			// removeAllViews clears every loading view in the frame. This includes views stacked
			// by earlier startLoading calls.
			loadingFrame.removeAllViews();
			// A new adapter is built on each load, even after a failure. Each new adapter decodes
			// its two icon bitmaps again.
			adapter = new MyAdapter(MyCollectTxtActivity.this, audioList);
			recyclerView.setAdapter(adapter);

		}

		public void cancelLoad() {

			cancel(true);
		}
	}

	class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		/**
		 * Every row reports this single type, so onCreateViewHolder always builds an
		 * ItemViewHolder and ignores the type it is given.
		 */
		private int viewType = 1;

		/**
		 * Same object as the activity's audioList unless updateAudioList replaces it.
		 */
		private ArrayList<AudioBean> audioList;
		private Activity activity;

		/**
		 * 时间icon
		 */
		private ImageSpan timeSpan;
		private Bitmap timeIcon;
		private SpannableString timeText;

		/**
		 * 号币icon
		 */
		private Bitmap coinIcon;
		private ImageSpan coinSpan;
		private SpannableString coinText;

		public MyAdapter(Activity activity, ArrayList<AudioBean> audioList) {
			this.audioList = audioList;
			this.activity = activity;

			timeIcon = BitmapFactory.decodeResource(getResources(),
					R.mipmap.ic_show_time);
			timeSpan = new ImageSpan(this.activity, timeIcon,
					ImageSpan.ALIGN_CENTER);
			// The text "icon" is four characters long, so the span from 0 to 4 covers all of it
			// and the text draws as the bitmap alone.
			timeText = new SpannableString("icon");
			timeText.setSpan(timeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			coinIcon = BitmapFactory.decodeResource(getResources(),
					R.mipmap.ic_coin);
			coinSpan = new ImageSpan(this.activity, coinIcon,
					ImageSpan.ALIGN_CENTER);
			coinText = new SpannableString("icon");
			coinText.setSpan(coinSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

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

		public class ItemViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener {
			SimpleDraweeView playStateView;
			protected TextView titleView;
			protected TextView albumView;
			protected TextView operateTimeView;
			protected TextView durationView;
			protected TextView coinView;
			ImageView deleteButton;

			public ItemViewHolder(View view) {
				super(view);
				titleView = (TextView) view.findViewById(R.id.song_title);
				albumView = (TextView) view.findViewById(R.id.album_name);

				deleteButton = (ImageView) view.findViewById(R.id.my_delete);

				deleteButton.setOnClickListener(new SafeClickListener() {
					@Override
					public void onSafeClick(View v) {
						// When offline, the button only shows a toast; nothing is removed locally
						// or in the DAO.
						if (DisplayUtil.getNetworkType(activity) == -1) {
							Toast.makeText(MyCollectTxtActivity.this,
									"无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
						} else {
							int pos = getAdapterPosition();
							// getAdapterPosition gives NO_POSITION (-1) while a row is being
							// removed or is not yet laid out. Such clicks are ignored, so
							// audioList.get never sees -1.
							if (pos > RecyclerView.NO_POSITION) {
								AudioBean audioBean = audioList.get(pos);
								int id = audioBean.albumId;

								FavoritesDao favoritesDao = FavoritesDao
										.getInstance(activity);
								favoritesDao.removeFavorite(
										3,
										StringUtils
												.toInt(AppPreferences2
														.getInstance(
																CoreApplication.appContext)
														.getUserId()),
										0,
										0
										, id);

								// The list entry is removed only after removeFavorite returns. If
								// that call throws, the row stays.
								audioList.remove(pos);
								notifyItemRemoved(pos);
								// Example with 5 rows: deleting position 1 leaves a size of 4, so
								// rows 1 to 3 are rebound with their new positions. Deleting
								// position 4 leaves a size of 4 equal to pos, so there are no
								// later rows to rebind.
								if (pos != audioList.size()) {
									notifyItemRangeChanged(pos, audioList.size()
											- pos);

								}

								notifyDataSetChanged();
							}
						}

					}
				});

				playStateView = (SimpleDraweeView) view
						.findViewById(R.id.play_state);

				durationView = (TextView) view
						.findViewById(R.id.playlist_one_duraion_red);
				// Duration and coin views are hidden for every row in this list.
				durationView.setVisibility(View.GONE);

				coinView = (TextView) view.findViewById(R.id.coin);
				coinView.setVisibility(View.GONE);

				operateTimeView = (TextView) view.findViewById(R.id.oprtime);

				// The holder handles taps on the whole row; the delete button has its own
				// listener.
				view.setOnClickListener(this);

			}

			@Override
			public void onClick(View v) {

				if (DisplayUtil.getNetworkType(activity) == -1) {
					Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT)
							.show();
				} else {
					int pos = getAdapterPosition();
					if (pos > RecyclerView.NO_POSITION) {
						AudioBean audioBean = audioList.get(pos);

						// The extras pass the artist's id, picture, name and category to
						// SingleArtistTxtActivity. The id comes from albumId.
						Intent intent = new Intent(activity,
								SingleArtistTxtActivity.class);
						intent.putExtra("id", audioBean.albumId);
						intent.putExtra("pic", audioBean.picUrl);
						intent.putExtra("name", audioBean.artistName);
						intent.putExtra("catename", audioBean.cateName);
						activity.startActivity(intent);

						// The slide-in animation is set right after startActivity, so it applies
						// to this transition.
						activity.overridePendingTransition(
								R.anim.slide_in_right_new,
								R.anim.slide_no_anim_new);
					}
				}

			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				int position) {

			currentAudio = audioList.get(position);

			ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

			itemViewHolder.titleView.setText(currentAudio.artistName);
			itemViewHolder.albumView.setText(currentAudio.cateName);
			itemViewHolder.playStateView.setImageURI(Uri
					.parse(currentAudio.picUrl));

			// shareUrl holds the formatted follow date, for example "2020-01-02 03:04:05".
			itemViewHolder.operateTimeView
					.setText(DisplayUtil.trimToEmpty(currentAudio.shareUrl));

		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {

			// The row is inflated against the parent but not attached to it, so it takes the
			// parent's layout params and the RecyclerView adds it itself.
			return new ItemViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.frag_my_detail_item, parent, false));

		}

		/**
		 * After this call the adapter reads the passed list. The delete button then changes that
		 * list rather than the activity's audioList, unless it is the same object.
		 */
		public void updateAudioList(ArrayList<AudioBean> audioList) {

			this.audioList = audioList;
			notifyDataSetChanged();

		}

	}

}
