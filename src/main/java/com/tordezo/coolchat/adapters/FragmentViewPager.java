/*
 * Pager adapter over a fragment list and a title list, both supplied by the caller and stored as
 * given. getItem returns null for a null list or an out-of-range position, and getCount reports 0
 * for a null list. Titles are matched by position: with three fragments and two titles, page 2
 * gets an empty title.
 */
package com.tordezo.coolchat.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentViewPager extends FragmentPagerAdapter {

    private List<Fragment> mFragmentList;
    private List<String> mPageTitles;

    private Context mContext;


    public FragmentViewPager(FragmentManager fragmentManager, Context context, List<Fragment> fragmentList, List<String> pageTitles) {
        super(fragmentManager);
        this.mContext = context;
        this.mFragmentList = fragmentList;
        this.mPageTitles = pageTitles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList == null || position > mFragmentList.size() - 1 || position < 0 ? null : mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList == null ? 0 : mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles == null || position >= mPageTitles.size() ? "" : mPageTitles.get(position);
    }
}
