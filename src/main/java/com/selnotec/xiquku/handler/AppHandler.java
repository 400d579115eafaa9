/*
 * Lazily builds one shared Handler, bound to the Looper of the thread that first calls
 * getInstance, and keeps only a weak reference to the application context.
 */
package com.selnotec.xiquku.handler;

import android.content.Context;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class AppHandler extends Handler{

    public static AppHandler getInstance(Context context) {
        if (instance == null) {
            instance = new AppHandler(context.getApplicationContext());
        }
        return instance;
    }

    private static AppHandler instance;
    WeakReference<Context> contextRef;

    AppHandler(Context context) {
        contextRef = new WeakReference<>(context);
    }

}
