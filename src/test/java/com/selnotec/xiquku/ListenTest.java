/*
 * Drives the home screen's pieces, album and artist lists, the album page, the artist page and the
 * favourites screen through Robolectric against the local ContentServer. The tests check paging,
 * category filters, error footers with retry, playback queues and favourites. setUp starts the
 * server and binds the media service before each test. tearDown puts back every server setting a
 * test may change, so each test starts from the server's defaults. List contents arrive
 * asynchronously, so the tests poll with waitFor for row counts or footer text, and use a sleep
 * followed by idle to show that no extra page turns up later.
 */
package com.selnotec.xiquku;

import static com.selnotec.xiquku.Screens.bindMediaService;
import static com.selnotec.xiquku.Screens.ERROR_REPLY;
import static com.selnotec.xiquku.Screens.find;
import static com.selnotec.xiquku.Screens.footerText;
import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.list;
import static com.selnotec.xiquku.Screens.nextStarted;
import static com.selnotec.xiquku.Screens.pagesOneAtATime;
import static com.selnotec.xiquku.Screens.rows;
import static com.selnotec.xiquku.Screens.scrollToEnd;
import static com.selnotec.xiquku.Screens.text;
import static com.selnotec.xiquku.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.AlbumInfoFragment;
import com.selnotec.xiquku.fraga.AllCategoryFragment;
import com.selnotec.xiquku.fragb.ArtistsFragment;
import com.selnotec.xiquku.fragb.DanquFragment;
import com.selnotec.xiquku.fragb.MyCollectArtistsFragment;
import com.selnotec.xiquku.fragb.MyCollectTabFragment;
import com.selnotec.xiquku.fragb.SeriesFragment;
import com.selnotec.xiquku.fragb.SingleArtistsSeriesStoryFragment;
import com.selnotec.xiquku.fragb.SingleArtistsUnitStoryFragment;
import com.selnotec.xiquku.fragb.TingFragment;
import com.selnotec.xiquku.serv.PlayerService;
import com.selnotec.xiquku.ui.HomeActivity;
import com.selnotec.xiquku.ui.MyCollectActivity;
import com.selnotec.xiquku.ui.SingleArtistActivity;
import com.selnotec.xiquku.ui.SingleSeriesActivity;
import com.selnotec.xiquku.ui.TingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import server.ContentServer;

/**
 * The listen and artists tabs, the album page and the artist page, against the content server
 * stand-in (data: 22 pieces, 12 of them 京剧 and 2 豫剧; album 21 by artist 11 holds pieces 101-106).
 */
@RunWith(RobolectricTestRunner.class)
public class ListenTest {


    /**
     * The Robolectric application, used to build activity intents and to open FavoritesDao.
     */
    private Application app;

    @Before
    public void setUp() {
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // Bound in setUp, before any activity is built, because several tests read PlayerService's
        // queue and current audio id straight after a tap.
        bindMediaService(app);
    }

    @After
    public void tearDown() {
        // A page size of 0, a null key, no delay and null per-type replies are what every test
        // expects to start from; without this, a test that set pages of 3 or an undecodable key
        // would change the row counts seen by the next test.
        ContentServer.setPageSize(0);
        ContentServer.setKey(null);
        ContentServer.setDelay(0);
        ContentServer.setReply("listSeries", null);
        ContentServer.setReply("listArtists", null);
    }

    @Test
    public void piecesTabPagesFiltersByCategoryAndPlaysATappedPiece() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DanquFragment danqu = find(home.getSupportFragmentManager(), DanquFragment.class);
        // With the default page size the first page holds 10 rows and scrolling to the end adds
        // page 2, giving 20; the 22 pieces would leave 2 rows for page 3.
        waitFor(() -> rows(danqu) == 10);
        scrollToEnd(danqu);
        waitFor(() -> rows(danqu) == 20);

        // Picking a category replaces the paged rows rather than appending to them: 20 rows become
        // exactly the 2 豫剧 pieces.
        pickCategory(home, danqu, "豫剧");
        waitFor(() -> rows(danqu) == 2);

