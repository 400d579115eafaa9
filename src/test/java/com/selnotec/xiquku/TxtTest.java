/*
 * Drives the text-only home screen and its follow-on screens under Robolectric against the local
 * ContentServer. setUp starts the server with pages of 4 and parses the same data.json the server
 * reads, so each expected count comes from that file. Each test builds activities, taps views and
 * then polls with Screens.waitFor, which runs the main looper until a background load has posted
 * its result. Failures are forced in two ways: by setting a reply type to the error reply, or by
 * clearing the ConnectivityManager's active network. Each of these is set before the call that
 * triggers the load it targets, and tearDown puts the server settings back.
 */
package com.selnotec.xiquku;

import static com.selnotec.xiquku.Screens.ERROR_REPLY;
import static com.selnotec.xiquku.Screens.count;
import static com.selnotec.xiquku.Screens.find;
import static com.selnotec.xiquku.Screens.footerText;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnotec.xiquku.db.FavoritesDao;
import com.selnotec.xiquku.fraga.AllCityFragment;
import com.selnotec.xiquku.fragb.ArtistsTxtFragment;
import com.selnotec.xiquku.fragb.DramaTypeFragment;
import com.selnotec.xiquku.fragb.OneArtistsIntroductionFragment;
import com.selnotec.xiquku.fragb.OneArtistsWorksFragment;
import com.selnotec.xiquku.fragb.TheatreTxtFragment;
import com.selnotec.xiquku.ui.HomeTxtActivity;
import com.selnotec.xiquku.ui.MyCollectTxtActivity;
import com.selnotec.xiquku.ui.ShowOneCateActivity;
import com.selnotec.xiquku.ui.ShowOneMusicActivity;
import com.selnotec.xiquku.ui.SingleArtistTxtActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileReader;
import java.io.Reader;

import server.ContentServer;

