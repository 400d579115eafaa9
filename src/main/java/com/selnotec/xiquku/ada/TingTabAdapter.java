/*
 * Feeds a fixed list of already built fragments to a ViewPager, one page per list entry. getItem
 * hands back the caller's own instance, and the pager asks only for positions it has not yet
 * added.
 */
package com.selnotec.xiquku.ada;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TingTabAdapter extends FragmentPagerAdapter {
    List<Fragment> fragments;

    public TingTabAdapter(FragmentManager fm,List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }
}
