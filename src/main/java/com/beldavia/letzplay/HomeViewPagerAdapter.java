/*
 * Feeds a ViewPager with fragments in the order they were added, and keeps optional titles and
 * icons in separate lists beside them. It also passes a user-visibility hint to the fragment the
 * pager last made primary, and holds the hint until such a fragment exists.
 */
package com.beldavia.letzplay;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The pager position is the index in this list. getPageTitle reads the title at the same
     * index, so each position it is asked about needs a title added by addFragment.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    private List<String> mTitleList = new ArrayList<>();
    private Fragment primaryItem;
    private final List<Integer> mIconList = new ArrayList<>();
    private Boolean visible = null;

    public HomeViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    public void addFragment(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mTitleList.add(title);
    }

    public void addFragmentWithIcon(Fragment fragment, int icon) {
        mFragmentList.add(fragment);
        mIconList.add(icon);
    }

    public void removeFragment(int position) {
        // Removes the fragment object found at the position, so an out-of-range index throws from
        // getItem. The title is removed only if one exists at that index.
        mFragmentList.remove(this.getItem(position));
        if (position < mTitleList.size()) mTitleList.remove(position);
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleList.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so
        // pages are rebuilt after removeFragment.
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof Fragment) primaryItem = (Fragment) object;
        // Apply a visibility hint that arrived before a primary item existed
        if (primaryItem != null && visible != null) {
            primaryItem.setUserVisibleHint(visible);
            visible = null;
        }
    }

    /**
     * A call made before the first setPrimaryItem only stores the value. A later call made once a
     * primary item exists replaces any stored value.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (primaryItem != null) {
            primaryItem.setUserVisibleHint(isVisibleToUser);
            visible = null;
        } else {
            visible = isVisibleToUser;
        }
    }
}
