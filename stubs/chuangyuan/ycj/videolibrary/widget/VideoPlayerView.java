/*
 * Stand-in for chuangyuan.ycj.videolibrary.widget.VideoPlayerView (the video player library, not
 * served). A FrameLayout that shows the video on a SurfaceView placed behind its other children.
 * The cast ("LeLink") overlay is the child view tagged "lelink"; setLeLinkState shows or hides it.
 */
package chuangyuan.ycj.videolibrary.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoPlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private int leLinkState = View.GONE;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
    }

    /** Used by ExoUserPlayer: the player whose picture this view shows (null to detach). */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
        if (player != null && surfaceView.getHolder().getSurface() != null
                && surfaceView.getHolder().getSurface().isValid()) {
            player.setDisplay(surfaceView.getHolder());
        }
    }

    /** Shows (View.VISIBLE) or hides (View.GONE) the cast overlay. */
    public void setLeLinkState(int visibility) {
        leLinkState = visibility;
        View overlay = findViewWithTag("lelink");
        if (overlay != null) {
            overlay.setVisibility(visibility);
        }
    }

    /** Whether the cast overlay is showing. */
    public boolean getLeLinkVisibilty() {
        return leLinkState == View.VISIBLE;
    }
}
