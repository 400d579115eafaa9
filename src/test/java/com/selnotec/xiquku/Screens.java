package com.selnotec.xiquku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.serv.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/** Small helpers the screen tests share: running the main looper, finding fragments, lists and texts. */
public final class Screens {

    /** A server's error reply: no content array, no page count. */
    public static final String ERROR_REPLY = "{\"code\":1,\"msg\":\"error\"}";

    /**
     * Static helpers only; no instances.
     */
    private Screens() {
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper in 50 ms steps (background loads run on real threads and post back to it)
     * until the condition holds; fails after about 8 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because the loads run on real threads that the looper's
        // clock does not drive.
        long end = System.currentTimeMillis() + 8000;
        do {
            // idleFor also moves the looper's clock 50 ms on, so delayed posts become due. The
            // sleep then gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        // Throws AssertionError, so the caller never returns normally after a timeout.
        fail("timed out");
    }

    /** Has every screen's player binding (ParentActivity) reach a real MediaService. */
    public static void bindMediaService(Application app) {
        MediaService service = Robolectric.setupService(MediaService.class);
        // Any bindService to this component is handed this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaService.class), service.onBind(new Intent(app, MediaService.class)));
    }

    /** The first fragment of this type in the manager or, depth first, in its added fragments' children. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
            // Only added fragments are searched below themselves.
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** How many fragments of this type the manager holds itself (a recreated screen must not stack copies). */
    public static int count(FragmentManager fm, Class<? extends Fragment> type) {
        // Direct fragments only; child managers are not counted.
        return (int) fm.getFragments().stream().filter(type::isInstance).count();
    }

    /** The fragment's list with this id, or null while it has no view. */
    public static RecyclerView list(Fragment f, int id) {
        return f.getView() == null ? null : (RecyclerView) f.getView().findViewById(id);
    }

    /** Data rows of a paged list (story_list_recyclerview; its adapter adds one footer row). */
    public static int rows(Fragment f) {
        // Subtracts the footer. With no view or no adapter, this gives -1, not 0.
        return rows(f, R.id.story_list_recyclerview) - 1;
    }

    /** Adapter rows of the fragment's list with this id (0 while it has none). */
    public static int rows(Fragment f, int id) {
        RecyclerView list = list(f, id);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Row {@code position} of the list, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a scroll. The holder exists after a layout pass, hence
        // the wait.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Shows the paged list's last row, then drags it: the lists ask for their next page when a scroll
     * ends there.
     */
    public static void scrollToEnd(Fragment f) {
        RecyclerView list = list(f, R.id.story_list_recyclerview);
        // The last adapter row is the footer.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // 100 ms of looper time lets the requested scroll and layout run before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // A 100 px upward drag at x 50 from mid-height. All three events share down time t, so
        // they form one gesture.
        int y = list.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y - 100, 0));
    }

    /** Measures and lays the list out 1080 x 1920, so its rows exist as child views. */
    public static RecyclerView laidOut(RecyclerView list) {
        // EXACTLY specs force the full 1080 x 1920 size, whatever the list's layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id under {@code root}. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the positive button of the latest (alert) dialog. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of a paged list's only row, its footer, or null while it has none. */
    public static String footerText(Fragment f) {
        RecyclerView shown = list(f, R.id.story_list_recyclerview); // none while loading
        // With 0 data rows, position 0 is the footer.
        RecyclerView.ViewHolder footer = shown == null || rows(f) != 0 ? null : shown.findViewHolderForAdapterPosition(0);
        return footer == null ? null : text(footer.itemView, R.id.anim_text);
    }

    /**
     * A paged list of 7 rows in pages of 3 that shows page 1, its requests of this type: a failed
     * page 2 is asked again, one request at a time, and a page on its way when {@code reload} runs
     * (a tab or class change) is dropped, paging going on from page 1 after it.
     */
    public static void pagesOneAtATime(Fragment f, String type, Runnable reload) throws Exception {
        // Page 1 is already shown. Only requests of this type get the error reply from here on.
        ContentServer.setReply(type, ERROR_REPLY); // page 2 fails
        scrollToEnd(f);
        // Stopping the fling takes the list to idle at its end, which is what asks for the next
        // page.
        list(f, R.id.story_list_recyclerview).stopScroll(); // the scroll ends there
        // The failed reply gets 300 ms of real time to come back. The count must still be 3.
        Thread.sleep(300);
        idle();
        assertEquals(3, rows(f));

        ContentServer.setReply(type, null);
        // A 300 ms delay keeps page 2 on its way while the second scroll arrives.
        ContentServer.setDelay(300);
        scrollToEnd(f);
        list(f, R.id.story_list_recyclerview).stopScroll();
        scrollToEnd(f);
        list(f, R.id.story_list_recyclerview).stopScroll(); // page 2 is still on its way: no second request
        waitFor(() -> rows(f) == 6);
        // 600 ms is past a second request's 300 ms delay. Still 6 shows only one page 2 was asked
        // for.
        Thread.sleep(600);
        idle();
        assertEquals(6, rows(f));

        scrollToEnd(f);
        list(f, R.id.story_list_recyclerview).stopScroll(); // page 3 is on its way when it reloads
        // The reload happens while page 3 (1 row) is still on its way.
        reload.run();
        waitFor(() -> rows(f) == 3);
        // Had page 3 been kept, this wait would end at 4 rows (3 + 1), not 3.
        Thread.sleep(600);
        idle();
        assertEquals(3, rows(f));
        scrollToEnd(f); // pages on from page 1
        waitFor(() -> rows(f) == 6);
        // Only reached if every wait above held. TxtTest's tearDown also resets the delay.
        ContentServer.setDelay(0);
    }
}
