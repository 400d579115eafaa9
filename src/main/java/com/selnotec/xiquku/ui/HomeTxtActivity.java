/*
 * Hosts the text-mode home screen: a bottom radio group swaps four tab fragments inside one
 * container, and a delayed task may offer an app update. The update path runs from
 * showUpdateDialog through the install-permission check and startDownload. It then binds
 * DownloadService, whose progress listener drives the dialog's bar and buttons. Once the package
 * is downloaded, a second tap on the same button calls installApk. The dialog views, serviceBound
 * and newVersionReady are shared across these callbacks, so showUpdateDialog must have run before
 * startDownload or installApk touch the views.
 */
package com.selnotec.xiquku.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fragb.ArtistsTxtFragment;
import com.selnotec.xiquku.fragb.DramaTypeFragment;
import com.selnotec.xiquku.fragb.MyTxtFragment;
import com.selnotec.xiquku.fragb.TheatreTxtFragment;
import com.selnotec.xiquku.handler.AppHandler;
import com.selnotec.xiquku.plugin.PercentProgressBar;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.serv.DownloadService;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.io.File;
import java.util.Arrays;

public class HomeTxtActivity extends ParentActivity {
    private RadioGroup bottomGroup;
    private RadioButton defaultRadio;
    private FragmentManager fragmentManager;
    /**
     * Reassigned on every tab switch, because a FragmentTransaction can be committed only once.
     */
    private FragmentTransaction transaction;//Fragment事务
    private ArtistsTxtFragment artistsFragment;//梨园名流
    private DramaTypeFragment dramaTypeFragment;//经典剧种
    private TheatreTxtFragment theatreFragment;//梨园戏苑
    private MyTxtFragment myTxtFragment;//我的空间

    private Handler handler;//消息处理者
    /**
     * Becomes true only after a bound download reports 100 or more. From then on the dialog's main
     * button installs instead of downloading.
     */
    private boolean newVersionReady = false;
    private TextView sureView;
    private TextView cancelView;
    private PercentProgressBar progressBar;
    private TextView contentView;
    private TextView websiteView;
    /**
     * Both config flags must match, so canUpdate=Y with tipsUpdate absent shows no dialog.
     */
    private Runnable checkUpdateTask = new Runnable() {//检查是否需要提示升级
        @Override
        public void run() {
            if (AppPreferences2.getInstance(HomeTxtActivity.this).matchesAdOpenConfig("canUpdate=Y")) {//允许后台检测应用上新版
                if (AppPreferences2.getInstance(HomeTxtActivity.this).matchesAdOpenConfig("tipsUpdate=Y")) {
                    showUpdateDialog();//显示APP版本升级对话框
                }
            }
        }
    };

