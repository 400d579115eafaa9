/*
 * Puts a play button in the action bar whose icon tracks the PlayerService playing state and whose
 * click starts playback and opens TingActivity. onCreateActionView inflates the view and sets the
 * first icon, and its click listener checks the network before calling startPlayback.
 * startPlayback picks a track source, hands the tracks to PlayerService.playTracks and calls
 * launchPlayer, or defers to fetchCurrentAudio, which plays a single fetched track in
 * onPostExecute. The UpdateCallback methods onIdle and onPlaying swap the icon and use the active
 * flag to skip repeat switches. The context field must be set through setTheme or attachContext
 * before the view is built or clicked.
 */
package com.selnotec.xiquku.db;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.ActionProvider;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.handler.AppHandler;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.jump.widgets.TintImageView;
import com.selnotec.xiquku.serv.MusicTrack;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.ui.TingActivity;
import com.selnotec.xiquku.ui.UpdateCallback;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Action bar button that opens the player. It reuses the service playlist, or rebuilds it from
 * PlaybackListDao, or falls back to one remotely fetched track. The icon shows the playing state,
 * using the white theme or the blue one.
 */
public class MainAudioJumpActionProvider extends ActionProvider implements UpdateCallback {

	/**
	 * Obtained in onCreateActionView and read by startPlayback only when the service holds no
	 * track map, so it stays null until the view has been created.
	 */
	private PlaybackListDao repository;
	/**
	 * Written by startPlayback and by the background fetch but never cleared, so it keeps the last
	 * track chosen across clicks.
	 */
	private AudioBean currentAudio = null;
	/**
	 * Only R.color.white selects the white icon set; any other value, including this default,
	 * selects the blue set.
	 */
	private int themeColor = R.color.blue;
	private boolean active;
	private Handler handler;
	/**
	 * Used for the network check, the Toast and starting TingActivity, and launchPlayer casts it
	 * to Activity, so it has to be an Activity context.
	 */
	private Context context;
	/**
	 * Null until onCreateActionView runs; setTheme checks for that, but onIdle and onPlaying set
	 * images without a check, so they rely on the view existing.
	 */
	public TintImageView playIcon;

	public MainAudioJumpActionProvider(Context context) {
		super(context);
	}

	/**
	 * 设置静态的音频图标
	 */
	private void updateStaticIcon() {
		if (themeColor == R.color.white) {
			playIcon
					.setImageResource(R.drawable.navibar_bofang_icon_1_new);
		} else {
			playIcon
					.setImageResource(R.drawable.navibar_bofang_icon_1_blue_new);
		}
	}

	/**
	 * Shows the playing icon only when the service is ready, is playing and reports a position of
	 * zero or more; any other state gets the idle icon of the current theme.
	 */
	private void updateIconState() {
		if (themeColor == R.color.white) {
			if (PlayerService.isServiceReady() && PlayerService.isPlaying() && PlayerService.getPosition() >= 0) {
				playIcon.setImageResource(R.drawable.navibar_playing);
			} else {
				playIcon.setImageResource(R.drawable.navibar_bofang_icon_1_new);
			}
		} else {
			if (PlayerService.isServiceReady() && PlayerService.isPlaying() && PlayerService.getPosition() >= 0) {
				playIcon.setImageResource(R.drawable.navibar_playing_blue);
			} else {
				playIcon
						.setImageResource(R.drawable.navibar_bofang_icon_1_blue_new);
			}
		}
	}
	
	/**
	 * Also refreshes the icon when the view already exists, so setTheme(ctx, R.color.white) during
	 * playback switches straight to navibar_playing.
	 */
	public void setTheme(Context ctx, int color) {
		this.context = ctx;
		this.themeColor = color;
		if (this.playIcon != null) {
			updateIconState();
		}
	}

	public void attachContext(Context context) {
		this.context = context;
	}

	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public View onCreateActionView() {
		this.handler = AppHandler.getInstance(super.getContext());
		// PlaybackListDao is created here with the context field, so setTheme or attachContext has to
		// be called before the view is built.
		repository = PlaybackListDao.getInstance(context);
		// Width is set equal to this height, making the button a square the height of the action
		// bar.
		int actionBarHeight = super.getContext().getResources()
				.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
		int playIconWidth = actionBarHeight;
		
		ViewGroup.LayoutParams actionParams = new ViewGroup.LayoutParams(playIconWidth, actionBarHeight);

		// Inflated with no parent, so the layout params are applied by hand on the next line.
		View root = LayoutInflater.from(super.getContext()).inflate(R.layout.menu_playjump_provider, null, false);
		root.setLayoutParams(actionParams);
		playIcon = root.findViewById(R.id.navi_playing);
		
		// The starting icon follows the same rule as updateIconState.
		if (themeColor == R.color.white) {
			if (PlayerService.isServiceReady() && PlayerService.isPlaying() && PlayerService.getPosition() >= 0) {
				playIcon.setImageResource(R.drawable.navibar_playing);
			} else {
				playIcon.setImageResource(R.drawable.navibar_bofang_icon_1_new);
			}
		} else {
			if (PlayerService.isServiceReady() && PlayerService.isPlaying() && PlayerService.getPosition() >= 0) {
				playIcon.setImageResource(R.drawable.navibar_playing_blue);
			} else {
				playIcon.setImageResource(R.drawable.navibar_bofang_icon_1_blue_new);
			}
		}
		playIcon.setOnClickListener(new SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// A network type of -1 stops the click with a toast before any playback source is
				// tried.
				if (DisplayUtil.getNetworkType(context) == -1) {
					Toast.makeText(context, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				startPlayback();
			}
		});
		return root;
	}

