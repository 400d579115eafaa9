/*
 * Robolectric tests for the tab's rows. setUp starts the content server, configures an available
 * update whose APK is served by that server, sets the font size to 1, then builds HomeActivity and
 * selects the tab. Each test taps one row and checks the activity it starts, the share intent, the
 * balance refreshed by a broadcast, the new font scale or the APK download. opens taps a row and
 * resolves the class of the next started activity. tearDown clears the system property that the
 * download test sets.
 */
package com.selnotec.xiquku.fragb;

import static com.selnotec.xiquku.Screens.idle;
import static com.selnotec.xiquku.Screens.laidOut;
import static com.selnotec.xiquku.Screens.text;
import static com.selnotec.xiquku.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.ui.AboutActivity;
import com.selnotec.xiquku.ui.BookActivity;
import com.selnotec.xiquku.ui.HomeActivity;
import com.selnotec.xiquku.ui.MyCollectActivity;
import com.selnotec.xiquku.ui.MyPlayRecordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import server.ContentServer;

/** The "我的" tab of HomeActivity and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private Application app;
    private HomeActivity home;

    @Before
    public void setUp() {
        ContentServer.start();
        app = RuntimeEnvironment.getApplication();
        // canUpdate=Y with an APK URL on the local server makes the version row offer an update
        // the download test can fetch.
        AppPreferences2.getInstance(app).setAdOpenConfig(
                "canUpdate=Y;appDownUrl=http://127.0.0.1:18080/media/xiquku.apk");
        // Starting from size 1 makes the picker's change to 1.3 observable.
        AppPreferences2.getInstance(app).setFontSize(1f);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((RadioButton) home.findViewById(R.id.main_bottom_rb_me)).performClick();
        idle();
    }

    @After
    public void tearDown() {
        // The property is set only by the download test and is cleared here so it cannot affect
        // other tests.
        System.clearProperty("robolectric.bindRealServices");
    }

    private Class<?> opens(int rowId) throws ClassNotFoundException {
        home.findViewById(rowId).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activity launched by its own click.
        Intent next = shadowOf(home).getNextStartedActivity();
        return Class.forName(next.getComponent().getClassName());
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        assertEquals(MyCollectActivity.class, opens(R.id.myfavorite_layout));
        assertEquals(MyPlayRecordActivity.class, opens(R.id.myplayrecord_layout));
        assertEquals(BookActivity.class, opens(R.id.jubao_layout));
        assertEquals(AboutActivity.class, opens(R.id.about_layout));
    }

    @Test
    public void shareRowSharesTheAppCardAsAnImage() {
        home.findViewById(R.id.share_layout).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through a FileProvider URI whose authority is the package name plus
        // ".fileprovider", backed by a non-empty shareImage.jpg in the external cache.
        assertEquals(app.getPackageName() + ".fileprovider", image.getAuthority());
        assertTrue(new File(app.getExternalCacheDir(), "shareImage.jpg").length() > 0);
    }

    @Test
    public void coinRefreshBroadcastUpdatesTheBalance() {
        // As the guest "0", the shown balance comes from the guest coin value.
        AppPreferences2.getInstance(app).setUserId("0");
        AppPreferences2.getInstance(app).setGuestCoin("55");
        Intent refresh = new Intent(AppConstants.REFRESH_MY_COIN).setPackage(app.getPackageName());
        // The broadcast carries the app's package so it reaches the app's own receiver, which then
        // rereads the balance.
        app.sendBroadcast(refresh);
        idle();
        assertEquals("55", text(home, R.id.my_coin));
    }

    @Test
    public void pickingAFontSizeChangesTheAppsFontScale() {
        home.findViewById(R.id.fontsize_layout).performClick();
        idle();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fontsize");
        RecyclerView list = picker.getDialog().findViewById(R.id.pop_list);
        // The picker's list may not be laid out yet; laidOut forces layout so that getChildAt(2)
        // exists.
        if (list.getChildCount() == 0) {
            laidOut(list);
        }
        list.getChildAt(2).performClick(); // 超大号 1.3
        idle();
        assertEquals(1.3f, AppPreferences2.getInstance(app).getFontSize(), 0f);
        // The choice is stored and also applied to the resources' Configuration.fontScale.
        assertEquals(1.3f, app.getResources().getConfiguration().fontScale, 0f);
    }

    @Test
    public void updateDialogDownloadsTheApkToOneHundred() throws Exception {
        // FileProvider keeps its roots in a static cache; an earlier test's temp dirs would be in it
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        System.setProperty("robolectric.bindRealServices", "true");
        // canRequestPackageInstalls() then returns true for the update flow.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        home.findViewById(R.id.version_layout).performClick();
        // The version row shows an AlertDialog, and its views are looked up on that dialog's
        // window.
        Window window = ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow();
        TextView sure = window.findViewById(R.id.tv_sure);
        sure.performClick();
        ProgressBar bar = window.findViewById(R.id.number_bar);
        TextView content = window.findViewById(R.id.tv_content);
        // When the bar reaches 100, the text reports the finished download and the button turns
        // into an enabled install action.
        waitFor(() -> bar.getProgress() == 100);
        assertEquals("新版本的安装包下载完成！", content.getText().toString());
        assertEquals("点击安装", sure.getText().toString());
        assertTrue(sure.isEnabled());
    }
}