/**
 * The text-only home (HomeTxtActivity): its artists, drama types and theatres tabs, the artist page
 * with its introduction and works, one work, one drama type and the followed artists, against the
 * content server stand-in, with pages of 4. Expected counts come from the stand-in's data file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h240dp") // a short screen, so one page of a grid needs scrolling
public class TxtTest {

    /**
     * Server page size in all tests but one; counts are written as Math.min(PAGE, all) and
     * Math.min(2 * PAGE, all), so 6 drama types show 4 rows and then 6.
     */
    private static final int PAGE = 4;
    private Application app;
    private JsonObject data;

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        ContentServer.setPageSize(PAGE);
        app = RuntimeEnvironment.getApplication();
        // Clears the followed artists of the 3, 0 kind that the favourites tests add and count, so
        // each test starts with none.
        FavoritesDao.getInstance(app).removeAllFor(3, 0);
        // The path comes from the xiquku.server.dir property, falling back to stubs/server, so
        // this reads the same file the server serves; the reader is closed by try-with-resources.
        try (Reader reader = new FileReader(System.getProperty("xiquku.server.dir", "stubs/server") + "/data.json")) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @After
    public void tearDown() {
        // Undoes the page size, delay and forced replies set on the static server, so later tests
        // do not inherit them.
        ContentServer.setPageSize(0);
        ContentServer.setDelay(0);
        // Every reply type these tests force; setting null drops the forced reply, and the server
        // then answers from its data again.
        for (String type : new String[]{"listArtists", "listCates", "listTheatres", "listProvince"}) {
            ContentServer.setReply(type, null);
        }
    }

    @Test
    public void artistsTabPagesRetriesFromPageOneAndOpensAnArtist() throws Exception {
        // Recreating after setup checks that the restored home holds exactly one artists fragment;
        // count looks only at the manager's own fragments.
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().recreate().get();
        assertEquals(1, count(home.getSupportFragmentManager(), ArtistsTxtFragment.class));
        ArtistsTxtFragment artists = find(home.getSupportFragmentManager(), ArtistsTxtFragment.class);
        int all = data.getAsJsonArray("artists").size();
        // With 7 artists and pages of 4, the list shows 4 rows and then min(8, 7) = 7 after the
        // scroll.
        pages(artists, all);
        assertEquals("共收录 " + all + " 位大师", text(artists.getView(), R.id.unit_story_count));
        // Goes offline, waits for the footer's retry, goes back online, taps it, and expects page
        // 1 and then page 2 again.
        retryFromFooter(home, artists, all);

        // The test expects the first row to be the artist with id 11, which the extra check below
        // confirms.
        row(list(artists, R.id.story_list_recyclerview), 0).performClick();
        Intent open = nextStarted();
        assertEquals(SingleArtistTxtActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(11, open.getIntExtra("id", 0));
        FragmentActivity artist = Robolectric.buildActivity(SingleArtistTxtActivity.class, open).setup().get();
        idle();
        assertEquals("梅兰芳", text(artist.getWindow().getDecorView(), R.id.artist_name));

        OneArtistsIntroductionFragment intro = find(artist.getSupportFragmentManager(), OneArtistsIntroductionFragment.class);
        // The introduction arrives from a background load, so the check polls instead of reading
        // it once.
        waitFor(() -> text(intro.getView(), R.id.iv_empty_txt).contains("梅兰芳，京剧表演艺术家。"));
        ((ViewPager) artist.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The works fragment is looked up after the pager moves to its second page.
        OneArtistsWorksFragment works = find(artist.getSupportFragmentManager(), OneArtistsWorksFragment.class);
        // Finds the newest story of artist 11 by comparing oprtime strings; the works list's first
        // row is expected to be that story.
        JsonObject newest = null;
        int count = 0;
        for (JsonElement e : data.getAsJsonArray("stories")) {
            JsonObject story = e.getAsJsonObject();
            if (story.get("artistid").getAsInt() == 11) {
                count++;
                // A string comparison orders times correctly only while they share one fixed-width
                // format.
                if (newest == null || story.get("oprtime").getAsString().compareTo(newest.get("oprtime").getAsString()) > 0) {
                    newest = story;
                }
            }
        }
        // A final copy of count, because the lambda below cannot capture count, which the loop
        // changes.
        int pieces = count;
        waitFor(() -> rows(works, R.id.my_recyclerview) == pieces);

        // A work opens with its title and the artist's introduction as its text.
        row(list(works, R.id.my_recyclerview), 0).performClick();
        Intent show = nextStarted();
        assertEquals(ShowOneMusicActivity.class.getName(), show.getComponent().getClassName());
        Activity music = Robolectric.buildActivity(ShowOneMusicActivity.class, show).setup().get();
        // The title expected on the work's screen is that of the newest story found above.
        assertEquals(newest.get("title").getAsString(), text(music.getWindow().getDecorView(), R.id.music_name));
        assertTrue(text(music.getWindow().getDecorView(), R.id.music_text).contains("梅兰芳，京剧表演艺术家。"));
    }

    @Test
    public void dramaTypesTabPagesRetriesFromPageOneAndOpensADramaType() throws Exception {
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        // Switches to the drama types tab; idle lets the fragment transaction run before find
        // looks for the fragment.
        home.findViewById(R.id.main_bottom_rb_jz).performClick();
        idle();
        DramaTypeFragment types = find(home.getSupportFragmentManager(), DramaTypeFragment.class);
        JsonArray cates = data.getAsJsonArray("cates");
        // Uses the full cates array size, so with 6 types the list shows 4 rows and then 6.
        pages(types, cates.size());
        retryFromFooter(home, types, cates.size());

        row(list(types, R.id.story_list_recyclerview), 0).performClick();
        Intent open = nextStarted();
        assertEquals(ShowOneCateActivity.class.getName(), open.getComponent().getClassName());
        Activity cate = Robolectric.buildActivity(ShowOneCateActivity.class, open).setup().get();
        JsonObject first = cates.get(0).getAsJsonObject();
        // The first row opens the first cate in the data file; its name and descdetail must appear
        // as they are in the file.
        assertEquals(first.get("name").getAsString(), text(cate.getWindow().getDecorView(), R.id.cate_name));
        assertEquals(first.get("descdetail").getAsString(), text(cate.getWindow().getDecorView(), R.id.cate_desc));
    }

    @Test
    public void theatresTabPagesAndListsThePickedProvince() throws Exception {
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_ly).performClick();
        idle();
        TheatreTxtFragment theatres = find(home.getSupportFragmentManager(), TheatreTxtFragment.class);
        int all = data.getAsJsonArray("theatres").size();
        // The theatre list is counted by raw adapter rows, with no footer row subtracted, both
        // here and below.
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == Math.min(PAGE, all));
        scrollToEnd(theatres);
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == Math.min(2 * PAGE, all));

        // The class button opens AllCityFragment, whose dialog holds the province grid.
        theatres.getView().findViewById(R.id.all_class).performClick();
        idle();
        AllCityFragment picker = find(home.getSupportFragmentManager(), AllCityFragment.class);
        // More than one child means provinces have loaded alongside the 不限 entry, which is offered
        // alone when the province request fails.
        waitFor(() -> {
            RecyclerView grid = picker.getDialog().findViewById(R.id.pop_list);
            return grid != null && grid.getAdapter() != null && grid.getChildCount() > 1;
        });
        RecyclerView grid = picker.getDialog().findViewById(R.id.pop_list);
        View beijing = null;
        // Searches only the laid-out cells and keeps the last match; if none is 北京, beijing stays
        // null and the tap below throws, failing the test.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if ("北京".equals(text(grid.getChildAt(i), R.id.class_title))) {
                beijing = grid.getChildAt(i);
            }
        }
        beijing.performClick();
        // The test takes pid 1 to be the province that the 北京 cell picks, and counts its theatres
        // as the expected row count.
        int inBeijing = 0;
        for (JsonElement e : data.getAsJsonArray("theatres")) {
            inBeijing += e.getAsJsonObject().get("pid").getAsInt() == 1 ? 1 : 0;
        }
        int expected = inBeijing;
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == expected);
        // The pick becomes the class button's label.
        assertEquals("北京", text(theatres.getView(), R.id.all_class));
        RecyclerView list = list(theatres, R.id.story_list_recyclerview);
        // Only rows laid out as child views are checked, not every adapter row.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("北京", text(list.getChildAt(i), R.id.province));
        }
    }

    @Test
    public void followedArtistIsListedOpensAndIsRemoved() throws Exception {
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_me).performClick();
        idle();
        // The favourites entry only starts MyCollectTxtActivity; the captured intent is built
        // further down, once a favourite exists.
        home.findViewById(R.id.myfavorite_layout).performClick();
        Intent favourites = nextStarted();
        assertEquals(MyCollectTxtActivity.class.getName(), favourites.getComponent().getClassName());

        // The artist page as the favourites list opens it: no description extra.
        Intent page = new Intent(app, SingleArtistTxtActivity.class).putExtra("id", 11)
                .putExtra("pic", "http://127.0.0.1:18080/media/pic/artist11.png")
                .putExtra("name", "梅兰芳").putExtra("catename", "京剧");
        Activity artist = Robolectric.buildActivity(SingleArtistTxtActivity.class, page).setup().get();
        // Tapping follow stores the artist as a 3, 0 favourite with id 11, which the database
        // check then confirms.
        artist.findViewById(R.id.artist_collect).performClick();
        assertTrue(FavoritesDao.getInstance(app).isFavorite(3, 0, 0, 0, 11));

        // Built after the follow, so its first load reads one row.
        Activity listed = Robolectric.buildActivity(MyCollectTxtActivity.class, favourites).setup().get();
        RecyclerView list = listed.findViewById(R.id.my_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        idle();
        View row = row(list, 0);
        assertEquals("梅兰芳", text(row, R.id.song_title));
        assertEquals("京剧", text(row, R.id.album_name));
        row.performClick();
        Intent again = nextStarted();
        assertEquals(SingleArtistTxtActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(11, again.getIntExtra("id", 0));

        // Deleting is checked right away, with no looper run, so the database, the adapter and the
        // empty view must all change within the click.
        row.findViewById(R.id.my_delete).performClick();
        assertFalse(FavoritesDao.getInstance(app).isFavorite(3, 0, 0, 0, 11));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, listed.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void followedArtistsShowOfflineAndAReloadChangesTheListOnlyWhenItIsDone() throws Exception {
        // Stores the followed artist straight in the database, bypassing any screen.
        FavoritesDao.getInstance(app).addFavorite(3, 0, 0, "", 0, "", 11, "梅兰芳", "", "", 0, 0, "", "京剧", 0);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network while the screen is built, the list must still fill from the
        // database; finally restores the network even if setup throws.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyCollectTxtActivity listed;
        try {
            listed = Robolectric.buildActivity(MyCollectTxtActivity.class).setup().get();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        RecyclerView list = listed.findViewById(R.id.my_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        FavoritesDao.getInstance(app).removeAllFor(3, 0);
        // Starts a reload after the row is deleted; the sleep gives the background read time to
        // finish.
        listed.onFavoriteListChanged();
        Thread.sleep(1000); // the load reads the database; the main thread has not run its result
        // Still one row, because the result has not run on the main looper; the waitFor below runs
        // the looper and the count drops to 0.
        assertEquals(1, list.getAdapter().getItemCount());
        waitFor(() -> list.getAdapter().getItemCount() == 0);
    }

    @Test
    public void artistsTabShowsAnErrorReplyAsksAFailedPageAgainOneAtATimeAndDropsAPageInFlight() throws Exception {
        // Only this test uses pages of 3; tearDown resets the page size.
        ContentServer.setPageSize(3); // 7 artists: pages of 3, 3 and 1
        ContentServer.setReply("listArtists", ERROR_REPLY);
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        ArtistsTxtFragment artists = find(home.getSupportFragmentManager(), ArtistsTxtFragment.class);
        // An error reply leaves the list with only its footer, showing the no-data text.
        waitFor(() -> "抱歉，没找到数据".equals(footerText(artists)));
        ContentServer.setReply("listArtists", null);
        // setPackage limits delivery to this app; the same intent is reused later as the reload
        // action.
        Intent allClasses = new Intent("com.selnotec.xiquku.artistclasschanged").setPackage(app.getPackageName());
        app.sendBroadcast(allClasses); // as the class picker does for 不限
        waitFor(() -> rows(artists) == 3);
        // Page 2 fails and the list stays at 3 rows; a delayed page 2 asked twice grows it once to
        // 6; a reload during page 3 drops that page and returns to 3 rows.
        pagesOneAtATime(artists, "listArtists", () -> app.sendBroadcast(allClasses));
    }

    @Test
    public void dramaTypesTabShowsAnErrorReplyAsksAFailedPageAgainAndAFailedRetryPagesNoFurther() throws Exception {
        ContentServer.setReply("listCates", ERROR_REPLY);
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_jz).performClick();
        idle();
        DramaTypeFragment types = find(home.getSupportFragmentManager(), DramaTypeFragment.class);
        int all = data.getAsJsonArray("cates").size(); // 6: pages of 4 and 2
        waitFor(() -> "抱歉，没找到数据".equals(footerText(types)));
        ContentServer.setReply("listCates", null);
        // Retries offline without paging on, so the test then checks page 1 itself.
        retryOffline(home, types);
        waitFor(() -> rows(types) == PAGE);
        // Page 1 has loaded, so this error reply hits the request for page 2.
        ContentServer.setReply("listCates", ERROR_REPLY); // page 2 fails
        scrollToEnd(types);
        list(types, R.id.story_list_recyclerview).stopScroll(); // the scroll ends there
        Thread.sleep(300);
        idle();
        assertEquals(PAGE, rows(types));
        ContentServer.setReply("listCates", null);
        // Scrolling again asks for page 2 once more, now answered, bringing the list to all 6.
        scrollToEnd(types);
        waitFor(() -> rows(types) == all);

        // A retry whose page 1 fails leaves no page to scroll on to.
        ContentServer.setReply("listCates", ERROR_REPLY);
        // This retry's page 1 gets the error reply, so the list goes back to its footer alone.
        retryOffline(home, types);
        waitFor(() -> "抱歉，没找到数据".equals(footerText(types)));
        ContentServer.setReply("listCates", null);
        scrollToEnd(types);
        list(types, R.id.story_list_recyclerview).stopScroll(); // the scroll ends there
        Thread.sleep(300);
        idle();
        // No data rows: with no first page loaded, the scroll asks for no next page.
        assertEquals(0, rows(types));
    }

    @Test
    public void theatresTabAndCityPickerShowAnErrorReplyAskAFailedPageAgainAndDropAPageInFlight() throws Exception {
        // Both replies fail from the start, so the theatre list and the picker open empty.
        ContentServer.setReply("listTheatres", ERROR_REPLY);
        ContentServer.setReply("listProvince", ERROR_REPLY);
        HomeTxtActivity home = Robolectric.buildActivity(HomeTxtActivity.class).setup().get();
        home.findViewById(R.id.main_bottom_rb_ly).performClick();
        idle();
        TheatreTxtFragment theatres = find(home.getSupportFragmentManager(), TheatreTxtFragment.class);
        int all = data.getAsJsonArray("theatres").size(); // 6: pages of 4 and 2
        waitFor(() -> list(theatres, R.id.story_list_recyclerview) != null); // the list, empty
        assertEquals(0, rows(theatres, R.id.story_list_recyclerview));

        // The city picker offers 不限 alone; picking it reloads the list.
        theatres.getView().findViewById(R.id.all_class).performClick();
        idle();
        AllCityFragment picker = find(home.getSupportFragmentManager(), AllCityFragment.class);
        waitFor(() -> {
            RecyclerView grid = picker.getDialog().findViewById(R.id.pop_list);
            // Exactly one cell, the 不限 entry, since the province request failed.
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == 1;
        });
        // Cleared before the tap so the reload it starts gets real pages.
        ContentServer.setReply("listTheatres", null);
        ((RecyclerView) picker.getDialog().findViewById(R.id.pop_list)).getChildAt(0).performClick();
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == PAGE);

        ContentServer.setReply("listTheatres", ERROR_REPLY); // page 2 fails
        scrollToEnd(theatres);
        list(theatres, R.id.story_list_recyclerview).stopScroll(); // the scroll ends there
        Thread.sleep(300);
        idle();
        assertEquals(PAGE, rows(theatres, R.id.story_list_recyclerview));
        ContentServer.setReply("listTheatres", null);
        // A 300 ms delay keeps the next page in flight long enough for the broadcasts below.
        ContentServer.setDelay(300);
        scrollToEnd(theatres);
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == all);

        Intent allCities = new Intent("com.selnotec.xiquku.theatrecitychanged").setPackage(app.getPackageName());
        app.sendBroadcast(allCities); // as the city picker does for 不限
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == PAGE);
        scrollToEnd(theatres);
        list(theatres, R.id.story_list_recyclerview).stopScroll(); // page 2 is on its way when the city changes
        // Sent while page 2 is still delayed; the sleep outlasts the delay, and the count staying
        // at 4 shows the late page was dropped.
        app.sendBroadcast(allCities);
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == PAGE);
        Thread.sleep(600);
        idle();
        assertEquals(PAGE, rows(theatres, R.id.story_list_recyclerview));
        // Paging restarts from page 1, so the next scroll reaches all 6.
        scrollToEnd(theatres); // pages on from page 1
        waitFor(() -> rows(theatres, R.id.story_list_recyclerview) == all);
    }

    /** Offline, the grid's footer offers a retry; back online, it is tapped. */
    private static void retryOffline(Activity host, Fragment f) {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = list(f, R.id.story_list_recyclerview);
        // Rebinding makes the footer read the offline state; scrolling to the last position brings
        // the footer row into view so its holder exists.
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> retry(list) != null && retry(list).getVisibility() == View.VISIBLE);
        // The network is back before the tap, so the retry request can reach the server.
        shadowOf(cm).setActiveNetworkInfo(online);
        retry(list).performClick();
    }

    /** A paged grid shows its first page, and its second once scrolled to the end. */
    private static void pages(Fragment f, int all) throws Exception {
        // Both waits cap at all, so a list shorter than two pages ends at its full size.
        waitFor(() -> rows(f) == Math.min(PAGE, all));
        scrollToEnd(f);
        waitFor(() -> rows(f) == Math.min(2 * PAGE, all));
    }

    /** Offline, the footer offers a retry; back online it reloads page 1 and pages on from there. */
    private static void retryFromFooter(Activity host, Fragment f, int all) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = list(f, R.id.story_list_recyclerview);
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor(() -> retry(list) != null && retry(list).getVisibility() == View.VISIBLE);
        shadowOf(cm).setActiveNetworkInfo(online);
        retry(list).performClick();
        pages(f, all);
    }

    /** The retry area of a paged grid's footer row, if that row is laid out. */
    private static View retry(RecyclerView list) {
        // The last adapter position is the footer; a row that is not laid out has no holder, so
        // this returns null and waitFor keeps polling.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return holder == null ? null : holder.itemView.findViewById(R.id.trylayout);
    }
}
