/*
 * Checks that a BackgroundTask cancelled while its doInBackground runs never reaches
 * onPostExecute, while a task started after it still delivers. Two latches order the threads: the
 * old task signals that it is running, the test cancels it, then releases it so it returns a
 * result that must be dropped.
 */
package com.selnotec.xiquku.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selnotec.xiquku.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The lists' loads run on BackgroundTask: a cancelled load must not deliver its result. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    @Test
    public void aTaskCancelledWhileItRunsDeliversNothingAndAnotherDelivers() throws Exception {
        // Slot 0 takes the cancelled task's result and slot 1 the new task's; an array lets the
        // anonymous classes write to it.
        String[] delivered = new String[2];
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        BackgroundTask<Void, Void, String> old = new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                running.countDown();
                try {
                    // The wait is bounded, so a release that never comes cannot hang the test.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // cancel interrupts the worker; the result is made all the same
                }
                return "old page";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered[0] = result;
            }
        };
        old.execute();
        // The cancel waits for doInBackground to start, so it hits a running task rather than a
        // queued one.
        running.await(5, TimeUnit.SECONDS);
        old.cancel(true);
        release.countDown();
        new BackgroundTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return "new page";
            }

            @Override
            protected void onPostExecute(String result) {
                delivered[1] = result;
            }
        }.execute();
        Screens.waitFor(() -> delivered[1] != null);
        // The sleep and idle let any late post from the old task run before delivered[0] is
        // checked; waiting for the new task alone would not show that.
        Thread.sleep(200);
        Screens.idle();
        assertEquals("new page", delivered[1]);
        assertNull(delivered[0]);
    }
}