        RecyclerView list = list(danqu, R.id.story_list_recyclerview);
        // Tapping one piece queues only that piece, so the queue has length 1 and its single entry
        // is the current audio id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        long[] queue = PlayerService.getQueue();
        assertEquals(1, queue.length);
        assertEquals(queue[0], PlayerService.getCurrentAudioId());
        // Playback also opens TingActivity, read from the next started intent.
        assertEquals(TingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aFailedReloadOfThePiecesListOffersARetryFromPageOne() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DanquFragment danqu = find(home.getSupportFragmentManager(), DanquFragment.class);
        waitFor(() -> rows(danqu) == 10); // page 1 of 3
        ContentServer.setKey("0123456789abcdef"); // the replies no longer decode
        // The hot tab reloads the list from page 1, and under the changed key that load fails.
        danqu.getView().findViewById(R.id.tv_hot).performClick();
        waitFor(() -> {
            // While the reload is in progress the list can be absent, so a null list or holder
            // just means keep waiting.
            RecyclerView shown = list(danqu, R.id.story_list_recyclerview); // none while loading
            RecyclerView.ViewHolder footer = shown == null ? null : shown.findViewHolderForAdapterPosition(0);
            // With no rows, the footer is the only item, at adapter position 0, and carries the
            // not-found text.
            return footer != null && "抱歉，没找到数据".equals(text(footer.itemView, R.id.anim_text));
        });
        View retry = list(danqu, R.id.story_list_recyclerview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trylayout);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The key is cleared before the retry so that the retried page decodes; the expected 10
        // rows show the retry starts again from page 1 instead of adding to earlier rows.
        ContentServer.setKey(null);
        retry.performClick();
        waitFor(() -> rows(danqu) == 10);
    }

    @Test
    public void thePiecesListAsksAFailedPageAgainOneAtATimeAndDropsAPageInFlightOnATabChange() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DanquFragment danqu = find(home.getSupportFragmentManager(), DanquFragment.class);
        waitFor(() -> rows(danqu) == 10); // page 1 of 3
        ContentServer.setKey("0123456789abcdef"); // page 2 fails
        scrollToEnd(danqu);
        // The sleep gives the failing page 2 reply time to arrive; idle then runs whatever it
        // posted, and the row count must still be 10.
        Thread.sleep(300);
        idle();
        assertEquals(10, rows(danqu));

        ContentServer.setKey(null);
        // A 300 ms delay keeps page 2 in flight while the second scroll happens, which must not
        // start a second request.
        ContentServer.setDelay(300);
        scrollToEnd(danqu);
        scrollToEnd(danqu); // page 2 is still on its way: no second request
        waitFor(() -> rows(danqu) == 20);
        // 600 ms is two delays' worth: had the second scroll asked again, a further page would
        // have arrived and the count would pass 20.
        Thread.sleep(600);
        idle();
        assertEquals(20, rows(danqu));

        scrollToEnd(danqu); // page 3 is on its way when the tab changes
        // The scroll is left to settle first, so the tab tap happens while page 3 is still in
        // flight rather than during scrolling.
        waitFor(() -> list(danqu, R.id.story_list_recyclerview).getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        danqu.getView().findViewById(R.id.tv_hot).performClick();
        // The tab change reloads page 1, giving 10 rows; the page 3 reply that arrives during the
        // following sleep must be dropped, keeping the count at 10.
        waitFor(() -> rows(danqu) == 10);
        Thread.sleep(600);
        idle();
        assertEquals(10, rows(danqu));
        scrollToEnd(danqu);
        // Paging goes on normally from the new tab's page 2 afterwards.
        waitFor(() -> rows(danqu) == 20);
    }

