/*
 * Stand-in for chuangyuan.ycj.videolibrary.video.ExoUserPlayer (the video player library, not
 * served). Plays one URI with the platform MediaPlayer on the VideoPlayerView and reports
 * VideoInfoListener's callbacks; only the members KanActivity calls.
 */
package chuangyuan.ycj.videolibrary.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import androidx.media3.common.PlaybackException;
import androidx.media3.exoplayer.ExoPlaybackException;

import java.io.IOException;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;

public class ExoUserPlayer {
    private final Activity activity;
    private final VideoPlayerView playerView;
    private final String uri;
    private final VideoInfoListener listener;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    /** Whether playback should run once prepared (false while paused). */
    private boolean playWhenReady;
    /** Whether playback was running when onPause stopped it. */
    private boolean resumeOnResume;
    private int portraitHeight = -1;

    ExoUserPlayer(Activity activity, VideoPlayerView playerView, String uri, VideoInfoListener listener) {
        this.activity = activity;
        this.playerView = playerView;
        this.uri = uri;
        this.listener = listener;
    }

    /** Opens the URI and starts playing as soon as it is prepared. */
    public void startPlayer() {
        releasePlayers();
        playWhenReady = true;
        prepared = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (listener != null) listener.onLoadingChanged();
                if (playWhenReady) {
                    mp.start();
                    if (listener != null) {
                        listener.isPlaying(true);
                        listener.onPlayStart(mp.getDuration());
                    }
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    listener.isPlaying(false);
                    listener.onPlayEnd();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new IOException("MediaPlayer error " + what + "/" + extra));
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(uri);
            if (playerView != null) playerView.setMediaPlayer(mediaPlayer);
            mediaPlayer.prepareAsync();
            if (listener != null) listener.onLoadingChanged();
        } catch (IOException | RuntimeException e) {
            reportError(e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    private void reportError(IOException cause) {
        if (listener != null) {
            // In this stub every failure is reported as a source error with the unspecified IO
            // code, whether it is a MediaPlayer what/extra pair or an exception thrown while
            // opening the URI, so the listener cannot tell the kinds apart. The library's
            // ExoPlayer-based player passes on ExoPlayer's own typed errors instead.
            listener.onPlayerError(ExoPlaybackException.createForSource(cause, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        }
    }

    /** Starts or continues local playback (e.g. after a cast ends). */
    public void startVideo() {
        playWhenReady = true;
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (listener != null) listener.isPlaying(true);
        }
    }

    public void onPause() {
        resumeOnResume = mediaPlayer != null && (prepared ? mediaPlayer.isPlaying() : playWhenReady);
        playWhenReady = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) listener.isPlaying(false);
        }
    }

    public void onResume() {
        if (resumeOnResume) {
            resumeOnResume = false;
            startVideo();
        }
    }

    public void onDestroy() {
        releasePlayers();
    }

    /** Stops and frees the platform player. */
    public void releasePlayers() {
        if (mediaPlayer != null) {
            if (playerView != null) playerView.setMediaPlayer(null);
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
    }

    /** In landscape the player view fills the screen; in portrait it gets its own height back. */
    public void onConfigurationChanged(Configuration newConfig) {
        if (playerView == null) return;
        ViewGroup.LayoutParams params = playerView.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (portraitHeight == -1) portraitHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (portraitHeight != -1) {
            params.height = portraitHeight;
            portraitHeight = -1;
        }
        playerView.setLayoutParams(params);
    }

    /**
     * Back in landscape turns the page back to portrait and returns false; otherwise returns true,
     * meaning the page may close.
     */
    public boolean onBackPressed() {
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return false;
        }
        return true;
    }

    public VideoPlayerView getVideoPlayerView() {
        return playerView;
    }
}
