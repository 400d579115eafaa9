/*
 * Shows an artist's page as two tabs, an introduction and a list of works, in a ViewPager linked
 * to a TabLayout. newInstance stores the artist id under "artistid", and onCreateView reads it
 * back before building the pages, so each child fragment gets it through its own newInstance. The
 * pages live in the inner TabsPagerAdapter, which sits on the child fragment manager.
 * onViewCreated then selects initialPage, which stays 0.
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

/**
 *
 * 大师首页-tab布局
 */
public class OneArtistsTabTxtFragment extends BaseFragment {

    private ViewPager viewPager;
    private String artistName;

    private int artistId;
    /**
     * Page selected in onViewCreated; nothing in this class changes it, so the introduction tab
     * opens first.
     */
    private int initialPage = 0;

    /**
     * 初始化viewpage
     *
     * @param viewPager
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager is used because the pages are nested inside this fragment.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager());
        // The order of the addPage calls fixes the tab order: position 0 is the introduction and
        // position 1 is the works.
        adapter.addPage(OneArtistsIntroductionFragment.newInstance(artistId), "简介");
        adapter.addPage(OneArtistsWorksFragment.newInstance(artistId), "作品");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    public static OneArtistsTabTxtFragment newInstance(int artistId) {
        OneArtistsTabTxtFragment fragment = new OneArtistsTabTxtFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Without arguments, artistId keeps its default of 0 and the child fragments are created
        // with 0.
        if (getArguments() != null) {
            artistId = getArguments().getInt("artistid");
        }
        View view = layoutInflater.inflate(R.layout.frag_net_tab, viewGroup, false);
        viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // The tabs are linked before the adapter is set; their labels come from getPageTitle, here
        // "简介" and "作品".
        tabLayout.setupWithViewPager(viewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
            // With two pages, a limit of 1 keeps the neighbour of either page alive, so neither
            // page is dropped when switching tabs.
            viewPager.setOffscreenPageLimit(1);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setCurrentItem(initialPage);
    }

    //设置pagetitle
    class TabsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * fragments and titles are filled only in pairs by addPage, so a position indexes both
         * lists alike and getCount holds for both.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
