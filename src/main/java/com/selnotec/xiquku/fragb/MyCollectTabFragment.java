/*
 * Hosts the four collection pages in a ViewPager linked to a TabLayout, each page titled by the
 * string it was added with. onCreateView inflates the layout, attaches the tabs, builds the pager
 * adapter with the pages in a fixed order and keeps all of them alive; onViewCreated then selects
 * currentTab. The pages belong to this fragment's child FragmentManager, and the pager tells each
 * page when it becomes visible, which lets a page build itself on first view.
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

public class MyCollectTabFragment extends BaseFragment {
    private int currentTab = 0;
    private ViewPager viewPager;

    /**
     * Keeps fragments and titles in two parallel lists filled in addFragment order, so position i
     * returns the i-th page and its title. Passing only the manager to the super constructor keeps
     * the pager calling setUserVisibleHint on its pages, which MyCollectSeriesStoryFragment relies
     * on to build itself lazily.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }

    private void setupPages(ViewPager mViewPager) {
        // The child FragmentManager ties the pages to this fragment's lifecycle instead of the
        // activity's.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // The order of these calls sets each page's position and its tab; the album page is
        // position 1.
        adapter.addFragment(new MyCollectUnitStoryFragment(), "单曲");
        adapter.addFragment(new MyCollectSeriesStoryFragment(), "专辑");
        adapter.addFragment(new MyCollectArtistsFragment(), "大师");
        adapter.addFragment(new MyCollectVideoFragment(), "视频");
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_net_tab, container, false);
        this.viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(this.viewPager);
        // setupWithViewPager has already been called here, and TabLayout fills its tabs from
        // getPageTitle once the adapter is set below.
        if (this.viewPager != null) {
            setupPages(this.viewPager);
            // With four pages, a limit of 3 on each side keeps every page attached from any
            // position, so switching tabs does not destroy a page's view.
            this.viewPager.setOffscreenPageLimit(3);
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
        // currentTab starts at 0 and nothing in this class changes it, so this selects the first
        // page again.
        this.viewPager.setCurrentItem(this.currentTab);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
