/*
 * Runs the launch screen: on first start it checks the network, shows a privacy consent dialog
 * when one is due, then fetches an ad-switch configuration, initializes the ad and analytics SDKs
 * and picks a splash ad before opening a home screen. Control flows from onStart to
 * checkPrivacyAndShow, then through the agree button or directly to loadConfigAndProceed, whose
 * background fetch ends in onPostExecute, which calls initAdSdks and decideSplash. decideSplash
 * loads the CSJ splash, which may fall back to showGdtSplash, and the ad failure and close paths
 * end in goToHome, which finishes this activity. Shared state lives in AppPreferences2: the
 * show-ad flag, the stored config text and the time code. The static helpers only forward to
 * private members for the anonymous listener classes.
 */
package com.selnotec.xiquku.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.api.ApiUrls;
import com.selnotec.xiquku.api.NetworkClient;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.BackgroundTask;
import com.selnotec.xiquku.tool.AdSdkInitializer;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;
import com.umeng.commonsdk.UMConfigure;

/**
 * 启动页。
 * 流程：展示隐私授权弹窗 → 拉取配置 → 初始化广告 SDK → 展示开屏广告 → 跳转首页。
 */
public class FirstActivity extends TopActivity {


    /**
     * Host view for both SDKs' splash views; it is also the view whose post() starts the flow in
     * onStart.
     */
    private FrameLayout splashContainer;
    /**
     * Assigned on CSJ render success and read back to show the view and attach the close listener.
     */
    private CSJSplashAd csjSplashAd;
    private TTAdNative ttAdNative;
    /**
     * Assigned in fetchGdtSplash before fetching, so it is already set when onADLoaded reads it to
     * show the ad.
     */
    private SplashAD gdtSplashAd;

    // 隐私授权弹窗
    private AlertDialog privacyDialog;
    // Set by the first onStart, so returning to this screen does not start the flow again.
    private boolean flowStarted;

