/*
 * Shows the current user's missed-call records as a paged list with pull-to-refresh and load-more.
 * api requests page currentPage with DEFINE_LISTROWS rows, and doInfo turns the returned strings
 * into Long values stored in baddata. The shared fields currentPage, loading and
 * myBadRecordsResult decide whether another page may be asked for. Reaching the list end starts a
 * thread that waits a second and posts to handler, which requests the next page only while no
 * request is out and fewer rows are shown than the server total. A refresh resets to page 1 and
 * rebuilds the views before asking again.
 */
package com.tordezo.coolchat.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.BadrecordsAdapter;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.MyBadRecordsAdapterItem;
import com.tordezo.coolchat.http.MyBadRecordsResultInfo;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.NumberUtil;

import java.util.ArrayList;

/**
 * 错过通话记录
 */
public class MissedCallRecordsActivity extends BaseActivity implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {

    BadrecordsAdapter myAdapter;
    ListView mybadrecords_rv;
    private LayoutInflater inflater;

    MyBadRecordsResultInfo myBadRecordsResult;
    /**
     * Server-reported record count, copied from each successful result in doInfo.
     */
    int total = 0;

    private static final int DEFINE_LISTROWS = 20;
    /**
     * One-based page of the latest request. The handler raises it, a failure lowers it, and a
     * refresh sets it back to 1.
     */
    int currentPage = 1;

