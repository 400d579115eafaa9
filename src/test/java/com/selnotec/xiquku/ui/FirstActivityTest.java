/*
 * Runs the launcher screen through its start flow against ContentServer: the privacy dialog, the
 * config fetch and the choice of the next screen. The next screen's intent is caught with
 * nextStarted and, in most tests, built to check its first state. setUp makes each run a first run
 * by marking the privacy prompt due and resetting the time code. tearDown restores the server's
 * config and delay. The tests cover agreeing with ads off and on, a review channel, leaving and
 * returning during a slow config load, declining, the agreement link and starting offline.
 */
package com.selnotec.xiquku.ui;

import static com.selnotec.xiquku.Screens.find;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fragb.MyFragment;
import com.selnotec.xiquku.fragb.TingFragment;
import com.selnotec.xiquku.tool.AppPreferences2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ContentServer;

/** The start: privacy dialog, config fetch, splash ads, and the home screen it leads to. */
@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private Application app;

    @Before
    public void setUp() {
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // AppPreferences2 keeps its preferences in a static across tests: start each as a first run.
        AppPreferences2.getInstance(app);
        AppPreferences2.setPrivacyPromptDue(true);
        AppPreferences2.setTimeCode(0);
    }

    @After
    public void tearDown() {
        ContentServer.resetConfig();
        ContentServer.setDelay(0);
    }

    private FirstActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, FirstActivity.class);
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps 同意 on the privacy dialog and waits for the screen the start flow opens. */
    private Intent agree() throws InterruptedException {
        // Only the latest dialog is checked, so the privacy dialog must be the last one shown.
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        privacy.findViewById(R.id.btn_agree).performClick();
        // The loop runs up to 300 rounds of 50 ms, about 15 seconds, because the config fetch
        // answers on another thread. Each round runs the main looper and checks for a started
        // screen.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent next = nextStarted();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        // fail throws, so the return after it only satisfies the method's return type.
        fail("the start flow opened no screen");
        return null;
    }

    private HomeActivity openHome(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // 100 ms of main-looper time lets the work the home screen posts at start run before its
        // tab and fragment are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((RadioButton) home.findViewById(R.id.main_bottom_rb_audio)).isChecked());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.main_fl_show) instanceof TingFragment);
        return home;
    }

    @Test
    public void agreeWithAdsOff_opensHomeAndItsTabsSwitch() throws InterruptedException {
        ContentServer.setConfig("online=Y;canUpdate=N;appDownUrl=http://127.0.0.1:18080/media/xiquku.apk?v=2");
        FirstActivity first = launch();
        HomeActivity home = openHome(agree());
        assertTrue(first.isFinishing());
        assertFalse(AppPreferences2.getInstance(app).isShowAd());
        assertFalse(AppPreferences2.isPrivacyPromptDue());
        // The update link keeps its query, '=' and all.
        assertEquals("http://127.0.0.1:18080/media/xiquku.apk?v=2", AppPreferences2.getInstance(app).getDownApkUrl());

        // Tapping the me tab hides TingFragment and shows MyFragment, so both stay in the fragment
        // manager.
        home.findViewById(R.id.main_bottom_rb_me).performClick();
        idle();
        TingFragment ting = find(home.getSupportFragmentManager(), TingFragment.class);
        MyFragment my = find(home.getSupportFragmentManager(), MyFragment.class);
        assertTrue(ting.isHidden());
        assertFalse(my.isHidden());
    }

    @Test
    public void agreeWithAdsOn_getsNoAdFromEitherNetworkAndOpensHome() throws InterruptedException {
        ContentServer.setConfig("kaiping=CSJ-Y;home_chaping=CSJ-Y;online=Y;canUpdate=N");
        FirstActivity first = launch();
        // Outside vivo/oppo the first hour is no exception, so the CSJ splash, then GDT's, is tried.
        CoreApplication.channel = "huawei";
        HomeActivity home = openHome(agree());
        assertTrue(first.isFinishing());
        assertTrue(AppPreferences2.getInstance(app).isShowAd());
        // The whole config string is stored as the ad config, exactly as fetched.
        assertEquals("kaiping=CSJ-Y;home_chaping=CSJ-Y;online=Y;canUpdate=N",
                AppPreferences2.getInstance(app).getAdOpenConfig());
        // Both ad networks answer with no ad, yet the flow still reaches a home screen that stays
        // open.
        assertFalse(home.isFinishing());
    }

    @Test
    public void adsOffOnReviewChannelWithoutOnline_opensTextHome() throws InterruptedException {
        ContentServer.setConfig("canUpdate=N");
        launch();
        // The channel is set before agree, so the flow that runs after the tap sees the vivo
        // channel.
        CoreApplication.channel = "vivo";
        Intent next = agree();
        assertEquals(HomeTxtActivity.class.getName(), next.getComponent().getClassName());
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class, next).setup().get();
        // The text home starts on its ds tab.
        assertTrue(((RadioButton) home.findViewById(R.id.main_bottom_rb_ds)).isChecked());
    }

    @Test
    public void leavingAndReturningWhileTheConfigLoads_opensHomeOnce() throws InterruptedException {
        AppPreferences2.setPrivacyPromptDue(false); // agreed on an earlier run: no dialog
        ContentServer.setConfig("online=Y;canUpdate=N");
        // A 500 ms config delay keeps the fetch in flight while the activity goes from pause
        // through to resume.
        ContentServer.setDelay(500);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, FirstActivity.class);
        ActivityController<FirstActivity> first = Robolectric.buildActivity(FirstActivity.class, intent).setup();
        idle();
        first.pause().stop().restart().start().resume(); // e.g. a look at another app and back
        idle();
        // 1.5 s covers the delayed reply. Exactly one HomeActivity start, and nothing after it,
        // shows the return did not run the flow twice.
        Thread.sleep(1500);
        idle();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void decline_finishesAndAsksAgainNextTime() {
        FirstActivity first = launch();
        // Declining finishes the screen, starts no other screen and leaves the prompt due for the
        // next launch.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_notagree).performClick();
        assertTrue(first.isFinishing());
        assertNull(nextStarted());
        assertTrue(AppPreferences2.isPrivacyPromptDue());
    }

    @Test
    public void agreementLinkOpensItsPageUnderItsTitle() {
        launch();
        TextView see = ShadowDialog.getLatestDialog().findViewById(R.id.tv_see);
        ((Spanned) see.getText()).getSpans(0, see.length(), ClickableSpan.class)[0].onClick(see);
        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class,
                nextStarted()).setup().get();
        assertEquals("用户协议", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
        // The page loads the webdir string plus the agreement file name.
        assertEquals(app.getString(R.string.webdir) + "yhxy_xqk.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void noNetwork_showsRetryDialog_retryWithNetworkShowsPrivacy() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be put back for the retry.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the launch see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertTrue(((TextView) offline.findViewById(android.R.id.message)).getText().toString().contains("网络连接异常"));

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Retrying with the network back dismisses the offline dialog and goes on to the privacy
        // dialog.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(offline.isShowing());
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(privacy.findViewById(R.id.btn_agree) != null);
    }
}
