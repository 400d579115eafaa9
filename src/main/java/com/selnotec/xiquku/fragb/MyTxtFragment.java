/*
 * Builds a profile page whose rows open the collection, share, app settings, BookActivity and
 * about screens, copy a fixed number to the clipboard, or start an in-app update. In the update
 * flow, showUpdateDialog builds the dialog and its confirm button either installs a finished
 * package or, after any install-permission check, calls startDownload. startDownload binds
 * DownloadService, and the connection's progress listener then rewrites the dialog's views. The
 * listener, the confirm button and onDestroy share serviceBound and downloadComplete. The dialog's
 * views must exist before startDownload runs, because it dereferences them.
 */
package com.selnotec.xiquku.fragb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.PercentProgressBar;
import com.selnotec.xiquku.serv.DownloadService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.ShareHelper;
import com.selnotec.xiquku.ui.AboutActivity;
import com.selnotec.xiquku.ui.BookActivity;
import com.selnotec.xiquku.ui.MyCollectTxtActivity;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.io.File;

public class MyTxtFragment extends BaseFragment {

    private View rootView;
    private LinearLayout favoriteLayout;
    private LinearLayout shareLayout;
    private LinearLayout systemLayout;
    private LinearLayout versionLayout;
    private TextView versionView;
    private LinearLayout kefuLayout;
    private LinearLayout jubaoLayout;
    private LinearLayout aboutLayout;
    /**
     * Set only in onCreateView; while false, showUpdateDialog shows a toast instead of a dialog.
     */
    private boolean hasNewVersion = false;
    /**
     * A new dialog is created on each showUpdateDialog call, and onDestroy dismisses only the
     * latest one.
     */
    private AlertDialog updateDialog;
    private TextView contentView;
    private TextView websiteView;
    private TextView sureButton;
    private TextView laterButton;
    /**
     * These dialog views stay null until showUpdateDialog looks them up; startDownload and the
     * progress listener dereference them.
     */
    private PercentProgressBar progressBar;
    /**
     * Holds bindService's return value; it is cleared when the listener sees failure or
     * completion, and in onDestroy.
     */
    private boolean serviceBound;
    /**
     * Once true, the confirm button installs instead of downloading; nothing here resets it.
     */
    private boolean downloadComplete = false;
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only if the bound service returns its DownloadBinder, so the binder
            // must come from the same process.
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            DownloadService downloadService = binder.getService();
            // The listener is registered again on every connection; this code reads -1 as failure
            // and 100 or more as done.
            downloadService.setProgressListener(new DownloadService.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Once unbound (failure, completion or destroy), the dialog is left alone.
                    if (!serviceBound) {
                        return;
                    }
                    // The bar receives every value, including -1, before the checks below run.
                    progressBar.setProgress(progress);
                    // On failure, both buttons are re-enabled and relabelled, so pressing confirm
                    // again goes through startDownload and binds a fresh connection.
                    if (progress == -1) {
                        contentView.setText("下载出现问题，请重试.");
                        laterButton.setVisibility(View.VISIBLE);
                        laterButton.setEnabled(true);
                        sureButton.setEnabled(true);
                        sureButton.setText("立即升级");
                        activity.unbindService(downloadConnection);
                        serviceBound = false;
                    }
                    // Unbinding here clears serviceBound, so later reports such as a second 100
                    // are dropped by the guard above.
                    if (progress >= 100 && serviceBound) {
                        contentView.setText("新版本的安装包下载完成！");
                        activity.unbindService(downloadConnection);
                        serviceBound = false;
                        laterButton.setVisibility(View.VISIBLE);
                        laterButton.setEnabled(true);
                        downloadComplete = true;
                        sureButton.setEnabled(true);
                        sureButton.setText("点击安装");
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * An empty array yields true, because only an explicit PERMISSION_DENIED entry fails the
     * check.
     */
    private boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both buttons are disabled so the dialog cannot be closed or restarted mid-download; the
     * progress listener re-enables them on failure or completion.
     */
    private void startDownload() {
        bindDownloadService(AppPreferences2.getInstance(activity).getDownApkUrl());
        laterButton.setEnabled(false);
        sureButton.setEnabled(false);
        sureButton.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestInstallPermission() {
        // From API 23 up to 25 no install permission is needed at runtime, so the download starts
        // straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstall = getActivity().getPackageManager().canRequestPackageInstalls();
            if (!canInstall) {
                //请求安装未知应用来源的权限，适配 Android 8.0
                requestPermissions(new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1023);
            } else {
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    private void openAppDetailSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens this app's own details page in system settings.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    private void installDownloadedApk() {
        // This path must match where DownloadService writes the package; if the file is missing,
        // the method returns without telling the user.
        File apkFile = new File(DownloadService.downloadDir + File.separator + DownloadService.fileName);
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(activity.getApplicationContext(),
                    "com.selnotec.xiquku.fileprovider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public void bindDownloadService(String url) {
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("url", url);
        // BIND_AUTO_CREATE creates the service if it is not running; a false return leaves
        // serviceBound false, so progress reports are ignored.
        serviceBound = activity.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    public void showUpdateDialog() {
        if (hasNewVersion) {
            //有新版本
            updateDialog = new AlertDialog.Builder(activity).create();
            updateDialog.setCancelable(false);// 设置点击屏幕Dialog不消失
            // The dialog is shown only while the activity is alive, but its views are still wired
            // either way.
            if (activity != null && !activity.isFinishing()) {
                updateDialog.show();// 显示对话框
            }
            Window window = updateDialog.getWindow();
            // The layout is set after show() so that AlertDialog's own content, installed when the
            // dialog is first shown, does not replace it.
            window.setContentView(R.layout.alertdialog_update_app);

            progressBar = (PercentProgressBar) window.findViewById(R.id.number_bar);
            progressBar.setVisibility(View.INVISIBLE);

            contentView = (TextView) window.findViewById(R.id.tv_content);
            contentView.setText("发现新版本，请升级到最新版。");

            laterButton = (TextView) window.findViewById(R.id.tv_cancle);
            laterButton.setText("下次提醒");
            laterButton.setVisibility(View.VISIBLE);

            laterButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // Cancelling never abandons a running download, because the button is disabled
                    // from startDownload until the listener re-enables it.
                    updateDialog.cancel();
                }
            });

            websiteView = (TextView) window.findViewById(R.id.tv_guanwang);
            websiteView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Uri uri = Uri.parse("http://www.operaapp.example/showApp_kx.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            sureButton = (TextView) window.findViewById(R.id.tv_sure);
            sureButton.setText("立即升级");
            sureButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // A network type of -1 is taken to mean no connection, and nothing else
                    // happens.
                    if (DisplayUtil.getNetworkType(activity) == -1) {
                        Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // After a completed download the same button installs the saved package
                    // instead of fetching it again.
                    if (downloadComplete) {
                        installDownloadedApk();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            //版本适配权限申请权限
                            requestInstallPermission();
                        } else {
                            startDownload();
                        }
                    }
                }
            });
        } else {
            Toast.makeText(activity, "已经是最新版", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts the download for any request code and any result code, including a cancelled
        // one.
        startDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The page's layout; HomeActivity's MyFragment shows these rows with its own added.
     */
    protected int layoutId() {
        return R.layout.fragment_my_txt;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's host attaches the returned view itself.
        rootView = LayoutInflater.from(activity).inflate(layoutId(), container, false);

        favoriteLayout = (LinearLayout) rootView.findViewById(R.id.myfavorite_layout);
        favoriteLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(activity, MyCollectTxtActivity.class);
                activity.startActivity(intent);
                // Each row opening another screen uses the same slide-in transition.
                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        });

        versionLayout = (LinearLayout) rootView.findViewById(R.id.version_layout);
        versionLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                showUpdateDialog();
            }
        });