    /**
     * Delay thread started by onScroll. A new one starts only when this is null or no longer
     * alive, so at most one runs at a time.
     */
    private Thread mThread;
    /** True while the request for currentPage is out, so a scroll asks for no further page. */
    private boolean loading;
    /**
     * Rows shown by the adapter: page 1 replaces them, and later pages are appended.
     */
    ArrayList<MyBadRecordsAdapterItem> baddata = new ArrayList<MyBadRecordsAdapterItem>();
    private SwipeRefreshLayout mSwipeLayout;
    private FrameLayout mSwipeParentFrameLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        api();
    }


    private void api() {
        int teacherId = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
        loading = true;
        // The page is captured so the callbacks can tell whether currentPage has moved on, for
        // example after a refresh to page 1 while page 3 was still loading.
        final int page = currentPage;
        ApiClient.getInstance().getMyBadRecords(teacherId, currentPage, DEFINE_LISTROWS, new com.tordezo.coolchat.http.Callback<DataList<String>>() {
            @Override
            public void onSuccess(Result<DataList<String>> result) {
                // An answer for a page that a refresh has since replaced is dropped.
                if (page != currentPage) {
                    return;
                }
                loading = false;
                // A new result replaces the old one. If the data or its list is missing, list
                // stays null and doInfo returns without touching the rows.
                myBadRecordsResult = new MyBadRecordsResultInfo();
                if (result != null) {
                    DataList<String> dataList = result.getData();
                    if (dataList != null) {
                        myBadRecordsResult.list = dataList.getList();
                        myBadRecordsResult.total = dataList.getTotal();
                    }
                }
                doInfo();
            }

            @Override
            public void onFailure(int statusCode, String responseString, Throwable throwable) {
                super.onFailure(statusCode, responseString, throwable);
                // On failure myBadRecordsResult keeps its previous value, and a later page is asked
                // for again on the next scroll.
                showMessage(R.string.chat_history_load_data_fail);
                if (page == currentPage) {
                    loading = false;
                    // Stepping back one page makes the next load-more ask for the same page again.
                    // For example, a failed page 3 sets currentPage to 2, so the next +1 gives 3,
                    // while a failed page 1 stays at 1.
                    currentPage = Math.max(1, page - 1);
                }
            }
        });
    }



    private void doInfo() {
        if (myBadRecordsResult == null || myBadRecordsResult.list == null) {
            return;
        }
        // Page 1 means a first load or a refresh, so the old rows are dropped before the new ones
        // are added.
        if (currentPage == 1){
            baddata.clear();
        }
        total = myBadRecordsResult.total;

        for (int j = 0; j < myBadRecordsResult.list.size(); j++) {
            // Each record arrives as a string; NumberUtil.toLong converts it, and the result is
            // stored as the row's checkout_date.
            Long info = NumberUtil.toLong(myBadRecordsResult.list.get(j));
            MyBadRecordsAdapterItem item = new MyBadRecordsAdapterItem();
            item.checkout_date = info;
            baddata.add(item);
        }
        // The adapter reads baddata, so it must be told after the list has changed or the new rows
        // will not be drawn.
        myAdapter.notifyDataSetChanged();
    }


    /**
     * Also called on every refresh, which binds a new adapter over the same baddata list and swaps
     * in a new empty view.
     */
    private void init() {
        mSwipeParentFrameLayout = $(R.id.swipe_parent);
        mybadrecords_rv = (ListView) findViewById(R.id.my_badrecords_rv);
        //SwipeRefreshLayout刷新的下拉事件
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_lv);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        inflater = LayoutInflater.from(this);
        myAdapter = new BadrecordsAdapter(MissedCallRecordsActivity.this, baddata);
        mybadrecords_rv.setAdapter(myAdapter);
        mybadrecords_rv.setOnScrollListener(this);
        initEmptyView();
    }

    private void initEmptyView() {//初始化空布局View
        View emptyView = View.inflate(this,R.layout.layout_list_empty_view,null);
        ViewGroup emptyRootViewGroup = (ViewGroup) emptyView.findViewById(R.id.empty_root_view);

        ViewGroup emptyHeaderViewGroup = (ViewGroup) emptyView.findViewById(R.id.empty_header);
        ViewGroup emptyContentViewGroup = (ViewGroup) emptyView.findViewById(R.id.empty_content);
        ViewGroup emptyFooterViewGroup = (ViewGroup) emptyView.findViewById(R.id.empty_footer);

        ImageView emptyiv = (ImageView) emptyContentViewGroup.findViewById(R.id.empty_view_image);
        emptyiv.setImageResource(R.mipmap.ic_empty_miss_call);
        TextView emptyTv = (TextView) emptyView.findViewById(R.id.empty_view_title);
        emptyTv.setText(R.string.empty_no_miss_call);

        // ListView.setEmptyView switches this visibility from the adapter count. The view must
        // also be added to the hierarchy, or it never appears; a refresh replaces the earlier one.
        emptyView.setVisibility(View.GONE);
        mSwipeParentFrameLayout.removeView(mybadrecords_rv.getEmptyView());
        mSwipeParentFrameLayout.addView(emptyView);
        mybadrecords_rv.setEmptyView(emptyView);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mybadrecords;
    }

    /**
     * Created on the main thread, so it runs there. The delay thread from onScroll posts here,
     * letting the views and paging fields be touched on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Example: with 20 rows shown and a total of 45, page 2 is requested; once 45
                    // are shown, nothing more is asked for.
                    if (!loading && myBadRecordsResult != null && myAdapter.getCount() < myBadRecordsResult.total) {
                        currentPage = currentPage + 1;
                        api();
                    }
                    break;
                //下拉刷新,得到消息后的处理
                case 2:
                    // A refresh stops the spinner at once and resets to page 1 so that doInfo
                    // clears the rows, then rebuilds the views before the new request.
                    mSwipeLayout.setRefreshing(false);
                    currentPage = 1;
                    init();
                    api();
                    break;
                //避免listview只有1个item时无法加载更多的bug
                case 3:
                    // This branch asks for another page only while no request is out and no result
                    // has been stored yet.
                    if (!loading && myBadRecordsResult == null) {
                        currentPage = currentPage + 1;
                        api();
                    }
                    break;
            }

        }
    };


    @Override //下拉刷新
    public void onRefresh() {
        // The reset is posted to handler rather than run here, so it runs on a later turn of the
        // main thread.
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override// 滚动事件
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override //滚到底部的监听
    public void onScroll(AbsListView view, int firstVisibleItem,
                         final int visibleItemCount, int totalItemCount) {
        // The end counts as reached when the first visible index plus the visible count equals the
        // item count; an empty list also matches, since 0 + 0 equals 0. A live delay thread blocks
        // new ones, so a burst of scroll events at the bottom starts a single delay.
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The one-second pause lets scrolling settle first. An interrupt is only
                        // logged, and the message is still posted.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //只有1个可见item时单独处理加载更多
                    if (visibleItemCount == 1) {
                        Message message = Message.obtain();
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        //滚到底部，有数据，且有更多的数据才去刷新
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            };
            mThread.start();
        }
    }
}
