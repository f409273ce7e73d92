/*
 * Shows a paged list of coupons of one type, fetched from ApiClient for the current user into
 * mCouponsList, which backs CouponAdapter. onCreate restores the type from the arguments,
 * onCreateView builds the views, and onViewCreated adds the empty view, footer and adapter before
 * requesting page 1. Pull-to-refresh sets mCurrentPage back to 1. Reaching the list bottom posts
 * GET_NEXT_PAGE, and the handler requests the next page. The scroll, handler and request callback
 * share mCurrentPage, mCouponsTotalCount and mCouponsList, and mCouponsTotalCount also gates
 * paging.
 */
package com.tordezo.coolchat.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.CouponAdapter;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.entity.Coupon;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class CouponsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {


    /**
     * Total from the last successful response. onStart sets it to zero for every request, and it
     * stays zero after a failed request, so the handler loads no further page while it is zero.
     */
    private int mCouponsTotalCount;

    private FrameLayout mSwipePrentLayout;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListView;

    private View mFooterProgressLayout;

    private static final int GET_NEXT_PAGE = 1;

    private List<Coupon> mCouponsList = new ArrayList<>();

    private CouponAdapter mCouponAdapter;

    /**
     * 1-based page sent with each request. Page 1 makes onSuccess replace the list instead of
     * appending to it.
     */
    private int mCurrentPage = 1;

    /**
     * Coupon category sent with the request, given to the adapter and used to choose the
     * empty-view text.
     */
    private @Type int type;

    @Override
    public void onRefresh() {
        // Resetting the page before the request makes onSuccess clear the old rows before adding
        // the fresh first page.
        mCurrentPage = 1;
        doGetCouponList();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible and the list holds more than its header and footer
        // views. Example: 10 coupons plus the loading footer gives totalItemCount 11, and with
        // first 5 and visible 6 the sum is 11, so a message is sent. An empty list has total 1,
        // which equals the footer count, so no page is requested.
        if (firstVisibleItem + visibleItemCount == totalItemCount &&
                totalItemCount != (mListView.getHeaderViewsCount() + mListView.getFooterViewsCount())) {
            Message message = Message.obtain();
            message.what = GET_NEXT_PAGE;
            handler.sendMessage(message);
        }
    }

    /**
     * Retained only in source, so it marks int parameters and fields for tools and leaves nothing
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
    }

    /**
     * The field is set directly for immediate use, and the argument is read back in onCreate.
     */
    public static CouponsFragment getInstance(@Type int type) {
        CouponsFragment fragment = new CouponsFragment();
        fragment.type = type;
        // Kept in the arguments as well, for a fragment that the system recreates.
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_NEXT_PAGE:
                    // Skips paging while a request is pending or after a failed one, since onStart
                    // zeroes the count and only a successful response sets it again.
                    if (mCouponsTotalCount != 0) {
                        mFooterProgressLayout.setVisibility(View.VISIBLE);
                        // The page advances before the request. If that request fails, the counter
                        // stays advanced and paging stops until a refresh resets it to 1.
                        mCurrentPage++;
                        doGetCouponList();
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = View.inflate(getActivity(), R.layout.fragment_coupons, null);
        mListView = (ListView) rootView.findViewById(R.id.list_view);
        mListView.setOnScrollListener(this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        mSwipePrentLayout = (FrameLayout) rootView.findViewById(R.id.swipe_parent);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Converts 10dp into pixels for the current screen density.
        mListView.setDividerHeight((int) TypedValue.applyDimension(TypedValue
                .COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView because it adds to mSwipePrentLayout and attaches to mListView.
        setEmptyView();

        mCouponAdapter = new CouponAdapter(getActivity(), mCouponsList);
        mCouponAdapter.setWholeListEnable(false);
        mCouponAdapter.setCouponsType(type);


        mFooterProgressLayout = View.inflate(getActivity(), R.layout.loading, null);
        mFooterProgressLayout.setVisibility(View.GONE);
        // The footer is added before setAdapter, which ListView requires on older platform
        // releases.
        mListView.addFooterView(mFooterProgressLayout);

        mListView.setAdapter(mCouponAdapter);

        doGetCouponList();
    }

    private void setEmptyView() {
        View emptyView = View.inflate(getActivity(), R.layout.layout_list_empty_view, null);
        TextView emptyTextView = (TextView) emptyView.findViewById(R.id.empty_view_title);
        // Type 3 selects the out-of-date text. Every other value selects the used-coupons text.
        emptyTextView.setText(type == 3
                ? R.string.pro_no_out_date_coupons : R.string.pro_no_had_used_coupons);
        ViewGroup.LayoutParams params = new ViewGroup
                .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        emptyTextView.setGravity(Gravity.CENTER);

        emptyView.setLayoutParams(params);

        // ListView.setEmptyView only toggles visibility, so the empty view must first be placed in
        // the view hierarchy.
        mSwipePrentLayout.addView(emptyView);
        mListView.setEmptyView(emptyView);
    }

    private void doGetCouponList () {

        ApiClient.getInstance().getCouponsList(CurrentUserManager.instance(CoolChatApplication.getApplication()).getId(),
                null, type, mCurrentPage, new Callback<DataList<Coupon>>() {
                    @Override
                    public void onStart() {
                        mCouponsTotalCount = 0;
                        // Page 1 relies on the swipe indicator, so the footer progress shows only
                        // for later pages.
                        if (mCurrentPage != 1) {
                            mFooterProgressLayout.setVisibility(View.VISIBLE);
                        }
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success or failure, so both progress indicators are cleared
                        // whatever the outcome.
                        mFooterProgressLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onSuccess(Result<DataList<Coupon>> result) {
                        // A null result or a non-zero code leaves the list unchanged, and the
                        // count stays at the zero set in onStart.
                        if (result != null && result.getCode() == 0) {
                            if (mCurrentPage == 1) {
                                mCouponsList.clear();
                            }
                            mCouponsTotalCount = 0;
                            DataList<Coupon> couponDataList = result.getData();
                            if (couponDataList != null) {
                                // The total is taken before appending, and only this non-zero
                                // value lets the handler request another page.
                                mCouponsTotalCount = couponDataList.getTotal();
                                mCouponsList.addAll(couponDataList.getList());
                            }
                            mCouponAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    @Override
    public String getFragmentName() {
        // Fixed name returned for the BaseFragment contract.
        return "CouponsFragment";
    }
}