        versionView = (TextView) rootView.findViewById(R.id.version);
        AppPreferences2 appPreferences2 = AppPreferences2.getInstance(activity);
        // Only when the stored configuration matches this entry does the version row offer an
        // upgrade; otherwise it keeps the layout's text, and a tap only shows the up-to-date
        // toast.
        if (appPreferences2.matchesAdOpenConfig("canUpdate=Y")) {
            hasNewVersion = true;
            versionView.setText("有新版本，点击升级");
        }

        systemLayout = (LinearLayout) rootView.findViewById(R.id.system_layout);
        systemLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openAppDetailSettings(activity);
            }
        });

        shareLayout = (LinearLayout) rootView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                ShareHelper.shareAppCard(activity);
            }
        });

        kefuLayout = (LinearLayout) rootView.findViewById(R.id.kefu_layout);
        kefuLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is copied as plain clip data with no label, then a toast confirms the
                // copy.
                ClipData clipData = ClipData.newPlainText(null, "12345678");
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(activity, "QQ号已复制", Toast.LENGTH_SHORT).show();
            }
        });

        jubaoLayout = (LinearLayout) rootView.findViewById(R.id.jubao_layout);
        jubaoLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(activity, BookActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        });

        aboutLayout = (LinearLayout) rootView.findViewById(R.id.about_layout);
        aboutLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(activity, AboutActivity.class);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // A download in progress is let go with the page, and the update dialog with it.
        if (serviceBound) {
            activity.unbindService(downloadConnection);
            serviceBound = false;
        }
        // updateDialog stays null unless showUpdateDialog ran with an update available.
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the install-permission request code is handled; other codes fall through.
        switch (requestCode) {
            case 1023:
                if (allGranted(grantResults)) {
                    startDownload();
                } else {
                    // On denial, the user is offered the system page for allowing installs from
                    // this app, or may dismiss the prompt.
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setTitle("权限申请")
                            .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 调到手动授权页面
                                    Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                                    // This intent opens the per-app unknown-sources toggle; it is
                                    // reached only from the API 26 branch that requested the
                                    // permission.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                    // The host activity, not this fragment, starts the settings
                                    // page under request code 1100.
                                    getActivity().startActivityForResult(intent, 1100);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // Styling comes after show() because getButton returns the buttons only once
                    // the dialog exists.
                    Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    buttonPositive.setTextSize(18);
                    buttonPositive.setTextColor(ContextCompat.getColor(activity,R.color.menu_item_blue_dark));
                    Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    buttonNegative.setTextSize(18);
                    buttonNegative.setTextColor(Color.GRAY);
                }
                break;
        }
    }
}
