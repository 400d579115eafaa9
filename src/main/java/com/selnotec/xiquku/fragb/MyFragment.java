/*
 * Adds the coin, favourites, play-history and font-size rows to the shared "我的" screen that the
 * parent class builds, and listens for coin and font-size broadcasts. The receiver is registered
 * on the host activity in onCreate and unregistered in onDestroy, so it outlives the view. Its
 * coin branch rewrites coinView, which onCreateView sets up. A font-size change saves the new size
 * and then recreates the activity so every screen is inflated again at that size.
 */
package com.selnotec.xiquku.fragb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fraga.FontSizeFragment;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.tool.AppConstants;
import com.selnotec.xiquku.tool.AppPreferences2;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.RewardAdManager;
import com.selnotec.xiquku.tool.StringUtils;
import com.selnotec.xiquku.ui.MyCollectActivity;
import com.selnotec.xiquku.ui.MyPlayRecordActivity;

/**
 * The "我的" tab of HomeActivity: MyTxtFragment's rows (update check, system settings, share,
 * customer service, feedback, about) with the full build's own: coins, favourites (MyCollectActivity),
 * play history and font size. It receives the coin refresh (sent by RewardAdManager and
 * KanActivity) and the font size chosen in FontSizeFragment.
 */
public class MyFragment extends MyTxtFragment {

    /**
     * Set in onCreateView, then rewritten by showCoins on each coin refresh broadcast.
     */
    private TextView coinView;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions reach this one receiver, so it branches on the action.
            if (AppConstants.REFRESH_MY_COIN.equals(intent.getAction())) {
                showCoins();
            } else if (AppConstants.FONT_SIZE_CHANGED.equals(intent.getAction())) {
                // 保存字号；CoreApplication.getResources 把它写进共享的配置，界面重建后按新字号显示
                AppPreferences2.getInstance(context).setFontSize(intent.getFloatExtra("fontsize", 1f));
                // Kept ahead of recreate so the resources are fetched again once the size is
                // saved.
                activity.getApplication().getResources();
                // Recreating the host activity re-inflates every view, which is how the new text
                // size reaches screens that are already built.
                activity.recreate();
            }
        }
    };

    // 金币：登录用户显示 mycoin，否则显示 guestcoin
    private void showCoins() {
        AppPreferences2 prefs = AppPreferences2.getInstance(activity);
        // A stored user id that converts to a number above zero counts as logged in; any other id
        // shows the guest balance.
        if (StringUtils.toInt(prefs.getUserId()) > 0) {
            coinView.setText(prefs.getMyCoin());
        } else {
            coinView.setText(prefs.getGuestCoin());
        }
    }

    private void open(Class<?> cls) {
        // Every row opened from this screen slides in from the right through this helper.
        activity.startActivity(new Intent(activity, cls));
        activity.overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_my;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.REFRESH_MY_COIN);
        filter.addAction(AppConstants.FONT_SIZE_CHANGED);
        // The flag-taking overload exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The parent inflates layoutId(), which is fragment_my here, and wires the shared rows;
        // the rows below are found in that same view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        coinView = rootView.findViewById(R.id.my_coin);
        // Fills the balance once at build time; later changes arrive through the receiver.
        showCoins();
        // 金币只在可显示激励广告时有用
        View coinLayout = rootView.findViewById(R.id.coin_layout);
        coinLayout.setVisibility(AppPreferences2.getInstance(activity).canShowAdOnHuawei() ? View.VISIBLE : View.GONE);
        coinLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Any network type of -1 is treated as offline, and no ad is requested.
                if (DisplayUtil.getNetworkType(activity) == -1) {
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                RewardAdManager.getInstance(activity).loadRewardAd();
            }
        });

        // The full build's favourites, in place of the text home's MyCollectTxtActivity.
        rootView.findViewById(R.id.myfavorite_layout).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(MyCollectActivity.class);
            }
        });

        rootView.findViewById(R.id.myplayrecord_layout).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                open(MyPlayRecordActivity.class);
            }
        });

        rootView.findViewById(R.id.fontsize_layout).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The support fragment manager needs the activity cast to FragmentActivity; the
                // dialog's choice returns through the FONT_SIZE_CHANGED broadcast.
                FontSizeFragment.newInstance().show(((FragmentActivity) activity).getSupportFragmentManager(), "fontsize");
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the activity stops holding this fragment's
        // receiver.
        activity.unregisterReceiver(receiver);
        super.onDestroy();
    }
}
