/*
 * Drives the search screen against the local ContentServer: submitting a word replaces the
 * hot-word fragment in the search frame with a tab pager of four result lists, each paged as its
 * list reaches its footer. setUp starts the server with pages of two rows and builds the activity.
 * tearDown resets page size, delay and every reply override, so one test's error replies do not
 * leak into the next. The helpers select a tab, wait for its list and fake scrolling by calling
 * the list's scroll listeners directly.
 */
package com.selnotec.xiquku.ui;

import static com.selnotec.xiquku.Screens.ERROR_REPLY;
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

import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.db.SearchHistoryManager;
import com.selnotec.xiquku.fragb.FindHotWordFragment;
import com.selnotec.xiquku.fragb.FindTabPagerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    private FindActivity activity;

    @Before
    public void setUp() {
        ContentServer.start();
        // With two rows a page, the pieces tab's first page is two rows plus the footer, which
        // gives the count of 3 in the first test.
        ContentServer.setPageSize(2);
        activity = Robolectric.buildActivity(FindActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ContentServer.setPageSize(0);
        ContentServer.setDelay(0);
        // Each reply override is cleared with null, and that includes the two hot-word request
        // types that are not in TYPES.
        for (String type : TYPES) {
            ContentServer.setReply(type, null);
        }
        ContentServer.setReply("listHotSearch", null);
        ContentServer.setReply("listHotSearchAll", null);
    }

    /** The request type of each result tab, in tab order. */
    private static final String[] TYPES = {"listStory", "listSeries", "listArtists", "listStoryForKanxi"};
    /**
     * LISTS and NAMES line up with TYPES. They hold the list view id and the row title id of each
     * tab. The album and artist tabs share a list id, and only artist rows put their title in
     * R.id.name.
     */
    private static final int[] LISTS = {R.id.unitstory_list_recyclerview, R.id.seriesstory_list_recyclerview,
            R.id.seriesstory_list_recyclerview, R.id.unitstory_list_recyclerview};
    private static final int[] NAMES = {R.id.playlist_name, R.id.playlist_name, R.id.name, R.id.playlist_name};

    /**
     * This is the fragment now in the search frame: the hot words before a search and
     * FindTabPagerFragment after one.
     */
    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_frame);
    }

    /** The rows of one result tab, without its footer, once its first page has arrived. */
    private RecyclerView tab(int index, int listId) {
        return tab(index, listId, 1);
    }

    /** One result tab's list, once it shows more than {@code atLeast - 1} rows (its footer counts). */
    private RecyclerView tab(int index, int listId, int atLeast) {
        ViewPager pager = top().getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        // The wait ends once the page has a view and its list is attached, has an adapter and
        // holds at least atLeast items. With the default of 1 the footer alone is enough, so an
        // empty result also passes.
        waitFor(() -> page.getView() != null && page.getView().findViewById(listId) != null
                && ((RecyclerView) page.getView().findViewById(listId)).isAttachedToWindow()
                && ((RecyclerView) page.getView().findViewById(listId)).getAdapter() != null
                && ((RecyclerView) page.getView().findViewById(listId)).getAdapter().getItemCount() >= atLeast);
        return laidOut(page.getView().findViewById(listId));
    }

    private void search(String word) {
        ((SearchView) activity.findViewById(R.id.view_searcher)).setQuery(word, true);
        idle();
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // pass a list returned by tab or laidOut.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return text(holder.itemView, textId);
    }

    /** Scrolls the list to its footer, as a user does, and waits for the next page's rows. */
    private static void nextPage(RecyclerView list) throws ReflectiveOperationException {
        // The count is taken before the scroll, so the wait ends on any growth rather than on a
        // fixed number.
        int before = list.getAdapter().getItemCount();
        toFooter(list);
        waitFor(() -> list.getAdapter().getItemCount() > before);
    }

    /** Scrolls the list to its footer, as a user does; the list may ask for its next page. */
    @SuppressWarnings("unchecked")
    private static void toFooter(RecyclerView list) throws ReflectiveOperationException {
        // RecyclerView keeps its scroll listeners in the private mScrollListeners field. Reading
        // it by reflection lets the test call each listener as a real scroll would, without a
        // layout that can scroll.
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        // The loop runs over a copy because a listener may add or remove listeners while it is
        // called, and the live list would then fail the iteration.
        for (RecyclerView.OnScrollListener l : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(list))) {
            // A one-pixel downward scroll followed by the idle state stands for a scroll that ends
            // at the footer.
            l.onScrolled(list, 0, 1);
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    /** Lets a request that would change nothing come back, then runs what it posted. */
    private static void settle(long ms) throws InterruptedException {
        // Callers pass more than any delay they set, for example 600 ms after a 300 ms delay.
        Thread.sleep(ms);
        idle();
    }

    @Test
    public void searchingAWordListsMatchingPiecesAlbumsArtistsAndVideosPageByPage() throws Exception {
        ((SearchView) activity.findViewById(R.id.view_searcher)).setQuery("梅兰芳", true);
        idle();
        assertTrue(top() instanceof FindTabPagerFragment);

        RecyclerView pieces = tab(0, R.id.unitstory_list_recyclerview);
        // At two rows a page, two rows and the footer make 3; the next page adds two rows, for 5.
        assertEquals(3, pieces.getAdapter().getItemCount());
        assertEquals("凤还巢", rowText(pieces, 0, R.id.playlist_name));
        nextPage(pieces);
        assertEquals(5, pieces.getAdapter().getItemCount());

        RecyclerView albums = tab(1, R.id.seriesstory_list_recyclerview);
        assertEquals("梅派经典唱段", rowText(albums, 0, R.id.playlist_name));
        RecyclerView artists = tab(2, R.id.seriesstory_list_recyclerview);
        assertEquals("梅兰芳", rowText(artists, 0, R.id.name));
        RecyclerView videos = tab(3, R.id.unitstory_list_recyclerview);
        assertEquals("贵妃醉酒（全剧）", rowText(videos, 0, R.id.playlist_name));

        // The searched word becomes the most recent history entry.
        assertEquals("梅兰芳", SearchHistoryManager.getInstance(activity).getRecentKeywords().get(0));
    }

    @Test
    public void recentAndHotWordsSearchAgainAndClearingEmptiesTheRecentList() {
        SearchHistoryManager.getInstance(activity).saveKeyword("锁麟囊");
        // The screen is rebuilt with the saved keyword in its history. The count shows the restore
        // added no second hot-word fragment.
        activity = Robolectric.buildActivity(FindActivity.class).setup().recreate().get();
        assertEquals(1, count(activity.getSupportFragmentManager(), FindHotWordFragment.class));
        FindHotWordFragment words = (FindHotWordFragment) top();
        RecyclerView recent = words.getView().findViewById(R.id.recyclerview_recentsearch);
        RecyclerView hot = words.getView().findViewById(R.id.recyclerview_hotsearch);
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() > 0);
        laidOut(recent);
        laidOut(hot);

        // Tapping a recent word fills the search box with it and runs the search.
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(top() instanceof FindTabPagerFragment);
        assertEquals("锁麟囊", ((SearchView) activity.findViewById(R.id.view_searcher)).getQuery().toString());

        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("贵妃醉酒", ((SearchView) activity.findViewById(R.id.view_searcher)).getQuery().toString());
        // The tapped hot word is saved first in the history.
        assertEquals("贵妃醉酒", SearchHistoryManager.getInstance(activity).getRecentKeywords().get(0));

        words.getView().findViewById(R.id.history_clear_all).performClick();
        confirm();
        assertTrue(SearchHistoryManager.getInstance(activity).getRecentKeywords().isEmpty());
        assertEquals(0, recent.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyWordStartsNoSearch() {
        // tv_search submits the box as it stands, which here is empty.
        activity.findViewById(R.id.tv_search).performClick();
        idle();
        assertFalse(top() instanceof FindTabPagerFragment);
        assertTrue(SearchHistoryManager.getInstance(activity).getRecentKeywords().isEmpty());
    }

    @Test
    public void errorRepliesLeaveTheHotWordsAndEachResultTabEmptyWithoutACrash() {
        // Every request the screen makes gets ERROR_REPLY. The replies are set before the activity
        // is built, so its first hot-word load already fails.
        ContentServer.setReply("listHotSearch", ERROR_REPLY);
        ContentServer.setReply("listHotSearchAll", ERROR_REPLY);
        for (String type : TYPES) {
            ContentServer.setReply(type, ERROR_REPLY);
        }
        activity = Robolectric.buildActivity(FindActivity.class).setup().get();
        RecyclerView hot = top().getView().findViewById(R.id.recyclerview_hotsearch);
        waitFor(() -> hot.getAdapter() != null);
        assertEquals(0, hot.getAdapter().getItemCount());

        search("凤");
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(1, tab(i, LISTS[i]).getAdapter().getItemCount()); // the footer alone
        }
        // Robolectric records a process kill in ShadowProcess; finding none means the error
        // replies did not end the app.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aFailedPageOfEachResultTabIsAskedAgainAndOnlyOnceAtATime() throws Exception {
        // At one row a page, page one is a row plus the footer (2), and page two brings the count
        // to 3.
        ContentServer.setPageSize(1);
        search("凤");
        String[] second = {"刘巧儿·小桥送线", "黄梅戏精选", "严凤英", "女驸马（全剧）"};
        for (int i = 0; i < TYPES.length; i++) {
            RecyclerView list = tab(i, LISTS[i], 2); // page 1: one row and the footer
            ContentServer.setReply(TYPES[i], ERROR_REPLY); // page 2 fails
            toFooter(list);
            settle(300);
            // The failed page adds nothing, so the list still holds one row and the footer.
            assertEquals(2, list.getAdapter().getItemCount());

            ContentServer.setReply(TYPES[i], null);
            // A 300 ms delay keeps page 2 in flight during the second scroll, so a duplicate
            // request would show up as an extra row.
            ContentServer.setDelay(300);
            toFooter(list);
            toFooter(list); // page 2 is still on its way: no second request
            waitFor(() -> list.getAdapter().getItemCount() == 3);
            // settle waits past the delay, which gives a duplicate request time to add a fourth
            // item before the count of 3 is checked.
            settle(600);
            ContentServer.setDelay(0);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals(second[i], rowText(laidOut(list), 1, NAMES[i]));
        }
    }

    @Test
    public void refreshingTheHotWordsTwiceShowsEachWordOnce() throws Exception {
        View words = top().getView();
        RecyclerView hot = words.findViewById(R.id.recyclerview_hotsearch);
        // The first load shows ten hot words.
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() == 10);
        // The adapter now shown is kept, to tell when the refresh installs a new one.
        RecyclerView.Adapter<?> shown = hot.getAdapter();
        ContentServer.setDelay(300);
        words.findViewById(R.id.hot_refresh).performClick();
        assertEquals(10, shown.getItemCount()); // the shown words stay until the new ones come
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // past the double-tap guard
        words.findViewById(R.id.hot_refresh).performClick();
        // A new adapter shows the refresh's reply was applied. settle waits past both delayed
        // replies, and ten rows show the two refreshes did not add up to twenty.
        waitFor(() -> hot.getAdapter() != shown);
        settle(900);
        assertEquals(10, hot.getAdapter().getItemCount());
    }

    @Test
    public void aResultTabWhoseViewIsMadeAnewShowsItsList() {
        search("凤");
        ViewPager pager = top().getView().findViewById(R.id.viewpager);
        FragmentManager tabs = top().getChildFragmentManager();
        String[] first = {"花为媒", "评剧小段", "新凤霞", "刘巧儿（全剧）"};
        // Tabs 1 to 3 are detached and attached while current, which destroys and rebuilds their
        // views; each rebuilt list must show its first row again.
        for (int i = 1; i < TYPES.length; i++) { // made anew while shown
            tab(i, LISTS[i]);
            Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
            tabs.beginTransaction().detach(page).commitNow();
            tabs.beginTransaction().attach(page).commitNow();
            assertEquals(first[i], rowText(tab(i, LISTS[i]), 0, NAMES[i]));
        }
        tab(0, LISTS[0]);
        pager.setCurrentItem(1);
        // Tab 0 is rebuilt while tab 1 is current, so its view is made while it is hidden.
        Fragment pieces = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0); // made anew while hidden
        tabs.beginTransaction().detach(pieces).commitNow();
        tabs.beginTransaction().attach(pieces).commitNow();
        assertEquals(first[0], rowText(tab(0, LISTS[0]), 0, NAMES[0]));
    }
}
