/*
 * Stand-in for chuangyuan.ycj.videolibrary.video.VideoPlayerManager (the video player library, not
 * served). Its Builder finds the VideoPlayerView by id in the activity and creates an ExoUserPlayer
 * that plays the given URI there with the platform MediaPlayer.
 */
package chuangyuan.ycj.videolibrary.video;

import android.app.Activity;

import chuangyuan.ycj.videolibrary.listener.VideoInfoListener;
import chuangyuan.ycj.videolibrary.widget.VideoPlayerView;

public class VideoPlayerManager {

    public static class Builder {
        private final Activity activity;
        private final VideoPlayerView playerView;
        private String uri;
        private VideoInfoListener listener;

        /**
         * @param type   the library's player type (1 = with touch gestures); the stand-in has no
         *               controller bar, so gestures, title and the video switch are not shown
         * @param viewId id of the VideoPlayerView in the activity's layout
         */
        public Builder(Activity activity, int type, int viewId) {
            this.activity = activity;
            this.playerView = activity.findViewById(viewId);
        }

        public Builder setTitle(String title) {
            return this;
        }

        public Builder setPlayerGestureOnTouch(boolean enabled) {
            return this;
        }

        public Builder setShowVideoSwitch(boolean show) {
            return this;
        }

        public Builder setPlayUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder addVideoInfoListener(VideoInfoListener listener) {
            this.listener = listener;
            return this;
        }

        public ExoUserPlayer create() {
            return new ExoUserPlayer(activity, playerView, uri, listener);
        }
    }
}
