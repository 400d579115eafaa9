/*
 * Base dialog fragment that keeps the host activity in a field for subclasses and makes show and
 * dismiss drop any exception they throw.
 */
package com.selnotec.xiquku.fraga;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Set by both onAttach overloads; subclasses use it as their Context.
     */
    public Activity activity;

    @Override
    public void dismiss() {
        try{
            // Uses the state-loss variant, so dismissing after the host has saved its state does
            // not throw.
            super.dismissAllowingStateLoss();
        }catch (Exception ex){

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try{
            // If showing throws, nothing is shown and no error reaches the caller.
            super.show(manager, tag);
        }catch (Exception ex){

        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is stored; any other context leaves the field unchanged.
        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }
}
