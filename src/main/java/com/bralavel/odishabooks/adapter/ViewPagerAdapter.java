/*
 * Holds the pages of a ViewPager as two parallel lists, fragments and tab titles, filled in step
 * by addFragment, so page i shows fragments[i] under titles[i]. The behavior flag passed to the
 * superclass keeps only the current page resumed.
 */
package com.bralavel.odishabooks.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The language pages of ListClassActivity. Each page's fragment gets its "bid" and "type" as
 * arguments.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addFragment(Fragment fragment, String title, String bid, String type) {
        Bundle args = new Bundle();
        args.putString("bid", bid);
        args.putString("type", type);
        // Any arguments the fragment already had are replaced by this bundle.
        fragment.setArguments(args);
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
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