    /**
     * Called from onCreate after setContentView, so the container lookup resolves; the dialog and
     * the container must both exist before the runnable posted in onStart runs.
     */
    public void initViews() {
        this.buildPrivacyDialog();
        this.splashContainer = (FrameLayout) findViewById(R.id.splash_container);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (flowStarted) {
            return;
        }
        flowStarted = true;
        // Posting to the container defers the privacy check until the layout is attached, so
        // dialogs are shown on a window that is ready. This runs on the first onStart only.
        splashContainer.post(new Runnable() {
            @Override
            public void run() {
                checkPrivacyAndShow(FirstActivity.this);
            }
        });

    }
    // 屏蔽返回和home
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the user cannot back out while consent, config
        // loading or an ad is in progress.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 创建隐私授权弹窗
    private void buildPrivacyDialog(){
        // Inflated with a null parent because the AlertDialog built below hosts the view.
        View privacyView = LayoutInflater.from(this).inflate(R.layout.popup_window_privacy, null);
        TextView textView = (TextView) privacyView.findViewById(R.id.tv_see);
        StringBuffer buffer = new StringBuffer();
        // Html.fromHtml turns the entities into indentation and the br tags into line breaks, and
        // each anchor becomes a URLSpan pointing at a URL from DisplayUtil.
        buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;1.我们会遵循本APP隐私政策收集使用信息，但不会仅因同意本APP隐私政策而采取强制捆绑的方式收集信息。<br/>")
                .append("&nbsp;&nbsp;&nbsp;&nbsp;2.相机，相册，文件读写权限均不会默认开启，只有经过明示授权才会在为实现功能或服务时使用，不会在功能服务不需要时而通过您授权的权限收集信息。" +
                        "<br/><br/>")
                .append("详看<a href='").append(DisplayUtil.getUserAgreementUrl(this)).append("'>《用户协议》</a>和<a href='")
                .append(DisplayUtil.getPrivacyUrl(this)).append("'>《隐私政策》</a>");
        textView.setText(Html.fromHtml(buffer.toString()));
        // Without a LinkMovementMethod the TextView would not dispatch taps to the clickable
        // spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = textView.getText();
        // Each URLSpan is swapped for a PrivacyLinkSpan so a tap opens the in-app PrivacyActivity;
        // start and end offsets are read from the original text and applied to a copy of the same
        // text, so they line up.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();// should clear old spans
            for (URLSpan url : urls) {
                // The page title comes from the URL suffix through resolveTitle.
                PrivacyLinkSpan privacyLinkSpan = new PrivacyLinkSpan(resolveTitle(url.getURL()), url.getURL());
                style.setSpan(privacyLinkSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            textView.setText(style);
        }
        // SafeClickListener guards against repeated taps starting the config load more than
        // once.
        privacyView.findViewById(R.id.btn_agree).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                //判断网络是否可用
                if(DisplayUtil.getNetworkType(FirstActivity.this) == -1){
                    Toast.makeText(FirstActivity.this,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
                }else {
                    // 保存同意隐私组件的状态
                    AppPreferences2.getInstance(FirstActivity.this);
                    AppPreferences2.setPrivacyPromptDue(false);
                    // Dismissed before the config request starts.
                    getPrivacyDialog(FirstActivity.this).dismiss();
                    // 加载配置
                    triggerLoadConfig(FirstActivity.this);
                }
            }
        });
        TextView tvNotAgree = privacyView.findViewById(R.id.btn_notagree);
        // setFlags replaces all paint flags, so anti-aliasing is passed again alongside the
        // underline.
        tvNotAgree.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        privacyView.findViewById(R.id.btn_notagree).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Declining leaves the prompt flag unchanged, so the dialog is shown again on the
                // next launch.
                finish();
            }
        });
        //隐私弹出框
        this.privacyDialog = new AlertDialog.Builder(this).setView(privacyView).setCancelable(false).create();
        Window privacyWindow = this.privacyDialog.getWindow();
        // A transparent window background lets the inflated layout's own shape show through.
        privacyWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    static AlertDialog getPrivacyDialog(FirstActivity activity) {
        return activity.privacyDialog;
    }

    // 加载配置
    private void loadConfigAndProceed(){
        // Checked again here because this method is also reached directly from
        // checkPrivacyAndShow.
        if(DisplayUtil.getNetworkType(this) != -1){
            new BackgroundTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // The version code and the time code stored when the privacy dialog was shown
                    // become parameters of the ad-switch URL; the request runs off the main
                    // thread.
                    long versionCode = DisplayUtil.getVersionCode(FirstActivity.this);
                    AppPreferences2.getInstance(FirstActivity.this);
                    long timeCode = AppPreferences2.getTimeCode();
                    return NetworkClient.fetchText(ApiUrls.buildAdSwitchUrl(versionCode, timeCode));
                }
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // 保存广告配置
                    AppPreferences2.getInstance(FirstActivity.this).setAdOpenConfig(DisplayUtil.trimToEmpty(s));
                    // 判断
                    if(!DisplayUtil.containsText(s, "kaiping=")){
                        AppPreferences2.getInstance(FirstActivity.this).setShowAd(false);
                        goToHome();
                    }else {
                        // 初始化广告sdk
                        triggerInitAdSdks(FirstActivity.this);
                        // 保存广告开关
                        AppPreferences2.getInstance(FirstActivity.this).setShowAd(true);
                        // 决定开屏广告
                        triggerSplashDecision(FirstActivity.this);
                    }
                }
            }.execute();
        }else {
            // The retry button of this dialog restarts from checkPrivacyAndShow.
            showNetworkErrorDialog();
        }
    }
    /**
     * Both suffix checks run, and a URL matching neither gets an empty title.
     */
    private String resolveTitle(String url) {
        String result = "";
        if (url.endsWith("yhxy_xqk.html")) {
            result = "用户协议";
        }
        if (url.endsWith("ystk_xqk.html")) {
            result = "隐私政策";
        }
        return result;
    }

    static void triggerLoadConfig(FirstActivity activity) {
        activity.loadConfigAndProceed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果正在执行任务，不再开启新任务
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        this.setContentView(R.layout.act_first);
        this.initViews();
    }



    // 网络异常时的弹窗
    private void showNetworkErrorDialog() {
        androidx.appcompat.app.AlertDialog networkErrorDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("网络异常")
                .setMessage("网络连接异常将影响您的使用，请检查网络后再次重试！")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        finish();
                    }
                })
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Retry re-checks the network, so the dialog keeps reappearing until the
                        // network is back or the user cancels.
                        checkPrivacyAndShow(FirstActivity.this);
                    }
                }).setCancelable(false).create();
        networkErrorDialog.setCanceledOnTouchOutside(false);

        networkErrorDialog.show();
        // Dialog buttons exist only after show(), so they are styled afterwards.
        networkErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(18);
        networkErrorDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.blue_dark));
        networkErrorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(18);
        networkErrorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);

    }



    /**
     * Clickable span that replaces each URLSpan and carries the page title along with the URL.
     */
    private class PrivacyLinkSpan extends ClickableSpan {
        private String title;
        private String url;

        public PrivacyLinkSpan(String title, String url) {
            this.url = url;
            this.title = title;
        }

        /**
         * Without a network the page is not opened and only a toast is shown.
         */
        public void onClick(View view) {
            //判断网络是否可用
            if(DisplayUtil.getNetworkType(FirstActivity.this) == -1){
                Toast.makeText(FirstActivity.this,"无网络，请检查手机能否上网",Toast.LENGTH_SHORT).show();
            }else {
                PrivacyActivity.start(FirstActivity.this, this.title, this.url);
            }


        }
    }

    private void initAdSdks() {
        // 启动广告的sdk初始化
        // 广点通 start
        GlobalSetting.setEnableCollectAppInstallStatus(false);
        // GDT is initialized first and started as a separate step; both start callbacks are left
        // empty, so the flow does not wait on them.
        GDTAdSdk.initWithoutStart(getApplicationContext(), getString(R.string.gdt_appid));
        GDTAdSdk.start(new GDTAdSdk.OnStartListener() {
            @Override
            public void onStartSuccess() {
            }

            @Override
            public void onStartFailed(Exception e) {
            }
        });
        // 广点通 end
        // 穿山甲 start
        AdSdkInitializer.init(getApplicationContext());
        // 穿山甲 end
        // 友盟 统计
        UMConfigure.init(getApplicationContext(), UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    private void showGdtSplash() {
        // Fetches only; the ad is shown in onADLoaded, and a dismissal or a no-ad result sends the
        // user home.
        this.fetchGdtSplash(this, getResources().getString(R.string.gdt_kaiping), new SplashADListener() {
            public void onADDismissed() {
                FirstActivity.this.goToHome();
            }

            public void onNoAD(AdError adError) {
                FirstActivity.this.goToHome();
            }

            public void onADLoaded(long expireTimestamp) {
                FirstActivity.getGdtSplashAd(FirstActivity.this).showAd(FirstActivity.getSplashContainer(FirstActivity.this));
            }

            public void onADPresent() {
            }

            public void onADClicked() {
            }

            public void onADTick(long millisUntilFinished) {
            }

            public void onADExposure() {
            }
        }, 0);
    }

    /**
     * When the show-ad flag is off, the user goes home; otherwise an expired time loads CSJ, and
     * an unexpired one loads CSJ unless the device check returns true, in which case the user goes
     * home.
     */
    private void decideSplash() {
        if (AppPreferences2.getInstance(this).isShowAd()) {
            // 展示广告
            if(AppPreferences2.getInstance(this).isTimeExpired()){
                loadCsjSplashAd();
            }else {
                // 判断是否是对应渠道 不展示广告
                if(!AppPreferences2.getInstance(this).isVivoOrOppoDevice()){
                    loadCsjSplashAd();
                }else {
                    goToHome();
                }
            }
        }else {
            goToHome();
        }
    }

    private void loadCsjSplashAd() {
        // A new ad loader is created on each call from the manager prepared in initAdSdks.
        ttAdNative = AdSdkInitializer.getAdManager().createAdNative(this);
        AdSlot adSlot = new AdSlot.Builder().setCodeId(getResources().getString(R.string.csj_kaiping))
                .setSupportDeepLink(true).setImageAcceptedSize(1080, 1920).build();
        this.ttAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                // 穿山甲加载失败时，按配置改用广点通开屏广告
                if(AppPreferences2.getInstance(FirstActivity.this).matchesAdOpenConfig("kaiping=CSJ-Y")){
                    triggerGdtSplash(FirstActivity.this);
                }else {
                    goToHome();
                }
            }

            @Override
            public void onSplashLoadSuccess(CSJSplashAd csjSplashAd) {
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                // Only a non-null ad is stored and shown.
                if (ad == null) {
                } else {
                    setCsjSplashAd(FirstActivity.this, ad);
                    // Clears the container before the splash view is added.
                    getSplashContainer(FirstActivity.this).removeAllViews();
                    getCsjSplashAd(FirstActivity.this).showSplashView(getSplashContainer(FirstActivity.this));

                    // The close listener is the path home after a shown CSJ ad.
                    getCsjSplashAd(FirstActivity.this).setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                        @Override
                        public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                        }

                        @Override
                        public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        }

                        @Override
                        public void onSplashAdClose(CSJSplashAd csjSplashAd, int closeType) {
                            goToHome();
                        }
                    });
                }
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                //开屏广告展示失败，跳转到主界面
                goToHome();
            }
        }, 4000);
    }

    /**
     * With ads on, the user always lands on HomeActivity. With ads off, the three listed channels
     * go to HomeActivity only when the config matches online=Y and to HomeTxtActivity otherwise,
     * while other channels go to HomeActivity. For example, ads off, a listed channel and a config
     * without online=Y give HomeTxtActivity.
     */
    protected void goToHome() {
        if (AppPreferences2.getInstance(this).isShowAd()) {
            startActivity(new Intent(this, HomeActivity.class));
        } else if (CoreApplication.channel.equals("vivo")||
                CoreApplication.channel.equals("xiaomi") ||
                CoreApplication.channel.equals("baidu")) {
            // 判断线上配置是否开启了视频播放
            if(AppPreferences2.getInstance(this).matchesAdOpenConfig("online=Y")){
                startActivity(new Intent(this, HomeActivity.class));
            }else {
                startActivity(new Intent(this, HomeTxtActivity.class));
            }
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        // Finishing keeps the back key from returning to the splash flow.
        finish();
    }


    /**
     * 判断是否展示隐私协议对话框
     */
    public void checkPrivacyAndShow(Activity activity) {
        if(DisplayUtil.getNetworkType(this) == -1){
            showNetworkErrorDialog();
        }else {
            AppPreferences2.getInstance(this);
            // 判断是否需要展示用户协议弹窗
            if (AppPreferences2.isPrivacyPromptDue()) {
                AppPreferences2.getInstance(this);
                // The current timestamp is stored as the time code each time the dialog is shown,
                // and loadConfigAndProceed sends it in the config request.
                long timeCode = DisplayUtil.getCurrentTimestamp();
                AppPreferences2.setTimeCode(timeCode);
                getPrivacyDialog(this).show();
            } else {
                // When no prompt is due, the flow skips the dialog and goes straight to loading
                // the config.
                this.loadConfigAndProceed();
            }
        }
    }


    private void fetchGdtSplash(Activity act, String posId, SplashADListener adListener, int timeout) {
        // 拉取开屏广告
        // 初始化开屏广告对象
        this.gdtSplashAd = new SplashAD(act, posId, adListener, timeout);
        this.gdtSplashAd.fetchAdOnly(); // 仅拉取，加载完成后再展示
    }


    /**
     * Static forwarders let the anonymous callbacks call private methods and reach the fields of
     * this activity.
     */
    static void triggerSplashDecision(FirstActivity activity) {
        activity.decideSplash();
    }

    static void triggerGdtSplash(FirstActivity activity) {
        activity.showGdtSplash();
    }

    static CSJSplashAd getCsjSplashAd(FirstActivity activity) {
        return activity.csjSplashAd;
    }

    static void setCsjSplashAd(FirstActivity activity, CSJSplashAd ad) {
        activity.csjSplashAd = ad;
    }

    static FrameLayout getSplashContainer(FirstActivity activity) {
        return activity.splashContainer;
    }

    static void triggerInitAdSdks(FirstActivity activity) {
        activity.initAdSdks();
    }

    static SplashAD getGdtSplashAd(FirstActivity activity) {
        return activity.gdtSplashAd;
    }
}
