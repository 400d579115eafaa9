package com.selnotec.xiquku.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.tool.AppPreferences2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class ScratchStartDebug {
    @Test
    public void a_first() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
        FirstActivity a = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_notagree).performClick();
    }

    @Test
    public void debug() throws Exception {
        ContentServer.start();
        AppPreferences2.getInstance(RuntimeEnvironment.getApplication());
        AppPreferences2.setPrivacyAccepted(true);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), FirstActivity.class);
        FirstActivity a = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DBG dialog " + d + " showing " + (d == null ? null : d.isShowing()));
        d.findViewById(R.id.btn_agree).performClick();
        System.out.println("DBG after click showing=" + d.isShowing() + " pending=" + AppPreferences2.isPrivacyAccepted());
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (n != null) { System.out.println("DBG started " + n); return; }
            Thread.sleep(100);
        }
        System.out.println("DBG finishing=" + a.isFinishing() + " showAd=" + AppPreferences2.getInstance(a).isShowAd() + " cfg=" + AppPreferences2.getInstance(a).getAdOpenConfig());
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getName().contains("ThreadTask") || e.getKey().getName().contains("Main") || e.getKey().getName().contains("main") || e.getKey().getName().contains("Thread")) {
                System.out.println("DBG thread " + e.getKey().getName());
                for (StackTraceElement s : e.getValue()) System.out.println("DBG    " + s);
            }
        }
    }
}
