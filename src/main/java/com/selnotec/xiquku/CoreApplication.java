/*
 * Sets up process-wide state when the app starts: a static context, the channel string, a shared
 * key-value map and one lazily created Gson for other classes to use. onCreate stores the context
 * first. It then reads the channel, starts activity tracking, installs the crash handler, and
 * starts Fresco with a bitmap cache sized from the heap before emptying its caches. getResources
 * applies the saved font scale once the context is stored.
 */
package com.selnotec.xiquku;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.selnotec.xiquku.handler.CrashHandler;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.CurrentActivityHolder;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.gson.Gson;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class CoreApplication extends Application {
    public static String    channel;
    public static Context   appContext        = null;
    /**
     * Shared by key across the whole process. getSharedValue casts to whatever type the caller
     * assigns it to, so reading a key as the wrong type fails with ClassCastException at the
     * caller, and a missing key gives null.
     */
    public static Map<String, Object> sharedValues = new HashMap<String, Object>();

    private static Gson     gson;
    
    @SuppressWarnings("unchecked")
    public static <T> T getSharedValue(String key) {
        return (T) sharedValues.get(key);
    }
    
    /**
     * Creates the Gson on the first call and returns that same instance afterwards.
     */
    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
    
    public static void putSharedValue(String key, Object value) {
        sharedValues.put(key, value);
    }

    private ImagePipelineConfig createImagePipelineConfig(Context context) {

        Supplier<MemoryCacheParams> memoryCacheParamsSupplier = new Supplier<MemoryCacheParams>() {

            @Override
            public MemoryCacheParams get() {
                // Limits in constructor order: total bytes, at most 56 cached entries, and no cap
                // on the eviction queue's bytes, the eviction queue's entries or a single entry's
                // size.
                return new MemoryCacheParams(computeMemoryCacheSize(),
                        56,
                        Integer.MAX_VALUE,
                        Integer.MAX_VALUE,
                        Integer.MAX_VALUE);
            }
        };

        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(context).setDownsampleEnabled(true);
        config.setBitmapMemoryCacheParamsSupplier(memoryCacheParamsSupplier);

        return config.build();
    }

    private void initFresco() {
        ImagePipelineConfig config = createImagePipelineConfig(this);
        Fresco.initialize(this,config);
    }

    /**
     * Keeps CurrentActivityHolder pointing at the activity most recently created or resumed. The
     * other callbacks leave it unchanged, so going back to an earlier activity updates it through
     * onActivityResumed.
     */
    private void registerActivityTracker() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                CurrentActivityHolder.getInstance().setActivity(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                CurrentActivityHolder.getInstance().setActivity(activity);
            }
        });
    }

    private int computeMemoryCacheSize() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = activityManager.getMemoryClass();
        // getMemoryClass is in megabytes. For example, 48 gives 50331648 bytes, which falls in the
        // 6 MiB branch, while 256 gives 268435456 bytes and a 64 MiB cache.
        int size = memoryClass * 1024 * 1024;
        size = Math.min(size,Integer.MAX_VALUE);
        // small memory classes get a fixed cache, larger ones a quarter of the heap
        if(size < 32 * 1024 * 1024) {
            return 4 * 1024 * 1024;
        } else if(size < 64 * 1024 * 1024) {
            return 6 * 1024 * 1024;
        } else {
            return size / 4;
        }
    }

    public void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Before onCreate stores appContext, the font scale is left as the system set it. After
        // that, every call rewrites fontScale from the saved preference and pushes it into these
        // resources.
        if (configuration != null && appContext != null) {
            configuration.fontScale = AppPreferences2.getInstance(appContext).getFontSize();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, metrics);
        }
        return resources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        channel = DisplayUtil.getChannel(this);
        registerActivityTracker();
        installCrashHandler();
        // Fresco must be initialized before getImagePipeline is called on the next line.
        // clearCaches then empties both the memory and disk caches on every process start.
        initFresco();
        Fresco.getImagePipeline().clearCaches();
        UMConfigure.preInit(this,"","");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the memory caches are dropped here; the disk cache stays.
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
