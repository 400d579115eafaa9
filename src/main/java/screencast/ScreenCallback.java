package screencast;

import com.selnotec.xiquku.screen.entity.ScreenEntity;

/**
 * Result of a cast action (start or stop); may be called off the main thread.
 */
public interface ScreenCallback {
    /**
     * Post to the main thread before updating views.
     */
    void onSuccess(ScreenEntity screenEntity);

    void onFailure(ScreenEntity screenEntity);
}
