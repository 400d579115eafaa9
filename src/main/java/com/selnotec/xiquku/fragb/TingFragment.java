/*
 * Hosts two swipeable tabs, DanquFragment and SeriesFragment, in a ViewPager backed by
 * TingTabAdapter on the child fragment manager, with a search bar that opens FindActivity. Tab
 * taps and page swipes both call resetTabColors and then colour the selected tab, while the
 * indicator follows the pager's scroll offset. onCreateView must run initView before
 * setupViewPager, because setupViewPager uses the pager that initView finds.
 */
package com.selnotec.xiquku.fragb;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.ada.TingTabAdapter;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.selnotec.xiquku.plugin.SafeClickListener;
import com.selnotec.xiquku.plugin.ViewPagerIndicator;
import com.selnotec.xiquku.ui.FindActivity;
import com.selnotec.xiquku.tool.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TingFragment extends BaseFragment implements View.OnClickListener{

    private LinearLayout searchLayout;
    private TextView danquTab,seriesTab;
    /**
     * Page fragments for the adapter, in tab order: index 0 is Danqu, 1 is Series.
     */
    private List<Fragment> fragments=new ArrayList<>();
    private ViewPager viewPager;
    private ViewPagerIndicator indicator;
    private TingTabAdapter tabAdapter;

    /**
     * Sets both tabs black; each caller then paints only the selected tab in the indicator colour.
     */
    private void resetTabColors(){
        danquTab.setTextColor(Color.parseColor("#000000"));
        seriesTab.setTextColor(Color.parseColor("#000000"));
    }

    private void setupViewPager(){
        // A view made again (same fragment) starts the page list afresh, so it keeps two pages.
        fragments.clear();
        DanquFragment danquFragment=new DanquFragment();
        fragments.add(danquFragment);
        SeriesFragment seriesFragment=new SeriesFragment();
        fragments.add(seriesFragment);
        // Uses the child fragment manager so the pages belong to this fragment rather than to the
        // activity.
        tabAdapter=new TingTabAdapter(getChildFragmentManager(),fragments);
        viewPager.setAdapter(tabAdapter);
    }

    private void initView(View view){
        searchLayout=(LinearLayout)view.findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new SafeClickListener(){
            @Override
            public void onSafeClick(View view) {
                // Search needs a network; without one a toast is shown and nothing opens.
                if (DisplayUtil.getNetworkType(activity) == -1){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(), FindActivity.class);
                getActivity().startActivity(intent);
                // Slides the search screen in from the right while the current screen uses the
                // no-animation transition.
                getActivity().overridePendingTransition(R.anim.slide_in_right_new, R.anim.slide_no_anim_new);
            }
        });
        viewPager=(ViewPager)view.findViewById(R.id.frag_vp);
        // A limit of 4 exceeds the two pages, so both page fragments stay alive while swiping.
        viewPager.setOffscreenPageLimit(4);
        indicator=(ViewPagerIndicator)view.findViewById(R.id.indicator);
        danquTab=(TextView)view.findViewById(R.id.danqu_tv);
        seriesTab=(TextView)view.findViewById(R.id.series_tv);

        // The pager starts on page 0, so the Danqu tab is coloured as selected from the start.
        danquTab.setTextColor(ContextCompat.getColor(activity,
                R.color.indicator_text_color));

        danquTab.setOnClickListener(this);
        seriesTab.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // 实现ViewPager滚动监听器
            @Override
            public void onPageSelected(int position) {

                // Also runs after a tab tap when setCurrentItem changes the page, repeating the
                // same colouring.
                resetTabColors();

                // Positions other than 0 and 1 leave both tabs black.
                switch (position) {

                    case 0:
                        danquTab.setTextColor(ContextCompat.getColor(activity, R.color.indicator_text_color));
                        break;
                    case 1:
                        seriesTab.setTextColor(ContextCompat.getColor(activity, R.color.indicator_text_color));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // For example, halfway from page 0 to page 1 passes position 0 and offset 0.5.
                indicator.onPageScrolled(position, positionOffset);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.frag_ting, null);
        initView(v);
        setupViewPager();
        return v;
    }

    @Override
    public void onClick(View view) {
        // Colours the tapped tab at once rather than waiting for onPageSelected, which does not
        // fire when the tapped tab's page is already shown.
        resetTabColors();
        switch (view.getId()){
            case R.id.danqu_tv:
                danquTab.setTextColor(ContextCompat.getColor(activity, R.color.indicator_text_color));
                viewPager.setCurrentItem(0);
                break;
            case R.id.series_tv:
                seriesTab.setTextColor(ContextCompat.getColor(activity, R.color.indicator_text_color));
                viewPager.setCurrentItem(1);
                break;
        }
    }
}
