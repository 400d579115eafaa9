/*
 * Shows a low-coin dialog, loads a full-screen ad from one of two networks named CSJ and GDT
 * according to AppPreferences2 ad-open flags, credits a fixed coin reward, and shows a reward
 * dialog or a no-ad toast. promptIfCoinsShort checks the stored balance and opens the low-coin
 * dialog, whose confirm button calls loadRewardAd. A load failure switches once to the other
 * network, and fallenBack stops the two from reloading each other. Coins are credited when the ad
 * renders or shows, and on close the reward dialog appears only if adShown was set. The singleton
 * keeps the last context passed to getInstance and casts it to Activity for the dialogs and ad
 * loaders, and static package-level helpers let the anonymous listeners reach private members.
 */
package com.selnotec.xiquku.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.selnotec.xiquku.R;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

public class RewardAdManager {

    // 广告应用下载是否已开始
    private boolean downloadStarted = false;

    /**
     * The coins granted per ad or free gift; it also sets the no-ad threshold of rewardCoins - 5 =
     * 25 in showNoAdToast.
     */
    private static final int rewardCoins = 30;

    /**
     * Static and replaced on every getInstance call, so all methods use the context passed most
     * recently; the Activity casts need it to be an Activity, or they throw ClassCastException.
     */
    private static Context appContext;

    private SpannableString message;

    private TextView contentText;

    private TextView sureText;

    private TextView cancelText;

    /**
     * Holds whichever of the low-coin or reward dialogs was created last; dismissDialog and
     * showGetCoinDialog act on this one.
     */
    private AlertDialog dialog;

    private Window window;

    // 广点通插屏广告对象
    private UnifiedInterstitialAD interstitialAd;

    // 穿山甲广告加载对象
    private TTAdNative adNative;

    // 是否显示了奖励视频广告
    private boolean adShown;

    // Set once the first network has failed and the other is tried, so the two never reload each other.
    private boolean fallenBack;

    private static RewardAdManager instance = null;

    private RewardAdManager() {
    }

