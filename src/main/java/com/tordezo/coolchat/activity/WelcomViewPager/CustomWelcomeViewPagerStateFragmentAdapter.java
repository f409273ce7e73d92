/*
 * Pager adapter for the welcome screen, backed by four page fragments built once in the
 * constructor. The first three pages hide the enter button and the fourth shows it. getItem hands
 * back the prebuilt instance for a position and getCount is the list size, so the order in init is
 * the page order.
 */
package com.tordezo.coolchat.activity.WelcomViewPager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.tordezo.coolchat.R;

import java.util.ArrayList;
import java.util.List;

public class CustomWelcomeViewPagerStateFragmentAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragmentList = new ArrayList<Fragment>();

    public CustomWelcomeViewPagerStateFragmentAdapter(FragmentManager fm) {
        super(fm);
        init();
    }

    private void init(){
        fragmentList.add(CustomWelcomeViewPagerFragment.newInstance(R.mipmap.guidepage1,false));
        fragmentList.add(CustomWelcomeViewPagerFragment.newInstance(R.mipmap.guidepage2,false));
        fragmentList.add(CustomWelcomeViewPagerFragment.newInstance(R.mipmap.guidepage3,false));
        fragmentList.add(CustomWelcomeViewPagerFragment.newInstance(R.mipmap.guidepage4,true));
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
