/*
 * Provides one page of the welcome pager: a full-screen image and, on the last page, an enter
 * button. The factory stores the image resource ID and the last-page flag in the fragment's
 * arguments, and onCreate reads them back. onCreateView then inflates the layout once, decodes the
 * image and wires up the button. Pressing the button opens the registration/login screen and
 * finishes the hosting activity.
 */
package com.tordezo.coolchat.activity.WelcomViewPager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.RegLoginCenterActivity;
import com.tordezo.coolchat.fragment.BaseFragment;
import com.tordezo.coolchat.utils.LogUtil;

/**
 * A single page of the welcome view pager.
 * Use the {@link CustomWelcomeViewPagerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CustomWelcomeViewPagerFragment extends BaseFragment {
    /**
     * Argument keys shared by newInstance and onCreate; a value is found only when both sides use
     * the same key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private int drawableResId;
    private boolean isLastPage;

    private View rootView;
    private ImageView imageWelcome;
    private TextView enterButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param drawableResId image shown on the page.
     * @param isLastPage whether the enter button is shown.
     * @return A new instance of fragment CustomWelcomeViewPagerFragment.
     */
    public static CustomWelcomeViewPagerFragment newInstance(int drawableResId, boolean isLastPage) {
        // Values passed through arguments, rather than fields, are restored when the framework
        // recreates the fragment from saved state through the no-argument constructor.
        CustomWelcomeViewPagerFragment fragment = new CustomWelcomeViewPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, drawableResId);
        args.putBoolean(ARG_PARAM2, isLastPage);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomWelcomeViewPagerFragment() {
        LogUtil.d("", "constructing CustomWelcomeViewPagerFragment"+ this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, drawableResId stays 0 and isLastPage stays false, so the page shows
        // no enter button.
        if (getArguments() != null) {
            drawableResId = getArguments().getInt(ARG_PARAM1);
            isLastPage = getArguments().getBoolean(ARG_PARAM2);
        }
        LogUtil.d("","CustomWelcomeViewPagerFragment onCreate, drawableResId:" + drawableResId+ this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment only once
        LogUtil.d("","CustomWelcomeViewPagerFragment onCreateView, rootView:" + rootView+ this);
        // rootView survives onDestroyView, so a later onCreateView on the same instance returns
        // the cached view instead of inflating and decoding the image again.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_custom_welcome_view_pager, container, false);
            init();
            initEnterButton();
        }
        return rootView;
    }

    private void init(){
        imageWelcome = (ImageView)rootView.findViewById(R.id.imageWelcome);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888. A 1080×1920 image
        // therefore takes about 4.1 MB rather than 8.3 MB, at the cost of any alpha channel.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        // With false, the whole bitmap is decoded, not only its dimensions.
        opt.inJustDecodeBounds = false;
        Bitmap drawable1 = BitmapFactory.decodeResource(getResources(), drawableResId, opt);
        imageWelcome.setImageBitmap(drawable1);
    }

    private void initEnterButton(){
        enterButton = (TextView)rootView.findViewById(R.id.enterButton);
        // GONE rather than INVISIBLE, so the button takes no layout space on the earlier pages.
        enterButton.setVisibility(isLastPage ? View.VISIBLE : View.GONE);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RegLoginCenterActivity.class);
                // The login screen starts as a task root with activities above it cleared, and
                // finishing the host activity keeps Back from returning to the welcome pages.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().finish();
            }
        });

    }

    @Override
    public void onDestroyView() {
        LogUtil.d("","CustomWelcomeViewPagerFragment onDestroyView" + this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.d("","CustomWelcomeViewPagerFragment onDestroy:" + this);
        super.onDestroy();
    }

    @Override
    public String getFragmentName() {
        return "CustomWelcomeViewPagerFragment";
    }
}