    /**
     * The instance is created once, but the stored context is overwritten on every call, including
     * calls made from inside this class.
     */
    public static RewardAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new RewardAdManager();
        }
        appContext = context;
        return instance;
    }

    // 金币不足，赶紧获取金币 dialog
    public void showGetCoinDialog() {

        // Dismisses any earlier dialog so that only one low-coin dialog is open.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        dialog = new AlertDialog.Builder(appContext).create();
        dialog.setCancelable(true);
        // Setting the owner Activity lets the show check here and dismissDialog skip an Activity
        // that is finishing.
        dialog.setOwnerActivity((Activity) appContext);
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
        // The layout is installed on the window after show and replaces the default AlertDialog
        // content; if show was skipped, the views are still filled but not displayed.
        window = dialog.getWindow();
        window.setContentView(R.layout.alertdialog_getcoin);
        contentText = window.findViewById(R.id.tv_content);

        message = new SpannableString("您当前金币不足，可通过浏览AD，免费领取金币。");
        // Indices 3 to 7 colour positions 3 through 6 orange, which are the four characters 金币不足.
        message.setSpan(new ForegroundColorSpan(
                        Color.parseColor("#FFFF9800")),
                3,
                7,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(message);
        sureText = window.findViewById(R.id.tv_sure);
        cancelText = window.findViewById(R.id.tv_cancle);
        cancelText.setText("下次提醒");
        cancelText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismissDialog();
            }
        });
        sureText.setText("去领金币");
        sureText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A network type of -1 is treated as offline: a toast is shown and the dialog
                // stays open without loading.
                if (DisplayUtil.getNetworkType(getAppContext()) == -1) {
                    Toast.makeText(getAppContext(), "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                dismissDialog();
                // The dialog is closed before the ad request starts, so a later failure is
                // reported through a toast.
                loadRewardAd();
            }
        });

    }

    // 加载广告
    public void loadRewardAd() {
        // Reset for each load the user starts, so every attempt gets at most one switch to the
        // other network.
        fallenBack = false;
        // 穿山甲ad是否开启
        if (AppPreferences2.getInstance(appContext).containsInAdOpenConfig("reward_video=CSJ-Y")) {
            // CSJ is chosen when both flags are present; when neither flag is present, nothing
            // loads and no message is shown.
            loadCsjRewardAd();
        } else if (AppPreferences2.getInstance(appContext).containsInAdOpenConfig("reward_video=GDT-Y")) {
            loadGdtInterstitial();
        }
    }

    /**
     * 广点通插屏广告
     */
    private void loadGdtInterstitial() {
        // Cleared before loading so that onADClosed shows the reward dialog only after this ad has
        // rendered.
        adShown = false;
        // The placement id comes from string resources, and the stored context is cast to Activity
        // here.
        interstitialAd = new UnifiedInterstitialAD(
                (Activity) appContext,
                appContext.getResources().getString(R.string.gdt_home_chaping),
                new UnifiedInterstitialADListener() {
                    @Override
                    public void onADReceive() {
                    }

                    @Override
                    public void onVideoCached() {
                    }

                    @Override
                    public void onNoAD(AdError error) {
                        // Reached only through GDT; when the CSJ flag is on and GDT was not itself the
                        // fallback it falls over to CSJ, otherwise it goes to the no-ad handling.
                        if (!fallenBack && AppPreferences2.getInstance(getAppContext()).containsInAdOpenConfig("reward_video=CSJ-Y")) {
                            fallenBack = true;
                            loadCsjRewardFor(RewardAdManager.this);
                        }else {
                            // handleNoAd shows a toast and may gift coins when the balance is low.
                            handleNoAd(RewardAdManager.this);
                        }
                    }

                    @Override
                    public void onADOpened() {

                    }

                    @Override
                    public void onADExposure() {

                    }

                    @Override
                    public void onADClicked() {

                    }

                    @Override
                    public void onADLeftApplication() {

                    }

                    @Override
                    public void onADClosed() {
                        // adShown is set only in onRenderSuccess, so a close without a rendered ad
                        // gives no reward dialog.
                        if (isAdShown(RewardAdManager.this)) {
                            // The title "恭喜您获得 30 金币! " puts the number at index 6, which matches
                            // the span start used in showCoinRewardDialog.
                            showCoinRewardDialogFor(RewardAdManager.this,
                                    "恭喜您获得 " + rewardCoins + " 金币! ",
                                    rewardCoins + "");
                        }
                    }

                    @Override
                    public void onRenderSuccess() {
                        // 广告渲染成功，在此调用show展示广告
                        setAdShown(RewardAdManager.this, true);
    					// Coins are credited at render time, before the ad is shown, so closing
    					// the ad early still keeps the reward.
    					grantCoinsFor(RewardAdManager.this);
    					// show is called only after rendering has succeeded, and it uses the
    					// stored interstitial object.
    					getInterstitialAd(RewardAdManager.this).show();
                    }

                    @Override
                    public void onRenderFail() {
                    }
                });
        // 设置 插屏视频 的视频参数
        VideoOption option = new VideoOption.Builder()
                .setAutoPlayMuted(true)
                .setDetailPageMuted(true)
                .build();
        // Video both autoplays and opens its detail page muted.
        interstitialAd.setVideoOption(option);
        // 加载插屏广告
        interstitialAd.loadAD();
    }

    /**
     * 穿山甲全屏视频广告 动态广告
     */
    private void loadCsjRewardAd() {
        // Cleared so that onAdClose rewards only an ad whose onAdShow fired during this load.
        adShown = false;
        // A new loader is built from the SDK manager on every load, using the stored context.
        adNative = AdSdkInitializer.getAdManager().createAdNative(appContext);
        // Requests a vertical full-screen slot with deep links allowed and a 500 by 500 express
        // size, from a resource placement id.
        AdSlot adslot = new AdSlot.Builder()
                .setCodeId(appContext.getResources().getString(R.string.csj_home_chaping))
                .setSupportDeepLink(true)
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .setExpressViewAcceptedSize(500, 500)
                .build();
        adNative.loadFullScreenVideoAd(adslot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                if (!fallenBack && AppPreferences2.getInstance(getAppContext()).containsInAdOpenConfig("reward_video=GDT-Y")) {
					// CSJ failure falls back to GDT while the GDT flag is on, once; if GDT then
					// fails too, the user gets the no-ad handling.
					fallenBack = true;
					loadGdtRewardFor(RewardAdManager.this);
                } else {
                    handleNoAd(RewardAdManager.this);
                }
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // This listener ties the coin credit to onAdShow and the reward dialog to
                // onAdClose.
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        setAdShown(RewardAdManager.this, true);
                        // Crediting on show means the user keeps the coins even if the video is
                        // skipped, since onSkippedVideo does nothing.
                        grantCoinsFor(RewardAdManager.this);
                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        if (isAdShown(RewardAdManager.this)) {
                            showCoinRewardDialogFor(RewardAdManager.this,
                                    "恭喜您获得 " + rewardCoins + " 金币! ",
                                    rewardCoins + "");
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // Tracks whether an app download started from the ad is active, through the
                // downloadStarted flag.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        // Idle resets the flag so that a later active callback sets it again.
                        setDownloadStarted(RewardAdManager.this, false);
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        // Set only on the first active callback of a download; later progress
                        // callbacks leave it unchanged.
                        if (!isDownloadStarted(RewardAdManager.this)) {
                            setDownloadStarted(RewardAdManager.this, true);
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                // The ad is shown once its video is cached, using the stored context as the
                // Activity and the game-gift scene.
                ad.showFullScreenVideoAd((Activity) getAppContext(), TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
            }
        });
    }

    // 获得奖励,显示金币奖励
    private void showCoinRewardDialog(String title, String rewardCoins) {
        // Overwrites the dialog field, so dismissDialog later acts on this reward dialog; it
        // cannot be cancelled, so only the confirm button closes it.
        dialog = new AlertDialog.Builder(appContext).create();
        dialog.setCancelable(false);
        dialog.setOwnerActivity((Activity) appContext);
        if (dialog != null) {
            Activity activity = dialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                dialog.show();
            }
        }
        window = dialog.getWindow();
        // As in showGetCoinDialog, the custom layout is set after show and replaces the default
        // content.
        window.setContentView(R.layout.alertdialog_happycoin);
        contentText = window.findViewById(R.id.tv_content);

        message = new SpannableString(title);
        // With title "恭喜您获得 30 金币! " and rewardCoins "30", indices 6 to 8 cover the two digits,
        // which are coloured, sized to 24sp and made bold; any title must start the number at
        // index 6.
        message.setSpan(new ForegroundColorSpan(
                        Color.parseColor("#FFFF9800")),
                6,
                6 + rewardCoins.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new AbsoluteSizeSpan(DisplayUtil.spToPx(24f)),
                6,
                6 + rewardCoins.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new StyleSpan(Typeface.BOLD),
                6,
                6 + rewardCoins.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentText.setText(message);
        sureText = window.findViewById(R.id.tv_sure);
        sureText.setText("确定");
        sureText.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismissDialog();
            }
        });
    }

    // 没加载到广告
    private void showNoAdToast() {
        int my_coins = 0;
        // A user id above 0 counts as logged in; otherwise the guest balance is read.
        boolean isLogin = (StringUtils.toInt(AppPreferences2.getInstance(appContext).getUserId()) > 0);
        if (isLogin) {
            my_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getMyCoin());
        } else {
            my_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getGuestCoin());
        }

        // 如果用户金币>25，提示没加载到广告
        if (my_coins > rewardCoins - 5) {
            // A balance above 25 gets only a toast; at 25 or less, for example 20, the user is
            // gifted 30 coins and the balance becomes 50.
            Toast.makeText(appContext, "未获取到AD，请晚点再试试", Toast.LENGTH_SHORT).show();
        } else {
            // 金币<=25，奖励一次
            addRewardCoins();
            Toast.makeText(appContext, "未获取到AD，友情赠送 " + rewardCoins + " 金币", Toast.LENGTH_SHORT).show();
        }
    }

    // 获得金币奖励
    private void addRewardCoins() {
        // Balances are stored as strings; each is parsed with StringUtils.toInt, increased by
        // rewardCoins and written back as a string to the logged-in or guest slot.
        if (StringUtils.toInt(AppPreferences2.getInstance(appContext).getUserId()) > 0) {
            // 已登录用户
            int my_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getMyCoin());
            my_coins += rewardCoins;
            AppPreferences2.getInstance(appContext).setMyCoin("" + my_coins);

            // 刷新是显示金币数量的地方
            Intent intent = new Intent(AppConstants.REFRESH_MY_COIN);
            // setPackage limits the refresh broadcast to this app's own receivers.
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        } else {
            int guest_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getGuestCoin());
            guest_coins += rewardCoins;
            AppPreferences2.getInstance(appContext).setGuestCoin("" + guest_coins);
            // 刷新是显示金币数量的地方
            Intent intent = new Intent(AppConstants.REFRESH_MY_COIN);
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
        }
    }

    private void dismissDialog() {
        // 判断dialog是否为空，如果不为空，判断是否正在显示，如果正在显示，判断是否Activity已经finish掉
        if (dialog != null) {
            // Dismisses only a dialog that is showing and whose owner Activity exists and is not
            // finishing; the field keeps its value afterwards.
            if (dialog.isShowing()) {
                Activity activity = dialog.getOwnerActivity();
                // 如果activity不为空，并且activity还在前台运行就关闭
                if (activity != null && !activity.isFinishing()) {
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * 用于判断用户金币否满足 minCoins，
     * 不满足显示，获取金币dialog
     * 如果用户未登录，则判断体验金币是否满足 minCoins
     *
     * @param minCoins 所需金币
     */
    public boolean promptIfCoinsShort(int minCoins) {
        // When this AppPreferences2 check is false, no balance check happens and the method
        // returns false.
        if (AppPreferences2.getInstance(appContext).canShowAdOnHuawei()) {

            // A cost of 0 never prompts.
            if (minCoins == 0) {
                return false;
            }
            int my_coins = 0;
            boolean isLogin = (StringUtils.toInt(AppPreferences2.getInstance(appContext).getUserId()) > 0);
            if (isLogin) {
                // 获取我的金币余额
                my_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getMyCoin());
            } else {
                // 获取游客金币余额
                my_coins = StringUtils.toInt(AppPreferences2.getInstance(appContext).getGuestCoin());
            }
            // For example, needing 10 coins with a balance of 5 opens the low-coin dialog and
            // returns true, so the caller knows the dialog was shown.
            if (my_coins < minCoins) {
                // 不够，显示获取金币的dialog
                RewardAdManager.getInstance(appContext).showGetCoinDialog();
                return true;
            }
        }
        return false;
    }

	/**
	 * These static helpers take the instance as an argument so the anonymous listeners can read
	 * and write its private state and call its private methods.
	 */
	static void handleNoAd(RewardAdManager adManager) {
		adManager.showNoAdToast();
	}

	static UnifiedInterstitialAD getInterstitialAd(RewardAdManager adManager) {
		return adManager.interstitialAd;
	}

	/**
	 * Returns the static context stored by the last getInstance call.
	 */
	static Context getAppContext() {
		return appContext;
	}

	/**
	 * Called from both networks' listeners when their ad renders or shows.
	 */
	static void grantCoinsFor(RewardAdManager adManager) {
		adManager.addRewardCoins();
	}

	static boolean isAdShown(RewardAdManager adManager) {
		return adManager.adShown;
	}

	/**
	 * Used for the single switch from CSJ to GDT after a CSJ load error.
	 */
	static void loadGdtRewardFor(RewardAdManager adManager) {
		adManager.loadGdtInterstitial();
	}

	static void setAdShown(RewardAdManager adManager, boolean value) {
		adManager.adShown = value;
	}

	static void showCoinRewardDialogFor(RewardAdManager adManager, String title, String rewardCoins) {
		adManager.showCoinRewardDialog(title, rewardCoins);
	}

	static void setDownloadStarted(RewardAdManager adManager, boolean value) {
		adManager.downloadStarted = value;
	}

	/**
	 * Used for the single switch from GDT to CSJ after GDT reports no ad.
	 */
	static void loadCsjRewardFor(RewardAdManager adManager) {
		adManager.loadCsjRewardAd();
	}

	static boolean isDownloadStarted(RewardAdManager adManager) {
		return adManager.downloadStarted;
	}

    /**
     * Closes the current dialog with the same showing and owner-Activity checks as dismissDialog.
     */
    static void onSureDismissRequested(RewardAdManager adManager) {
		adManager.dismissDialog();
	}

}
