/*
 * Base fragment that keeps the host activity in a field and implements ActivityListener with empty
 * hooks. It registers itself with the host on each resume and removes itself on destroy. Both
 * steps cast the host to ParentActivity, so the fragment must live in one.
 */
package com.selnotec.xiquku.fraga;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import com.selnotec.xiquku.ui.ActivityListener;
import com.selnotec.xiquku.ui.ParentActivity;

public class BaseFragment extends Fragment implements ActivityListener {
    public Activity activity;

    /**
     * Empty by default, so subclasses override only the hooks they need.
     */
    @Override
    public void onInit() {
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onClear() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        ((ParentActivity) getActivity()).removeActivityListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ParentActivity) getActivity()).addActivityListener(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }
}
