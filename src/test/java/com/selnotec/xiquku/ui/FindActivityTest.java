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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    private FindActivity activity;

    @Before
    public void setUp() {
        ContentServer.start();
        ContentServer.setPageSize(2);
        activity = Robolectric.buildActivity(FindActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ContentServer.setPageSize(0);
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.search_frame);
    }

    /** The rows of one result tab, without its footer, once its first page has arrived. */
    private RecyclerView tab(int index, int listId) {
        ViewPager pager = top().getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(index);
        Fragment page = top().getChildFragmentManager().getFragments().get(index);
        waitFor(() -> page.getView() != null && page.getView().findViewById(listId) != null
                && ((RecyclerView) page.getView().findViewById(listId)).getAdapter() != null
                && ((RecyclerView) page.getView().findViewById(listId)).getAdapter().getItemCount() > 1);
        return laidOut(page.getView().findViewById(listId));
    }

    private static String rowText(RecyclerView list, int position, int textId) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return text(holder.itemView, textId);
    }

    /** Scrolls the list to its footer, as a user does, and waits for the next page's rows. */
    @SuppressWarnings("unchecked")
    private static void nextPage(RecyclerView list) throws ReflectiveOperationException {
        int before = list.getAdapter().getItemCount();
        Field field = RecyclerView.class.getDeclaredField("mScrollListeners");
        field.setAccessible(true);
        for (RecyclerView.OnScrollListener l : new ArrayList<>((List<RecyclerView.OnScrollListener>) field.get(list))) {
            l.onScrolled(list, 0, 1);
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
        waitFor(() -> list.getAdapter().getItemCount() > before);
    }

    @Test
    public void searchingAWordListsMatchingPiecesAlbumsArtistsAndVideosPageByPage() throws Exception {
        ((SearchView) activity.findViewById(R.id.view_searcher)).setQuery("梅兰芳", true);
        idle();
        assertTrue(top() instanceof FindTabPagerFragment);

        RecyclerView pieces = tab(0, R.id.unitstory_list_recyclerview);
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

        assertEquals("梅兰芳", SearchHistoryManager.getInstance(activity).getRecentKeywords().get(0));
    }

    @Test
    public void recentAndHotWordsSearchAgainAndClearingEmptiesTheRecentList() {
        SearchHistoryManager.getInstance(activity).saveKeyword("锁麟囊");
        activity = Robolectric.buildActivity(FindActivity.class).setup().recreate().get();
        assertEquals(1, count(activity.getSupportFragmentManager(), FindHotWordFragment.class));
        FindHotWordFragment words = (FindHotWordFragment) top();
        RecyclerView recent = words.getView().findViewById(R.id.recyclerview_recentsearch);
        RecyclerView hot = words.getView().findViewById(R.id.recyclerview_hotsearch);
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() > 0);
        laidOut(recent);
        laidOut(hot);

        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(top() instanceof FindTabPagerFragment);
        assertEquals("锁麟囊", ((SearchView) activity.findViewById(R.id.view_searcher)).getQuery().toString());

        hot.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertEquals("贵妃醉酒", ((SearchView) activity.findViewById(R.id.view_searcher)).getQuery().toString());
        assertEquals("贵妃醉酒", SearchHistoryManager.getInstance(activity).getRecentKeywords().get(0));

        words.getView().findViewById(R.id.history_clear_all).performClick();
        confirm();
        assertTrue(SearchHistoryManager.getInstance(activity).getRecentKeywords().isEmpty());
        assertEquals(0, recent.getAdapter().getItemCount());
    }

    @Test
    public void anEmptyWordStartsNoSearch() {
        activity.findViewById(R.id.tv_search).performClick();
        idle();
        assertFalse(top() instanceof FindTabPagerFragment);
        assertTrue(SearchHistoryManager.getInstance(activity).getRecentKeywords().isEmpty());
    }
}
