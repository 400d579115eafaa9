/*
 * Tests HomeActivity apart from its tabs. The three tests cover a forced update prompt read from
 * the stored config, an interstitial ad load where both ad networks return nothing, and the
 * now-playing button restoring a saved queue into PlayerService. setUp starts ContentServer, binds
 * the media service and turns ads off, and tearDown clears the stored config the tests set.
 */
package com.selnotec.xiquku.ui;

import static com.selnotec.xiquku.Screens.bindMediaService;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.PlaybackListDao;
import com.selnotec.xiquku.serv.MusicTrack;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.AppPreferences2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import server.ContentServer;

/** The home screen's own jobs besides its tabs: the update prompt and the now-playing button. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Application app;

    @Before
    public void setUp() {
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        bindMediaService(app);
        AppPreferences2.getInstance(app).setShowAd(false);
    }

    @After
    public void tearDown() {
        AppPreferences2.getInstance(app).setAdOpenConfig("");
    }

    @Test
    public void mandatoryUpdateIsPromptedWithoutALaterButton() {
        AppPreferences2.getInstance(app).setAdOpenConfig("canUpdate=Y;tipsUpdate=Y;mustUpdate=Y");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // 50 ms of main-looper time lets the prompt posted at start appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("发现新版本，请升级到最新版。", ((TextView) prompt.findViewById(R.id.tv_content)).getText().toString());
        // A mandatory update hides tv_cancle, so the prompt cannot be put off.
        assertEquals(View.GONE, prompt.findViewById(R.id.tv_cancle).getVisibility());
    }

    @Test
    public void withBothHomeAdNetworksOnTwoNoFillsEndTheAdLoads() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppPreferences2.getInstance(app).setShowAd(true);
        AppPreferences2.getInstance(app).setAdOpenConfig("home_chaping=CSJ-Y;home_chaping=GDT-Y");
        ReflectionHelpers.callInstanceMethod(home, "maybeLoadAd"); // what the home's start-up check runs
        // The set counts distinct interstitialAd objects, so a second GDT load would add a second
        // entry.
        HashSet<Object> gdtLoads = new HashSet<>();
        // Fifty single tasks leave room for the CSJ and GDT tries to run and for any repeated load
        // to show.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // CSJ, then GDT, each answers no ad
            if (ReflectionHelpers.getField(home, "interstitialAd") != null) {
                gdtLoads.add(ReflectionHelpers.getField(home, "interstitialAd"));
            }
        }
        AppPreferences2.getInstance(app).setAdOpenConfig(""); // ends the loads either way
        // Exactly one GDT ad object was made over the whole run.
        assertEquals(1, gdtLoads.size());
    }

    @Test
    public void nowPlayingRestoresTheSavedQueueAndOpensThePlayer() {
        AudioBean saved = new AudioBean();
        saved.musicName = "御碑亭";
        saved.dataPath = "http://127.0.0.1:18080/media/102.mp3";
        saved.durationString = "04:13";
        saved.playCount = 321;
        saved.coin = 5;
        HashMap<Long, AudioBean> details = new HashMap<>();
        details.put(102L, saved);
        ArrayList<MusicTrack> queue = new ArrayList<>();
        queue.add(new MusicTrack(102L, 0));
        // The queue holds the single track 102 with its details saved alongside it.
        PlaybackListDao.getInstance(app).saveTracks(queue, details);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        home.findViewById(R.id.playing).performClick();
        idle();

        // The restored entry keeps the duration, play count and coin from the saved details, not
        // only the track id.
        AudioBean restored = PlayerService.getTrackMap().get(102L);
        assertEquals("04:13", restored.durationString);
        assertEquals(321, restored.playCount);
        assertEquals(5, restored.coin);
        assertEquals(TingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
