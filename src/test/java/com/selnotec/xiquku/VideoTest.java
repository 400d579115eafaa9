/*
 * Robolectric tests drive HomeActivity's video tab and KanActivity against a local content server,
 * checking paging, sorting, error replies, play history, favourites, the coin gate, ad fallbacks
 * and DLNA casting. setUp binds the media service, hands every bind of ClingUpnpService the
 * instance built here, and registers media info for the two video URLs so ShadowMediaPlayer can
 * prepare them. tearDown undoes the server overrides that tests set. The casting tests share
 * castToTv, whose subscription writes each LastChange event into lastEvent. runUntil replaces idle
 * where ad loaders keep the main looper busy.
 */
package com.selnotec.xiquku;

import static com.selnotec.xiquku.Screens.ERROR_REPLY;
import static com.selnotec.xiquku.Screens.bindMediaService;
import static com.selnotec.xiquku.Screens.find;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.list;
import static com.selnotec.xiquku.Screens.nextStarted;
import static com.selnotec.xiquku.Screens.pagesOneAtATime;
import static com.selnotec.xiquku.Screens.row;
import static com.selnotec.xiquku.Screens.rows;
import static com.selnotec.xiquku.Screens.scrollToEnd;
import static com.selnotec.xiquku.Screens.text;
import static com.selnotec.xiquku.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.bean.DownloadTask;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.fraga.ClingDeviceDialog;
import com.selnotec.xiquku.fragb.KanFragment;
import com.selnotec.xiquku.screen.entity.DeviceManager;
import com.selnotec.xiquku.screen.service.ClingUpnpService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.ui.HomeActivity;
import com.selnotec.xiquku.ui.KanActivity;

import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.gena.GENASubscription;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteService;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;
import org.fourthline.cling.support.avtransport.callback.Pause;
import org.fourthline.cling.support.avtransport.callback.Stop;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dlna.ClingManager;
import server.ContentServer;