    @Test
    public void albumAndArtistTabsPageAndFilterByCategory() throws Exception {
        // Pages of 3 make the album and artist lists page twice within the test: 3 rows, then 6.
        ContentServer.setPageSize(3);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The listen tab's album switch shows SeriesFragment, which is then looked up in the same
        // fragment manager.
        find(home.getSupportFragmentManager(), TingFragment.class).getView().findViewById(R.id.series_tv).performClick();
        SeriesFragment series = find(home.getSupportFragmentManager(), SeriesFragment.class);
        waitFor(() -> rows(series) == 3);
        scrollToEnd(series);
        waitFor(() -> rows(series) == 6);
        pickCategory(home, series, "京剧");
        // Filtered to 京剧, the 6 paged album rows are replaced by 2.
        waitFor(() -> rows(series) == 2);

        // The bottom bar's artist button switches the home screen to ArtistsFragment; idle lets
        // that switch finish before the lookup.
        home.findViewById(R.id.main_bottom_rb_dashi).performClick();
        idle();
        ArtistsFragment artists = find(home.getSupportFragmentManager(), ArtistsFragment.class);
        waitFor(() -> rows(artists) == 3);
        scrollToEnd(artists);
        waitFor(() -> rows(artists) == 6);
        pickCategory(home, artists, "越剧");
        // Filtered to 越剧, the 6 paged artist rows are replaced by 1.
        waitFor(() -> rows(artists) == 1);
    }

    @Test
    public void albumAndArtistListsShowAnErrorReplyAskAFailedPageAgainOneAtATimeAndDropAPageInFlight() throws Exception {
        ContentServer.setPageSize(3); // 7 albums, 7 artists: pages of 3, 3 and 1
        // Both reply types are set before the home screen is built, so each list's very first load
        // gets the error reply.
        ContentServer.setReply("listSeries", ERROR_REPLY);
        ContentServer.setReply("listArtists", ERROR_REPLY);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        find(home.getSupportFragmentManager(), TingFragment.class).getView().findViewById(R.id.series_tv).performClick();
        pagesAfterAnErrorReply(find(home.getSupportFragmentManager(), SeriesFragment.class), "listSeries");

        // The artists tab is only opened after the album list is done, so its first load still
        // meets its own error reply.
        home.findViewById(R.id.main_bottom_rb_dashi).performClick();
        idle();
        pagesAfterAnErrorReply(find(home.getSupportFragmentManager(), ArtistsFragment.class), "listArtists");
    }

