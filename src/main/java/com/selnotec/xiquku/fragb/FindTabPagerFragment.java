/*
 * Hosts four tabbed result pages, each created with the same key taken from this fragment's
 * arguments. onCreateView reads the key, binds the TabLayout to the ViewPager and builds a
 * TabPagerAdapter over the child fragment manager; onViewCreated then selects currentPage, which
 * stays 0 here. With an offscreen limit of 3 and four pages, every page stays alive once created,
 * so switching tabs does not tear their views down.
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

public class FindTabPagerFragment extends BaseFragment {
    private int currentPage = 0;
    String key;
    private ViewPager viewPager;

    public static FindTabPagerFragment newInstance(String key) {
        FindTabPagerFragment findTabPagerFragment = new FindTabPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key", key);
        findTabPagerFragment.setArguments(bundle);
        return findTabPagerFragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The key must be read before setupPages, which hands it to every page's newInstance.
        if (getArguments() != null) {
            this.key = getArguments().getString("key");
        }
        View view = layoutInflater.inflate(R.layout.frag_net_tab, viewGroup, false);
        this.viewPager = view.findViewById(R.id.viewpager);
        ((TabLayout) view.findViewById(R.id.tabs)).setupWithViewPager(this.viewPager);
        // The TabLayout is bound before the ViewPager has an adapter and picks up the titles once
        // setupPages sets one.
        if (this.viewPager != null) {
            setupPages(this.viewPager);
            this.viewPager.setOffscreenPageLimit(3);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // currentPage is never changed in this class, so the first tab is selected.
        this.viewPager.setCurrentItem(this.currentPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void setupPages(ViewPager viewPager) {
        // The child fragment manager makes the pages belong to this fragment; they are added in
        // tab order and all receive the same key.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        tabPagerAdapter.addFragment(FindUnitStoryFragment.newInstance(this.key), "单曲");
        tabPagerAdapter.addFragment(FindSeriesStoryFragment.newInstance(this.key), "专辑");
        tabPagerAdapter.addFragment(FindArtistsFragment.newInstance(this.key), "大师");
        tabPagerAdapter.addFragment(FindVideoFragment.newInstance(this.key), "视频");
        viewPager.setAdapter(tabPagerAdapter);
    }

    /**
     * Pager adapter over parallel lists of pages and titles; addFragment appends to both together,
     * so position n maps to the nth page and the nth title.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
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
            // Returns the instance built in setupPages rather than a new one.
            return this.fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }
    }
}
