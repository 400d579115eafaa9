/*
 * Drives the real player classes under Robolectric, against ContentServer and a shadow media
 * player that knows the three pieces' durations. Each test starts the content server and a bound
 * MediaService, opens TingActivity, and hands the service a queue through
 * PlayerService.playTracks. Tests then press views, notification actions or sheet rows and poll
 * PlayerService until the expected piece, position or play state shows up. Start intents the
 * service sends to itself are not delivered by Robolectric: started finds them and deliver hands
 * them to the service. Time-based behaviour is moved forward by idling the main looper.
 */
package com.selnotec.xiquku;

import static com.selnotec.xiquku.Screens.ERROR_REPLY;
import static com.selnotec.xiquku.Screens.confirm;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.nextStarted;
import static com.selnotec.xiquku.Screens.text;
import static com.selnotec.xiquku.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.MainAudioJumpActionProvider;
import com.selnotec.xiquku.db.PlaybackListDao;
import com.selnotec.xiquku.serv.MediaService;
import com.selnotec.xiquku.serv.MusicTrack;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.HomeActivity;
import com.selnotec.xiquku.ui.TingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import server.ContentServer;

/**
 * The audio player: PlayerService -> MediaBinder -> MediaService behind the player screen, its
 * queue sheet, the sleep timer, the notification buttons and the queue kept in the database.
 * Pieces 101-103 of the stand-in's data, durations 3:00, 4:13 and 3:20.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Kept parallel to DURATIONS: index id - 101 gives each piece's length in milliseconds.
     */
    private static final long[] IDS = {101, 102, 103};
    private static final int[] DURATIONS = {180000, 253000, 200000};

    private Application app;
    private ServiceController<MediaService> service;
    private TingActivity ting;

    @Before
    public void setUp() {
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // The player is handed each piece's URL on the service's local relay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int i = 0; i < IDS.length; i++) {
                if (source.equals(DataSource.toDataSource(StringUtils.buildPlayUrl(url(IDS[i]), app)))) {
                    // Robolectric's MediaInfo takes the duration and a preparation delay, here 10
                    // ms.
                    return new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 10);
                }
            }
            return null;
        });
        // Each test gets a new service, bound so that screens binding MediaService receive it.
        service = startService();
    }

    @After
    public void tearDown() {
        // Clears the error replies some tests set so they do not carry over into later tests.
        ContentServer.setReply("oneRandStory", null);
        ContentServer.setReply("oneStory", null);
    }

    @Test
    public void thePieceStreamsThroughTheLocalRelayWhichPassesTheRangeOn() throws Exception {
        String relayed = StringUtils.buildPlayUrl(url(101), app);
        assertTrue(relayed.startsWith("http://127.0.0.1:") && relayed.endsWith("/" + url(101)));
        HttpURLConnection con = (HttpURLConnection) new URL(relayed).openConnection();
        // Asking from offset 1000 of a 1024-byte body must give a partial reply: 206, the range
        // 1000-1023, and 1024 - 1000 = 24 bytes.
        con.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, con.getResponseCode());
        assertEquals("bytes 1000-1023/1024", con.getHeaderField("Content-Range"));
        byte[] body;
        try (InputStream in = con.getInputStream()) {
            body = in.readAllBytes();
        }
        assertEquals(24, body.length);
        // The first byte returned is the one at offset 1000.
        assertEquals((byte) 1000, body[0]);
    }

    @Test
    public void playingAListPreparesTheFirstPieceAndThePlayerShowsIt() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        assertArrayEquals(IDS, PlayerService.getQueue());
        waitFor(() -> text(ting, R.id.ting_title).equals("piece 101"));
        assertEquals("京剧", text(ting, R.id.ting_artist));
        assertEquals("03:00", text(ting, R.id.ting_duration));
        // While playing, the button shows the pause label.
        assertEquals("暂停", text(ting, R.id.ting_play));
        ting.findViewById(R.id.ting_play).performClick();
        // The toggle takes effect at once, without waiting on the looper.
        assertFalse(PlayerService.isPlaying());
        assertEquals("播放", text(ting, R.id.ting_play));
    }

    @Test
    public void nextPreviousAndRepeatModesMoveThroughTheQueue() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        // the id of the piece that follows (PlayerService.getNextTrackId)
        assertEquals(102, PlayerService.getNextTrackId());
        ting.findViewById(R.id.ting_next).performClick();
        waitPlaying(102);
        ting.findViewById(R.id.ting_prev).performClick();
        // The previous tap only queues a start intent; it must be delivered before the service
        // moves.
        deliver(started("com.selnotec.xiquku.previous"));
        waitPlaying(101);
        ting.findViewById(R.id.ting_prev).performClick();
        deliver(started("com.selnotec.xiquku.previous"));
        // Previous from the first piece wraps around to the last.
        waitPlaying(103);

        // 顺序播放: the last piece ends and playback stops there
        assertEquals("顺序播放", text(ting, R.id.ting_mode));
        endPiece();
        waitFor(() -> !PlayerService.isPlaying());
        assertEquals(103, PlayerService.getCurrentAudioId());
        // 列表循环: the last piece ends and the first follows
        ting.findViewById(R.id.ting_mode).performClick();
        assertEquals("列表循环", text(ting, R.id.ting_mode));
        // Index 2 of the queue is piece 103.
        PlayerService.playAt(2);
        waitPlaying(103);
        endPiece();
        waitPlaying(101);
        // 单曲循环: the piece starts again
        ting.findViewById(R.id.ting_mode).performClick();
        assertEquals("单曲循环", text(ting, R.id.ting_mode));
        endPiece();
        // A position under five seconds shows the piece started over instead of running on.
        waitFor(() -> PlayerService.isPlaying() && PlayerService.getPosition() > 0 && PlayerService.getPosition() < 5000);
        assertEquals(101, PlayerService.getCurrentAudioId());
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        // Action 0 goes back, 1 plays or pauses, and 2 skips forward, as the following sends show.
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("下一首", n.actions[2].title);
        n.actions[2].actionIntent.send();
        waitPlaying(102);
        n.actions[0].actionIntent.send();
        waitPlaying(101);
        n.actions[1].actionIntent.send();
        waitFor(() -> !PlayerService.isPlaying());
    }

    @Test
    public void removingFromAndClearingTheQueue() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        DialogFragment sheet = openQueue();
        RecyclerView rows = sheet.getDialog().findViewById(R.id.play_list);
        assertEquals("顺序播放（3）", ((TextView) sheet.getDialog().findViewById(R.id.play_list_number)).getText().toString());

        // Row 1 holds piece 102; removing a piece that is not current leaves 101 playing and
        // rewrites the saved queue too.
        rows.getChildAt(1).findViewById(R.id.play_list_delete).performClick();
        assertArrayEquals(new long[]{101, 103}, PlayerService.getQueue());
        assertArrayEquals(new long[]{101, 103}, savedIds());
        assertEquals(101, PlayerService.getCurrentAudioId());
        assertTrue(PlayerService.isPlaying());

        sheet.getDialog().findViewById(R.id.playlist_clear_all).performClick();
        // Clearing asks for confirmation first.
        confirm();
        assertEquals(0, PlayerService.getQueue().length);
        assertEquals(0, savedIds().length);
        assertFalse(PlayerService.isPlaying());
    }

    @Test
    public void aPieceMovedInTheQueueKeepsItsRowAndPlays() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        // Moves the last entry to the front; the current piece stays 101 at its new index.
        PlayerService.moveTrack(2, 0);
        assertArrayEquals(new long[]{103, 101, 102}, PlayerService.getQueue());
        assertEquals(101, PlayerService.getCurrentAudioId());
        RecyclerView rows = openQueue().getDialog().findViewById(R.id.play_list);
        assertEquals("piece 103", ((TextView) rows.getChildAt(0).findViewById(R.id.play_list_musicname)).getText().toString());
        // The row shows the moved piece and a tap plays it, so rows follow the new order.
        rows.getChildAt(0).performClick();
        waitPlaying(103);
    }

    @Test
    public void errorRepliesToThePlayerButtonAndToThePiecesRecordCrashNothing() throws Exception {
        ContentServer.setReply("oneRandStory", ERROR_REPLY);
        ContentServer.setReply("oneStory", ERROR_REPLY);
        TingActivity host = openPlayer();
        // With no queue and none saved, the action-bar button asks for a random piece: none comes.
        MainAudioJumpActionProvider button = new MainAudioJumpActionProvider(host);
        button.setTheme(host, R.color.white);
        button.onCreateActionView().findViewById(R.id.navi_playing).performClick();
        // The random-piece request gets the error reply and the app keeps running.
        assertFalse(crashed());
        idle();
        assertEquals(0, PlayerService.getQueue().length);
        // A piece plays; the service's request for its record gets the error reply.
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        assertFalse(crashed());
    }

    @Test
    public void sleepTimerAtEndOfPieceStopsBeforeTheNextOne() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        // Seek near the end, then pause and play once more (the shadow player schedules an end event
        // per start call and a pause drops them, so one end event is left)
        PlayerService.seekTo(175000);
        waitFor(() -> PlayerService.getPosition() >= 176000);
        ting.findViewById(R.id.ting_play).performClick();
        ting.findViewById(R.id.ting_play).performClick();
        waitFor(() -> PlayerService.isPlaying() && PlayerService.getPosition() > 176000);
        // Row 1 is the end-of-piece choice, which the service reports as mode 5.
        pickTimer(1);
        assertEquals(5, PlayerService.getTimerMode());
        Intent pause = null;
        // Polls up to 100 steps of 100 ms of looper time for the pause intent; earlier intents are
        // dropped along the way.
        for (int step = 0; step < 100 && pause == null; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause = started("com.selnotec.xiquku.pause");
        }
        assertNotNull(pause);
        // The pause came within the last second of the piece, not at the next one.
        assertTrue(PlayerService.getDuration() - PlayerService.getPosition() < 1000);
        deliver(pause);
        assertFalse(PlayerService.isPlaying());
        assertEquals(101, PlayerService.getCurrentAudioId());
        assertEquals(0, PlayerService.getTimerMode());
    }

    @Test
    public void sleepTimerOfMinutesStopsAtItsTime() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        pickTimer(2);
        assertEquals(10, PlayerService.getTimerMode());
        // The deadline is absolute wall-clock time, ten minutes (600000 ms) from now, within five
        // seconds.
        assertTrue(Math.abs(PlayerService.getTimerValue() - System.currentTimeMillis() - 600000) < 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(started("com.selnotec.xiquku.pause"));
        // the ten minutes have passed
        PlayerService.setTimerValue(System.currentTimeMillis() - 1);
        // Two seconds of looper time are enough for the timer check to notice the passed deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        deliver(started("com.selnotec.xiquku.pause"));
        assertFalse(PlayerService.isPlaying());
        assertEquals(0, PlayerService.getTimerMode());
    }

    @Test
    public void theQueueIsSavedAndThePlayerButtonReadsItBack() throws Exception {
        ting = openPlayer();
        PlayerService.playTracks(beans(), IDS);
        waitPlaying(101);
        // Playing a list saves its ids to the database in queue order.
        assertArrayEquals(IDS, savedIds());

        // The app starts again: a new service with an empty queue; the action-bar player button
        // rebuilds the queue from the database and opens the player.
        service = startService();
        TingActivity host = openPlayer();
        assertEquals(0, PlayerService.getQueue().length);
        MainAudioJumpActionProvider button = new MainAudioJumpActionProvider(host);
        button.setTheme(host, R.color.white);
        button.onCreateActionView().findViewById(R.id.navi_playing).performClick();
        waitPlaying(101);
        assertArrayEquals(IDS, PlayerService.getQueue());
        AudioBean read = PlayerService.getTrackMap().get(102L);
        AudioBean saved = bean(102);
        assertEquals(saved.musicName, read.musicName);
        assertEquals(saved.albumId, read.albumId);
        assertEquals(saved.albumName, read.albumName);
        assertEquals(saved.lyricText, read.lyricText);
        assertEquals(saved.picUrl, read.picUrl);
        assertEquals(saved.dataPath, read.dataPath);
        assertEquals(saved.durationString, read.durationString);
        assertEquals(saved.playCount, read.playCount);
        assertEquals(saved.cateName, read.cateName);
        // The button also opened TingActivity, the next activity started after the queue was
        // rebuilt.
        assertEquals(TingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private ServiceController<MediaService> startService() {
        ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        // Makes any bindService for MediaService receive this controller's binder; without it the
        // screens would never connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                controller.get().onBind(new Intent(app, MediaService.class)));
        return controller;
    }

    /** The player screen; like every screen it binds the service (ParentActivity). */
    private TingActivity openPlayer() {
        TingActivity activity = Robolectric.buildActivity(TingActivity.class).setup().get();
        // Lets the bind and first redraw run before the test reads the views.
        idle();
        return activity;
    }

    private static String url(long id) {
        // Must match the data path used in bean, because the media info provider recognises pieces
        // by this URL after relaying.
        return "http://127.0.0.1:18080/media/audio/" + id + ".mp3";
    }

    private static AudioBean bean(long id) {
        AudioBean bean = new AudioBean();
        bean.trackId = id;
        bean.musicName = "piece " + id;
        bean.albumId = 21;
        bean.albumName = "album 21";
        bean.lyricText = "lrc " + id;
        bean.picUrl = "http://127.0.0.1:18080/media/pic/s" + id + ".png";
        bean.dataPath = url(id);
        // Gives 03:01, 03:02 and 03:03, enough to check the text survives the database.
        bean.durationString = "03:0" + (id - 100);
        bean.playCount = (int) id * 10;
        bean.cateName = "京剧";
        return bean;
    }

    private static HashMap<Long, AudioBean> beans() {
        HashMap<Long, AudioBean> map = new HashMap<>();
        for (long id : IDS) {
            map.put(id, bean(id));
        }
        return map;
    }

    private long[] savedIds() {
        ArrayList<MusicTrack> tracks = PlaybackListDao.getInstance(app).getTracks();
        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = tracks.get(i).id;
        }
        return ids;
    }

    /** Waits until the piece is current, its own media is prepared, and it is playing. */
    private static void waitPlaying(long id) throws Exception {
        int duration = DURATIONS[(int) (id - 101)];
        // Also matching the duration makes sure the new piece's own media is prepared, not the
        // previous piece's still loaded.
        waitFor(() -> PlayerService.getCurrentAudioId() == id && PlayerService.getDuration() == duration
                && PlayerService.isPlaying() && PlayerService.getPosition() > 0);
    }

    /** Opens the queue sheet from the player screen once its rows are shown. */
    private DialogFragment openQueue() {
        ting.findViewById(R.id.ting_queue).performClick();
        idle();
        DialogFragment sheet = (DialogFragment) ting.getSupportFragmentManager().findFragmentByTag("tingqueuefragment");
        RecyclerView rows = sheet.getDialog().findViewById(R.id.play_list);
        // Rows are bound asynchronously; waiting for one row per queued id avoids reading a
        // half-filled list.
        waitFor(() -> rows.getChildCount() == PlayerService.getQueue().length);
        return sheet;
    }

    /** Whether the app's crash handler (which ends the process) ran, waiting about two seconds for it. */
    private static boolean crashed() throws InterruptedException {
        // Polls 20 times, 100 ms apart, so a crash handler running on another thread has time to
        // end the process.
        for (int i = 0; i < 20 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(100);
        }
        return ShadowProcess.wasKilled(Process.myPid());
    }

    /** Lets the playing piece run to its end. */
    private static void endPiece() {
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(PlayerService.getDuration() - PlayerService.getPosition() + 100));
    }

    /** Opens the sleep timer from the player screen and taps its row. */
    private void pickTimer(int row) throws Exception {
        ting.findViewById(R.id.ting_timer).performClick();
        idle();
        DialogFragment picker = (DialogFragment) ting.getSupportFragmentManager().findFragmentByTag("dingshifragment");
        RecyclerView rows = picker.getDialog().findViewById(R.id.pop_list);
        // The picker lists eight choices; tapping before they are bound would miss.
        waitFor(() -> rows.getChildCount() == 8);
        rows.getChildAt(row).performClick();
    }

    /** The started-service intent with this action, if any (earlier ones are dropped). */
    private Intent started(String action) {
        Intent intent;
        // Each call removes the intent it returns, so a later search never sees intents read
        // earlier.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands a start intent to the service, as the system does. */
    private void deliver(Intent intent) {
        assertNotNull(intent);
        // Flags 0 and start id 1, the same as a first start by the system.
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }
}
