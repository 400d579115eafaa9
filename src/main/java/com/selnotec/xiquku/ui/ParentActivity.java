/*
 * Binds the media service for the activity's lifetime and passes app broadcasts on to subclass
 * hooks, registered ActivityListeners and one UpdateCallback. onCreate binds and registers the
 * receiver, and onDestroy undoes both. The connection publishes the binder through the static
 * PlayerService.binder, which every screen shares, and calls onPlayStateChanged once connected.
 * Player broadcasts reach listeners through onInit. Favourites broadcasts go to
 * onFavoriteListChanged and then to each listener's onRefresh. Sleep-timer broadcasts go only to
 * updateProgress.
 */
package com.selnotec.xiquku.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.serv.MediaBinder;
import com.selnotec.xiquku.serv.MediaService;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the app's screens: binds MediaService (setting PlayerService.binder while connected) and
 * passes the player, favourites and sleep-timer broadcasts on to its own hooks, its registered
 * listeners (fragments) and the action-bar player button.
 */
public class ParentActivity extends AppCompatActivity {

    /**
     * Kept in registration order; adding the same listener twice still gives one callback per
     * event.
     */
    private final Set<ActivityListener> listeners = new LinkedHashSet<>();
    private UpdateCallback mainListener;
    /**
     * Handed back to PlayerService.unbind in onDestroy, then cleared.
     */
    private PlayerService.ServiceToken token;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast needs the service's binder to be a MediaBinder, or it throws
            // ClassCastException; the static field holds whichever screen's connection arrived
            // last.
            PlayerService.binder = (MediaBinder) service;
            // Draws the markers and the player button as soon as the binder is in place, instead
            // of waiting for the next player broadcast.
            onPlayStateChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection to the service is lost, so code reading
            // PlayerService.binder sees null rather than the lost binder.
            PlayerService.binder = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is dropped; action.equals below would otherwise throw
            // NullPointerException.
            if (action == null) {
                return;
            }
            if (action.equals(MediaService.ACTION_META_CHANGED)
                    || action.equals(MediaService.ACTION_PLAY_STATE_CHANGED)
                    || action.equals(MediaService.ACTION_QUEUE_CHANGED)) {
                onPlayStateChanged();
            } else if (action.equals(AppConstants.FAVORITE_LIST_CHANGED)) {
                onFavoriteListChanged();
                // Iterates a copy, so a listener may add or remove listeners from onRefresh
                // without a ConcurrentModificationException.
                for (ActivityListener listener : new ArrayList<>(listeners)) {
                    listener.onRefresh();
                }
            } else if (action.equals(AppConstants.STOP_PLAY_TIME_CHANGED)
                    || action.equals(AppConstants.STOP_PLAY_TIME_CANCEL)) {
                // Set and cancel share one hook, so an override has to work out which case applies
                // on its own.
                updateProgress();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound here and unbound in onDestroy; the connection callback arrives later on the main
        // thread, after onCreate has returned.
        token = PlayerService.bind(this, connection);
        IntentFilter filter = new IntentFilter();
        filter.addAction(MediaService.ACTION_META_CHANGED);
        filter.addAction(MediaService.ACTION_PLAY_STATE_CHANGED);
        filter.addAction(MediaService.ACTION_QUEUE_CHANGED);
        filter.addAction(AppConstants.FAVORITE_LIST_CHANGED);
        filter.addAction(AppConstants.STOP_PLAY_TIME_CHANGED);
        filter.addAction(AppConstants.STOP_PLAY_TIME_CANCEL);
        // Context.RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps' broadcasts of
        // these actions out; this app's own senders still reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Makes the layout's toolbar the action bar, with this title and an up icon that goes back. */
    protected void initBackToolbar(String title) {
        // Needs a layout with R.id.toolbar, so call it after setContentView.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.actionbar_back_new);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The up icon behaves like the back key rather than opening a parent screen.
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate; the token is dropped once
        // released.
        unregisterReceiver(receiver);
        PlayerService.unbind(token);
        token = null;
        super.onDestroy();
    }

    public void addActivityListener(ActivityListener listener) {
        // A null listener is ignored, so the loops never meet null.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeActivityListener(ActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the action-bar player button; it shows the playing icon (onPlaying) or the idle one
     * (onIdle) as the play state changes.
     */
    public void setMainListener(UpdateCallback listener) {
        mainListener = listener;
    }

    /**
     * Track, play state or queue changed: redraw the listeners' "now playing" markers and the
     * player button.
     */
    public void onPlayStateChanged() {
        for (ActivityListener listener : new ArrayList<>(listeners)) {
            listener.onInit();
        }
        // Without a registered button only the listeners are told; isPlaying picks onPlaying or
        // onIdle.
        if (mainListener != null) {
            if (PlayerService.isPlaying()) {
                mainListener.onPlaying();
            } else {
                mainListener.onIdle();
            }
        }
    }

    /** The favourites list changed. */
    public void onFavoriteListChanged() {
    }

    /** The sleep timer was set or cancelled. */
    public void updateProgress() {
    }

    public void initData() {
    }

    public void refreshData() {
    }
}
