package com.selnotec.xiquku.fragb;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.fragment.app.FragmentActivity;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.fraga.FontSizeFragment;
import com.selnotec.xiquku.plugin.PercentProgressBar;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.serv.DownloadService;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.ShareHelper;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.AboutActivity;
import com.selnotec.xiquku.ui.BookActivity;
import com.selnotec.xiquku.ui.MyCollectActivity;
import com.selnotec.xiquku.ui.MyPlayRecordActivity;

import java.io.File;

/**
 * The "我的" tab of HomeActivity, the full-build sibling of MyTxtFragment: coins, favourites, play
 * history, font size, the update check, share, feedback and about. It receives the coin refresh
 * (sent by RewardAdManager and KanActivity) and the font size chosen in FontSizeFragment.
 */
public class MyFragment extends BaseFragment {

    private View rootView;
    private LinearLayout coinLayout;
    private TextView coinView;
    private TextView versionView;
    private boolean hasNewVersion = false;
    private AlertDialog updateDialog;
    private TextView contentView;
    private TextView sureButton;
    private TextView laterButton;
    private PercentProgressBar progressBar;
    private boolean serviceBound;
    private boolean downloadComplete = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConstants.REFRESH_MY_COIN.equals(intent.getAction())) {
                showCoins();
            } else if (AppConstants.FONT_SIZE_CHANGED.equals(intent.getAction())) {
                // 保存字号；CoreApplication.getResources 把它写进共享的配置，界面重建后按新字号显示
                AppPreferences2.getInstance(context).setFontSize(intent.getFloatExtra("fontsize", 1f));
                activity.getApplication().getResources();
                activity.recreate();
            }
        }
    };

    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
            binder.getService().setProgressListener(new DownloadService.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    progressBar.setProgress(progress);
                    if (progress == -1) {
                        contentView.setText("下载出现问题，请重试.");
                        laterButton.setVisibility(View.VISIBLE);
                        laterButton.setEnabled(true);
                        sureButton.setEnabled(true);
                        sureButton.setText("立即升级");
                        activity.unbindService(downloadConnection);
                        serviceBound = false;
                    }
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

    private boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    // 金币：登录用户显示 mycoin，否则显示 guestcoin
    private void showCoins() {
        AppPreferences2 prefs = AppPreferences2.getInstance(activity);
        if (StringUtils.toInt(prefs.getUserId()) > 0) {
            coinView.setText(prefs.getMyCoin());
        } else {
            coinView.setText(prefs.getGuestCoin());
        }
    }

    private void startDownload() {
        bindDownloadService(AppPreferences2.getInstance(activity).getDownApkUrl());
        laterButton.setEnabled(false);
        sureButton.setEnabled(false);
        sureButton.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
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
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    private void installDownloadedApk() {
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
                    activity.getPackageName() + ".fileprovider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    public void bindDownloadService(String url) {
        Intent intent = new Intent(activity, DownloadService.class);
        intent.putExtra("url", url);
        serviceBound = activity.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
    }

    public void showUpdateDialog() {
        if (!hasNewVersion) {
            Toast.makeText(activity, "已经是最新版", Toast.LENGTH_SHORT).show();
            return;
        }
        updateDialog = new AlertDialog.Builder(activity).create();
        updateDialog.setCancelable(false);
        if (!activity.isFinishing()) {
            updateDialog.show();
        }
        Window window = updateDialog.getWindow();
        window.setContentView(R.layout.alertdialog_update_app);

        progressBar = (PercentProgressBar) window.findViewById(R.id.number_bar);
        progressBar.setVisibility(View.INVISIBLE);

        contentView = (TextView) window.findViewById(R.id.tv_content);
        contentView.setText("发现新版本，请升级到最新版。");

        laterButton = (TextView) window.findViewById(R.id.tv_cancle);
        laterButton.setText("下次提醒");
        if (AppPreferences2.getInstance(activity).matchesAdOpenConfig("mustUpdate=Y")) {
            laterButton.setVisibility(View.GONE);
        } else {
            laterButton.setVisibility(View.VISIBLE);
        }
        laterButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                updateDialog.cancel();
            }
        });

        TextView websiteView = (TextView) window.findViewById(R.id.tv_guanwang);
        websiteView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                Uri uri = Uri.parse("http://www.xiqu-app.example/showApp_xiquku.html");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        sureButton = (TextView) window.findViewById(R.id.tv_sure);
        sureButton.setText("立即升级");
        sureButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (downloadComplete) {
                    installDownloadedApk();
                } else {
                    requestInstallPermission();
                }
            }
        });
    }

    // HomeActivity 转发 1100（从“安装未知应用”设置页返回）
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        startDownload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.REFRESH_MY_COIN);
        filter.addAction(AppConstants.FONT_SIZE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    private LinearLayout entry(int id, View.OnClickListener listener) {
        LinearLayout layout = (LinearLayout) rootView.findViewById(id);
        layout.setOnClickListener(listener);
        return layout;
    }

    private void open(Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
        activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my, container, false);

        coinView = (TextView) rootView.findViewById(R.id.my_coin);
        showCoins();
        // 金币只在可显示激励广告时有用
        coinLayout = entry(R.id.coin_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                RewardAdManager.getInstance(activity).loadRewardAd();
            }
        });
        coinLayout.setVisibility(AppPreferences2.getInstance(activity).canShowAdOnHuawei() ? View.VISIBLE : View.GONE);

        entry(R.id.myfavorite_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(MyCollectActivity.class);
            }
        });

        entry(R.id.myplayrecord_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(MyPlayRecordActivity.class);
            }
        });

        entry(R.id.fontsize_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                FontSizeFragment.newInstance().show(((FragmentActivity) activity).getSupportFragmentManager(), "fontsize");
            }
        });

        entry(R.id.version_layout, new SafeClickListener() {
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
        if (AppPreferences2.getInstance(activity).matchesAdOpenConfig("canUpdate=Y")) {
            hasNewVersion = true;
            versionView.setText("有新版本，点击升级");
        }

        entry(R.id.system_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                openAppDetailSettings(activity);
            }
        });

        entry(R.id.share_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                ShareHelper.shareAppCard(activity);
            }
        });

        entry(R.id.kefu_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, "12345678"));
                Toast.makeText(activity, "QQ号已复制", Toast.LENGTH_SHORT).show();
            }
        });

        entry(R.id.jubao_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(BookActivity.class);
            }
        });

        entry(R.id.about_layout, new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(AboutActivity.class);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        activity.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1023) {
            return;
        }
        if (allGranted(grantResults)) {
            startDownload();
            return;
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle("权限申请")
                .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.go2open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 调到手动授权页面，结果 1100 由 HomeActivity 转发回来
                        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                        activity.startActivityForResult(intent, 1100);
                    }
                })
                .setNegativeButton(activity.getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        Button buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setTextSize(18);
        buttonPositive.setTextColor(ContextCompat.getColor(activity, R.color.menu_item_blue_dark));
        Button buttonNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        buttonNegative.setTextSize(18);
        buttonNegative.setTextColor(Color.GRAY);
    }
}