    @Test
    public void theListenTabKeepsItsTwoPagesWhenItsViewIsMadeAgain() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fm = home.getSupportFragmentManager();
        TingFragment ting = find(fm, TingFragment.class);
        // Detaching and attaching again destroys and rebuilds the tab's view; the rebuilt pager
        // must still report both pages.
        fm.beginTransaction().detach(ting).commitNow();
        fm.beginTransaction().attach(ting).commitNow();
        assertEquals(2, ((ViewPager) ting.getView().findViewById(R.id.frag_vp)).getAdapter().getCount());
    }

    @Test
    public void albumPageShowsTheAlbumPlaysItsPiecesAndKeepsItsFavourite() throws Exception {
        Activity page = Robolectric.buildActivity(SingleSeriesActivity.class,
                new Intent(app, SingleSeriesActivity.class).putExtra("sid", "21")).setup().get();
        // The album content is hidden until its data has loaded, so visibility is what marks the
        // page as ready.
        waitFor(() -> page.findViewById(R.id.series_content).getVisibility() == View.VISIBLE);
        assertEquals("梅派经典唱段", text(page, R.id.series_title));
        // Album 21 holds pieces 101 to 106, so the count reads 6.
        assertEquals("(共 6 个)", text(page, R.id.play_all_number));

        page.findViewById(R.id.series_desc).performClick();
        idle();
        DialogFragment info = find(((FragmentActivity) page).getSupportFragmentManager(), AlbumInfoFragment.class);
        // The description tap opens AlbumInfoFragment as a dialog; it is dismissed so the later
        // taps reach the page itself.
        assertEquals("梅派名剧选段合集。", ((TextView) info.getDialog().findViewById(R.id.album_desc)).getText().toString());
        info.dismiss();

        page.findViewById(R.id.play_all_layout).performClick();
        idle();
        // Play all queues the album's pieces in order and starts playback with the first, 101.
        assertArrayEquals(new long[]{101, 102, 103, 104, 105, 106}, PlayerService.getQueue());
        assertEquals(101, PlayerService.getCurrentAudioId());
        assertEquals(TingActivity.class.getName(), nextStarted().getComponent().getClassName());

        // The album favourite (type 2) is the one the artist page's album tab shows and removes.
        page.findViewById(R.id.series_collect).performClick();
        // The collect tap is written to FavoritesDao at once, with no waiting, as an album
        // favourite for album 21.
        assertTrue(FavoritesDao.getInstance(app).isFavorite(2, 0, 0, 21, 0));
        FragmentActivity artist = openArtist();
        ((ViewPager) artist.findViewById(R.id.viewpager)).setCurrentItem(1);
        SingleArtistsSeriesStoryFragment albums = find(artist.getSupportFragmentManager(), SingleArtistsSeriesStoryFragment.class);
        // Artist 11 owns one album, album 21, so its album tab shows a single row.
        waitFor(() -> rows(albums, R.id.my_recyclerview) == 1);
        ImageView heart = list(albums, R.id.my_recyclerview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.my_delete);
        // The blue loved drawable shows the row is marked as a favourite; tapping it removes the
        // favourite from FavoritesDao at once.
        assertEquals(R.drawable.play_icn_loved_blue_new, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertFalse(FavoritesDao.getInstance(app).isFavorite(2, 0, 0, 21, 0));
    }

    @Test
    public void artistPageShowsPiecesAndAlbumsAndItsFavouriteIsListed() throws Exception {
        FragmentActivity artist = openArtist();
        SingleArtistsUnitStoryFragment pieces = find(artist.getSupportFragmentManager(), SingleArtistsUnitStoryFragment.class);
        // The pieces tab is the pager's first page and lists artist 11's 6 pieces.
        waitFor(() -> rows(pieces, R.id.my_recyclerview) == 6);
        ((ViewPager) artist.findViewById(R.id.viewpager)).setCurrentItem(1);
        SingleArtistsSeriesStoryFragment albums = find(artist.getSupportFragmentManager(), SingleArtistsSeriesStoryFragment.class);
        waitFor(() -> rows(albums, R.id.my_recyclerview) == 1);

        // The artist favourite is saved before MyCollectActivity is built, so the favourites
        // screen lists it on its first load.
        artist.findViewById(R.id.artist_collect).performClick();
        FragmentActivity favourites = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
        idle();
        ((ViewPager) find(favourites.getSupportFragmentManager(), MyCollectTabFragment.class).getView()
                .findViewById(R.id.viewpager)).setCurrentItem(2);
        MyCollectArtistsFragment listed = find(favourites.getSupportFragmentManager(), MyCollectArtistsFragment.class);
        // The favourites pager's third page lists saved artists; artist 11 is the only one.
        waitFor(() -> rows(listed, R.id.my_recyclerview) == 1);
        assertEquals("梅兰芳", ((TextView) list(listed, R.id.my_recyclerview).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.song_title)).getText().toString());
    }

    @Test
    public void artistPagesAreBuiltWhenFirstShownAfterARecreateBeforeTheirViewAndOnANewView() throws Exception {
        // Recreated on its albums tab, the screen gets its pieces page back off screen; shown, it loads.
        ActivityController<SingleArtistActivity> screen = Robolectric.buildActivity(SingleArtistActivity.class, artistIntent()).setup();
        ((ViewPager) screen.get().findViewById(R.id.viewpager)).setCurrentItem(1);
        // The albums page must have loaded before the recreate, so that it is restored with a
        // built list.
        waitFor(() -> rows(find(screen.get().getSupportFragmentManager(), SingleArtistsSeriesStoryFragment.class), R.id.my_recyclerview) == 1);
        screen.recreate();
        FragmentActivity artist = screen.get();
        ViewPager pager = artist.findViewById(R.id.viewpager);
        idle();
        // After recreate the pager comes back on the albums page, so the pieces page is restored
        // off screen and has not yet been shown.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        SingleArtistsUnitStoryFragment pieces = find(artist.getSupportFragmentManager(), SingleArtistsUnitStoryFragment.class);
        // Shown only now, the restored pieces page must still load its 6 rows.
        waitFor(() -> rows(pieces, R.id.my_recyclerview) == 6);

        // As a pager's current page, the albums page may be told it is shown before its view exists.
        FragmentManager fm = artist.getSupportFragmentManager();
        // A separate albums page for the same artist 11, added outside the pager.
        SingleArtistsSeriesStoryFragment albums = SingleArtistsSeriesStoryFragment.newInstance(11);
        // The visible hint is set before the commit, so the page is told it is shown before its
        // view exists and must still load once the view is made.
        albums.setUserVisibleHint(true);
        fm.beginTransaction().add(R.id.artist_frame, albums).commitNow();
        waitFor(() -> rows(albums, R.id.my_recyclerview) == 1);
        // Its view made again while off screen, the page shows the list again once shown.
        albums.setUserVisibleHint(false);
        // Detach and attach while hidden rebuild the view; the list must come back only after the
        // hint turns visible again.
        fm.beginTransaction().detach(albums).commitNow();
        fm.beginTransaction().attach(albums).commitNow();
        albums.setUserVisibleHint(true);
        waitFor(() -> rows(albums, R.id.my_recyclerview) == 1);
        // The same hidden rebuild, then shown, is checked for the restored pieces page, which must
        // load its 6 rows again.
        pieces.setUserVisibleHint(false);
        pieces.getFragmentManager().beginTransaction().detach(pieces).commitNow();
        pieces.getFragmentManager().beginTransaction().attach(pieces).commitNow();
        pieces.setUserVisibleHint(true);
        waitFor(() -> rows(pieces, R.id.my_recyclerview) == 6);
    }

    private Intent artistIntent() {
        // Extras for artist 11, matching the data the artist page's pieces and albums are checked
        // against.
        return new Intent(app, SingleArtistActivity.class)
                .putExtra("id", 11).putExtra("pic", "http://127.0.0.1:18080/media/pic/artist11.png")
                .putExtra("name", "梅兰芳").putExtra("catename", "京剧");
    }

    private FragmentActivity openArtist() {
        // Builds and sets up the artist page for artist 11 with the same extras that artistIntent
        // gives.
        return Robolectric.buildActivity(SingleArtistActivity.class, new Intent(app, SingleArtistActivity.class)
                .putExtra("id", 11).putExtra("pic", "http://127.0.0.1:18080/media/pic/artist11.png")
                .putExtra("name", "梅兰芳").putExtra("catename", "京剧")).setup().get();
    }

    /**
     * A paged list of 7 rows in pages of 3, whose first load got an error reply to requests of this
     * type: it shows its empty footer and, once retried, asks a failed page again, one request at a
     * time, and drops the page on its way when the tab changes.
     */
    private static void pagesAfterAnErrorReply(Fragment f, String type) throws Exception {
        // The error reply leaves the list empty, so the footer shows the not-found text.
        waitFor(() -> "抱歉，没找到数据".equals(footerText(f)));
        // The reply is cleared before the retry tap, so the retried first page succeeds with 3
        // rows.
        ContentServer.setReply(type, null);
        list(f, R.id.story_list_recyclerview).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.trylayout).performClick();
        waitFor(() -> rows(f) == 3);
        // The tab change passed in is the hot tab tap, used by pagesOneAtATime to drop a page in
        // flight.
        pagesOneAtATime(f, type, () -> f.getView().findViewById(R.id.tv_hot).performClick());
    }

    /** Opens the list's category picker, waits for its categories and taps the one named. */
    private void pickCategory(FragmentActivity host, Fragment list, String name) throws Exception {
        // The category picker opens as a dialog fragment in the host's fragment manager; idle lets
        // it show before the lookup.
        list.getView().findViewById(R.id.ll_class).performClick();
        idle();
        AllCategoryFragment picker = find(host.getSupportFragmentManager(), AllCategoryFragment.class);
        // Categories load asynchronously, so the wait goes on until the grid has an adapter and
        // more than one laid-out cell.
        waitFor(() -> {
            RecyclerView grid = picker.getDialog().findViewById(R.id.pop_list);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() > 1;
        });
        RecyclerView grid = picker.getDialog().findViewById(R.id.pop_list);
        // Only cells currently laid out as children are searched, so a category below the visible
        // part of the grid would not be found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (name.equals(text(cell, R.id.class_title))) {
                cell.performClick();
                return;
            }
        }
        // Reaching here means no laid-out cell carried the name, and the test fails with that
        // name.
        fail("no category " + name);
    }
}
