/*
 * Stand-in for chuangyuan.ycj.videolibrary (the VideoPlayerManager video player library), which no
 * repository serves. Only what the app's KanActivity calls: the callbacks ExoUserPlayer reports.
 */
package chuangyuan.ycj.videolibrary.listener;

import androidx.media3.exoplayer.ExoPlaybackException;

public interface VideoInfoListener {

    /** Playback started (true) or stopped/paused (false). */
    void isPlaying(boolean playWhenReady);

    /** The player began or finished loading the media. */
    void onLoadingChanged();

    /** The media could not be opened or played. */
    void onPlayerError(ExoPlaybackException e);

    /** The media played to its end. */
    void onPlayEnd();

    /** The media is ready and playing; duration in milliseconds. */
    void onPlayStart(long duration);
}
