/*
 * Hosts one artist's pages in a tabbed pager: a single-track page and an album page, both built
 * from the same artist id. onCreateView reads the id from the "artistid" argument, links the
 * TabLayout to the ViewPager, and setupPager fills TabPagerAdapter with the two fragments and
 * their titles. onViewCreated then selects currentPage, which is always 0 here. The other
 * lifecycle overrides only call super.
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

public class SingleArtistsTabFragment extends BaseFragment {
    private ViewPager viewPager;
    private int artistId;
    /**
     * Never changed in this class, so onViewCreated always opens the first tab.
     */
    private int currentPage = 0;

    private void setupPager(ViewPager pager) {
        // The child fragment manager makes the two pages children of this fragment, not of the
        // activity.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // Adding order sets tab positions: 0 is single tracks, 1 is albums.
        adapter.addFragment(SingleArtistsUnitStoryFragment.newInstance(artistId), "单曲");
        adapter.addFragment(SingleArtistsSeriesStoryFragment.newInstance(artistId), "专辑");
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each belongs to the same
     * tab; addFragment adds to both to keep them aligned.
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
        public Fragment getItem(int position) {
            // Returns the instance built in setupPager, not a new one.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            artistId = getArguments().getInt("artistid");
        }
        View tabView = inflater.inflate(R.layout.frag_net_tab, container, false);
        viewPager = (ViewPager) tabView.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) tabView.findViewById(R.id.tabs);
        // Linked before the adapter is set; TabLayout rebuilds its tabs from getPageTitle once
        // setupPager attaches the adapter.
        tabLayout.setupWithViewPager(viewPager);
        if (viewPager != null) {
            setupPager(viewPager);
            // A limit of 1 keeps one page on each side; with only two pages the album page is
            // created while hidden and waits for its visibility hint to load.
            viewPager.setOffscreenPageLimit(1);
        }
        return tabView;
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setCurrentItem(currentPage);
    }

    public static SingleArtistsTabFragment newInstance(int artistId) {
        SingleArtistsTabFragment fragment = new SingleArtistsTabFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistId);
        fragment.setArguments(args);
        return fragment;
    }
}
