/*
 * Handles uncaught exceptions: it writes the stack trace to a timestamped log file under the
 * external cache directory and then kills the process. If the last recorded error exit was under
 * ten seconds ago, it just exits. Otherwise it asks AlarmManager to reopen HomeActivity about 300
 * ms later and records the error exit through AppPreferences before killing the process.
 */
package com.selnotec.xiquku.handler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.AppPreferences;
import com.selnotec.xiquku.ui.HomeActivity;

import java.io.File;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private CoreApplication application;

    public CrashHandler(CoreApplication application) {
        this.application = application;
    }

    private void handleException(Throwable ex) {
        if (ex == null) {
            return;
        }
        saveErrorLog(ex);
    }

    private void saveErrorLog(Throwable ex) {
        String dir = application.getExternalCacheDir() + "/log";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The millisecond timestamp gives each crash its own file, named like <millis>_error.log.
        String fileName = dir + "/" + System.currentTimeMillis() + "_error.log";

        PrintWriter printWriter = null;
        try {
            printWriter = new PrintWriter(fileName);
            ex.printStackTrace(printWriter);
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(ex);
        long now = System.currentTimeMillis();
        // 短时间内再次崩溃则直接退出，避免反复重启
        if (now - AppPreferences.getInstance(application.getApplicationContext()).getLastErrorExitTime() < 10 * 1000) {
            Process.killProcess(Process.myPid());
            return;
        }
        Intent intent = new Intent(application.getApplicationContext(), HomeActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions, and
        // FLAG_UPDATE_CURRENT reuses the request-code-0 intent.
        PendingIntent restartIntent = PendingIntent.getActivity(
                application.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300,
                restartIntent); // 稍后重启应用
        // This is recorded before the kill, so a crash soon after the restart hits the ten-second
        // check above.
        AppPreferences.getInstance(application.getApplicationContext()).recordErrorExit();
        Process.killProcess(Process.myPid());
    }

}
