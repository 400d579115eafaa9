/*
 * Hosts two tabs, 听戏 and 看戏, in a ViewPager linked to a TabLayout. Their pages are
 * MyPlayRecordUnitStoryFragment and MyPlayRecordVideoFragment. onCreateView links the tabs,
 * installs the adapter and keeps one off-screen page. onViewCreated then selects currentItem.
 */
package com.selnotec.xiquku.fragb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnotec.xiquku.R;
import com.selnotec.xiquku.fraga.BaseFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class MyPlayRecordTabFragment extends BaseFragment {


    private ViewPager viewPager;

    /**
     * Page selected in onViewCreated; nothing shown changes it from 0.
     */
    private int currentItem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_net_tab, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The link is made before the adapter exists. TabLayout picks up the adapter when
        // setupViewPager installs it and builds the tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        if (viewPager != null) {
            setupViewPager(viewPager);
            // With only two pages, a limit of 1 keeps both pages alive while either is shown.
            viewPager.setOffscreenPageLimit(1);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setCurrentItem(currentItem);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Nested pages need the child fragment manager, because they live inside this fragment.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new MyPlayRecordUnitStoryFragment(), "听戏");
        adapter.addFragment(new MyPlayRecordVideoFragment(), "看戏");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * fragments and titles are parallel lists filled together by addFragment, so the same index
     * gives a page and its tab title.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager. FragmentStatePagerAdapter calls this
            // only when it must create a page without saved state.
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
