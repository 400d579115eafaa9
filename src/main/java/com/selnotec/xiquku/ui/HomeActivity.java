/*
 * The app's main screen. It hosts four tab fragments switched from a bottom radio group, and a
 * button that rebuilds the play queue and opens the player. It also runs an update dialog that
 * downloads a package through a bound DownloadService and then installs it, a once-a-second
 * sleep-timer check, an interstitial ad flow that can fall back once between two ad networks, and
 * a casting service that broadcasts start and release. onCreate registers serviceReceiver and
 * posts updateCheckRunnable, which leads to either the update dialog or the ad path. onDestroy
 * removes the pending callbacks, the receivers and the bindings that were set up along the way.
 */
package com.selnotec.xiquku.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.fragb.ArtistsFragment;
import com.selnotec.xiquku.fragb.KanFragment;
import com.selnotec.xiquku.fragb.MyFragment;
import com.selnotec.xiquku.fragb.TingFragment;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.plugin.PercentProgressBar;
import com.selnotec.xiquku.screen.entity.DeviceManager;
import com.selnotec.xiquku.screen.service.ClingUpnpService;
import com.selnotec.xiquku.serv.DownloadService;
import com.selnotec.xiquku.serv.MediaService;
import com.selnotec.xiquku.serv.MusicTrack;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AdSdkInitializer;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 主页面活动
 *
 */
public class HomeActivity extends ParentActivity {
	/**
	 * Codes that PlaybackReceiver sends to MessageHandler. The handler acts on the first three
	 * codes, and MSG_TRANSITIONING reaches its default branch and does nothing.
	 */
	public final static int MSG_PLAYING = 161;
    public final static int MSG_PAUSED = 162;
    public final static int MSG_STOPPED = 163;
    public final static int MSG_TRANSITIONING = 164;
    public final static int MSG_EXTRA = 165;

    /**
     * Taken from the AppHandler singleton. It runs updateCheckRunnable and progressRunnable, and
     * onDestroy nulls it only after both callbacks are removed.
     */
    private Handler uiHandler;
	private FragmentManager fragmentManager;

    /**
     * The track that the player button opens. loadPlayingList sets it, or the background fetch in
     * loadRemoteAudio does. It is not cleared between clicks.
     */
    private AudioBean currentAudio = null;

	// 添加插屏广告对象，实例化
	private UnifiedInterstitialAD interstitialAd;
	// 添加插屏广告对象，实例化
	private TTAdNative adNative;
	// Set once one ad network has failed and the other is tried, so the two never reload each other.
	private boolean adFallenBack;

	/**
	 * Built by showUpdateDialog and dismissed in onDestroy if it exists.
	 */
	private AlertDialog updateDialog;
	
	private RadioGroup bottomRadioGroup;
	private RadioButton audioRadioButton;
	private TingFragment tingFragment;
	private KanFragment kanFragment;
	private ArtistsFragment artistsFragment;
	private MyFragment myFragment;

	/**
	 * A fresh transaction is begun into this field for each tab change.
	 */
	private FragmentTransaction fragmentTransaction;

	// DLNA-UPnP的服务
	public static com.selnotec.xiquku.screen.control.ScreenController screenController;
	/**
	 * Static, so they outlive this activity. initScreenService creates screenController and
	 * releaseClingService sets it to null, which MessageHandler checks before every use;
	 * deviceListener is added to the device registry each time the casting service connects.
	 */
	public static dlna.DeviceController deviceListener = new dlna.DeviceController();

	/**
	 * updatePlayIcon switches its image between the playing and idle icons.
	 */
	public ImageView playingImage;

	private com.selnotec.xiquku.db.PlaybackListDao database;
	/**
	 * 1200 tags the return from the unknown-sources settings screen and 1023 tags the install
	 * permission request; onActivityResult also routes code 1100 to MyFragment.
	 */
	private static final int REQUEST_CODE_UNKNOWN_APP = 1200;
	private static final int REQUEST_CODE_INSTALL_PERMISSION = 1023;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The tab fragments are not restored from the saved state: the tabs below are added
		// anew, so a recreate (e.g. after a font size change) does not show them twice.
		super.onCreate(null);
		setContentView(R.layout.act_home);

