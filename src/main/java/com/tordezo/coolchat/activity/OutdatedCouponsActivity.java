/*
 * Shows past coupons in two tabs. onCreate builds two CouponsFragment pages, with arguments 3 and
 * 2, and gives them with their tab titles to a FragmentViewPager. It then links the TabLayout to
 * the pager in fixed mode, so both tabs share the width.
 */
package com.tordezo.coolchat.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.FragmentViewPager;
import com.tordezo.coolchat.fragment.CouponsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述： 过期和已使用的优惠券
 */
public class OutdatedCouponsActivity extends BaseActivity implements View.OnClickListener {
    private TabLayout mTabLayout;
    private ViewPager mViewPage;
    private FragmentManager mFragentManager;
    private FragmentViewPager mPagerAdapter;

    private CouponsFragment outdateFragment;
    private CouponsFragment hadusedFragment;

    private List<Fragment> mFragmentList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mViewPage = $(R.id.viewPager);
        mTabLayout = $(R.id.tabs_layout);
        mFragentManager = getSupportFragmentManager();

        // The add order below sets tab order: index 0 is outdateFragment and index 1 is
        // hadusedFragment.
        outdateFragment = CouponsFragment.getInstance(3);
        hadusedFragment = CouponsFragment.getInstance(2);

        mFragmentList.add(outdateFragment);
        mFragmentList.add(hadusedFragment);

        // Titles are added in the same order as the fragments so each tab gets its matching label.
        List<String> strings = new ArrayList<>();
        strings.add(getString(R.string.promo_see_out_date_coupons));
        strings.add(getString(R.string.promo_had_used_coupons));

        mPagerAdapter = new FragmentViewPager(getSupportFragmentManager(), this,  mFragmentList, strings);
        mViewPage.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPage);
        mTabLayout.setFillViewport(true);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_outdate_and_used_coupons;
    }

    /**
     * Needs no extras, since each page chooses its coupons from the fixed argument it was created
     * with.
     */
    public static void launch(Context context) {
        context.startActivity(new Intent(context, OutdatedCouponsActivity.class));
    }

    @Override
    public void onClick(View v) {

    }
}
