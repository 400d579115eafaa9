/*
 * Keeps the current Activity in an eagerly created singleton through a weak reference, so the
 * holder does not keep it alive. getActivity returns null before any set or after the Activity is
 * collected.
 */
package com.selnotec.xiquku.tool;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class CurrentActivityHolder {

    private WeakReference<Activity> activityRef;

    private static CurrentActivityHolder instance = new CurrentActivityHolder();

    private CurrentActivityHolder() {
    }

    public static CurrentActivityHolder getInstance(){
        return instance;
    }

    public void setActivity(Activity activity){
        activityRef = new WeakReference<>(activity);
    }

    public Activity getActivity(){
        if (activityRef!= null && activityRef.get() != null){
            return activityRef.get();
        }
        return null;
    }
}
