package com.selnotec.xiquku;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnotec.xiquku.ui.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

/**
 * Runs the app under Robolectric against the content server stand-in (the README's start command):
 * starts FirstActivity as the launcher does, then follows every activity the app starts, printing
 * each screen (activity class, visible texts, open dialogs). At the privacy dialog it taps 同意, as
 * a first-time user must. Not a test: surefire runs it only when named with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // The server is started before the first screen is built, so loads begun during setup find
        // it answering.
        ContentServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
        // At most 8 screens, so screens that keep starting each other still end the run. A null
        // intent means the last screen started nothing.
        for (int screens = 0; intent != null && screens < 8; screens++) {
            ComponentName target = intent.getComponent();
            // Only explicit intents for this app's own activities can be built here. Anything else
            // ends the walk.
            if (target == null || !target.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                System.out.println("== leaves the app: " + intent);
                break;
            }
            Activity activity = Robolectric.buildActivity(
                    Class.forName(target.getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = settle();
            print(activity);
            // This only fires when FirstActivity started nothing and its latest dialog carries
            // btn_agree. The tap is made once per screen.
            if (intent == null && activity instanceof FirstActivity && ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree) != null) {
                System.out.println("-- taps 同意");
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_agree).performClick();
                // The tap may start the next screen, which the loop then follows.
                intent = settle();
                print(activity);
            }
        }
    }

    /** Runs the main looper (background loads post back to it) until an activity is started or ~10 s pass. */
    private static Intent settle() throws InterruptedException {
        // 200 rounds of 50 ms sleep give about 10 s, plus whatever time idling itself takes.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each started intent is taken off Robolectric's queue here, so each start is seen
            // only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("   " + texts(activity.getWindow().getDecorView()));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("   dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view adds nothing, and neither does any of its children.
        if (!view.isShown()) {
            return out;
        }
        // Empty texts are skipped, and line breaks become spaces so each view stays on one printed
        // line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