/**
 * The video tab, the video page (player, history, related videos, favourite, coins) and casting to
 * a TV through the UPnP stand-in, against the content server stand-in (8 videos; category 1 holds
 * 201 (3 coins, 6200 plays) and 202 (free)).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * These are the exact URLs the player is expected to open for videos 201 and 202. setUp
     * registers them with ShadowMediaPlayer, and the cast test looks for PATH_201 inside the TV's
     * AVTransportURI event.
     */
    private static final String PATH_201 = "http://127.0.0.1:18080/media/video/201.mp4";
    private static final String PATH_202 = "http://127.0.0.1:18080/media/video/202.mp4";

    private Application app;
    /**
     * This is the ClingUpnpService instance built by Robolectric. Its registry and control point
     * are used directly to add a TV and to send Pause and Stop.
     */
    private ClingUpnpService upnp;

    @Before
    public void setUp() {
        // The server must be up before any activity is set up, since activities request their data
        // during setup.
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // AppPreferences2 is a singleton that outlives each test's application: start as a guest, ads off.
        AppPreferences2.getInstance(app).setUserId("0");
        AppPreferences2.getInstance(app).setShowAd(false);
        bindMediaService(app);
        upnp = Robolectric.setupService(ClingUpnpService.class);
        Intent bind = new Intent(app, ClingUpnpService.class);
        // Robolectric returns this binder for any bindService with the matching intent, so the app
        // talks to the same upnp instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, ClingUpnpService.class), upnp.onBind(bind));
        // Each URL gets a 60-second duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH_201), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH_202), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // ContentServer's settings are changed through static calls, so each override a test may
        // make (page size, delay and the three replaced replies) is reset here before the next
        // test.
        ContentServer.setPageSize(0);
        ContentServer.setReply("oneStoryForKanxi", null);
        ContentServer.setReply("listRelationVideoForKanxi", null);
        ContentServer.setDelay(0);
        ContentServer.setReply("listStoryForKanxi", null);
    }

    @Test
    public void videoTabPagesSortsAndOpensAVideoWithThePlayingMark() throws Exception {
        // A page size of 5 over 8 videos gives a first page of 5 rows and a last page of 3.
        ContentServer.setPageSize(5);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_video).performClick();
        idle();
        KanFragment kan = find(home.getSupportFragmentManager(), KanFragment.class);
        waitFor(() -> rows(kan) == 5);
        // Scrolled to the footer, the tab loads the next page: the last 3, newest first, so 201 ends it.
        scrollToEnd(kan);
        waitFor(() -> rows(kan) == 8);
        // Positions 5 and 7 are the first and last rows of the second page.
        RecyclerView list = list(kan, R.id.story_list_recyclerview);
        assertEquals("花木兰（全剧）", text(row(list, 5), R.id.playlist_name));
        assertEquals("贵妃醉酒（全剧）", text(row(list, 7), R.id.playlist_name));
        // On the last page, the footer shows neither "loading" nor retry.
        assertEquals(View.GONE, row(list, 8).findViewById(R.id.loadinglayout).getVisibility());

        // Switching to the hottest-first sort restarts at page one, so the tab drops back to 5
        // rows.
        kan.getView().findViewById(R.id.tv_hot).performClick();
        waitFor(() -> rows(kan) == 5);
        // The list is scrolled back to the top so position 0 gets a bound view holder; cellTitle
        // returns null until it does.
        list.scrollToPosition(0);
        waitFor(() -> "天仙配（全剧）".equals(cellTitle(list, 0)));

        // Tapping the first hottest row must launch KanActivity with that video's id, 205, in the
        // "danquId" extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        Intent started = nextStarted();
        assertEquals(KanActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("205", started.getStringExtra("danquId"));
        // Once the page is started, the tapped row shows the playing mark.
        waitFor(() -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.my_playing).getVisibility() == View.VISIBLE);
    }

    @Test
    public void videoTabShowsAnErrorReplyAsksAFailedPageAgainOneAtATimeAndDropsAPageInFlight() throws Exception {
        ContentServer.setPageSize(3); // 8 videos: pages of 3, 3 and 2
        // The first list request gets ERROR_REPLY, so the list is built with zero video rows and
        // only the footer.
        ContentServer.setReply("listStoryForKanxi", ERROR_REPLY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_video).performClick();
        idle();
        KanFragment kan = find(home.getSupportFragmentManager(), KanFragment.class);
        // The list itself may still be null, so it is checked before rows is read.
        waitFor(() -> list(kan, R.id.story_list_recyclerview) != null && rows(kan) == 0);
        View footer = row(list(kan, R.id.story_list_recyclerview), 0);
        assertEquals("抱歉，没找到数据", text(footer, R.id.anim_text));
        // The override is cleared before retry is tapped, so the retried request succeeds with the
        // first page of 3.
        ContentServer.setReply("listStoryForKanxi", null);
        footer.findViewById(R.id.trylayout).performClick();
        waitFor(() -> rows(kan) == 3);
        pagesOneAtATime(kan, "listStoryForKanxi", () -> kan.getView().findViewById(R.id.tv_hot).performClick());
    }

    @Test
    public void videoPagePlaysRecordsHistorySwitchesAndFavourites() throws Exception {
        // User id 7 makes the history and the favourite belong to that user rather than to the
        // guest "0".
        AppPreferences2.getInstance(app).setUserId("7");
        KanActivity page = open("202");
        // loading_wrap hides only once the video's reply has been shown; the error test below
        // shows it stays visible when that reply fails.
        waitFor(() -> page.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);
        assertEquals("锁麟囊（全剧）", text(page, R.id.tv_title));
        // Opening video 202 records exactly one history entry for user 7, whose taskId is the
        // video id.
        List<DownloadTask> history = PlayHistoryDao.getInstance(app).getHistory(2, 7);
        assertEquals(1, history.size());
        assertEquals(202, history.get(0).taskId);

        RecyclerView related = page.findViewById(R.id.relation_recyclerView);
        // The related list holds the 2 videos of category 1, with 201 at position 0.
        waitFor(() -> related.getAdapter() != null && related.getAdapter().getItemCount() == 2);
        related.findViewHolderForAdapterPosition(0).itemView.performClick(); // 201, the most played
        waitFor(() -> "贵妃醉酒（全剧）".equals(text(page, R.id.tv_title))
                && page.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);

        page.findViewById(R.id.iv_collection).performClick();
        // The favourite is stored for user 7 and video 201, the video now playing, not the 202 the
        // page opened with.
        assertTrue(FavoritesDao.getInstance(app).isFavorite(4, 7, 201, 0, 0));
    }

    @Test
    public void withTheCoinGateAShortBalanceBlocksTheSwitchAndTheRewardFallbackCreditsCoins() throws Exception {
        // The huawei channel is relied on to enable the coin gate, unlike the xiaomi channel used
        // in a later test.
        CoreApplication.channel = "huawei";
        AppPreferences2 prefs = AppPreferences2.getInstance(app);
        prefs.setShowAd(true);
        prefs.setAdOpenConfig("reward_video=CSJ-Y");
        // A balance of 2 coins is one short of the 3 that video 201 costs.
        prefs.setGuestCoin("2");
        KanActivity page = open("202");
        RecyclerView related = page.findViewById(R.id.relation_recyclerView);
        waitFor(() -> related.getAdapter() != null && related.getAdapter().getItemCount() == 2);

        related.findViewHolderForAdapterPosition(0).itemView.performClick(); // 201 costs 3 coins
        idle();
        // The switch is blocked: the title is still 202's, and a prompt is shown instead.
        assertEquals("锁麟囊（全剧）", text(page, R.id.tv_title));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Confirming loads a reward ad. With no fill, the guest is credited 30 coins, taking the
        // balance from 2 to 32.
        prompt.findViewById(R.id.tv_sure).performClick();
        waitFor(() -> "32".equals(prefs.getGuestCoin()));

        related.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> "贵妃醉酒（全剧）".equals(text(page, R.id.tv_title)));
        // The second tap passes the gate and spends 3 coins: 32 − 3 = 29.
        assertEquals("29", prefs.getGuestCoin());
    }

    @Test
    public void offlineTabSurvivesAVideoChangeAndBackLeavesAPageWithoutPlayer() throws Exception {
        // A null active network starts the tab offline, so it handles the video-changed broadcast
        // without a network.
        setNetwork(null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_video).performClick();
        idle();
        Intent changed = new Intent("com.selnotec.xiquku.videoidchanged").setPackage(app.getPackageName());
        app.sendBroadcast(changed);
        idle();

        // The network is restored to Wi-Fi before the page is opened.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        KanActivity page = open("999"); // no such video: no player is built
        idle();
        // Back must still finish a page that never built a player.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aTvRendererIsListedPlaysTheVideoAndReportsPauseAndStop() throws Exception {
        KanActivity page = castToTv();
        // lastEvent holds the LastChange text of the TV's latest event, which must name PATH_201
        // as the transport URI and report PLAYING.
        assertTrue(lastEvent[0].contains("AVTransportURI val=\"" + PATH_201 + "\""));
        assertTrue(lastEvent[0].contains("TransportState val=\"PLAYING\""));
        assertEquals("投屏中", text(page, R.id.tv_lelink_status));
        idle();
        // playState is 1 after the TV reports PLAYING.
        assertEquals(1, playState());

        // Pause is sent straight to the TV's AVTransport service through the control point,
        // bypassing the page; the app's playState then becomes 2, so its state follows the TV's
        // events.
        upnp.getControlPoint().execute(new Pause(avt) {
            @Override public void success(ActionInvocation invocation) { }
            @Override public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) { fail(msg); }
        });
        idle();
        assertEquals(2, playState());

        // A Stop sent the same way ends the whole cast, which assertReleased checks.
        upnp.getControlPoint().execute(new Stop(avt) {
            @Override public void success(ActionInvocation invocation) { }
            @Override public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) { fail(msg); }
        });
        idle();
        assertReleased();
    }

    @Test
    public void closingTheCastStopsTheTvAndReleasesTheService() throws Exception {
        KanActivity page = castToTv();
        idle();
        // The page's close button ends the cast.
        page.findViewById(R.id.ll_lelink_close).performClick();
        idle();
        // The TV's last event reports STOPPED.
        assertTrue(lastEvent[0].contains("TransportState val=\"STOPPED\""));
        // The player view tagged "lelink" is hidden again.
        assertEquals(View.GONE, page.findViewById(R.id.exo_play_context_id).findViewWithTag("lelink").getVisibility());
        assertReleased();
    }

    @Test
    public void anErrorReplyForTheVideoOrItsRelatedListCrashesNothingAndBackLeaves() throws Exception {
        // An error JSON with code 1 replaces only the related-list reply.
        ContentServer.setReply("listRelationVideoForKanxi", "{\"code\":1,\"msg\":\"error\"}");
        KanActivity page = open("202");
        waitFor(() -> page.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);
        // waitFor covered only the video's reply; the sleep gives the server time to answer the
        // related request before idle runs its callbacks.
        Thread.sleep(500); // the related list's reply
        idle();
        RecyclerView related = page.findViewById(R.id.relation_recyclerView);
        // After the error the adapter may never be set, or it may be empty.
        assertTrue(related.getAdapter() == null || related.getAdapter().getItemCount() == 0);

        // Now the video's own reply fails.
        ContentServer.setReply("oneStoryForKanxi", "{\"code\":1,\"msg\":\"error\"}");
        KanActivity failed = open("201");
        Thread.sleep(500); // the video's reply
        idle();
        // With no video data, loading_wrap stays visible.
        assertEquals(View.VISIBLE, failed.findViewById(R.id.loading_wrap).getVisibility());
        failed.onBackPressed();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void withBothPlayingAdFallbacksOnTwoNoFillsStillEndInTheVideo() throws Exception {
        KanActivity page = open("202");
        RecyclerView related = page.findViewById(R.id.relation_recyclerView);
        waitFor(() -> related.getAdapter() != null && related.getAdapter().getItemCount() == 2);
        // The ad settings change only after the page has opened, so only the switch to 201 sees
        // them.
        CoreApplication.channel = "xiaomi"; // ads before each video, no coin gate
        AppPreferences2.getInstance(app).setShowAd(true);
        // Two playing_chaping entries are configured, CSJ first and then GDT.
        AppPreferences2.getInstance(app).setAdOpenConfig("playing_chaping=CSJ-Y;playing_chaping=GDT-Y");
        related.findViewHolderForAdapterPosition(0).itemView.performClick(); // 201: CSJ, then GDT, no fill
        // Both networks give no fill, yet the switch still ends with 201's title.
        runUntil(() -> "贵妃醉酒（全剧）".equals(text(page, R.id.tv_title)));
    }

    @Test
    public void theRewardAdFallsBackOnlyToAnEnabledNetworkAndOnlyOnce() throws Exception {
        KanActivity page = open("202");
        AppPreferences2 prefs = AppPreferences2.getInstance(app);
        // Three configurations are checked in turn: CSJ alone, GDT alone, and both.
        for (String config : new String[] {"reward_video=CSJ-Y", "reward_video=GDT-Y",
                "reward_video=CSJ-Y;reward_video=GDT-Y"}) {
            // The static singleton is cleared so each configuration gets a new manager that reads
            // it.
            ReflectionHelpers.setStaticField(RewardAdManager.class, "instance", null);
            prefs.setAdOpenConfig(config);
            // The balance is reset to 2 each pass, so the 30-coin gift is observed anew.
            prefs.setGuestCoin("2");
            RewardAdManager manager = RewardAdManager.getInstance(page);
            manager.loadRewardAd();
            runUntil(() -> "32".equals(prefs.getGuestCoin())); // no fill anywhere: the guest's gift
            // The config string is the failure message. adNative must be set exactly when CSJ is
            // configured, and interstitialAd exactly when GDT is.
            assertEquals(config, config.contains("CSJ"), ReflectionHelpers.getField(manager, "adNative") != null);
            assertEquals(config, config.contains("GDT"), ReflectionHelpers.getField(manager, "interstitialAd") != null);
        }
    }

    @Test
    public void aTvPickedInTheCastDialogReachesItsListenerAloneAndNeedsNoListener() throws Exception {
        KanActivity page = castToTv();
        List<Device> picked = new ArrayList<>();
        // The select listener collects every picked device into picked.
        ClingDeviceDialog dialog = new ClingDeviceDialog(page, page, HomeActivity.deviceListener);
        dialog.setSelectListener(picked::add);
        dialog.show();
        ListView devices = dialog.findViewById(R.id.rv_list);
        // Row 0 is the TV that castToTv added.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // Exactly one pick reaches the listener.
        assertEquals(1, picked.size());
        assertEquals("客厅电视", picked.get(0).getDetails().getFriendlyName());

        // This dialog has no select listener; picking a device still closes it.
        ClingDeviceDialog bare = new ClingDeviceDialog(page, page, HomeActivity.deviceListener);
        bare.show();
        devices = bare.findViewById(R.id.rv_list);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        assertFalse(bare.isShowing());
        page.findViewById(R.id.ll_lelink_close).performClick(); // lets the TV go for the next test
        idle();
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds; fails after about 8 s.
     * Unlike idle(), it returns when ad loaders keep posting each other's loads without end.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 8000 ms from the first check.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The thread sleeps only while the looper is idle, which gives background threads time
            // to post their replies without a busy spin.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            }
            // One task runs per pass, so the condition is checked between tasks.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * avt is the TV's AVTransport service, set by castToTv and targeted by the Pause and Stop
     * calls.
     */
    private RemoteService avt;
    /**
     * A one-element array lets the anonymous SubscriptionCallback store text into a final field.
     * Each event overwrites the previous one.
     */
    private final String[] lastEvent = new String[1];

    /** Opens video 201, opens the cast dialog, adds a TV renderer, checks it is listed and picks it. */
    private KanActivity castToTv() throws Exception {
        // Wi-Fi is set first so the page treats the device as online.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // A HomeActivity is set up before the page; the casting code is checked through its static
        // fields screenController and deviceListener.
        Robolectric.buildActivity(HomeActivity.class).setup();
        KanActivity page = open("201");
        waitFor(() -> page.findViewById(R.id.loading_wrap).getVisibility() == View.GONE);
        // The cast button opens clingDialog.
        page.findViewById(R.id.iv_lelink_varical).performClick();
        idle();
        assertTrue(page.clingDialog.isShowing());

        // The TV is a MediaRenderer RemoteDevice with one AVTransport service. Adding it to the
        // registry should list it in the open dialog.
        avt = new RemoteService(new UDAServiceType("AVTransport"));
        RemoteDevice tv = new RemoteDevice(new UDADeviceType("MediaRenderer"), new DeviceDetails("客厅电视"), avt);
        upnp.getRegistry().addDevice(tv);
        // The subscription asks for 600 seconds on avt and records each event's LastChange value.
        upnp.getControlPoint().execute(new SubscriptionCallback(avt, 600) {
            @Override
            protected void eventReceived(GENASubscription subscription) {
                lastEvent[0] = subscription.getCurrentValues().get("LastChange").toString();
            }
        });
        ListView devices = page.clingDialog.findViewById(R.id.rv_list);
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals(1, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("客厅电视", text(row, R.id.tv_device_name));

        // Picking the row starts the cast, and the page then shows the TV's name.
        devices.performItemClick(row, 0, 0);
        idle();
        assertEquals("客厅电视", text(page, R.id.tv_lelink_name));
        return page;
    }

    /**
     * After a cast ends, the controller and ClingManager's service are null, no devices remain,
     * and at least one service connection has been unbound.
     */
    private void assertReleased() {
        assertNull(HomeActivity.screenController);
        assertNull(ClingManager.getInstance().getService());
        assertTrue(DeviceManager.getInstance().getDevices().isEmpty());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    private static int playState() {
        // playState is a private int read by reflection.
        return (Integer) ReflectionHelpers.getField(HomeActivity.screenController, "playState");
    }

    /**
     * Each call builds and sets up a new KanActivity, passing the video id as a string in
     * "danquId".
     */
    private KanActivity open(String id) {
        return Robolectric.buildActivity(KanActivity.class,
                new Intent(app, KanActivity.class).putExtra("danquId", id)).setup().get();
    }

    /**
     * A null type clears the active network. Otherwise a connected, available network of that type
     * with subtype 0 is set.
     */
    private void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns null while the position has no bound view holder, so waitFor can keep polling.
     */
    private static String cellTitle(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : text(holder.itemView, R.id.playlist_name);
    }
}