    /**
     * Requests a random item, builds currentAudio from the first element of the content array,
     * then in onPostExecute plays it as a one-track queue and opens the player; a null response or
     * an empty array leaves currentAudio unchanged.
     */
    private void fetchCurrentAudio() {
		BackgroundTask<Void, Void, Void> task = new BackgroundTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				JsonObject root = NetworkClient
						.fetchJson(ApiUrls.buildRandomStoryUrl());
				if (root == null)
					return null;
				
				JsonArray array = NetworkClient.contentOf(root);
				if (array == null || array.size() < 1) {
					return null;
				}
				MediaInfo recommend = CoreApplication.getGson().fromJson(array.get(0),
							MediaInfo.class);
				
				if (recommend != null) {
					currentAudio = new AudioBean();
					currentAudio.picUrl = recommend.getPic();
					// Long.parseLong throws NumberFormatException if song_id is not numeric.
					currentAudio.trackId = Long.parseLong(recommend.getSong_id());
					currentAudio.musicName = recommend.getTitle();
					currentAudio.selected = false;
					currentAudio.albumId = 0;
					currentAudio.lyricText = recommend.getLrc();
					currentAudio.dataPath = recommend.getPath();
					currentAudio.durationString = recommend.getDuration();
					currentAudio.playCount = recommend.getPlaycount();
					currentAudio.cateName = recommend.getCatename();
				}
				return null;        
			}
			
			@Override  
            protected void onPostExecute(Void result) {        
				super.onPostExecute(result);  
				if (currentAudio != null) {
					// For a trackId of 42 this builds the map {42: audio} and the queue [42].
					HashMap<Long, AudioBean> map = new HashMap<>();
					long firstId = currentAudio.trackId;
					map.put(firstId, currentAudio);
					long[] ids = { firstId };
					PlayerService.playTracks(map, ids);
					launchPlayer();
				}  
            } 
		};
		task.execute();
	}

	/**
	 * Order of sources: the existing service playlist, then the saved tracks from PlaybackListDao,
	 * then a random remote track.
	 */
	private void startPlayback() {

		HashMap<Long, AudioBean> map = PlayerService.getTrackMap();
		if (map != null && map.size() > 0) {
			long[] ids = PlayerService.getQueue();
			// getPlayingIndex is used directly as an array index, so it must be below ids.length.
			if (ids.length > 0 && PlayerService.getPlayingIndex() > -1) {
				// Takes the track at the playing index of the service queue as the current audio.
				currentAudio = map.get(ids[PlayerService.getPlayingIndex()]);
			}
			if (currentAudio != null) {
				// Playback restarts only when the service has no current id (negative) or a
				// different positive id; with current id 7 and currentAudio 9 the queue is
				// replayed, with 9 the player just opens, and an id of 0 never triggers a replay.
				if (PlayerService.getCurrentAudioId() < 0
						|| (PlayerService.getCurrentAudioId() > 0 && PlayerService
								.getCurrentAudioId() != currentAudio.trackId)) {
					PlayerService.playTracks(map, ids);
				}
				launchPlayer();
			} else {
				// The service has tracks but none could be resolved as current, so one remote
				// track is fetched.
				fetchCurrentAudio();
			}

		} else {
			ArrayList<MusicTrack> tracks = repository.getTracks();
			if (tracks != null && tracks.size() > 0) {
				AudioBean audio;
				int index = 0;
				HashMap<Long, AudioBean> audios = new HashMap<>();
				long[] ids = new long[tracks.size()];
				// Builds the queue in list order, copying each saved MusicTrack field into an
				// AudioBean, and collects the ids in the same order.
				for (MusicTrack track : tracks) {
					audio = new AudioBean();
					audio.trackId = track.id;
					audio.picUrl = track.album;
					audio.musicName = track.title;
					audio.albumId = track.status;
					audio.albumName = track.albumArt;
					audio.lyricText = track.artist;
					audio.dataPath = track.path;
					audio.durationString = track.url;
					audio.playCount = track.duration;
					audio.cateName = track.lyrics;
					audio.coin = track.playCount;
					// A negative playing index selects the first track; with index 2 the third
					// track becomes current, and an index beyond the list matches none and leaves
					// currentAudio as it was.
					if (index == (PlayerService.getPlayingIndex() < 0 ? 0
							: PlayerService.getPlayingIndex())) {
						currentAudio = audio;
					}
					audios.put(track.id, audio);
					ids[index] = track.id;
					index++;
				}
				PlayerService.playTracks(audios, ids);
				launchPlayer();
			} else {
				fetchCurrentAudio();
			}
		}
	}
	
	/**
	 * Opens TingActivity with a slide-in transition; the transition call needs context to be an
	 * Activity.
	 */
	private void launchPlayer() {
		Intent musicPlay = new Intent(context, TingActivity.class);
		context.startActivity(musicPlay);
		((Activity) context).overridePendingTransition(R.anim.slide_in_right_new,R.anim.slide_no_anim_new);
	}
	
	/**
	 * Shows the idle icon and clears active, so the next onPlaying switches to the playing icon
	 * exactly once.
	 */
	@Override
	public void onIdle() {
		this.active = false;
		updateStaticIcon();
	}

	/**
	 * Skips the image update while already active, so repeated playing events change the icon only
	 * on the first one.
	 */
	@Override
	public void onPlaying() {
		if (!this.active) {
			this.active = true;
			showPlayingIcon();
		}
	}

	/**
	 * Unlike updateIconState this does not query PlayerService; it always shows the playing icon
	 * for the theme.
	 */
	private void showPlayingIcon() {
		if (themeColor == R.color.white) {
			playIcon.setImageResource(R.drawable.navibar_playing);
		} else {
			playIcon.setImageResource(R.drawable.navibar_playing_blue);
		}
	}

}
