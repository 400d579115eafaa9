/*
 * Runs the app's background audio playback: a queue of track ids with AudioBean metadata in a map,
 * one track playing at a time through PlayerWrapper, and package-scoped broadcasts, a media
 * session and a notification reporting each change. Commands from broadcasts, start intents and
 * media-session callbacks end in playNext, playPrevious, resume, stopPlayback or playAt. Opening a
 * track builds a one-row metadata cursor and posts a PlayTrackTask to a loader thread; that task
 * opens the stream, may ask the reward-ad manager about coins, then queues a TrackLoadTask that
 * fetches details, saves history and deducts coins. Player and audio-focus events reach
 * PlaybackHandler, which locks the service before acting.
 */
package com.selnotec.xiquku.serv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.db.PlaybackListDao;
import com.selnotec.xiquku.parcel.MediaInfo;
import com.selnotec.xiquku.proxy.utils.ProxyServer;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.CurrentActivityHolder;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.TingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MediaService extends Service {
    public static final String APP_PACKAGE = "com.selnotec.xiquku";
    public static final String ACTION_CHANGE_MUSIC = "com.selnotec.xiquku.change_music";
    public static final String ACTION_TOGGLE_PAUSE = APP_PACKAGE + ".togglepause";
    public static final String ACTION_PAUSE = APP_PACKAGE + ".pause";
    public static final String ACTION_STOP = APP_PACKAGE + ".stop";
    public static final String ACTION_NEXT = APP_PACKAGE + ".next";
    public static final String ACTION_PREVIOUS = APP_PACKAGE + ".previous";
    public static final String ACTION_PREVIOUS_FORCE = APP_PACKAGE + ".previous.force";
    public static final String ACTION_REPEAT = APP_PACKAGE + ".repeat";
    public static final String ACTION_SHUFFLE = APP_PACKAGE + ".shuffle";
    public static final String ACTION_REBIND_SERVICE = APP_PACKAGE + ".rebindservice";
    public static final String ACTION_GET_TRACK_INFO = APP_PACKAGE + ".gettrackinfo";
    public static final String ACTION_UPDATE_LRC = APP_PACKAGE + ".updatelrc";
    public static final String ACTION_MUSIC_SERVICE_COMMAND = APP_PACKAGE + ".musicservicecommand";
    public static final String ACTION_POSITION_CHANGED = APP_PACKAGE + ".positionchanged";
    public static final String ACTION_PREPARED = APP_PACKAGE + ".prepared";
    public static final String ACTION_LOADING = APP_PACKAGE + ".loading";
    public static final String ACTION_BUFFER_UP = APP_PACKAGE + ".bufferup";
    /**
     * These COMMAND_ values are read from EXTRA_COMMAND only when the intent action is
     * ACTION_MUSIC_SERVICE_COMMAND; handleCommand also accepts the matching ACTION_ constants
     * directly.
     */
    public static final String COMMAND_TOGGLE_PAUSE = "togglepause";
    public static final String COMMAND_PAUSE = "pause";
    public static final String COMMAND_STOP = "stop";
    public static final String COMMAND_PLAY = "play";
    public static final String COMMAND_PREVIOUS = "previous";
    public static final String COMMAND_NEXT = "next";
    public static final String ACTION_PROGRESS = APP_PACKAGE + ".progress";
    public static final String ACTION_LOCK = APP_PACKAGE + ".lock";
    public static final String ACTION_TRACK_ERROR = APP_PACKAGE + ".trackerror";
     public static final String ACTION_PLAY_STATE_CHANGED = APP_PACKAGE + ".playstatechanged";
    public static final String ACTION_META_CHANGED = APP_PACKAGE + ".metachanged";
    public static final String ACTION_QUEUE_CHANGED = APP_PACKAGE + ".queuechanged";
    public static final String ACTION_PLAYLIST_CHANGED = APP_PACKAGE + ".playlistchanged";
    public static final String ACTION_SET_QUEUE = APP_PACKAGE + ".setqueue";
    public static final String EXTRA_FROM_MEDIA_BUTTON = "frommediabutton";
    public static final String EXTRA_COMMAND = "command";
    private static final String ACTION_SHUTDOWN = APP_PACKAGE + ".shutdown";
    /**
     * broadcast sends a second copy of each state intent with APP_PACKAGE swapped for this prefix,
     * so ".metachanged" also goes out as "com.android.music.metachanged", still limited to this
     * package.
     */
    public static final String ANDROID_MUSIC_PACKAGE = "com.android.music";
    private static final boolean ENABLED = true;
    private static final long DELAY_MS = 3000;
    /**
     * loadBeanCursor fills these columns in this order, and every metadata getter finds its column
     * by name through getColumnIndexOrThrow, so renaming an entry breaks the matching getter with
     * an IllegalArgumentException.
     */
    private static final String[] PROJECTION = {"audio._id AS _id", "artist", "album", "title", "_data", "pic", "album_id", "artist_id", "playcount", "catename", "coin", "duration"};
    /**
     * PlaybackHandler treats a message whose what equals this value as a request to broadcast
     * ACTION_UPDATE_LRC.
     */
    private static final int SEEK_UNSET = -10;
    /**
     * cycleRepeatMode steps NONE to ALL to CURRENT and back to NONE; restoreState accepts only ALL
     * and CURRENT from preferences and maps any other stored value to NONE.
     */
    public static final int REPEAT_MODE_NONE = 0;
    public static final int PLAY_MODE_OFF = 0;
    private static final int PLAY_MODE_NONE = 0;
    public static final int REPEAT_MODE_CURRENT = 1;
    public static final int REPEAT_MODE_ALL = 2;
    public static final int PLAY_MODE_ON = 2;
    /**
     * QUEUE_APPEND and QUEUE_REVERSE are the type values updateQueue acts on; any other type
     * leaves the queue alone and returns 0.
     */
    public static final int QUEUE_APPEND = 3;
    public static final int QUEUE_REVERSE = 4;
    /**
     * updateNotificationStateNow moves mNotificationState between these three modes: foreground
     * service while playing, an ordinary notification shortly after a pause, and no notification.
     */
    private static final int NOTIFY_MODE_NONE = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;
    private static final int NOTIFY_MODE_BACKGROUND = 2;
    public interface IntentKeys {
        String EXTRA_TRACK_NAME = "trackname";
    }
    /**
     * Five minutes (300000 ms); for this long after a pause isPauseTimedOut returns true and the
     * notification stays up as an ordinary one.
     */
    private static final int STOP_TIMEOUT_MS = 5 * 60 * 1000;
    public static final int SECOND_MS = 1000;
    /**
     * Both handlers are created inside mAudioThread and mLoaderThread once their loopers are
     * prepared, so they are null until onCreate has started those threads and the threads have
     * run.
     */
    private static Handler sAudioHandler;
    private static Handler sLoaderHandler;
    private boolean mServiceBound = false;
    private IBinder mBinder;
    private boolean mIsPlaying = false;
    private PlaybackHandler mHandler;
    private PlayerWrapper mPlayer;
    private MediaSessionCompat mMediaSession;
    private AudioManager mAudioManager;
    private NotificationManagerCompat mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private int mNotificationState = 0;
    /**
     * Holds a one-row MatrixCursor for the current track, built by loadBeanCursor; it is null
     * between tracks, and the metadata getters then return null or -1.
     */
    private Cursor mCursor;
    private Cursor mSecondaryCursor;
    private HandlerThread mPlaybackThread;
    private PowerManager.WakeLock mWakeLock;
    private boolean showAlbumArt;
    private PlaybackListDao mDatabase;
    private SharedPreferences mPrefs;
    private long mStopTime = 0;
    private long mLastPauseTime;
    private boolean mSaveState = true;
    /**
     * Set when audio focus is lost for a short time while playing; only then does a later
     * AUDIOFOCUS_GAIN resume playback, and user pause, stop and the session callbacks clear it.
     */
    private boolean mPendingResume = false;
    /**
     * Index into mQueue of the track in use, -1 for none; openTrackInternal maps any out-of-range
     * value to 0 before opening.
     */
    private int mCurrentIndex = -1;
    private String mCurrentPath;
    private int mPickedNextIndex = -1;
    private int mRetryCount = 0;
    private int mPlayMode = PLAY_MODE_NONE;
    private int mRepeatMode = REPEAT_MODE_NONE;
    private int mSavedIndex = -1;
    /**
     * The queue holds ids only; a queued track can be opened only when mAudioBeans has an entry
     * for its id, so both collections are added to and removed from together.
     */
    private ArrayList<MusicTrack> mQueue = new ArrayList<>();
    private HashMap<Long, AudioBean> mAudioBeans = new HashMap<>();
    /**
     * One id serves both the foreground notification and the ordinary one, so each posting
     * replaces the previous one.
     */
    private int NOTIFICATION_ID = 2000;
    /**
     * Guards against a second mProgressRunnable loop being posted when ACTION_PROGRESS arrives
     * several times while playing.
     */
    private boolean mProgressScheduled = false;
    private PlayTrackTask mPlayTrackTask;
    private TrackLoadTask mLoadTask;
    private ProxyServer mProxyServer;
    /**
     * Focus changes are forwarded as FOCUSCHANGE messages so they run on the playback thread under
     * the service lock, in order with the other PlaybackHandler messages.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
         mHandler.obtainMessage(PlaybackHandler.FOCUSCHANGE, focusChange, 0).sendToTarget();}
    };
    private String CHANNEL_ID = "media_service_xiquku";
    private AudioBean mCurrentBean = null;
    /**
     * Each of these two threads prepares a Looper and loops for the life of the process;
     * PlayTrackTask runs on the loader thread and TrackLoadTask on the audio thread.
     */
    private Thread mAudioThread = new Thread(new Runnable() {
     @Override
     public void run() {
         Looper.prepare();
         sAudioHandler = new Handler();
         Looper.loop();
     }
 });
    private Thread mLoaderThread = new Thread(new Runnable() {
     @Override
     public void run() {
         Looper.prepare();
         sLoaderHandler = new Handler();
         Looper.loop();
     }
 });

    /**
     * destIndex is clamped into 0..size, so Integer.MAX_VALUE appends and -2 inserts at the front;
     * with a queue of 3, destIndex 10 inserts at 3. Each new MusicTrack gets its position inside
     * this batch, not its queue position.
     */
    private void addTracks(long[] trackIds, int destIndex) {
        final int count = trackIds.length;
        int position = destIndex;
        if (position < 0) {
            position = 0;
        }
        mQueue.ensureCapacity(mQueue.size() + count);
        if (position > mQueue.size()) {
            position = mQueue.size();
        }
        final ArrayList<MusicTrack> trackList = new ArrayList<MusicTrack>(trackIds.length);
        for (int i = 0; i < trackIds.length; i++) {
            trackList.add(new MusicTrack(trackIds[i], i));
        }
        mQueue.addAll(position, trackList);
        // The queue can only be empty here when both it and trackIds were empty; the metadata is
        // then dropped and a META_CHANGED tells listeners nothing is loaded.
        if (mQueue.size() == 0) {
            closeCursors();
            broadcast(MediaService.ACTION_META_CHANGED);
        }
    }

    /**
     * Resumes only when paused. A coin cost above 0 goes to the reward-ad manager's
     * promptIfCoinsShort only when starting from position 0 with an activity in front; resume then
     * happens only when that call returns false. A cost of 0 or less, a track already partly
     * played, or no activity resumes at once.
     */
    private void resumeWithCoinCheck() {
        if (!isPlaying()) {
          int point = StringUtils.toInt(getCoin());
          if(point > 0){
           if(getPosition() > 0 || CurrentActivityHolder.getInstance().getActivity() == null){
            resume();
           }else {
           boolean show =  RewardAdManager.getInstance(CurrentActivityHolder.getInstance().getActivity()).promptIfCoinsShort(point);
           if(!show){
            resume();
           }
           }
          }else{
           resume();
          }
        }
    }

    /**
     * Any mode other than the three repeat constants is left unchanged.
     */
    private void cycleRepeatMode() {
        final int mode = mRepeatMode;
        if (mode == REPEAT_MODE_NONE) {
         setRepeatMode(REPEAT_MODE_ALL);
        }
        else if (mode == REPEAT_MODE_ALL) {
          setRepeatMode(REPEAT_MODE_CURRENT);
        }
        else if (mode == REPEAT_MODE_CURRENT) {
         setRepeatMode(REPEAT_MODE_NONE);
        }
    }

    private void openTrack() {
        openTrackInternal(false, true);
    }

    /**
     * ACTION_PROGRESS carries only position and duration; ACTION_POSITION_CHANGED updates the
     * media session and stops there; every other action sends the full track extras twice (own
     * prefix and music prefix) and then updates the notification or saved state.
     */
    private void broadcast(final String what) {
        if (ACTION_PROGRESS.equals(what)) {
            final Intent i = new Intent(what);
            i.putExtra("position", getPosition());
            i.putExtra("duration", getDuration());
            i.setPackage(getPackageName());
            sendBroadcast(i);
            return;
        }
        // updatePlaybackState only acts for PLAY_STATE_CHANGED and POSITION_CHANGED; for other
        // actions it returns without touching the session.
        updatePlaybackState(what);
        boolean isPlayStateChange = what.equals(ACTION_POSITION_CHANGED);
        if (isPlayStateChange) {
            return;
        }
        // Each getter reads from mCursor, so with no track loaded the id is -1 and artist, album,
        // title and art are null.
        final Intent intent = new Intent(what);
        intent.putExtra("id", getCurrentTrackId());
        intent.putExtra("artist", getArtist());
        intent.putExtra("album", getAlbum());
        intent.putExtra("track", getTitle());
        intent.putExtra("playing", isPlaying());
        intent.putExtra("albumuri", getAlbumArtUrl());
        intent.putExtra("islocal", isLocal());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        final Intent compat = new Intent(intent);
        compat.setAction(what.replace(APP_PACKAGE, ANDROID_MUSIC_PACKAGE));
        compat.setPackage(getPackageName());
        sendBroadcast(compat);
        // META_CHANGED refreshes the notification; QUEUE_CHANGED writes queue and beans to the
        // database and, while playing, picks the next index again; any other action saves only
        // position and repeat mode.
        if (what.equals(ACTION_META_CHANGED)) {
            updateNotificationStateNow();
        } else if (what.equals(ACTION_QUEUE_CHANGED)) {
            saveState(true);
            final boolean playing = isPlaying();
            if (playing) {
                refreshNextIndexValue();
            }
        } else {
            saveState(false);
        }
        // PLAY_STATE_CHANGED falls into the saveState(false) branch above and also refreshes the
        // notification here.
        boolean isStateChange = what.equals(ACTION_PLAY_STATE_CHANGED);
        if (isStateChange) {
            updateNotificationStateNow();
        }
    }

    private void openTrackNotify(final boolean newTrack) {
        openTrackInternal(newTrack, true);
    }

    /**
     * mPickedNextIndex holds the track chosen to follow the current one, and playNext uses it before
     * it works one out.
     */
    private void setPickedNextIndex(final int index) {
        mPickedNextIndex = index;
        if (mPickedNextIndex >= 0 && mQueue != null && mPickedNextIndex < mQueue.size()) {
            long id = mQueue.get(mPickedNextIndex).id;
            AudioBean musicInfo = mAudioBeans.get(id);

            if (musicInfo != null) {
                mPlayer.setNextSource(null);
            }
        } else {
            mPlayer.setNextSource(null);
        }
    }

    /**
     * Returns true while fewer than STOP_TIMEOUT_MS ms have passed since the last pause: paused 2
     * minutes ago gives 120000 < 300000, true; 6 minutes ago gives false. Before any pause
     * mLastPauseTime is 0, so the result is false.
     */
    private boolean isPauseTimedOut() {
        return System.currentTimeMillis() - mLastPauseTime < STOP_TIMEOUT_MS;
    }

    /**
     * Acts only on a real change. A move to not playing stamps mLastPauseTime for isPauseTimedOut;
     * passing false for updateNotification skips the PLAY_STATE_CHANGED broadcast, as resetPlayer
     * does.
     */
    private void setPlaying(final boolean playing, boolean updateNotification) {
        final boolean wasPlaying = mIsPlaying;
        if (wasPlaying != playing) {
            mIsPlaying = playing;
            if (!mIsPlaying) {
                mLastPauseTime = System.currentTimeMillis();
            }
            if (updateNotification) {
                broadcast(ACTION_PLAY_STATE_CHANGED);
            }
        }
    }

    /**
     * An index outside trackIds falls back to 0. It returns the queue position of
     * trackIds[index], or -1 for a null or empty array or an id that is not queued. For
     * example, {7, 9} with index 5 looks for 7.
     */
    private int findTrackIndex(long[] trackIds, int index) {
        if (trackIds != null && trackIds.length > 0) {
            if (index < 0 || trackIds.length <= index) {
                index = 0;
            }
            for (int i = 0; i < mQueue.size(); i++) {
                if (trackIds[index] == mQueue.get(i).id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Media buttons and transport controls map onto the same service calls as the broadcast
     * commands; onStop is a pause plus a seek to 0, and onSkipToPrevious is not forced, so in
     * REPEAT_MODE_CURRENT it restarts the current track.
     */
    private void setupMediaSession() {
        String mediaButtonReceiverComponentName = getPackageName();
        mMediaSession = new MediaSessionCompat(this, mediaButtonReceiverComponentName);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onStop() {
                stopPlayback();
                mPendingResume = false;
                seekTo(0);
            }

            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                stopPlayback();
                mPendingResume = false;
            }

            @Override
            public void onSkipToNext() {
                playNext(true);
            }

            @Override
            public void onSkipToPrevious() {
                playPrevious(false);
            }

            @Override
            public void onSeekTo(long position) {
                seekTo(position);
            }

        });
    }

    /**
     * Only the queue position and repeat mode are read back; curpos is not range-checked here
     * because openTrackInternal resets an out-of-range index to 0.
     */
    private void restoreState() {
        mCurrentIndex = mPrefs.getInt("curpos", -1);
        int queuedRepeat = mPrefs.getInt("repeatmode", REPEAT_MODE_NONE);
        if (queuedRepeat == REPEAT_MODE_ALL || queuedRepeat == REPEAT_MODE_CURRENT) {
            mRepeatMode = queuedRepeat;
        } else {
            mRepeatMode = REPEAT_MODE_NONE;
        }
    }

    private void broadcastBufferProgress(int progress) {
        Intent intent = new Intent(ACTION_BUFFER_UP);
        intent.putExtra("progress", progress);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Does nothing when the id has no bean, so mCursor keeps its old value; callers close it
     * first. The artist_id column receives modifiedTime, and moveToFirst is needed because the
     * getters read the current row without moving.
     */
    private void loadBeanCursor(long id) {
        AudioBean musicInfo = mAudioBeans.get(id);
        if (musicInfo != null) {
            MatrixCursor cursor = new MatrixCursor(PROJECTION);
            cursor.addRow(new Object[]{
                    musicInfo.trackId,//0
                    musicInfo.artistName,//1
                    musicInfo.albumName,//2
                    musicInfo.musicName,//3
                    musicInfo.dataPath,//4
                    musicInfo.picUrl,//5
                    musicInfo.albumId,//6
                    musicInfo.modifiedTime,//7
                    musicInfo.playCount,//8
                    musicInfo.cateName,//9
                    musicInfo.coin,//10
                    musicInfo.durationString});//11

            cursor.moveToFirst();
            mCursor = cursor;
        }
    }

    /**
     * The MediaPlayer is reset only if it was initialized. stop marks the service as not playing
     * without sending PLAY_STATE_CHANGED.
     */
    private void resetPlayer(boolean stop) {
        if (mPlayer.isInitialized()) {
            mPlayer.reset();
        }
        mCurrentPath = null;
        closeCursors();
        if (stop) {
            setPlaying(false, false);
        }
    }

    private void openTrackSilently() {
        openTrackInternal(false, false);
    }

    /**
     * The track name is sent under IntentKeys.EXTRA_TRACK_NAME so receivers can show which track
     * failed.
     */
    private void broadcastTrackError(String trackName) {
        Intent intent = new Intent(ACTION_TRACK_ERROR);
        intent.putExtra(MediaService.IntentKeys.EXTRA_TRACK_NAME, trackName);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Runs on mPlaybackThread. The WeakReference lets a message left in the queue after the
     * service is gone be dropped, and locking the service serializes each message with the
     * synchronized service methods.
     */
    private static final class PlaybackHandler extends Handler {

        private final WeakReference<MediaService> mServiceRef;

        public static final int TRACK_ENDED = 1;
        public static final int TRACK_WENT_TO_NEXT = 2;
        private static final int RELEASE_WAKELOCK = 3;
        public static final int SERVER_DIED = 4;
        public static final int FOCUSCHANGE = 5;
        public static final int FADE_DOWN = 6;
        public static final int FADE_UP = 7;
        public static final int TRACK_ERROR = 8;

        /**
         * Shared by FADE_DOWN and FADE_UP. Down steps 0.05 every 10 ms to a floor of 0.2, about 16
         * steps from 1.0; up steps 0.01 every 10 ms to 1.0, about 80 steps from 0.2 and 100 from
         * 0.
         */
        private float mVolume = 1.0f;

        public PlaybackHandler(final MediaService service, final Looper looper) {
            super(looper);
            mServiceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MediaService service = mServiceRef.get();
            if (service == null) {
                return;
            }

            synchronized (service) {
                switch (msg.what) {
                    case SEEK_UNSET:
                        service.broadcast(ACTION_UPDATE_LRC);
                        break;
                    // A finished track in REPEAT_MODE_CURRENT restarts from 0; otherwise
                    // playNext(false) honours the repeat mode, so with REPEAT_MODE_NONE at the
                    // last track playback just stops.
                    case TRACK_ENDED:
                        if (service.mRepeatMode == REPEAT_MODE_CURRENT) {
                            service.seekTo(0);
                            service.resume();
                        } else {
                            service.playNext(false);
                        }
                        break;
                    // Pairs with the 30-second acquire in PlayerWrapper.onCompletion; it is queued
                    // right after TRACK_ENDED, so the lock is held while that message is handled.
                    case RELEASE_WAKELOCK:
                        service.mWakeLock.release();
                        break;
                    case FADE_DOWN:
                        mVolume -= .05f;
                        if (mVolume > .2f) {
                            sendEmptyMessageDelayed(FADE_DOWN, 10);
                        } else {
                            mVolume = .2f;
                        }
                        service.mPlayer.setVolume(mVolume);
                        break;
                    case FADE_UP:
                        mVolume += .01f;
                        if (mVolume < 1.0f) {
                            sendEmptyMessageDelayed(FADE_UP, 10);
                        } else {
                            mVolume = 1.0f;
                        }
                        service.mPlayer.setVolume(mVolume);
                        break;
                    // PlayerWrapper has already swapped in a new MediaPlayer. If the service still
                    // counts as playing, the failing track is reported and removed from the queue;
                    // otherwise the current track is reopened without starting it.
                    case SERVER_DIED:
                        if (service.isPlaying()) {
                            final ErrorInfo info = (ErrorInfo) msg.obj;
                            service.broadcastTrackError(info.trackName + " 播放出错.");
                            service.removeTrack(info.trackId);
                        } else {
                            service.openTrack();
                        }
                        break;
                    // The chained player is already playing mPickedNextIndex. That index becomes
                    // current, the next one is picked, and the metadata cursor is rebuilt for the
                    // new track.
                    case TRACK_WENT_TO_NEXT:
                        service.setCurrentIndex(service.mPickedNextIndex);
                        service.refreshNextIndexValue();
                        if (service.mCursor != null) {
                            service.mCursor.close();
                            service.mCursor = null;
                        }
                        service.loadBeanCursor(service.mQueue.get(service.mCurrentIndex).id);
                        service.broadcast(ACTION_META_CHANGED);
                        service.broadcast(ACTION_CHANGE_MUSIC);
                        service.updateNotificationStateNow();
                        break;
                    // The error is shown at once, and one second later playback moves to another
                    // track or stops. The Handler is created on the playback thread, so the
                    // delayed runnable runs there too.
                    case TRACK_ERROR:
                        ErrorInfo info = (ErrorInfo) msg.obj;
                        service.broadcastTrackError("[" + info.trackName + "] " + "播放出错.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // getNextIndex(false) returns the current index in
                                // REPEAT_MODE_CURRENT and -1 at the end with REPEAT_MODE_NONE;
                                // both cases stop instead of retrying the same failing track.
                                if (service.getNextIndex(false) != -1 && service.getNextIndex(false) != service.getQueuePosition()) {
                                    service.playNext(true);
                                } else {
                                    service.broadcastLoading(false);
                                    service.stopPlayback();
                                }
                            }
                        }, SECOND_MS);
                        break;

                    // Permanent loss pauses for good; transient loss pauses and marks a pending
                    // resume if playing; ducking fades down to 0.2; gain either resumes a pending
                    // pause or fades the volume back to 1.0.
                    case FOCUSCHANGE:
                        switch (msg.arg1) {
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (service.isPlaying()) {
                                    service.mPendingResume = false;
                                }
                                service.stopPlayback();
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                if (service.isPlaying()) {
                                    // msg.arg1 is AUDIOFOCUS_LOSS_TRANSIENT in this case, so the
                                    // expression is true and a resume is queued for the next focus
                                    // gain.
                                    service.mPendingResume = msg.arg1 == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                                }
                                service.stopPlayback();
                                break;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                removeMessages(FADE_UP);
                                sendEmptyMessage(FADE_DOWN);
                                break;
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if (!service.isPlaying() && service.mPendingResume) {
                                    service.mPendingResume = false;
                                    // Starting from volume 0 lets the FADE_UP that play sends ramp
                                    // from silence to full volume, about one second at 0.01 per 10
                                    // ms.
                                    mVolume = 0f;
                                    service.mPlayer.setVolume(mVolume);
                                    service.resume();
                                } else {
                                    removeMessages(FADE_DOWN);
                                    sendEmptyMessage(FADE_UP);
                                }
                                break;
                            default:
                        }
                        break;
                }
            }
        }

    }

    /**
     * Registered in onCreate for the actions in its filter, and not exported on API 33 and higher.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            MediaService.this.handleCommand(intent);
        }
    };

    /**
     * The first matching branch wins. A command extra is read only for
     * ACTION_MUSIC_SERVICE_COMMAND, so for other actions the action string alone decides.
     * ACTION_PREVIOUS_FORCE goes back even in REPEAT_MODE_CURRENT.
     */
    private void handleCommand(final Intent intent) {
        String command = null;
        final String action = intent.getAction();
        if (ACTION_MUSIC_SERVICE_COMMAND.equals(action)) {
            command = intent.getStringExtra(EXTRA_COMMAND);
        }
        if (COMMAND_NEXT.equals(command) || ACTION_NEXT.equals(action)) {
            playNext(true);
        } else if (COMMAND_PREVIOUS.equals(command) || ACTION_PREVIOUS.equals(action)
                || ACTION_PREVIOUS_FORCE.equals(action)) {
            playPrevious(ACTION_PREVIOUS_FORCE.equals(action));
        } else if (COMMAND_TOGGLE_PAUSE.equals(command) || ACTION_TOGGLE_PAUSE.equals(action)) {
            if (isPlaying()) {
              stopPlayback();
              mPendingResume = false;
            } else {
             resumeWithCoinCheck();
            }
        } else if (COMMAND_PAUSE.equals(command) || ACTION_PAUSE.equals(action)) {
            stopPlayback();
            mPendingResume = false;
            setStopPlayMins(0);
            setStopPlayDate(0);
        } else if (COMMAND_STOP.equals(command) || ACTION_STOP.equals(action)) {
            stopPlayback();
            mPendingResume = false;
            stopForegroundAndCancel();
        } else if (ACTION_REPEAT.equals(action)) {
            cycleRepeatMode();
        } else if (COMMAND_PLAY.equals(command)) {
            resume();
        } else if (ACTION_PROGRESS.equals(action)) {
            boolean isPlaying = isPlaying();
            if (isPlaying && !mProgressScheduled) {
                mHandler.post(mProgressRunnable);
                mProgressScheduled = true;
            } else if (!isPlaying) {
                mHandler.removeCallbacks(mProgressRunnable);
                mProgressScheduled = false;
            }
        } else if (ACTION_SET_QUEUE.equals(action)) {
            playAt(intent.getIntExtra("position", 0));
        }
    }

    /**
     * Reposts itself every SECOND_MS on mHandler until handleCommand removes it.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            MediaService.this.broadcast(ACTION_PROGRESS);
            mHandler.postDelayed(mProgressRunnable, SECOND_MS);
        }
    };

    /**
     * Resets mNotificationState to 0, NOTIFY_MODE_NONE, so the next updateNotificationStateNow
     * treats the notification as absent.
     */
    private void stopForegroundAndCancel() {
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
        mNotificationState = 0;
    }

    /**
     * Builds a fresh builder each call with previous, play/pause and next actions, all three shown
     * in compact view. The broadcast PendingIntents share request code 0 but differ by action, so
     * they do not replace each other.
     */
    private Notification buildNotification() {
        mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        mNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Intent prevIntent = new Intent(ACTION_PREVIOUS);
        PendingIntent prevPending = PendingIntent.getBroadcast(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action prevAction = new NotificationCompat.Action(R.drawable.note_btn_prev_white, "上一首", prevPending);
        Intent playIntent = new Intent(ACTION_TOGGLE_PAUSE);
        PendingIntent playPending = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int drawableId = isPlaying() ? R.drawable.note_btn_pause_white : R.drawable.note_btn_play_white;
        String play = isPlaying() ? "暂停" : "播放";
        // The middle action toggles play and pause; its icon and label reflect isPlaying at build
        // time, so the notification must be rebuilt after a state change. The third action sends
        // ACTION_NEXT.
        NotificationCompat.Action nextAction = new NotificationCompat.Action(drawableId, play, playPending);
        Intent nextIntent = new Intent(ACTION_NEXT);
        PendingIntent nextPending = PendingIntent.getBroadcast(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action previousAction = new NotificationCompat.Action(R.drawable.note_btn_next_white, "下一首", nextPending);
        Intent toTingIntent = new Intent(this, TingActivity.class);
        PendingIntent toTingPending = PendingIntent.getActivity(this, 0, toTingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNotificationBuilder.addAction(prevAction)
                .addAction(nextAction)
                .addAction(previousAction);
        mNotificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        mNotificationBuilder.setContentTitle(getTitle()).setContentText(getTrackDuration());
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle();
        // Content text is the duration string from the metadata cursor, and the session token ties
        // the notification to mMediaSession for lock-screen and system controls.
        mNotificationBuilder.setStyle(mediaStyle.setMediaSession(mMediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
         .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
         .setPriority(NotificationCompat.PRIORITY_DEFAULT).setOngoing(true)
         .setWhen(System.currentTimeMillis())
         .setContentIntent(toTingPending);
        return mNotificationBuilder.build();
    }

    /**
     * Clears the old cursor and player, loads metadata for mCurrentIndex, then posts a
     * PlayTrackTask to the loader thread 70 ms later; play becomes the task's resumeOnReady. Rapid
     * calls cancel the earlier task, so only the last track opens.
     */
    private void openTrackInternal(final boolean play, final boolean openNext) {
        synchronized (this) {
         closeCursors();
         resetPlayer(false);
         // With no queue or no metadata, the saved database rows are cleared as well and nothing
         // opens.
         if (mQueue.size() == 0 || mAudioBeans.size() == 0) {
          mDatabase.clearTracks();
          return;
         }
         int size = mQueue.size();
         // A restored curpos of 7 with a queue of 5 falls back to index 0.
         if (mCurrentIndex < 0 || mCurrentIndex >= size) {
          mCurrentIndex = 0;
         }
         final long id = mQueue.get(mCurrentIndex).id;
         AudioBean musicInfo = mAudioBeans.get(id);
         if (musicInfo == null) {
          return;
         }
         loadBeanCursor(id);
         // cancel marks a task that is already running; removeCallbacks drops one still waiting,
         // so neither starts a stale track.
         if (mPlayTrackTask != null) {
          mPlayTrackTask.cancel();
          sLoaderHandler.removeCallbacks(mPlayTrackTask);
         }
         mPlayTrackTask = new PlayTrackTask(id, play, musicInfo.dataPath, musicInfo.coin);
         sLoaderHandler.postDelayed(mPlayTrackTask, 70);
         refreshNextIndexValue();
        }
    }

    /**
     * API 29 and higher pass the media-playback service type; API 26 to 28 use the plain call;
     * lower levels do not enter foreground here. Any exception stops the service.
     */
    private void startForegroundSafely() {
        try {
         Notification n = buildNotification();
         int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(NOTIFICATION_ID, n, type);
         } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          startForeground(NOTIFICATION_ID, n);
         }
        } catch (Exception e) {
         stopSelf();
        }
    }

    /**
     * Removes queue positions start through end inclusive and their beans, returning how many were
     * removed. A current index after the range shifts down: queue of 6, current 4, removing 1..2
     * gives current 2.
     */
    private int removeRange(int start, int end) {
        synchronized (this) {
         if (end < start) {
          return 0;
         }
         if (start < 0) {
          start = 0;
         } else if (end >= mQueue.size()) {
          end = mQueue.size() - 1;
         }
         boolean gotonext = false;
         // If the current track is removed, the index moves to start, which after removal holds
         // the track that followed the range; the player is reopened on it further down.
         if (start <= mCurrentIndex && mCurrentIndex <= end) {
          gotonext = true;
          mCurrentIndex = start;
         } else if (mCurrentIndex > end) {
          mCurrentIndex -= end - start + 1;
         }
         // Counted from the bounds as given after clamping; the removal loop below removes at
         // start this many times.
         int numremoved = end - start + 1;
         // Removing the whole queue also clears all beans and both indexes.
         if (start == 0 && end == mQueue.size() - 1) {
          mCurrentIndex = -1;
          mPickedNextIndex = -1;
          mQueue.clear();
          mAudioBeans.clear();
         } else {
          for (int i = 0; i < numremoved; i++) {
           final long id = mQueue.get(start).id;
           mAudioBeans.remove(id);
           mQueue.remove(start);
          }
         }
         // With tracks left, an index that ran off the end wraps to 0; playback restarts only if
         // it was playing before.
         if (gotonext) {
          if (mQueue.size() == 0) {
           resetPlayer(true);
           mCurrentIndex = -1;
           closeCursors();
          } else {
           if (mCurrentIndex >= mQueue.size()) {
            mCurrentIndex = 0;
           }
           final boolean wasPlaying = isPlaying();
           resetPlayer(false);
           openTrack();
           if (wasPlaying) {
            resume();
           }
          }
          broadcast(ACTION_META_CHANGED);
         }
         return numremoved;
        }
    }

    /**
     * The picked next index follows the repeat mode: the current index in REPEAT_MODE_CURRENT, -1
     * after the last track with REPEAT_MODE_NONE.
     */
    private void refreshNextIndexValue() {
       setPickedNextIndex(getNextIndex(false));
    }

    /**
     * Builds a framework PlaybackState and converts it to the compat form for mMediaSession; the
     * actions advertised are play, pause, play-pause, next and previous.
     */
    private void updatePlaybackState(String what) {
        final long positionMs = getPosition();
        int state = mIsPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        boolean isPlayStateChange = what.equals(ACTION_PLAY_STATE_CHANGED);
        boolean isPositionChange = what.equals(ACTION_POSITION_CHANGED);
        if (isPlayStateChange || isPositionChange) {
            final PlaybackState newPlayState = new PlaybackState.Builder()
                    .setState(state, positionMs, 1.0f).setActions(
                            PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT |
                                    PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_PAUSE)
                    .build();
            mMediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(newPlayState));
        }

    }

    /**
     * Position and repeat mode go to SharedPreferences with apply; full also writes the queue and
     * beans to the database on the calling thread. Nothing is written while mSaveState is false.
     */
    private void saveState(boolean full) {
        if (!mSaveState) {
            return;
        }
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("curpos", mCurrentIndex);
        editor.putInt("repeatmode", mRepeatMode);
        editor.apply();
        if (full) {
            mDatabase.saveTracks(mQueue, mAudioBeans);
        }
    }

    // Foreground while playing, a plain notification for a while after pausing, none afterwards.
    private void updateNotificationStateNow() {
        final boolean playing = isPlaying();
        int newState;
        if (playing) {
            newState = NOTIFY_MODE_FOREGROUND;
        } else if (isPauseTimedOut()) {
            newState = NOTIFY_MODE_BACKGROUND;
        } else {
            newState = NOTIFY_MODE_NONE;
        }
        // Leaving foreground removes the notification only when going to NONE; going to BACKGROUND
        // keeps it and the notify below replaces it with a fresh build.
        if (mNotificationState != newState) {
            if (mNotificationState == NOTIFY_MODE_FOREGROUND) {
                stopForeground(newState == NOTIFY_MODE_NONE);
            } else if (newState == NOTIFY_MODE_NONE) {
                mNotificationManager.cancel(NOTIFICATION_ID);
            }
        }
        // Both active modes rebuild the notification, so play/pause icon and title stay current
        // after each call.
        if (newState == NOTIFY_MODE_FOREGROUND) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == NOTIFY_MODE_BACKGROUND) {
            mNotificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
        mNotificationState = newState;
    }

    public int getQueuePosition() {
        synchronized (this) {
         return mCurrentIndex;
        }
    }

    /**
     * Clamps to 0..duration and returns the clamped position; with no initialized player it does
     * nothing and returns 0. Listeners learn of the seek through the media session only.
     */
    public long seekTo(long position) {
        if (mPlayer != null && mPlayer.isInitialized()) {
         if (position < 0) {
          position = 0;
         } else if (position > mPlayer.getDuration()) {
          position = mPlayer.getDuration();
         }
         final long result = mPlayer.seekTo(position);
         broadcast(ACTION_POSITION_CHANGED);
         return result;
        }
        return 0;
    }

    public int getRepeatModeValue() {
        return mRepeatMode;
    }

    /**
     * Queue of 3, current 2: REPEAT_MODE_NONE gives -1, REPEAT_MODE_ALL gives 0, and
     * ignoreSingleMode gives 0 whatever the mode. Current 0 gives 1. In REPEAT_MODE_CURRENT
     * without ignoreSingleMode the current index is returned, or 0 if it is -1.
     */
    public int getNextIndex(boolean ignoreSingleMode) {
        if (mQueue == null || mQueue.isEmpty()) {
            return -1;
        }
        if (!ignoreSingleMode && mRepeatMode == REPEAT_MODE_CURRENT) {
            if (mCurrentIndex < 0) {
                return 0;
            }
            return mCurrentIndex;
        } else if (mCurrentIndex < mQueue.size() - 1) {
            return mCurrentIndex + 1;
        } else if (mCurrentIndex >= mQueue.size() - 1 && mRepeatMode == REPEAT_MODE_NONE && !ignoreSingleMode) {
            return -1;
        } else if ((mCurrentIndex >= mQueue.size() - 1 && mRepeatMode == REPEAT_MODE_ALL) || ignoreSingleMode) {
            return 0;
        }
        return -1;
    }

    public void onIdle() {
    }

    /**
     * The value comes from the bean's albumId through the album_id column.
     */
    public long getAlbumId() {
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow("album_id"));
        }
    }

    /**
     * Runs on the loader thread. mStartAt carries the track's coin cost from its AudioBean;
     * mStopped is set by cancel when openTrackInternal replaces the task.
     */
    class PlayTrackTask implements Runnable {

        private boolean mStopped;
        private boolean mResumeOnReady;
        private long mTrackId;
        private String mPath;
        private int mStartAt;

        public PlayTrackTask(long id, boolean resumeOnReady, String path, int startAt) {
            mTrackId = id;
            this.mResumeOnReady = resumeOnReady;
            this.mPath = path;
            this.mStartAt = startAt;
        }

        public void cancel() {
            mStopped = true;
        }

        @Override
        public void run() {
            try {
                // A bean with no data path skips ahead with a forced next instead of opening
                // anything.
                if (mPath == null) {
                    playNext(true);
                } else {
                    String url = StringUtils.buildPlayUrl(mPath, CoreApplication.appContext);
                    mPlayer.openSource(url);
                    boolean show = false;
                    // The coin prompt happens only for a cost above 0 with an activity in front;
                    // when the reward-ad manager shows it, playback stops and no load task is
                    // queued, so no history or coin deduction follows.
                    if(mStartAt > 0 && CurrentActivityHolder.getInstance().getActivity() != null){
                    show = RewardAdManager.getInstance(CurrentActivityHolder.getInstance().getActivity()).promptIfCoinsShort(mStartAt);
                    }
                    if(show){
                    stopPlayback();
                    cancel();
                    }else{
                     // mStopped catches a cancel that arrived after this task began, so a replaced
                     // track never starts.
                     if (mResumeOnReady) {
                      if (!mStopped) {
                       resume();
                      }
                     }
                    // A queued earlier TrackLoadTask is stopped and removed so only the newest
                    // track is recorded and charged.
                    if (mLoadTask != null) {
                        mLoadTask.stop();
                        sAudioHandler.removeCallbacks(mLoadTask);
                    }
                    int userId = DisplayUtil.parseIntSafe(AppPreferences2.getInstance(CoreApplication.appContext).getUserId());
                    mLoadTask = new TrackLoadTask(mTrackId, userId, mStartAt);
                    sAudioHandler.post(mLoadTask);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the audio thread and moves the network work into a BackgroundTask. mIndex carries
     * the coin cost passed from PlayTrackTask, not a queue index.
     */
    class TrackLoadTask implements Runnable {

        private long mTrackId;
        private int mUserId;
        private int mIndex;
        private boolean mCancelled;

        public TrackLoadTask(long id, int userId, int index) {
            mTrackId = id;
            mUserId = userId;
            mIndex = index;
        }

        @Override
        public void run() {
            if (mCancelled) {
                return;
            }
            // doInBackground fetches the track by id and fills mCurrentBean from the first element
            // of the response content; an empty or missing response leaves it as it was.
            new BackgroundTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    String url = ApiUrls.buildStoryUrl((int) mTrackId);
                    JsonObject jsonObject = NetworkClient.fetchJson(url);
                    if (jsonObject == null) {
                        return null;
                    }
                    JsonArray jsonArray = NetworkClient.contentOf(jsonObject);
                    if (jsonArray != null && jsonArray.size() >= 1) {
                        MediaInfo mediaInfo = CoreApplication.getGson().fromJson(jsonArray.get(0), MediaInfo.class);
                        if (mediaInfo != null) {
                            mCurrentBean = new AudioBean();
                            mCurrentBean.trackId = Long.parseLong(mediaInfo.getSong_id());
                            mCurrentBean.musicName = mediaInfo.getTitle();
                            mCurrentBean.albumId = StringUtils.toInt(mediaInfo.getAlbum_id());
                            mCurrentBean.albumName = mediaInfo.getAlbum_title();
                            mCurrentBean.picUrl = mediaInfo.getPic();
                            mCurrentBean.dataPath = mediaInfo.getPath();
                            mCurrentBean.durationString = mediaInfo.getDuration();
                            mCurrentBean.playCount = mediaInfo.getPlaycount();
                            mCurrentBean.cateName = mediaInfo.getCatename();
                            mCurrentBean.coin = mIndex;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    super.onPostExecute(unused);
                    // History is saved for the track, then, when the ad-eligibility preference
                    // allows and the cost is above 0, coins are deducted and a refresh broadcast
                    // is sent.
                    if (mCurrentBean != null) {
                        PlayHistoryDao.getInstance(CoreApplication.appContext).saveRecord(1, mUserId, (int) mTrackId, mCurrentBean.musicName, mCurrentBean.albumId,
                        mCurrentBean.albumName, mCurrentBean.picUrl, mCurrentBean.durationString, mCurrentBean.playCount, mCurrentBean.dataPath, mCurrentBean.cateName, mCurrentBean.coin);
                        // A user id above 0 debits the stored coin balance, otherwise the guest
                        // balance. Each floors at 0: balance 12 and cost 5 gives 7; balance 3 and
                        // cost 5 gives 0.
                        if(AppPreferences2.getInstance(CoreApplication.appContext).canShowAdOnHuawei() && mCurrentBean.coin > 0){
                        int userId = StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getUserId());
                        if(userId > 0){
                            int coin = StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getMyCoin()) - mIndex;
                            if(coin < 0){
                                coin = 0;
                            }
                            AppPreferences2.getInstance(CoreApplication.appContext).setMyCoin(coin + "");
                            Intent intent = new Intent("com.selnotec.xiquku.refreshmycoin");
                            intent.setPackage(getPackageName());
                            sendBroadcast(intent);
                        }else{
                         // mCurrentBean.coin was set to mIndex above, so guest and signed-in users
                         // are charged the same amount.
                         int coin = StringUtils.toInt(AppPreferences2.getInstance(CoreApplication.appContext).getGuestCoin()) - mCurrentBean.coin;
                         if(coin < 0){
                          coin = 0;
                         }
                         AppPreferences2.getInstance(CoreApplication.appContext).setGuestCoin(coin + "");
                         Intent intent = new Intent("com.selnotec.xiquku.refreshmycoin");
                         intent.setPackage(getPackageName());
                         sendBroadcast(intent);
                     }
                        }
                    }
                }
            }.execute();
        }

        public void stop() {
            this.mCancelled = true;
        }
    }

    /**
     * In REPEAT_MODE_CURRENT without forcePrevious it restarts the current track. Otherwise it
     * steps back, wrapping from 0 to the last index (queue of 4, current 0 goes to 3), opens the
     * track without auto-start and starts it with play(false).
     */
    public void playPrevious(boolean forcePrevious) {
        synchronized (this) {
         final boolean doPrevious = getRepeatModeValue() != REPEAT_MODE_CURRENT || forcePrevious;
         if (doPrevious) {
          final int prevPos = getPreviousIndex(true);
          if (prevPos < 0) {
           return;
          }
          mPickedNextIndex = mCurrentIndex;
          mCurrentIndex = prevPos;
          resetPlayer(false);
          openTrackSilently();
          play(false);
          broadcast(MediaService.ACTION_META_CHANGED);
          broadcast(MediaService.ACTION_CHANGE_MUSIC);
         } else {
          seekTo(0);
          play(false);
         }
        }
    }

    public boolean hasTrackInfo() {
        synchronized (this) {
            return mCursor != null;
        }
    }

    /**
     * Steps back one, or wraps to the last index when the current index is 0 or -1; with an empty
     * queue that gives -1, which playPrevious treats as nothing to play.
     */
    public int getPreviousIndex(boolean ignoreSingleMode) {
        synchronized (this) {
         if (mCurrentIndex > 0) {
          return mCurrentIndex - 1;
         } else {
          return mQueue.size() - 1;
         }
        }
    }

    /**
     * Returns early only when the mode is unchanged and the queue is non-empty; otherwise it
     * stores the mode, picks the next index again and saves state.
     */
    public void setPlayMode(final int mode) {
        synchronized (this) {
         if (mPlayMode == mode && mQueue.size() > 0) {
          return;
         } else {
          mPlayMode = mode;
          refreshNextIndexValue();
          saveState(false);
         }
        }
    }

    /**
     * A next index picked in advance (mPickedNextIndex) wins. Otherwise force is passed as
     * ignoreSingleMode, so a forced skip wraps past the end even with REPEAT_MODE_NONE. If there
     * is no next track, playback is marked stopped and PLAY_STATE_CHANGED is broadcast.
     */
    public void playNext(boolean force) {
        synchronized (this) {
            if (mQueue.size() <= 0) {
                return;
            }
            // A picked index of 2 is used as is; only when it is -1 is the repeat mode consulted.
            int next = mPickedNextIndex;
            if (next < 0) {
                next = getNextIndex(force);
            }
            if (next < 0) {
                setPlaying(false, true);
                return;
            }
            // The player is reset before the index moves, so no old track keeps playing while the
            // new one prepares.
            resetPlayer(false);
            setCurrentIndex(next);
            openTrack();
            resume();
            broadcast(ACTION_META_CHANGED);
            broadcast(ACTION_CHANGE_MUSIC);
        }
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    /**
     * Wraps the current MediaPlayer and an optional chained mNextPlayer. On completion the chain
     * swaps them and PlaybackHandler moves the index; without one, TRACK_ENDED lets the service
     * choose. Error, completion and buffering callbacks reach the service through mServiceRef and
     * mCallbackHandler.
     */
    private static final class PlayerWrapper implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

        private MediaPlayer mPlayer;
        private boolean mInitialized = false;
        private int mBufferPercent = 0;
        private Handler mRunHandler;
        private final WeakReference<MediaService> mServiceRef;
        private MediaPlayer mNextPlayer;
        private Handler mCallbackHandler;
        boolean mPrepared = false;
        boolean mInitInProgress = false;
        boolean mPreparedNext = false;
        boolean mNextPending = false;
        boolean mRetried = false;
        /**
         * The completion listener is attached only once preparation ends, and META_CHANGED tells
         * listeners duration and position can be read.
         */
        MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mPrepared = true;
                mServiceRef.get().broadcast(MediaService.ACTION_META_CHANGED);
                mediaPlayer.setOnCompletionListener(PlayerWrapper.this);
            }
        };

        MediaPlayer.OnPreparedListener mNextPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mPreparedNext = true;
            }
        };
        /**
         * Each update is broadcast until a value of 100 has been recorded; after that further
         * updates are dropped until startTrack resets the percent to 0.
         */
        MediaPlayer.OnBufferingUpdateListener mBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                if (mBufferPercent != 100) {
                    mServiceRef.get().broadcastBufferProgress(percent);
                }
                mBufferPercent = percent;
            }
        };

        /**
         * mRunHandler uses the looper of the thread that builds the wrapper, the one running
         * onCreate, so the start polling runs there.
         */
        public PlayerWrapper(MediaService service) {
            mRunHandler = new Handler();
            mPlayer = new MediaPlayer();
            mServiceRef = new WeakReference<>(service);
            mPlayer.setWakeMode(mServiceRef.get(), PowerManager.PARTIAL_WAKE_LOCK);
        }

        /**
         * Preparation is asynchronous: true means prepareAsync was accepted, and mPrepared becomes
         * true later in mOnPreparedListener. IOException and IllegalArgumentException give false,
         * so openSource leaves the player uninitialized.
         */
        private boolean prepareSource(MediaPlayer player, String path) {
            mInitInProgress = false;
            mPrepared = false;
            try {
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(path);
                player.prepareAsync();
                mInitInProgress = true;
                player.setOnPreparedListener(mOnPreparedListener);
                if (mRetried) {
                    mRetried = false;
                }
            } catch (IOException ignored) {
                return false;
            } catch (IllegalArgumentException ignored) {
                return false;
            } catch (IllegalStateException e) {
                // On IllegalStateException a new MediaPlayer with the same audio session id
                // replaces mPlayer, and preparation is tried on it.
                e.printStackTrace();
                if (mRetried) {
                    mRetried = false;
                    return false;
                }
                mPlayer = null;
                mPlayer = new MediaPlayer();
                mPlayer.setWakeMode(mServiceRef.get(), PowerManager.PARTIAL_WAKE_LOCK);
                mPlayer.setAudioSessionId(getAudioSessionId());
                prepareSource(mPlayer, path);
                mRetried = true;
            }
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(mBufferingListener);
            return true;
        }

        /**
         * Prepares synchronously with prepare(), so the calling thread waits for the next track to
         * load. Completion and error listeners go on the next player so a swap keeps working after
         * it becomes current.
         */
        private boolean prepareNextSource(MediaPlayer player, String path) {
            mPreparedNext = false;
            try {
                player.reset();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(path);
                player.setOnPreparedListener(mNextPreparedListener);
                player.prepare();
                mPreparedNext = false;
            } catch (IOException ignored) {
                return false;
            } catch (IllegalArgumentException ignored) {
                return false;
            }
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            return true;
        }

        public void release() {
            mPlayer.release();
        }

        public boolean isPrepared() {
            return mPrepared;
        }

        /**
         * Cancels a pending start poll first so the reset player is not started by
         * mProgressRunnable.
         */
        public void reset() {
            mRunHandler.removeCallbacks(mCheckRunnable);
            mRunHandler.removeCallbacks(mProgressRunnable);
            mPlayer.reset();
            mInitialized = false;
            mPrepared = false;
        }

        /**
         * Does not start playback itself: it reports loading and polls until the player is
         * prepared, at which point mProgressRunnable calls start.
         */
        public void startTrack() {
            mBufferPercent = 0;
            mServiceRef.get().broadcastLoading(true);
            mRunHandler.postDelayed(mProgressRunnable, 50);
            mServiceRef.get().broadcast(MediaService.ACTION_CHANGE_MUSIC);
        }

        public void setVolume(final float vol) {
            try {
                mPlayer.setVolume(vol, vol);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setCallbackHandler(final Handler handler) {
            mCallbackHandler = handler;
        }

        /**
         * Unchains and releases any next player; a null path stops there. Otherwise a new player
         * on the same audio session is prepared and chained; on failure it is released.
         * IllegalStateException from unchaining returns early and keeps the old next player.
         */
        public void setNextSource(final String path) {
            mNextPending = false;
            try {
                mPlayer.setNextMediaPlayer(null);
            } catch (IllegalArgumentException i) {
            } catch (IllegalStateException e) {
                return;
            }
            if (mNextPlayer != null) {
                mNextPlayer.release();
                mNextPlayer = null;
            }
            if (path == null) {
                return;
            }
            mNextPlayer = new MediaPlayer();
            mNextPlayer.setWakeMode(mServiceRef.get(), PowerManager.PARTIAL_WAKE_LOCK);
            mNextPlayer.setAudioSessionId(getAudioSessionId());
            if (prepareNextSource(mNextPlayer, path)) {
                mPlayer.setNextMediaPlayer(mNextPlayer);
            } else {
                if (mNextPlayer != null) {
                    mNextPlayer.release();
                    mNextPlayer = null;
                }
            }
        }

        /**
         * Duration, position and buffer percent all return -1 until mOnPreparedListener has set
         * mPrepared.
         */
        public long getDuration() {
            if (mPrepared) {
                return mPlayer.getDuration();
            }
            return -1;
        }

        public void setAudioSessionId(int sessionId) {
            mPlayer.setAudioSessionId(sessionId);
        }

        public long getCurrentPosition() {
            if (mPrepared) {
                int position = 0;
                try {
                    position = mPlayer.getCurrentPosition();
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
                return position;
            }
            return -1;
        }

        public long getBufferPercent() {
            if (mPrepared) {
                return mBufferPercent;
            }
            return -1;
        }

        public boolean isInitialized() {
            return mInitialized;
        }

        /**
         * A successful open also clears any chained next player, since it was chained to the
         * previous source.
         */
        public void openSource(String path) {
            mInitialized = prepareSource(mPlayer, path);
            if (mInitialized) {
                setNextSource(null);
            }
        }

        /**
         * Only a completion of the current player with a chained next player is treated as a swap;
         * anything else ends the track. The released player is replaced by the chained one that is
         * already playing.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (mediaPlayer == mPlayer && mNextPlayer != null) {
                mPlayer.release();
                mPlayer = mNextPlayer;
                mNextPlayer = null;
                mCallbackHandler.sendEmptyMessage(MediaService.PlaybackHandler.TRACK_WENT_TO_NEXT);
            } else {
                // A 30-second wake lock keeps the CPU up while PlaybackHandler picks the next
                // track; RELEASE_WAKELOCK is queued after TRACK_ENDED, so the lock drops once that
                // message is handled.
                mServiceRef.get().mWakeLock.acquire(30000);
                mCallbackHandler.sendEmptyMessage(MediaService.PlaybackHandler.TRACK_ENDED);
                mCallbackHandler.sendEmptyMessage(MediaService.PlaybackHandler.RELEASE_WAKELOCK);
            }
        }

        /**
         * Retries every 700 ms until prepared, then starts the player. If the position is already
         * at or past a positive duration and the mode is not REPEAT_MODE_CURRENT, it skips ahead;
         * otherwise it ends the loading state.
         */
        Runnable mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPrepared) {
                    mPlayer.start();
                    long duration = getDuration();
                    if (mServiceRef.get().mRepeatMode != REPEAT_MODE_CURRENT && duration > 0 && getCurrentPosition() >= duration) {
                        mServiceRef.get().playNext(true);
                    } else {
                        mServiceRef.get().broadcastLoading(false);
                    }
                } else {
                    mRunHandler.postDelayed(mProgressRunnable, 700);
                }
            }
        };

        Runnable mCheckRunnable = new Runnable() {

            int checkCount = 0;

            @Override
            public void run() {
                if ((!mPreparedNext || !mInitialized) && checkCount < 60) {
                    mRunHandler.postDelayed(mCheckRunnable, 100);
                }
                checkCount++;
            }
        };

        /**
         * The failing track's id and title are captured now, so a message handled 500 ms later
         * still names it. Returning true stops MediaPlayer from also calling onCompletion for the
         * error.
         */
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            MediaService service = mServiceRef.get();
            final ErrorInfo errorInfo = new ErrorInfo(service.getCurrentTrackId(), service.getTitle());
            switch (what) {
                // The dead player is released and replaced at once, and both flags are cleared so
                // getters return -1 until a new source is opened.
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    mInitialized = false;
                    mPrepared = false;
                    mPlayer.release();
                    mPlayer = new MediaPlayer();
                    mPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
                    final Message message = mCallbackHandler.obtainMessage(PlaybackHandler.SERVER_DIED, errorInfo);
                    mCallbackHandler.sendMessageDelayed(message, 500);
                    return true;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    final Message msg = mCallbackHandler.obtainMessage(PlaybackHandler.TRACK_ERROR, errorInfo);
                    mCallbackHandler.sendMessageDelayed(msg, 500);
                    return true;
                default:
                    break;
            }
            return true;
        }

        /**
         * Removing the start poll keeps a pending prepare from restarting a paused track.
         */
        public void pause() {
            mRunHandler.removeCallbacks(mProgressRunnable);
            mPlayer.pause();
        }

        public long seekTo(long position) {
            mPlayer.seekTo((int) position);
            return position;
        }

        public int getAudioSessionId() {
            return mPlayer.getAudioSessionId();
        }
    }

    /**
     * Carries the failing track's id and title from onError to PlaybackHandler's SERVER_DIED and
     * TRACK_ERROR cases.
     */
    private static final class ErrorInfo {
        public long trackId;
        public String trackName;

        public ErrorInfo(long trackId, String trackName) {
            this.trackId = trackId;
            this.trackName = trackName;
        }
    }

    public String getFilePath() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("_data"));
        }
    }

    /**
     * Returns -1 for any position outside 0..size-1 rather than throwing.
     */
    public long getTrackIdAt(int position) {
        synchronized (this) {
            if (position >= 0 && position < mQueue.size()) {
                return mQueue.get(position).id;
            } else {
                return -1;
            }
        }
    }

    public boolean isLocal() {
        return false;
    }

    /**
     * Delegates to the current MediaPlayer; after onDestroy has set mPlayer to null this call
     * would throw.
     */
    public int getAudioSessionId() {
        synchronized (MediaService.this) {
            return mPlayer.getAudioSessionId();
        }
    }

    public HashMap<Long, AudioBean> getAudioBeans() {
        synchronized (MediaService.this) {
            return mAudioBeans;
        }
    }

    public String getTitle() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
        }
    }

    /**
     * triggerAtMs is an RTC_WAKEUP trigger time, so it is an absolute wall-clock time in ms,
     * not a delay. To pause in 30 minutes, pass System.currentTimeMillis() + 1800000.
     */
    public void scheduleStop(long triggerAtMs) {
        Intent pauseIntent = new Intent(ACTION_PAUSE);
        // Same action and request code 0 as in cancelStopAlarm, so both address the same
        // PendingIntent and a new schedule replaces the previous one.
        PendingIntent pauseIntentPending = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pauseIntentPending);
        // On API 23 and higher setAndAllowWhileIdle lets the pause fire in Doze; older levels use
        // an exact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pauseIntentPending);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMs, pauseIntentPending);
        }
    }

    public int getQueueSize() {
        synchronized (this) {
            return mQueue.size();
        }
    }

    public String getArtist() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("artist"));
        }
    }

    /**
     * Written with commit, which blocks until the write is done, while setStopPlayMins uses apply;
     * both are cleared to 0 in onCreate and on ACTION_PAUSE.
     */
    public void setStopPlayDate(final long time) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong("stopPlayDate", time);
        editor.commit();
    }

    public synchronized MusicTrack getTrack(int index) {
        if (index >= 0 && index < mQueue.size()) {
            return mQueue.get(index);
        }
        return null;
    }

    public long getStopPlayDate() {
        return mPrefs.getLong("stopPlayDate", 0);
    }

    public long getCurrentTrackId() {
        final MusicTrack track = getCurrentTrack();
        if (track != null) {
            return track.id;
        }
        return -1;
    }

    /**
     * Queues the given tracks and plays the first of them. Queue [1,2,3] with tracks [2,5]: 2 is
     * removed, giving [1,3]; 2 is then not queued, so [2,5] is appended to give [1,3,2,5] and the
     * current index becomes 2, the position of track 2.
     */
    public void setQueueAndPlay(final HashMap<Long, AudioBean> beans, final long[] tracks) {
        synchronized (this) {
         final long oldId = getCurrentTrackId();
         // A queue that has reached 100 tracks is emptied, together with its beans and database
         // rows, before anything is added.
         if (mQueue.size() >= 100) {
          mQueue.clear();
          mAudioBeans.clear();
          mDatabase.clearTracks();
          mCurrentIndex = 0;
         }
         int queueLength = mQueue.size();
         int currentIndex = mCurrentIndex;
         // For an empty queue currentIndex is used as an index into tracks; -1 or a value past the
         // end falls back to tracks[0], which is then at queue position 0.
         if (queueLength < 1) {
          mAudioBeans.putAll(beans);
          addTracks(tracks, mQueue.size());
          if (findTrackIndex(tracks, currentIndex) >= 0) {
           mCurrentIndex = findTrackIndex(tracks, currentIndex);
          } else {
           mCurrentIndex = 0;
          }
          broadcast(ACTION_QUEUE_CHANGED);
         } else {
          // Collects each queued id that also appears in tracks, once per match, so the removals
          // below leave none of the new ids queued.
          List<Long> repeatedIds = new ArrayList<>();
          for (int i = 0; i < mQueue.size(); i++) {
           for (int m = 0; m < tracks.length; m++) {
            if (tracks[m] == mQueue.get(i).id) {
             long trackId = mQueue.get(i).id;
             repeatedIds.add(trackId);
            }
           }
          }
          for (long trackId : repeatedIds) {
           removeTrack(trackId);
           mDatabase.removeTrack(trackId);
          }
          queueLength = mQueue.size();
          // After those removals none of the ids in tracks are left in the queue, so this normally
          // takes the else branch and appends.
          if (findTrackIndex(tracks, currentIndex) >= 0) {
           mCurrentIndex = findTrackIndex(tracks, currentIndex);
          } else {
           mAudioBeans.putAll(beans);
           addTracks(tracks, mQueue.size());
           broadcast(ACTION_QUEUE_CHANGED);
           mCurrentIndex = queueLength;
          }
         }
         // Opens the chosen track with auto-start; META_CHANGED is sent again only if the current
         // track id differs from the one before the call.
         openTrackNotify(true);
         if (oldId != getCurrentTrackId()) {
          broadcast(ACTION_META_CHANGED);
         }
        }
    }

    public void setShowAlbumArt(boolean show) {
        this.showAlbumArt = show;
        broadcast(ACTION_META_CHANGED);
    }

    /**
     * Returns 0 instead of the wrapper's -1 when nothing is prepared, so progress bars see an
     * empty track.
     */
    public long getDuration() {
        if (mPlayer != null && mPlayer.isInitialized() && mPlayer.isPrepared()) {
            return mPlayer.getDuration();
        }
        return 0;
    }

    public int getBufferPercent() {
        if (mPlayer != null && mPlayer.isInitialized()) {
            return mPlayer.mBufferPercent;
        }
        return 0;
    }

    /**
     * Acts only when playing: it closes the audio-effect session, pauses, broadcasts the new play
     * state and metadata. Audio focus is kept, so a later gain can still trigger resume logic.
     */
    public void stopPlayback() {
        synchronized (this) {
         // A running fade-up is cancelled so it does not keep raising the volume after the pause.
         mHandler.removeMessages(PlaybackHandler.FADE_UP);
         if (mIsPlaying) {
          final Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
          intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
          intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
          intent.setPackage(getPackageName());
          sendBroadcast(intent);
          mPlayer.pause();
          setPlaying(false, true);
          broadcast(ACTION_META_CHANGED);
         }
        }
    }

    /**
     * Any int is stored as is; refreshNextIndexValue then picks the next index under the new mode.
     */
    public void setRepeatMode(int mode) {
        synchronized (this) {
         mRepeatMode = mode;
         refreshNextIndexValue();
         saveState(false);
        }
    }

    public void resume() {
        play(true);
    }

    public String getAlbum() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("album"));
        }
    }

    /**
     * Returns 0, not -1, when there is no initialized player or no next track.
     */
    public long getNextTrackId() {
        synchronized (this) {
         if (mPlayer != null && mPlayer.isInitialized()) {
          int next = getNextIndex(false);
          if (next < 0 || next >= mQueue.size()) {
           return 0;
          }
          return mQueue.get(next).id;
         }
        }
        return 0;
    }

    public void resetAndStop() {
        resetPlayer(true);
    }

    public int getStopPlayMins() {
        return mPrefs.getInt("stopPlayMins", 0);
    }

    /**
     * Builds the same PendingIntent as scheduleStop, so this cancels that alarm.
     */
    public void cancelStopAlarm() {
        Intent pauseIntent = new Intent(ACTION_PAUSE);
        PendingIntent pauseIntentPending = PendingIntent.getBroadcast(this, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pauseIntentPending);
    }

    public String getAlbumArtUrl() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("pic"));
        }
    }

    public String getCategory() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("catename"));
        }
    }

    public void setStopPlayMins(final int mins) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("stopPlayMins", mins);
        editor.apply();
    }

    public long getArtistId() {
        synchronized (this) {
            if (mCursor == null) {
                return -1;
            }
            return mCursor.getLong(mCursor.getColumnIndexOrThrow("artist_id"));
        }
    }

    public String getSecondaryArtist() {
        synchronized (this) {
            if (mSecondaryCursor == null) {
                return null;
            }
            return mSecondaryCursor.getString(mSecondaryCursor.getColumnIndexOrThrow("artist"));
        }
    }

    /**
     * Removes every queue entry with this id; i-- re-checks the slot the next element moved into,
     * so adjacent duplicates are all removed. QUEUE_CHANGED is sent only if something was removed.
     */
    public int removeTrack(long id) {
        int numremoved = 0;
        synchronized (this) {
         for (int i = 0; i < mQueue.size(); i++) {
          if (mQueue.get(i).id == id) {
           numremoved += removeRange(i, i);
           i--;
          }
         }
         mAudioBeans.remove(id);
        }
        if (numremoved > 0) {
         broadcast(ACTION_QUEUE_CHANGED);
        }
        return numremoved;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        mServiceBound = true;
        return mBinder;
    }

    /**
     * Order matters: loader and audio threads start before any task is posted, prefs exist before
     * the sleep-timer reset, and the handler, player and media session exist before the closing
     * broadcasts, which use all three.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // MediaBinder gets a reference to this service; onBind returns the same binder each time.
        mBinder = new MediaBinder(MediaService.this);
        mLoaderThread.start();
        mAudioThread.start();

        mProxyServer = new ProxyServer(this);
        mProxyServer.start();
        mProxyServer.init();
        mNotificationManager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelName = "戏曲在线";
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        mDatabase = PlaybackListDao.getInstance(this);
        mPrefs = getApplicationContext().getSharedPreferences("Service", Context.MODE_PRIVATE);
        setStopPlayMins(0);
        setStopPlayDate(0);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MUSIC_SERVICE_COMMAND);
        filter.addAction(ACTION_TOGGLE_PAUSE);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_STOP);
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PREVIOUS);
        filter.addAction(ACTION_PREVIOUS_FORCE);
        filter.addAction(ACTION_REPEAT);
        filter.addAction(ACTION_SHUFFLE);
        filter.addAction(ACTION_GET_TRACK_INFO);
        filter.addAction(ACTION_PROGRESS);
        filter.addAction(ACTION_SET_QUEUE);
        // From API 33 registerReceiver requires an exported flag; RECEIVER_NOT_EXPORTED keeps
        // other apps from sending these commands.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mCommandReceiver, filter);
        }
        // PlaybackHandler messages run on this background-priority thread, not on the main thread.
        mPlaybackThread = new HandlerThread("MusicPlayerHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mPlaybackThread.start();
        mHandler = new PlaybackHandler(this, mPlaybackThread.getLooper());
        // The wrapper sends its completion and error messages to mHandler, so mHandler must exist
        // first.
        mPlayer = new PlayerWrapper(this);
        mPlayer.setCallbackHandler(mHandler);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        setupMediaSession();
        final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Not reference counted, so the single release in RELEASE_WAKELOCK clears any number of
        // 30-second acquires.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        mWakeLock.setReferenceCounted(false);
        // Repeat mode and index are restored before the broadcasts so the first state sent
        // reflects them.
        restoreState();
        // PLAY_STATE_CHANGED reaches updateNotificationStateNow while not playing and with
        // mLastPauseTime still 0, so the notification state stays NONE.
        broadcast(ACTION_QUEUE_CHANGED);
        broadcast(ACTION_META_CHANGED);
        broadcast(ACTION_PLAY_STATE_CHANGED);
    }

    @Override
    public void onDestroy() {
        // Restarts the service right away and asks clients to bind again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         startForegroundService(new Intent(CoreApplication.appContext, MediaService.class));
        } else {
         startService(new Intent(CoreApplication.appContext, MediaService.class));
        }
        // Bound clients get ACTION_REBIND_SERVICE so they can bind to the restarted instance.
        final Intent intent = new Intent(ACTION_REBIND_SERVICE);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // Closes the audio-effect session for the player's session id before the player is
        // released below.
        final Intent audioEffectsIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        audioEffectsIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
        audioEffectsIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        audioEffectsIntent.setPackage(getPackageName());
        sendBroadcast(audioEffectsIntent);
        stopForegroundAndCancel();
        // Pending handler messages are dropped and the playback thread is stopped before mPlayer
        // is released and set to null, so no queued message uses the released player.
        mHandler.removeCallbacksAndMessages(null);
        mPlaybackThread.quitSafely();
        mPlayer.release();
        mPlayer = null;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        if (mMediaSession != null) {
            mMediaSession.release();
        }
        closeCursors();

        unregisterReceiver(mCommandReceiver);
        mWakeLock.release();
        super.onDestroy();
    }

    @Override
    public void onRebind(final Intent intent) {
        mServiceBound = true;
    }

    /**
     * Synchronized so cursor closing does not overlap a getter reading mCursor under the same
     * lock.
     */
    private synchronized void closeCursors() {
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        if (mSecondaryCursor != null) {
            mSecondaryCursor.close();
            mSecondaryCursor = null;
        }
    }

    /**
     * A sticky restart delivers a null intent, which neither enters foreground nor runs a command;
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
         startForegroundSafely();
         handleCommand(intent);
        }
        return START_STICKY;
    }

    /**
     * Saves queue and state to the database whenever the last client unbinds; returning true makes
     * later binds go through onRebind.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        mServiceBound = false;
        saveState(true);
        if (!mIsPlaying && !mPendingResume && mQueue.size() <= 0) {
         mHandler.hasMessages(PlaybackHandler.TRACK_ENDED);
        }
        return true;
    }

    /**
     * Removes the entry only if the id really sits at that position, so a stale position from the
     * UI does nothing. removeRangeAndNotify then resets the current index to -1.
     */
    public boolean removeTrackAt(long id, int position) {
        synchronized (this) {
         if (position >= 0 && position < mQueue.size() && mQueue.get(position).id == id) {
          mAudioBeans.remove(id);
          return removeRangeAndNotify(position, position) > 0;
         }
         return false;
        }
    }

    public void setCurrentIndex(final int position) {
        synchronized (this) {
         mCurrentIndex = position;
        }
    }

    /**
     * Seeks relative to the current position and may cross a track boundary. At 198000 of 200000
     * ms, +5000 gives 203000, so the next track plays from 3000; a negative result goes to the
     * previous track, offset back from its end.
     */
    public void seekBy(long amount) {
        synchronized (this) {
         if (!mPlayer.isInitialized()) {
          return;
         }
         final long desiredPosition = getPosition() + amount;
         final long duration = getDuration();
         if (desiredPosition < 0) {
          playPrevious(true);
          seekTo(getDuration() + desiredPosition);
         } else if (desiredPosition >= duration) {
          playNext(true);
          seekTo(desiredPosition - duration);
         } else {
          seekTo(desiredPosition);
         }
        }
    }

    public void broadcastLoading(boolean loading) {
        Intent intent = new Intent(ACTION_LOADING);
        intent.putExtra("isloading", loading);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Reads mCurrentIndex without the lock, then getTrack checks the range under it and returns
     * null for -1.
     */
    public MusicTrack getCurrentTrack() {
        return getTrack(mCurrentIndex);
    }

    /**
     * Returns 0 whenever the player is missing, not yet initialized or not prepared, and on any
     * exception from the player.
     */
    public long getPosition() {
        if (mPlayer != null && mPlayer.isInitialized() && mPlayer.isPrepared()) {
         try {
          return mPlayer.getCurrentPosition();
         } catch (Exception e) {
          e.printStackTrace();
          return 0;
         }
        }
        return 0;
    }

    public String getPlayCount() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("playcount"));
        }
    }

    public void broadcastPlaylistChanged() {
        broadcast(ACTION_PLAYLIST_CHANGED);
    }

    /**
     * After any removal the current index becomes -1, even when the current track was not in the
     * range, so the next openTrackInternal starts at index 0.
     */
    public int removeRangeAndNotify(int start, int end) {
        final int numremoved = removeRange(start, end);
        if (numremoved > 0) {
            mCurrentIndex = -1;
            broadcast(ACTION_QUEUE_CHANGED);
        }
        return numremoved;
    }

    /**
     * Returns a new array, so callers cannot change the queue through it.
     */
    public long[] getQueue() {
        synchronized (this) {
            final int len = mQueue.size();
            final long[] list = new long[len];
            for (int i = 0; i < len; i++) {
                list[i] = mQueue.get(i).id;
            }
            return list;
        }
    }

    /**
     * Indices at or past the size are clamped to the last index. The current index moves with the
     * track: queue of 5, current 2, moving 0 to 3 gives current 1; moving 4 to 1 gives current 3.
     */
    public void moveTrack(int from, int to) {
        synchronized (this) {
         if (from >= mQueue.size()) {
          from = mQueue.size() - 1;
         }
         if (to >= mQueue.size()) {
          to = mQueue.size() - 1;
         }
         if (from == to) {
          return;
         }
         final MusicTrack track = mQueue.remove(from);
         if (from < to) {
          mQueue.add(to, track);
          if (mCurrentIndex == from) {
           mCurrentIndex = to;
          } else if (mCurrentIndex >= from && mCurrentIndex <= to) {
           mCurrentIndex--;
          }
         } else if (to < from) {
          mQueue.add(to, track);
          if (mCurrentIndex == from) {
           mCurrentIndex = to;
          } else if (mCurrentIndex >= to && mCurrentIndex <= from) {
           mCurrentIndex++;
          }
         }
         broadcast(ACTION_QUEUE_CHANGED);
        }
    }

    /**
     * Returns -1 when no next track is picked or the player is not initialized.
     */
    public long getPickedNextTrackId() {
        synchronized (this) {
         if (mPickedNextIndex >= 0 && mPickedNextIndex < mQueue.size() && mPlayer.isInitialized()) {
          return mQueue.get(mPickedNextIndex).id;
         } else {
          return -1;
         }
        }
    }

    public String getTrackDuration() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("duration"));
        }
    }

    /**
     * Does nothing unless audio focus is granted. It opens an audio-effect session, activates the
     * media session, picks or re-applies the next index, and starts the wrapper's prepare poll;
     * the sound starts once preparation ends, with FADE_UP ramping the volume.
     */
    public void play(boolean pickNext) {
        if (mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
         return;
        }
        final Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getAudioSessionId());
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        mMediaSession.setActive(true);
        // pickNext true computes the next index from the repeat mode; false keeps the current
        // mPickedNextIndex, as playPrevious relies on.
        if (pickNext) {
         refreshNextIndexValue();
        } else {
         setPickedNextIndex(mPickedNextIndex);
        }
        mPlayer.startTrack();
        mHandler.removeMessages(PlaybackHandler.FADE_DOWN);
        mHandler.sendEmptyMessage(PlaybackHandler.FADE_UP);
        setPlaying(true, true);
        updateNotificationStateNow();
        broadcast(ACTION_META_CHANGED);
    }

    public int getPlayMode() {
        return mPlayMode;
    }

    /**
     * Append returns 1 when tracks were added and 2 when tracks[0] is already queued; reverse
     * returns 1; any other type returns 0 and changes nothing.
     */
    public int updateQueue(long[] tracks, HashMap<Long, AudioBean> audioBeans, int type) {
        synchronized (this) {
         int ret = 0;
         if (type == QUEUE_APPEND) {
          int oldIndex = mQueue.size();

          boolean isEmpty = true;
          if (tracks != null && tracks.length > 0) {
           // Only tracks[0] is checked against the queue; if it is absent, the whole batch is
           // appended, including ids that are already queued.
           for (int i = 0; i < mQueue.size(); i++) {
            if (tracks[0] == mQueue.get(i).id) {
             isEmpty = false;
             break;
            }
           }
          }
          if (isEmpty) {
           ret = 1;
           mAudioBeans.putAll(audioBeans);
           addTracks(tracks, Integer.MAX_VALUE);
           broadcast(ACTION_QUEUE_CHANGED);
          } else {
           ret = 2;
          }
          // Playback starts at index 0 when no track was current or the queue was empty before the
          // call, whether or not anything was appended.
          if (mCurrentIndex < 0 || oldIndex == 0) {
           playAt(0);
          }
         }
         // The current index is looked up in a reversed copy before the queue itself is reversed:
         // [a,b,c] with c at 2 becomes index 0; b at 1 stays at 1.
         if (type == QUEUE_REVERSE) {
          List<MusicTrack> reversed = new ArrayList<>();
          reversed.clear();
          reversed.addAll(mQueue);
          Collections.reverse(reversed);
          for (int i = 0; i < reversed.size(); i++) {
           if (getCurrentTrackId() == reversed.get(i).id) {
            mCurrentIndex = i;
            break;
           }
          }
          Collections.reverse(mQueue);
          ret = 1;
          broadcast(ACTION_QUEUE_CHANGED);
         }
         return ret;
        }
    }

    /**
     * The position is not range-checked here; openTrackInternal maps an out-of-range one to 0, so
     * playAt(9) on a queue of 4 plays index 0.
     */
    public void playAt(int position) {
        synchronized (this) {
         resetPlayer(false);
         mCurrentIndex = position;
         openTrack();
         resume();
         broadcast(ACTION_META_CHANGED);
        }
    }

    /**
     * Returns the cost as a string from the cursor's coin column; resumeWithCoinCheck converts it
     * with StringUtils.toInt.
     */
    public String getCoin() {
        synchronized (this) {
            if (mCursor == null) {
                return null;
            }
            return mCursor.getString(mCursor.getColumnIndexOrThrow("coin"));
        }
    }

    public int getRetryCount() {
        return mRetryCount;
    }

}
