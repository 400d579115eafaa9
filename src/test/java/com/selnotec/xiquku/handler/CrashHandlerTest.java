/*
 * A single Robolectric test checks that the application installs CrashHandler as the default
 * uncaught exception handler. A first crash must schedule an alarm that restarts HomeActivity,
 * record the error exit time, kill the process and leave exactly one "_error.log" file in the
 * external cache's log directory. A second crash right after must schedule no alarm.
 */
package com.selnotec.xiquku.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.AppPreferences;
import com.selnotec.xiquku.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashLogsAndSchedulesARestartButASecondWithinTenSecondsDoesNot() {
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The time is taken before the crash, so the stored exit time can be checked to be at or
        // after it.
        long before = System.currentTimeMillis();

        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
        // getNextScheduledAlarm removes the alarm it returns, so the null after the second crash
        // means that crash added none.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertNotNull(restart);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(AppPreferences.getInstance(app).getLastErrorExitTime() >= before);
        // ShadowProcess records the kill instead of ending the test's JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        File[] logs = new File(app.getExternalCacheDir(), "log").listFiles();
        assertTrue(logs != null && logs.length == 1 && logs[0].getName().endsWith("_error.log"));

        // The second crash follows within milliseconds, well inside the ten-second window the
        // test's name sets.
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
        assertNull(alarms.getNextScheduledAlarm());
    }
}
