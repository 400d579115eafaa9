package com.selnotec.xiquku;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/**
 * CoreApplication as Robolectric hosts it in tests: a device always has the app's signing
 * certificate, which DisplayUtil hashes into every request, but Robolectric's package has none, so
 * the host gives it one before the app starts.
 */
public class TestCoreApplication extends CoreApplication {

    @Override
    public void onCreate() {
        // Set before super.onCreate, so the app never runs without a signature on its package.
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("01")};
        super.onCreate();
    }
}
