/*
 * Covers the favourites and play-history screens and the about and feedback pages, run against
 * ContentServer and the local databases. setUp sets user 0 and removes that user's favourites of
 * types 1 to 4. It also keeps the active network so tearDown can restore it after offline tests.
 * The helpers select a pager tab of the tab fragment in a frame and wait until its page's
 * my_recyclerview has an adapter, and oneOfEach stores one favourite of each type plus history
 * records of types 1 and 2.
 */
package com.selnotec.xiquku.ui;

import static com.selnotec.xiquku.Screens.confirm;
import static com.selnotec.xiquku.Screens.count;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.laidOut;
import static com.selnotec.xiquku.Screens.text;
import static com.selnotec.xiquku.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.bean.AudioBean;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.db.PlayHistoryDao;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.fraga.MoreFragment;
import com.selnotec.xiquku.fragb.MyCollectTabFragment;
import com.selnotec.xiquku.fragb.MyPlayRecordTabFragment;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import server.ContentServer;

/** Favourites (MyCollectActivity), play history (MyPlayRecordActivity) and the feedback form. */
@RunWith(RobolectricTestRunner.class)
public class MyCollectTest {

    private NetworkInfo online;

    @Before
    public void setUp() {
        ContentServer.start();
        // Every favourite and history call below uses user 0, which matches this id.
        AppPreferences2.getInstance(RuntimeEnvironment.getApplication()).setUserId("0");
        // Types 1 to 4 follow the favourite tabs in order: piece, album, artist and video.
        for (int type = 1; type <= 4; type++) {
            FavoritesDao.getInstance(RuntimeEnvironment.getApplication()).removeAllFor(type, 0);
        }
        // The network is saved before any test clears it, so tearDown can put it back.
        online = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        shadowOf(connectivity()).setActiveNetworkInfo(online);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** One favourite of each kind (piece, album, artist, video) and a played piece and a watched video. */
    private static void oneOfEach() {
        FavoritesDao dao = FavoritesDao.getInstance(RuntimeEnvironment.getApplication());
        // Each call starts with the favourite type and user 0. The piece carries track 101 of
        // album 21, the album row album 21, the artist row artist 11 and the video track 201.
        dao.addFavorite(1, 0, 101, "一段唱", 21, "专辑", 0, "", "", "03:20", 5, 0, "", "京剧", 0);
        dao.addFavorite(2, 0, 0, "", 21, "专辑", 0, "", "", "", 0, 3, "", "京剧", 0);
        dao.addFavorite(3, 0, 0, "", 0, "", 11, "一位大师", "", "", 0, 0, "", "京剧", 0);
        dao.addFavorite(4, 0, 201, "一出戏", 0, "", 0, "", "", "0", 5, 0, "", "京剧", 0);
        PlayHistoryDao history = PlayHistoryDao.getInstance(RuntimeEnvironment.getApplication());
        // History of both types is cleared first, so each list holds only the record saved here.
        history.deleteByUser(1, 0);
        history.deleteByUser(2, 0);
        history.saveRecord(1, 0, 101, "一段唱", 21, "专辑", "", "03:20", 5, "", "京剧", 0);
        history.saveRecord(2, 0, 201, "一出戏", 0, "", "", "0", 3, "", "京剧", 0);
    }

    /** The page fragment of tab {@code index} of the tab fragment in {@code frame}. */
    private static BaseFragment page(FragmentActivity activity, int frame, int index) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(frame);
        ViewPager pager = tabs.getView().findViewById(R.id.viewpager);
        // The cast to BaseFragment lets callers call onRefresh on the page.
        return (BaseFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The rows of tab {@code index} of the tab fragment in {@code frame}, once its load is done. */
    private static RecyclerView tab(FragmentActivity activity, int frame, int index) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(frame);
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(index);
        Fragment page = page(activity, frame, index);
        // The wait is for an adapter only, not for rows, so an empty tab also passes.
        waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.my_recyclerview) != null
                && ((RecyclerView) page.getView().findViewById(R.id.my_recyclerview)).getAdapter() != null);
        return laidOut(page.getView().findViewById(R.id.my_recyclerview));
    }

    private static String title(RecyclerView list, int row) {
        // Rows are read by child index, which needs a laid-out list, and tab returns one.
        return text(list.getChildAt(row), R.id.song_title);
    }

    @Test
    public void favouritesFromTheirScreensShowInTheirTabs() {
        // a piece, from the "more" sheet; the open favourites screen's tabs hear each change
        FragmentActivity host = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        AudioBean piece = new AudioBean();
        piece.trackId = 101;
        piece.albumId = 21;
        piece.musicName = "一段唱";
        MoreFragment more = MoreFragment.newInstance(piece, 0);
        more.show(host.getSupportFragmentManager(), "more");
        idle();
        // MoreFragment.ITEM_FAVORITE is the index of the favourite row in the sheet's list.
        laidOut(more.getDialog().findViewById(R.id.pop_list)).getChildAt(MoreFragment.ITEM_FAVORITE).performClick();
        // an album and an artist, from their pages
        SingleSeriesActivity series = Robolectric.buildActivity(SingleSeriesActivity.class,
                new Intent().putExtra("sid", "21")).setup().get();
        // The series title comes from the server, and the check below compares the album
        // favourite's title with this text.
        waitFor(() -> text(series, R.id.series_title).length() > 0);
        series.findViewById(R.id.series_collect).performClick();
        SingleArtistActivity artist = Robolectric.buildActivity(SingleArtistActivity.class,
                new Intent().putExtra("id", 11).putExtra("name", "一位大师").putExtra("catename", "京剧")
                        .putExtra("pic", "http://127.0.0.1:18080/media/a.png")).setup().get();
        artist.findViewById(R.id.artist_collect).performClick();
        // a video, from its player page
        KanActivity kan = Robolectric.buildActivity(KanActivity.class,
                new Intent().putExtra("danquId", "201")).setup().get();
        // The collect icon may be missing until the video page has loaded, so the wait comes
        // before the tap.
        waitFor(() -> kan.findViewById(R.id.iv_collection) != null);
        kan.findViewById(R.id.iv_collection).performClick();

        // A fresh favourites screen reads what the four screens stored.
        MyCollectActivity activity = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        assertEquals("一段唱", title(tab(activity, R.id.myfavorite_frame, 0), 0));
        assertEquals(text(series, R.id.series_title),
                title(tab(activity, R.id.myfavorite_frame, 1), 0));
        assertEquals("一位大师", title(tab(activity, R.id.myfavorite_frame, 2), 0));
        // The video tab is checked by its count of one row.
        assertEquals(1, tab(activity, R.id.myfavorite_frame, 3).getAdapter().getItemCount());
    }

    @Test
    public void deletingAVideoFavouriteRemovesItsRowAndClearEmptiesATab() {
        FavoritesDao dao = FavoritesDao.getInstance(RuntimeEnvironment.getApplication());
        // stored as KanActivity stores it: album id 0
        dao.addFavorite(4, 0, 201, "一出戏", 0, "", 0, "", "", "0", 5, 0, "", "京剧", 0);
        dao.addFavorite(1, 0, 101, "一段唱", 21, "专辑", 0, "", "", "03:20", 5, 0, "", "京剧", 0);
        dao.addFavorite(1, 0, 102, "二段唱", 21, "专辑", 0, "", "", "03:20", 5, 0, "", "京剧", 0);
        // recreate rebuilds the screen, and the count shows the restore added no second tab
        // fragment.
        MyCollectActivity activity = Robolectric.buildActivity(MyCollectActivity.class).setup().recreate().get();
        assertEquals(1, count(activity.getSupportFragmentManager(), MyCollectTabFragment.class));

        RecyclerView videos = tab(activity, R.id.myfavorite_frame, 3);
        // Deleting the only video row empties both the list and the table right away.
        videos.getChildAt(0).findViewById(R.id.my_delete).performClick();
        assertEquals(0, videos.getAdapter().getItemCount());
        assertTrue(dao.getFavorites(4, 0).isEmpty());

        RecyclerView pieces = tab(activity, R.id.myfavorite_frame, 0);
        assertEquals(2, pieces.getAdapter().getItemCount());
        ((View) pieces.getParent().getParent()).findViewById(R.id.clear_all).performClick();
        confirm();
        assertEquals(0, pieces.getAdapter().getItemCount());
        assertTrue(dao.getFavorites(1, 0).isEmpty());
    }

    @Test
    public void favouritesAndHistoryShowOffline() {
        oneOfEach();
        // With no active network, every row still comes from the local tables.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        MyCollectActivity favourites = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        assertEquals("一段唱", title(tab(favourites, R.id.myfavorite_frame, 0), 0));
        assertEquals(1, tab(favourites, R.id.myfavorite_frame, 1).getAdapter().getItemCount());
        assertEquals("一位大师", title(tab(favourites, R.id.myfavorite_frame, 2), 0));
        assertEquals("一出戏", title(tab(favourites, R.id.myfavorite_frame, 3), 0));
        MyPlayRecordActivity history = Robolectric.buildActivity(MyPlayRecordActivity.class).setup().get();
        assertEquals("一段唱", title(tab(history, R.id.myplayhistory_frame, 0), 0));
        assertEquals("一出戏", title(tab(history, R.id.myplayhistory_frame, 1), 0));
    }

    @Test
    public void aReloadLeavesTheShownListAsItIsUntilItsLoadIsDone() throws Exception {
        oneOfEach();
        MyCollectActivity favourites = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        MyPlayRecordActivity history = Robolectric.buildActivity(MyPlayRecordActivity.class).setup().get();
        // Indices 0 to 3 are the favourite tabs and 4 and 5 the history tabs. index % 4 gives the
        // tab and index - 3 the history type; for example, index 5 maps to tab 1 and type 2.
        for (int index = 0; index < 6; index++) {
            FragmentActivity activity = index < 4 ? favourites : history;
            int frame = index < 4 ? R.id.myfavorite_frame : R.id.myplayhistory_frame;
            RecyclerView shown = tab(activity, frame, index % 4);
            assertEquals(1, shown.getAdapter().getItemCount());
            if (index < 4) {
                // The rows are removed from the table before the reload, so the reload yields an
                // empty list, and the old row must stay until it arrives.
                FavoritesDao.getInstance(activity).removeAllFor(index + 1, 0);
            } else {
                PlayHistoryDao.getInstance(activity).deleteByUser(index - 3, 0);
            }
            page(activity, frame, index % 4).onRefresh();
            Thread.sleep(1000); // the load reads the database; the main thread has not run its result
            assertEquals(1, shown.getAdapter().getItemCount());
            // The row goes only once the main thread runs the load's result.
            waitFor(() -> shown.getAdapter().getItemCount() == 0);
        }
    }

    /** The screen with its pager starting on tab {@code first}, whose page is so made visible before its view exists. */
    private static <T extends FragmentActivity> T startedOn(Class<T> screen, int first) {
        // The pager moves after create and start but before postCreate and resume, so tab first is
        // current before its page has a view.
        ActivityController<T> controller = Robolectric.buildActivity(screen).create().start();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(first);
        return controller.postCreate(null).resume().visible().get();
    }

    private static void favouritesChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AppConstants.FAVORITE_LIST_CHANGED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        idle();
    }

    @Test
    public void aTabShownFirstBuildsItsPageAndTheOthersBuildTheirsWhenShown() {
        oneOfEach();
        MyCollectActivity favourites = null;
        // Tabs 3, 2 and then 1 are each shown first on a new screen, and favourites ends as the
        // screen started on tab 1.
        for (int first = 3; first >= 1; first--) {
            favourites = startedOn(MyCollectActivity.class, first);
            assertEquals(1, tab(favourites, R.id.myfavorite_frame, first).getAdapter().getItemCount());
        }
        MyPlayRecordActivity history = startedOn(MyPlayRecordActivity.class, 1);
        assertEquals("一出戏", title(tab(history, R.id.myplayhistory_frame, 1), 0));
        favouritesChanged(); // before the first tabs were ever shown
        // Tab 0 was never shown before the broadcast, and showing it now must build its page with
        // the piece.
        assertEquals("一段唱", title(tab(favourites, R.id.myfavorite_frame, 0), 0));
        assertEquals("一段唱", title(tab(history, R.id.myplayhistory_frame, 0), 0));
    }

    private static Intent opened(FragmentActivity activity, View tapped) {
        tapped.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the tap
        // just made.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void favouriteRowsOpenTheirPagesAndPlayAllOpensThePlayer() {
        FavoritesDao dao = FavoritesDao.getInstance(RuntimeEnvironment.getApplication());
        dao.addFavorite(1, 0, 101, "一段唱", 21, "专辑", 0, "", "", "03:20", 5, 0, "", "京剧", 0);
        dao.addFavorite(2, 0, 0, "", 21, "专辑", 0, "", "", "", 0, 3, "", "京剧", 0);
        dao.addFavorite(3, 0, 0, "", 0, "", 11, "一位大师", "", "", 0, 0, "", "京剧", 0);
        dao.addFavorite(4, 0, 201, "一出戏", 0, "", 0, "", "", "0", 5, 0, "", "京剧", 0);
        MyCollectActivity activity = Robolectric.buildActivity(MyCollectActivity.class).setup().get();

        RecyclerView pieces = tab(activity, R.id.myfavorite_frame, 0);
        View playAll = ((View) pieces.getParent().getParent()).findViewById(R.id.play_all_layout);
        // Play all and the first piece row both open TingActivity.
        assertEquals(TingActivity.class.getName(), opened(activity, playAll).getComponent().getClassName());
        assertEquals(TingActivity.class.getName(), opened(activity, pieces.getChildAt(0)).getComponent().getClassName());
        // The album row opens with sid 21, the artist row with id 11 and the video row with
        // danquId 201, the ids stored above.
        assertEquals("21", opened(activity, tab(activity, R.id.myfavorite_frame, 1).getChildAt(0)).getStringExtra("sid"));
        Intent artist = opened(activity, tab(activity, R.id.myfavorite_frame, 2).getChildAt(0));
        assertEquals(SingleArtistActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals(11, artist.getIntExtra("id", 0));
        assertEquals("201", opened(activity, tab(activity, R.id.myfavorite_frame, 3).getChildAt(0)).getStringExtra("danquId"));
    }

    @Test
    public void playedPieceAndWatchedVideoShowInHistoryAndCanBeDeleted() {
        PlayHistoryDao dao = PlayHistoryDao.getInstance(RuntimeEnvironment.getApplication());
        dao.deleteByUser(1, 0);
        dao.deleteByUser(2, 0);
        dao.saveRecord(1, 0, 101, "一段唱", 21, "专辑", "", "03:20", 5, "", "京剧", 0);
        dao.saveRecord(2, 0, 201, "一出戏", 0, "", "", "0", 3, "", "京剧", 0);
        MyPlayRecordActivity activity = Robolectric.buildActivity(MyPlayRecordActivity.class).setup().recreate().get();
        assertEquals(1, count(activity.getSupportFragmentManager(), MyPlayRecordTabFragment.class));

        RecyclerView pieces = tab(activity, R.id.myplayhistory_frame, 0);
        assertEquals("一段唱", title(pieces, 0));
        assertEquals(TingActivity.class.getName(), opened(activity, pieces.getChildAt(0)).getComponent().getClassName());
        laidOut(pieces).getChildAt(0).findViewById(R.id.my_delete).performClick();
        // Deleting the piece removes it from user 0's type-1 history.
        assertTrue(dao.getHistory(1, 0).isEmpty());

        RecyclerView videos = tab(activity, R.id.myplayhistory_frame, 1);
        assertEquals("一出戏", title(videos, 0));
        assertEquals("201", opened(activity, videos.getChildAt(0)).getStringExtra("danquId"));
        laidOut(videos).getChildAt(0).findViewById(R.id.my_delete).performClick();
        // The video row goes from both the list and user 0's type-2 history.
        assertEquals(0, videos.getAdapter().getItemCount());
        assertTrue(dao.getHistory(2, 0).isEmpty());
    }

    @Test
    public void aboutLinksOpenTheTextPagesInPrivacyActivity() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.yhxy_layout).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("用户协议", next.getStringExtra("title"));
        // The url lies under the local server's web directory.
        assertTrue(next.getStringExtra("url").startsWith("http://127.0.0.1:18080/web/"));
    }

    @Test
    public void feedbackFormRefusesAnEmptyFieldAndClosesOnceFilled() {
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        ((EditText) book.findViewById(R.id.et_content)).setText("听不到声音");
        book.findViewById(R.id.bt_submit).performClick();
        // Only the content is filled, so the form shows this toast and stays open.
        assertEquals("问题描述和联系方式都必填", ShadowToast.getTextOfLatestToast());
        assertFalse(book.isFinishing());

        ((EditText) book.findViewById(R.id.et_contact)).setText("qq 123");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the double-tap guard
        book.findViewById(R.id.bt_submit).performClick();
        // With both fields filled, the submit finishes the page.
        assertTrue(book.isFinishing());
    }
}
