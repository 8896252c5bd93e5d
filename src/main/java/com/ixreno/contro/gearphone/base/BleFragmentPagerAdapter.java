/*
 * Serves a list of fragments and titles to a ViewPager. instantiateItem records the tag the
 * FragmentManager gives each page's fragment, and getFragmentTags exposes that list so it can be
 * saved. updateFragments uses saved tags to put back fragments the manager still holds in place of
 * fresh ones, then refreshes the pager.
 */
package com.ixreno.contro.gearphone.base;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of fragments with titles. It records the tag of each page's fragment, so after a restore
 * updateFragments can take the fragments the FragmentManager kept instead of new ones.
 */
public class BleFragmentPagerAdapter extends FragmentPagerAdapter {

    private final FragmentManager mFragmentManager;
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTitles;
    private final ArrayList<String> mFragmentTags = new ArrayList<>();

    public BleFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragmentManager = fm;
        // The given list is copied, so updateFragments clearing mFragments leaves the caller's
        // list intact.
        mFragments.addAll(fragments);
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null or too-short title list gives that page no title instead of throwing.
        return mTitles != null && position < mTitles.size() ? mTitles.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Pads with nulls so that set works for any position; for example, position 2 on an empty
        // list adds three nulls first.
        while (mFragmentTags.size() <= position) {
            mFragmentTags.add(null);
        }
        mFragmentTags.set(position, fragment.getTag());
        return fragment;
    }

    public ArrayList<String> getFragmentTags() {
        return mFragmentTags;
    }

    public void updateFragments(List<Fragment> fragments, ArrayList<String> tags) {
        mFragments.clear();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment kept = null;
            // A null or missing tag, or one the manager no longer knows, falls back to the new
            // fragment at that index.
            if (tags != null && i < tags.size() && tags.get(i) != null) {
                kept = mFragmentManager.findFragmentByTag(tags.get(i));
            }
            mFragments.add(kept != null ? kept : fragments.get(i));
        }
        notifyDataSetChanged();
    }
}