    /**
     * Hooks the progress listener once the service is bound. The listener then owns every state
     * change of the dialog until it unbinds.
     */
    private ServiceConnection downloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            //获取下载服务并监听下载进度
            DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) iBinder;
            binder.getService().setProgressListener(new DownloadService.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Once unbound (failure, completion or destroy), the dialog is left alone.
                    if (!serviceBound) {
                        return;
                    }
                    // Progress goes straight to the bar, so -1 from a failure is also passed to it
                    // before the branch below handles it.
                    progressBar.setProgress(progress);
                    // On failure both buttons are re-enabled and the service is unbound, so
                    // tapping the main button again binds afresh and restarts the download.
                    if (progress == -1) {
                        contentView.setText("下载出现问题，请重试.");
                        cancelView.setEnabled(true);
                        sureView.setEnabled(true);
                        sureView.setText("立即升级");
                        unbindService(downloadConnection);
                        serviceBound = false;
                    }
                    // The serviceBound test keeps a repeated 100 callback from unbinding twice.
                    // Unbinding here stops further callbacks from changing the finished dialog.
                    if (progress >= 100 && serviceBound) {
                        contentView.setText("新版本的安装包下载完成！");
                        unbindService(downloadConnection);
                        serviceBound = false;
                        cancelView.setEnabled(true);
                        newVersionReady = true;
                        sureView.setEnabled(true);
                        sureView.setText("点击安装");
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Sends the user to the launcher instead of finishing, so this screen stays alive behind it.
     */
    @Override
    public void onBackPressed() {
        Intent backIntent = new Intent(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_HOME);
        startActivity(backIntent);
    }

    /**
     * From Android O on, installing a downloaded package needs the unknown-sources grant. Without
     * it the request below is made; on older versions the download starts at once.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
//          getPackageManager().canRequestPackageInstalls() == true 表示有权限安装app
            if (!getPackageManager().canRequestPackageInstalls()) {
                // Request code 1023 is the one onRequestPermissionsResult matches to resume or
                // explain the download.
                requestPermissions(
                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1023);
            } else {
//              启动后台下载服务下载安装包
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void refreshData() {
        super.refreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_main_txt);
        // The shared handler runs checkUpdateTask 10 ms after creation, once initViews has set up
        // the tabs.
        handler = AppHandler.getInstance(this);
        fragmentManager = getSupportFragmentManager();
        initViews();
        //后台程序自动检测新版本工作
        handler.postDelayed(checkUpdateTask, 10);
    }

    /**
     * The first tab's fragment is added here directly, because checking the default radio before
     * the listener is attached fires no switch.
     */
    private void initViews() {
        bottomGroup = (RadioGroup) findViewById(R.id.main_bottom_rg);
        defaultRadio = (RadioButton) findViewById(R.id.main_bottom_rb_ds);
        defaultRadio.setChecked(true);
        //       默认显示第一个fragment
        artistsFragment = new ArtistsTxtFragment();
        transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.main_fl_show, artistsFragment);
        transaction.commit();
        bottomGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each switch hides every fragment created so far, then either adds the chosen one
                // on first use or shows it again. Tab fragments are therefore created lazily and
                // never recreated while the activity lives.
                transaction = fragmentManager.beginTransaction();
                hideFragments(transaction);
                switch (checkedId) {
                    case R.id.main_bottom_rb_ds:
                        if (artistsFragment == null) {
                            artistsFragment = new ArtistsTxtFragment();
                            transaction.add(R.id.main_fl_show, artistsFragment);
                        } else {
                            transaction.show(artistsFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_jz:
                        if (dramaTypeFragment == null) {
                            dramaTypeFragment = new DramaTypeFragment();
                            transaction.add(R.id.main_fl_show, dramaTypeFragment);
                        } else {
                            transaction.show(dramaTypeFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_ly:
                        if (theatreFragment == null) {
                            theatreFragment = new TheatreTxtFragment();
                            transaction.add(R.id.main_fl_show, theatreFragment);
                        } else {
                            transaction.show(theatreFragment);
                        }
                        break;
                    case R.id.main_bottom_rb_me:
                        if (myTxtFragment == null) {
                            myTxtFragment = new MyTxtFragment();
                            transaction.add(R.id.main_fl_show, myTxtFragment);
                        } else {
                            transaction.show(myTxtFragment);
                        }
                        break;
                }
                // Commits even after state is saved, so a tap that arrives late does not throw.
                transaction.commitAllowingStateLoss();
            }
        });
    }

    //隐藏fragment
    private void hideFragments(FragmentTransaction transaction) {
        // A null field means that tab was never opened, so there is nothing to hide.
        if (artistsFragment != null) {
            transaction.hide(artistsFragment);
        }
        if (dramaTypeFragment != null) {
            transaction.hide(dramaTypeFragment);
        }
        if (theatreFragment != null) {
            transaction.hide(theatreFragment);
        }
        if (myTxtFragment != null) {
            transaction.hide(myTxtFragment);
        }
    }

    @Override
    public void onDestroy() {
        // Drops a pending update check and unbinds any live download. The progress listener then
        // stops touching the dialog, which is dismissed before the window goes away.
        handler.removeCallbacks(checkUpdateTask);
        handler=null;
        // A download in progress is let go with the screen, and the update dialog with it.
        if (serviceBound) {
            unbindService(downloadConnection);
            serviceBound = false;
        }
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is acted on. Code 1100 is forwarded to the "my space" fragment only if it
        // exists, and 1200 returns from the unknown-sources settings page opened by the denial
        // dialog.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1100) {
                if (myTxtFragment != null)
                    myTxtFragment.onActivityResult(requestCode, resultCode, data);
            } else if (requestCode == 1200) {
//                从安装权限设置页返回后开始下载
                startDownload();
            }
        }
    }

    /**
     * True from a successful bindService until failure, completion or destroy unbinds. The
     * progress listener reads it to ignore late callbacks.
     */
    private boolean serviceBound;
    private AlertDialog updateDialog;

    public void bindDownloadService(String url) {
        Intent downloadIntent = new Intent(HomeTxtActivity.this, DownloadService.class);
        downloadIntent.putExtra("url", url);
        // bindService returns false if the service cannot be bound; in that case no progress will
        // ever arrive.
        serviceBound = this.bindService(downloadIntent, downloadConnection, BIND_AUTO_CREATE);//绑定服务
    }

    /**
     * 显示APP应用版本升级提示对话框
     */
    public void showUpdateDialog() {
        // The dialog is not cancelable, so only the cancel button or an install closes it.
        updateDialog = new AlertDialog.Builder(HomeTxtActivity.this).create();
        updateDialog.setCancelable(false);
        if (!isFinishing()) {
            updateDialog.show();  //显示升级对话框
        }
        // The custom layout is put into the dialog's window after show(). If the activity is
        // finishing, the views are still built but the dialog is never displayed.
        Window window = updateDialog.getWindow();
        window.setContentView(R.layout.alertdialog_update_app);
        progressBar = (PercentProgressBar) window.findViewById(R.id.number_bar);
        progressBar.setVisibility(View.INVISIBLE);  //隐藏进度条
        contentView = (TextView) window.findViewById(R.id.tv_content);
        contentView.setText("发现新版本，请升级到最新版。");
        websiteView = (TextView) window.findViewById(R.id.tv_guanwang);
        websiteView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                Uri uri = Uri.parse("http://www.vendor-site.example/showApp_xiquku.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        cancelView = (TextView) window.findViewById(R.id.tv_cancle);
        cancelView.setText("下次提醒");
        // With mustUpdate=Y the cancel button is removed, leaving the user only the update or
        // website actions.
        if (AppPreferences2.getInstance(HomeTxtActivity.this).matchesAdOpenConfig("mustUpdate=Y")) {
            cancelView.setVisibility(View.GONE);
        } else {
            cancelView.setVisibility(View.VISIBLE);
        }
        cancelView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                updateDialog.cancel();
            }
        });
        sureView = (TextView) window.findViewById(R.id.tv_sure);
        sureView.setText("立即升级");
        sureView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                // getNetworkType returning -1 is treated as offline, and the tap does nothing
                // beyond a toast.
                if (DisplayUtil.getNetworkType(HomeTxtActivity.this) == -1) {
                    Toast.makeText(HomeTxtActivity.this, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                } else {
                    // The same button serves two roles: after a finished download it installs,
                    // otherwise it starts the permission check or the download.
                    if (newVersionReady) {
                        installApk();
                    } else {
                        if (DisplayUtil.isAtLeastMarshmallow()) {
                            checkInstallPermission();
                        } else {
                            startDownload();  // 直接启动下载
                        }
                    }
                }
            }
        });
    }

    /**
     * 启动后台下载服务下载最新安装包，并切换对话框到下载中状态
     */
    private void startDownload() {
        // Needs showUpdateDialog to have run, since the dialog's views are used directly. Both
        // buttons stay disabled until the listener reports failure or completion.
        bindDownloadService(AppPreferences2.getInstance(this).getDownApkUrl());  //下载最新APK安装包文件
        cancelView.setEnabled(false);
        sureView.setEnabled(false);
        sureView.setText("下载中...");
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 安装最新APP安装包
     */
    private void installApk() {
        // Returns silently if the file is missing or not signed like the running app, leaving the
        // dialog unchanged.
        File apkFile = new File(DownloadService.downloadDir + File.separator + DownloadService.fileName);
        if (!apkFile.exists()) {
            return;
        }
        if (!isSignedAsThisApp(apkFile)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri fileUri;
        //版本在7.0以上是不能直接通过uri访问的
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on a FileProvider content URI with a read grant is used. The authority string
            // must match the provider declared for this app.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3 共享的文件
            fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.selnotec.xiquku.fileprovider", apkFile);
        } else {
            fileUri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array counts as granted in allGranted, so it also starts the download.
        if (requestCode == 1023) {
            if (allGranted(grantResults)) {
//                启动后台下载服务下载安装包
                startDownload();
            } else {
                // On denial the user is offered the unknown-sources settings page; returning with
                // RESULT_OK resumes the download through onActivityResult code 1200.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle("权限申请")
                        .setMessage("需要开启【未知来源-允许安装来自未知来源的应用】权限，程序才能完成升级.")
                        .setCancelable(false)//设置对话框不可取消
                        .setPositiveButton(getString(R.string.go2open), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Uri packageUri = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                                startActivityForResult(intent, 1200);
                            }
                        })
                        .setNegativeButton(getString(R.string.next_time_notify), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
                // getButton returns the buttons only after show(), which is why styling follows
                // the builder's show call.
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * The archive must declare this app's package name, and its signature array must equal the
     * installed one element by element, in order. A missing or empty archive signature list, or a
     * failure to read this app's own package info, gives false.
     */
    private boolean isSignedAsThisApp(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && archiveInfo.signatures != null
                    && archiveInfo.signatures.length > 0
                    && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any single denial fails the check; an empty array returns true.
     */
    private boolean allGranted(int[] grantResults) {
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