		uiHandler = com.selnotec.xiquku.handler.AppHandler.getInstance(this);
		fragmentManager = getSupportFragmentManager();

		database = com.selnotec.xiquku.db.PlaybackListDao.getInstance(this);

		// Needs fragmentManager, which is set above, because it commits the first tab at once.
		initBottomTabs();

		// These two actions start or release casting through serviceReceiver. On API 33 and later
		// the receiver is registered as not exported, so broadcasts from other apps do not reach
		// it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selnotec.xiquku.cling.service.init");
		filter.addAction("com.selnotec.xiquku.cling.service.destory");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(serviceReceiver, filter);
		}

		// Posted with a 10 ms delay, so the check runs on the handler after onCreate has returned
		// instead of inside it.
		uiHandler.postDelayed(updateCheckRunnable, 10);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// When every result is granted the download starts. Otherwise a non-cancelable dialog
		// sends the user to the unknown-sources settings, and the return is handled in
		// onActivityResult under REQUEST_CODE_UNKNOWN_APP.
		if (requestCode == REQUEST_CODE_INSTALL_PERMISSION) {
			if (allPermissionsGranted(grantResults)) {
				startDownloadTask();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this).
						setTitle("权限申请").
						setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.").
						setCancelable(false).
						setPositiveButton(getString(R.string.go2open), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Uri packageURI = Uri.parse("package:" + getPackageName());
								Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
								startActivityForResult(intent, REQUEST_CODE_UNKNOWN_APP);
							}
						}).
						setNegativeButton(getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
				// The buttons can only be styled after show(), because before that the dialog has
				// not created them.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK goes on, so backing out of the settings screen leaves the update dialog
		// as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		// MyFragment 发起的请求，交给它处理
		if (requestCode == 1100) {
			if (myFragment != null) {
				myFragment.onActivityResult(requestCode, resultCode, data);
			}
		}else if (requestCode == REQUEST_CODE_UNKNOWN_APP) {
			startDownloadTask();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity. It shows the launcher, so this screen stays alive
		// along with its receivers and bindings.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * isApkReady becomes true when the download reports 100, and it turns the upgrade button into
	 * an install button. isAdDownloading follows the ad download listener.
	 */
	private boolean isApkReady = false;
	private boolean isAdDownloading = false;
	private Runnable updateCheckRunnable = new Runnable() {
		public void run() {
			// The update dialog appears only when both config flags match. Otherwise the ad path
			// runs, so one check never leads to both.
			if (AppPreferences2.getInstance(HomeActivity.this).matchesAdOpenConfig("canUpdate=Y")
					&& AppPreferences2.getInstance(HomeActivity.this).matchesAdOpenConfig("tipsUpdate=Y")) {
				showUpdateDialog();
			} else {
				maybeLoadAd();
			}
		}
	};

	private PercentProgressBar progressBar;
	private TextView contentText, upgradeButton, cancelButton, websiteText;
	public void showUpdateDialog() {
		// The dialog is shown before its window gets the custom layout, and every view below is
		// looked up in that layout. If the activity is finishing, the dialog is not shown but its
		// views are still wired.
		updateDialog = new AlertDialog.Builder(this).create();
		updateDialog.setCancelable(false);
		if (!isFinishing()) {
			updateDialog.show();
		}

		Window window = updateDialog.getWindow();
		window.setContentView(R.layout.alertdialog_update_app);

		progressBar = (PercentProgressBar) window.findViewById(R.id.number_bar);
		progressBar.setVisibility(View.INVISIBLE);

		contentText = ((TextView) window.findViewById(R.id.tv_content));
		contentText.setText("发现新版本，请升级到最新版。");

		websiteText = ((TextView) window.findViewById(R.id.tv_guanwang));
		websiteText.setOnClickListener(new com.selnotec.xiquku.plugin.SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				Uri uri = Uri.parse("http://www.xiqu-app.example/showApp_xiquku.html");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		cancelButton = (TextView) window.findViewById(R.id.tv_cancle);
		cancelButton.setText("下次提醒");
		// With mustUpdate=Y the cancel button is hidden and the dialog is not cancelable, so the
		// only ways forward are upgrading or opening the website.
		if (AppPreferences2.getInstance(HomeActivity.this).matchesAdOpenConfig("mustUpdate=Y")) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
		}
		cancelButton.setOnClickListener(new com.selnotec.xiquku.plugin.SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				updateDialog.cancel();
			}
		});

		upgradeButton = (TextView) window.findViewById(R.id.tv_sure);
		upgradeButton.setText("立即升级");
		upgradeButton.setOnClickListener(new com.selnotec.xiquku.plugin.SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				// A network type of -1 is treated as no connection, and the click is dropped after
				// a toast.
				if (DisplayUtil.getNetworkType(HomeActivity.this) == -1) {
					Toast.makeText(HomeActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				// Order of choices: a package that has already finished downloading is installed;
				// on API 23 and later the install permission is checked first; on older versions
				// the download starts straight away.
				if (isApkReady) {
					installApk();
				} else if (DisplayUtil.isAtLeastMarshmallow()) {
					checkInstallPermission();
				} else {
					startDownloadTask();
				}
			}
		});
	}

	/**
	 * Android 8.0 及以上需先检查是否允许安装未知来源的应用，未允许时申请权限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkInstallPermission() {
		// From API 26 on, canRequestPackageInstalls decides whether to request permission or start
		// the download. Below 26 the download starts directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (!getPackageManager().canRequestPackageInstalls()) {
				requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, REQUEST_CODE_INSTALL_PERMISSION);
				return;
			}
			startDownloadTask();
		} else {
			startDownloadTask();
		}
	}

	/**
	 * Returns false as soon as any result is DENIED. For example, [GRANTED, DENIED] gives false.
	 * An empty array returns true.
	 */
	private boolean allPermissionsGranted(int[] grantResults) {
		for (int res : grantResults) {
			if (res == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	private void startDownloadTask() {
		// Reads fields that showUpdateDialog sets, so it must run only after the dialog exists.
		// Both buttons stay disabled until the progress listener reports failure or completion.
		startDownload(AppPreferences2.getInstance(this).getDownApkUrl());
		cancelButton.setEnabled(false);
		upgradeButton.setEnabled(false);
		upgradeButton.setText("下载中...");
		progressBar.setVisibility(View.VISIBLE);
	}

	private boolean downloading;
	public void startDownload(String url) {
		Intent intent = new Intent(HomeActivity.this, DownloadService.class);
		intent.putExtra("url", url);
		// downloading holds the return value of bindService, so it is false if the bind fails. The
		// progress listener and onDestroy both use it to decide whether there is still something
		// to unbind.
		downloading = bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection downloadConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Runs once the bind completes. From then on the service reports progress through this
			// listener, where -1 means failure and 100 or more means completion.
			DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
			downloadBinder.getService().setProgressListener(new DownloadService.ProgressListener() {
				@Override
				public void onProgress(int progress) {
					// Once unbound (failure, completion or destroy), the dialog is left alone.
					if (!downloading) {
						return;
					}
					progressBar.setProgress(progress);
					// On failure the buttons come back and the upgrade text is restored, so the
					// next click starts a new download from the beginning.
					if (progress == -1) {
						contentText.setText("下载出现问题，请重试.");
						cancelButton.setEnabled(true);
						upgradeButton.setEnabled(true);
						upgradeButton.setText("立即升级");
						unbindService(downloadConnection);
						downloading = false;
					}
					// On completion the service is unbound and isApkReady is set. For example, a
					// progress of 100 relabels the button as install, and the next click goes to
					// installApk.
					if (progress >= 100 && downloading) {
						contentText.setText("新版本的安装包下载完成！");
						unbindService(downloadConnection);
						downloading = false;
						cancelButton.setEnabled(true);
						isApkReady = true;
						upgradeButton.setEnabled(true);
						upgradeButton.setText("点击安装");
					}
				}
			});
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	private void installApk() {
		// The path comes from the static download directory and file name in DownloadService. If
		// no file exists there, the click does nothing.
		File file = new File(DownloadService.downloadDir + File.separator + DownloadService.fileName);
		if (!file.exists()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		// From API 24 on, file URIs cannot be handed to other apps, so a FileProvider content URI
		// with a read grant is used instead. The authority string must match the provider declared
		// for this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(this.getApplicationContext(), "com.selnotec.xiquku.fileprovider", file);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Runs updateProgress, which re-posts this runnable every second for as long as a timer is
	 * active.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			updateProgress();
		}
	};

	@Override
	public void updateProgress() {
		// Timer mode 0 means off. In mode 5 the timer value holds the milliseconds left in the
		// current track. In every other mode it holds an absolute wall-clock deadline in
		// milliseconds. A timer that runs out is stopped by setting value and mode to 0 and
		// sending the pause action to MediaService, as a foreground service start on API 26 and
		// later.
		if (PlayerService.getTimerMode() > 0) {
			long timerValue = PlayerService.getTimerValue();
			if (timerValue > 0) {
				// 模式 5：按当前曲目剩余时长计时
				if (PlayerService.getTimerMode() == 5) {
					// Removing the callback before re-posting keeps at most one tick pending, even
					// when updateProgress is also called from outside.
					uiHandler.removeCallbacks(progressRunnable);
					if (PlayerService.isServiceReady()) {
						long duration = PlayerService.getDuration();
						long position = PlayerService.getPosition();
						if (duration > 0) {
							// Example: duration 180000 and position 179500 leave 500 ms, which is
							// under 1000, so the timer ends and playback pauses. If the service is
							// not ready or the duration is 0, this tick changes nothing and the
							// next tick checks again.
							long remaining = (duration - position);
							if (remaining >= 1000) {
								PlayerService.setTimerValue(remaining);
							} else {
								PlayerService.setTimerValue(0);
								PlayerService.setTimerMode(0);
								Intent intent = new Intent(HomeActivity.this, MediaService.class);
								intent.setAction("com.selnotec.xiquku.pause");
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									startForegroundService(intent);
								} else {
									startService(intent);
								}
							}
						}
					}
					uiHandler.postDelayed(progressRunnable, 1000);
				} else {
					uiHandler.removeCallbacks(progressRunnable);
					// Example: a deadline 30000 ms ahead is checked every second, and the pause is
					// sent on the first tick at or past it.
					long remaining = timerValue - System.currentTimeMillis();
					if (remaining <= 0) {
						PlayerService.setTimerValue(0);
						PlayerService.setTimerMode(0);
						Intent intent = new Intent(HomeActivity.this, MediaService.class);
						intent.setAction("com.selnotec.xiquku.pause");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							startForegroundService(intent);
						} else {
							startService(intent);
						}
					}
					uiHandler.postDelayed(progressRunnable, 1000);
				}
			} else {
				// A mode that is set but has a value of 0 or less is treated as already expired,
				// so playback pauses at once and no further tick is posted.
				uiHandler.removeCallbacks(progressRunnable);
				PlayerService.setTimerValue(0);
				PlayerService.setTimerMode(0);
				Intent intent = new Intent(HomeActivity.this, MediaService.class);
				intent.setAction("com.selnotec.xiquku.pause");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					startForegroundService(intent);
				} else {
					startService(intent);
				}
			}
		} else {
			// With the timer off, pending ticks are removed and both values are reset to 0.
			uiHandler.removeCallbacks(progressRunnable);
			PlayerService.setTimerValue(0);
			PlayerService.setTimerMode(0);
		}
	}

	@Override
	public void onPlayStateChanged() {
		super.onPlayStateChanged();
		// The icon is refreshed on state changes and in onResume, so it catches playback that
		// changed while the screen was hidden.
		updatePlayIcon();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePlayIcon();
	}

	private void initBottomTabs() {
		// 底部导航条的按钮
		bottomRadioGroup = (RadioGroup)findViewById(R.id.main_bottom_rg);
		audioRadioButton = (RadioButton)findViewById(R.id.main_bottom_rb_audio);
		// Checked before the listener is attached, so this does not start a second transaction.
		// The listen tab is added directly below.
		audioRadioButton.setChecked(true);// 默认选中为听

		tingFragment = new TingFragment();

		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.main_fl_show, tingFragment);
		fragmentTransaction.commit();

		playingImage = (ImageView) findViewById(R.id.playing);
		// The player button needs a connection, because loadPlayingList may have to fetch a track.
		playingImage.setOnClickListener(new com.selnotec.xiquku.plugin.SafeClickListener() {
			@Override
			public void onSafeClick(View v) {
				if (DisplayUtil.getNetworkType(HomeActivity.this) == -1) {
					Toast.makeText(HomeActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
					return;
				}
				loadPlayingList();
			}
		});

		// 底部导航条的事件处理
		bottomRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 开启事务
				fragmentTransaction = fragmentManager.beginTransaction();
				// 隐藏所有的fragment
				hideFragments(fragmentTransaction);

				// Each tab's fragment is created and added on its first selection and only shown
				// after that, so it keeps its state across switches. An unknown id just leaves
				// every fragment hidden.
				switch(checkedId) {
					case R.id.main_bottom_rb_audio:
						if(tingFragment == null) {
							tingFragment = new TingFragment();
							fragmentTransaction.add(R.id.main_fl_show, tingFragment);
						} else {
							fragmentTransaction.show(tingFragment);
						}
						break;

					case R.id.main_bottom_rb_video:
						if (kanFragment == null) {
							kanFragment = new KanFragment();
							fragmentTransaction.add(R.id.main_fl_show, kanFragment);
						} else {
							fragmentTransaction.show(kanFragment);
						}
						break;

					case R.id.main_bottom_rb_dashi:
						if (artistsFragment == null) {
							artistsFragment = new ArtistsFragment();
							fragmentTransaction.add(R.id.main_fl_show, artistsFragment);
						} else {
							fragmentTransaction.show(artistsFragment);
						}
						break;

					case R.id.main_bottom_rb_me:
						if (myFragment == null) {
							myFragment = new MyFragment();
							fragmentTransaction.add(R.id.main_fl_show, myFragment);
						} else {
							fragmentTransaction.show(myFragment);
						}
						break;
				}

				// 提交事务
				fragmentTransaction.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Tries three sources in order: the live queue in PlayerService, then the list stored in the
	 * database, then one random track fetched from the server. Each source that yields a track
	 * fills the player queue and opens the player.
	 */
	private void loadPlayingList() {
		HashMap<Long, AudioBean> audios = PlayerService.getTrackMap();
		if (audios != null && audios.size() > 0) {
			long[] trackIds = PlayerService.getQueue();
			if (trackIds.length > 0 && PlayerService.getPlayingIndex() > -1) {
				currentAudio = audios.get(trackIds[PlayerService.getPlayingIndex()]);
			}

			if (currentAudio != null) {
				// Playback restarts only when no track is current (id below 0) or the current id
				// differs from the queued track at the playing index. An id of exactly 0 never
				// triggers a restart.
				if (PlayerService.getCurrentAudioId() < 0
						|| (PlayerService.getCurrentAudioId() > 0
						&& PlayerService.getCurrentAudioId() != Long.parseLong("" + currentAudio.trackId))) {
					PlayerService.playTracks(audios, trackIds);
				}
				openPlayerActivity();
			} else {// will play a Story
				loadRemoteAudio();
			}
		} else {
			// With no live queue, the stored tracks are copied field by field into AudioBean
			// objects in stored order. The track at the playing index, or the first track when
			// that index is negative, becomes currentAudio.
			ArrayList<MusicTrack> list = database.getTracks();
			if (list != null && list.size() > 0) {
				HashMap<Long, AudioBean> storedAudios = new HashMap<>();
				long[] trackIds = new long[list.size()];
				int idx = 0;
				for (MusicTrack track : list) {
					AudioBean audio = new AudioBean();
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
					if (idx == (PlayerService.getPlayingIndex() < 0 ? 0 : PlayerService.getPlayingIndex())) {
						currentAudio = audio;
					}
					storedAudios.put(track.id, audio);
					trackIds[idx] = track.id;
					idx ++;
				}
				PlayerService.playTracks(storedAudios, trackIds);
				openPlayerActivity();
			} else {
				loadRemoteAudio();
			}
		}
	}

	private void loadRemoteAudio() {
		// The request and JSON parsing run in the background, and onPostExecute handles playback
		// on the UI thread. A null reply or an empty content array leaves currentAudio as it was.
		new BackgroundTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				JsonObject jo = NetworkClient.fetchJson(ApiUrls.buildRandomStoryUrl());
				if (jo == null) {
					return null;
				}

				JsonArray jArr = NetworkClient.contentOf(jo);
				if (jArr == null || jArr.size() < 1) {
					return null;
				}
				// Only the first element of the content array is used.
				MediaInfo info = CoreApplication.getGson().fromJson(jArr.get(0), MediaInfo.class);
				if (info != null) {
					currentAudio = new AudioBean();
					currentAudio.picUrl = info.getPic();
					currentAudio.trackId = Long.parseLong(info.getSong_id());
					currentAudio.musicName = info.getTitle();
					currentAudio.selected = false;
					currentAudio.albumId = 0;
					currentAudio.lyricText = info.getLrc();
					currentAudio.dataPath = info.getPath();
					currentAudio.durationString = info.getDuration();
					currentAudio.playCount = info.getPlaycount();
					currentAudio.cateName = info.getCatename();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void s) {
				super.onPostExecute(s);
				if (currentAudio != null) {
					HashMap<Long, AudioBean> audios = new HashMap<>();
					long[] trackIds = new long[1];
					trackIds[0] = currentAudio.trackId;
					audios.put(trackIds[0], currentAudio);
					// Plays a queue of one track, keyed by its trackId.
					PlayerService.playTracks(audios, trackIds);
					openPlayerActivity();
				}
			}
		}.execute();
	}

	private void updatePlayIcon() {
		// The playing icon appears only when the service is ready, is playing, and reports a
		// position of 0 or more. Every other case shows the idle icon.
		if(PlayerService.isServiceReady()
				&& PlayerService.isPlaying()
				&& PlayerService.getPosition() >= 0) {
			playingImage.setImageResource(R.drawable.navibar_playing);
		} else {
			playingImage.setImageResource(R.drawable.navibar_bofang_icon_1_new);
		}
	}

	/** 隐藏所有的fragment */
	private void hideFragments(FragmentTransaction fragmentTransaction) {
		if(tingFragment != null) {
			fragmentTransaction.hide(tingFragment);
		}
		if (kanFragment != null) {
			fragmentTransaction.hide(kanFragment);
		}
		if(artistsFragment != null) {
			fragmentTransaction.hide(artistsFragment);
		}
		if (myFragment != null) {
			fragmentTransaction.hide(myFragment);
		}
	}

	private void maybeLoadAd() {
		// The fallback flag is reset for each round, so each round gets at most one switch to the
		// other network. The ad loads when ads are enabled and either the time check has expired
		// or the device check is false.
		adFallenBack = false;
		if (!AppPreferences2.getInstance(this).isShowAd()) {
			return;
		}
		if (AppPreferences2.getInstance(this).isTimeExpired()) {
			loadFullScreenVideoAd();
		} else if (!AppPreferences2.getInstance(this).isVivoOrOppo()) {
			loadFullScreenVideoAd();
		}
	}

	/**
	 * First network. On a load error, if the ad-open config contains this slot's flag and no
	 * fallback has happened yet, it switches once to the other network. The ad is shown from the
	 * cached callback, not when it loads.
	 */
	private void loadFullScreenVideoAd() {
		// 步骤1:创建TTAdNative对象,用于调用广告请求接口
		adNative = AdSdkInitializer.getAdManager().createAdNative(this);
		// 步骤2:创建AdSlot对象,用于传递广告请求参数
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(getResources().getString(R.string.csj_home_chaping))
				.setSupportDeepLink(true)
				.setOrientation(TTAdConstant.VERTICAL)
				.setAdLoadType(TTAdLoadType.LOAD)
				// 期望模板广告view的size,单位dp
				.setExpressViewAcceptedSize(500,500)
				.build();
		// 步骤3:调用loadFullScreenVideoAd进行广告请求
		adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
			@Override
			public void onError(int code, String message) {
				if (!adFallenBack && AppPreferences2.getInstance(HomeActivity.this)
						.containsInAdOpenConfig("home_chaping=CSJ-Y")) {
					adFallenBack = true;
					loadGdtInterstitialAd();
				}
			}

			@Override
			public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
				// 设置全屏视频广告交互回调
				ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
					@Override
					public void onAdShow() {
					}

					@Override
					public void onAdVideoBarClick() {
					}

					@Override
					public void onAdClose() {
					}

					@Override
					public void onVideoComplete() {
					}

					@Override
					public void onSkippedVideo() {
					}
				});
				// 设置下载监听
				ad.setDownloadListener(new TTAppDownloadListener() {
					@Override
					public void onIdle() {
						// isAdDownloading follows the ad's download state: idle clears it and an
						// active download sets it.
						isAdDownloading = false;
					}

					@Override
					public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
						if (!isAdDownloading) {
							isAdDownloading = true;
						}
					}

					@Override
					public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
					}

					@Override
					public void onInstalled(String fileName, String appName) {
					}

					@Override
					public void onDownloadFinished(long totalBytes, String fileName, String appName) {
					}
				});
			}

			@Override
			public void onFullScreenVideoCached() {
			}

			@Override
			public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
				// Showing the ad only once the video is cached means it plays without waiting to
				// buffer.
				ttFullScreenVideoAd.showFullScreenVideoAd(HomeActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
			}
		});
	}

	/**
	 * Second network. If no ad is returned it switches back to the first network under the same
	 * one-time flag and its own config entry. The ad is shown only after it renders successfully,
	 * with video muted both during autoplay and on the detail page.
	 */
	private void loadGdtInterstitialAd() {
		interstitialAd = new UnifiedInterstitialAD(this, getResources().getString(R.string.gdt_home_chaping), new UnifiedInterstitialADListener() {
			@Override
			public void onADReceive() {
			}

			@Override
			public void onVideoCached() {
			}

			@Override
			public void onNoAD(AdError error) {
				if (!adFallenBack && AppPreferences2.getInstance(HomeActivity.this).containsInAdOpenConfig("home_chaping=GDT-Y")) {
					adFallenBack = true;
					loadFullScreenVideoAd();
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

			@Override
			public void onADClosed() {
			}

			@Override
			public void onRenderSuccess() {
				interstitialAd.show();
			}

			@Override
			public void onRenderFail() {
			}
		});
		VideoOption videoOption = new VideoOption.Builder()
				.setAutoPlayMuted(true)// 自动播放时为静音
				.setDetailPageMuted(true)// 视频详情页播放时初始为静音
				.build();// 设置参数
		interstitialAd.setVideoOption(videoOption);
		interstitialAd.loadAD();
	}

	/** 开启服务 */
	private void initScreenService() {
		// Does nothing if the casting service is already running. Otherwise it creates the
		// controller, binds the service and registers playbackReceiver, which releaseClingService
		// later treats as its marker.
		boolean open = DisplayUtil.isServiceRunning(HomeActivity.this, ClingUpnpService.class.getName());
		if (!open) {
			// 创建控制点,创建成功后立即开启搜索设备功能
			screenController = new com.selnotec.xiquku.screen.control.ScreenController();
			bindClingService();
			registerPlaybackReceiver();// 动作广播接受者
		}
	}

	/** 绑定Cling服务 */
	private void bindClingService() {
		Intent bindIntent = new Intent(this, ClingUpnpService.class);
		bindService(bindIntent, clingConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection clingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Once bound, the service is passed to the shared ClingManager with its control and
			// device listeners, and the device search begins.
			ClingUpnpService upnpService = ((ClingUpnpService.LocalBinder) iBinder).getService();
			dlna.ClingManager clingManager = dlna.ClingManager.getInstance();
			clingManager.setUpnpService(upnpService);
			clingManager.setControlListener(new com.selnotec.xiquku.screen.control.SubscriptionControl());
			clingManager.getRegistry().addListener(deviceListener);
			clingManager.searchDevices(); // 搜索设备
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			dlna.ClingManager.getInstance().setUpnpService(null);
		}
	};

	public void releaseClingService() {
		// A non-null playbackReceiver marks casting as set up. That means the destroy broadcast, a
		// stopped message and onDestroy can each call this method, and the teardown runs only
		// once.
		if (playbackReceiver != null) {
			unbindService(clingConnection);
			unregisterReceiver(playbackReceiver);

			dlna.ClingManager.getInstance().destroy();
			DeviceManager.getInstance().clear();
			dlna.ClingManager.getInstance().setUpnpService(null);
			screenController = null;
			playbackReceiver = null;
		}
	}

	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions are checked one after the other, without an else.
			if (action.equals("com.selnotec.xiquku.cling.service.init")) {
				initScreenService();
			}
			if (action.equals("com.selnotec.xiquku.cling.service.destory")) {
				releaseClingService();
			}
		}
	};

	@Override
	public void onDestroy() {
		// The pending runnables are removed before uiHandler is set to null, because both of them
		// use that handler.
		uiHandler.removeCallbacks(updateCheckRunnable);
		uiHandler.removeCallbacks(progressRunnable);
		uiHandler = null;
		releaseClingService();
		unregisterReceiver(serviceReceiver);
		serviceReceiver = null;
		// Pending playback messages are dropped before the handler is set to null, so none of them
		// run after casting is released.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
		// A download in progress is let go with the screen, and the update dialog with it.
		if (downloading) {
			unbindService(downloadConnection);
			downloading = false;
		}
		if (updateDialog != null) {
			updateDialog.dismiss();
		}
		super.onDestroy();
	}

	private BroadcastReceiver playbackReceiver;

	/** 注册动作广播接收者(接收设备的返回信息) */
	private void registerPlaybackReceiver() {
		playbackReceiver = new PlaybackReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.selnotec.xiquku.cling.action.playing");
		intentFilter.addAction("com.selnotec.xiquku.cling.action.paused_playback");
		intentFilter.addAction("com.selnotec.xiquku.cling.action.stopped");
		intentFilter.addAction("com.selnotec.xiquku.cling.action.transitioning");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(playbackReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(playbackReceiver, intentFilter);
		}
	}

	/**
	 * Created when the activity is built on the main thread, so its messages run on the main
	 * looper.
	 */
	private Handler messageHandler = new MessageHandler();

	private final class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The destroy broadcast may have released the cast (and its play control) first.
			if (screenController == null) return;
			switch (msg.what) {
				case MSG_PLAYING:
					// The numbers 1, 2 and 3 passed to setPlayState match playing, paused and
					// stopped, in that order.
					screenController.setPlayState(1);
					break;

				case MSG_PAUSED:
					screenController.setPlayState(2);
					break;

				case MSG_STOPPED:
					screenController.setPlayState(3);
					// A stopped device ends casting. After that, later messages stop at the null
					// check above.
					releaseClingService();
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Turns each device broadcast into a message code, so that all state handling goes through
	 * messageHandler in the order the broadcasts arrive.
	 */
	private class PlaybackReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.selnotec.xiquku.cling.action.playing".equals(action)) {
				messageHandler.sendEmptyMessage(MSG_PLAYING);
			} else if ("com.selnotec.xiquku.cling.action.paused_playback".equals(action)) {
				messageHandler.sendEmptyMessage(MSG_PAUSED);
			} else if ("com.selnotec.xiquku.cling.action.stopped".equals(action)) {
				messageHandler.sendEmptyMessage(MSG_STOPPED);
			} else if ("com.selnotec.xiquku.cling.action.transitioning".equals(action)) {
				messageHandler.sendEmptyMessage(MSG_TRANSITIONING);
			}
		}
	}

	private void openPlayerActivity() {
		Intent intent = new Intent(this, TingActivity.class);
		startActivity(intent);
		// Must follow startActivity, so that the slide-in animation applies to the player screen
		// that opens.
		overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
	}

}
