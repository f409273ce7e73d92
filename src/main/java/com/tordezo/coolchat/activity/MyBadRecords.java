/*
 * Shows the current user's bad records in a ListView, fetched from the server 20 rows a page as
 * the user scrolls, with pull-to-refresh starting over at page 1. Reaching the end of the list
 * starts a worker thread that waits one second and then posts a message to the handler. On the
 * activity's thread, the handler then loads the first page, loads the next page, or removes the
 * loading footer once all rows are in. api() requests currentPage, and doInfo() adds the parsed
 * rows to baddata, the list the adapter reads, then notifies it. currentPage, loading and
 * myBadRecordsResult keep scroll-triggered requests from overlapping and drop answers for pages a
 * refresh has replaced.
 */
package com.tordezo.coolchat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.adapters.BadrecordsAdapter;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.BadRecordsInfo;
import com.tordezo.coolchat.http.MyBadRecordsAdapterItem;
import com.tordezo.coolchat.http.MyBadRecordsResult;
import com.tordezo.coolchat.http.MyBadRecordsResultInfo;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.im.manager.CurrentUserManager;

import java.util.ArrayList;

public class MyBadRecords extends BaseActivity implements AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener{
    ListView mybadrecords_rv;
    MyBadRecordsResultInfo myBadRecordsResult;
    /**
     * Page size sent with every request.
     */
    private static final int DEFINE_LISTROWS=20;
    BadrecordsAdapter myAdapter;
    /**
     * Row count reported by the last accepted response.
     */
    int total=0;
    /**
     * Page last requested, counted from 1; 0 means none yet, so the first load increments it to 1.
     */
    int currentPage = 0;
    /**
     * Loading footer inflated in init() and shown under the rows while more pages may follow.
     */
    private ViewGroup viewGroup;
    private SwipeRefreshLayout mSwipeLayout;
    private LayoutInflater inflater;
    /**
     * The adapter holds this same list, so it is changed in place and never replaced.
     */
    ArrayList<MyBadRecordsAdapterItem> baddata = new ArrayList<MyBadRecordsAdapterItem>();
    /**
     * Delays one scroll-end trigger by one second; a new thread starts only when none is alive, so
     * fast scrolling does not queue several triggers.
     */
    private Thread mThread;
    /** True while the request for currentPage is out, so a scroll asks for no further page. */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_option, menu);
        // The shared menu resource's first item is retitled as help for this screen.
        menu.getItem(0).setTitle(R.string.help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action:
                Intent intent = new Intent(MyBadRecords.this,HelpListActivity.class);
                startActivity(intent);
                break;
        }

        // Every item, handled or not, is passed on to super, whose result is returned.
        return super.onOptionsItemSelected(item);
    }


    private void api() {
        int userId = CurrentUserManager.instance().getId();
        loading = true;
        // The page this request is for, compared with currentPage when the answer arrives.
        final int page = currentPage;
        API.getMyBadRecords(userId, currentPage, DEFINE_LISTROWS, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onSuccess(BaseEntity t) {
                // An answer for a page that a refresh has since replaced is dropped.
                if (page != currentPage) {
                    return;
                }
                loading = false;
                // Its data holds total and the raw list that doInfo reads.
                MyBadRecordsResult withdrawalsResult = (MyBadRecordsResult) t;
                myBadRecordsResult = withdrawalsResult.data;
                doInfo();
            }
            @Override
            public void onFailed(BaseEntity errorEntity) {
                super.onFailed(errorEntity);
                Toast.makeText(getApplicationContext(), errorEntity.getErrorMsg(), Toast.LENGTH_SHORT).show();
                // The failed page is asked for again on the next scroll.
                if (page == currentPage) {
                    loading = false;
                    // Example: page 3 fails, currentPage drops to 2, and the next load-more step
                    // increments it back to 3.
                    currentPage = page - 1;
                }
            }
        });

    }

    private void doInfo() {
        // A response without data or without a list leaves the rows, total and adapter untouched.
        if (myBadRecordsResult != null && myBadRecordsResult.list != null) {
            if (currentPage == 1) {

                // Page 1 replaces the rows, so a refresh does not append copies of what was
                // already shown.
                baddata.clear();
            }
            total = myBadRecordsResult.total;
            for (int j = 0; j < myBadRecordsResult.list.size(); j++) {
                // Each raw entry is parsed by Gson into BadRecordsInfo; only the checkout date,
                // deduction and detail are copied into the row item.
                BadRecordsInfo svi = new Gson().fromJson(myBadRecordsResult.list.get(j), BadRecordsInfo.class);
                MyBadRecordsAdapterItem item = new MyBadRecordsAdapterItem();
                item.checkout_date  = svi.getCheckout_date();
                item.cut_payment = svi.getCut_payment();
                item.detail = svi.getDetail();
                baddata.add(item);
            }

            // Needed because baddata was changed in place; the list redraws only after this call.
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs again on each refresh, attaching a new footer and a new adapter over the same baddata.
     */
    private void init() {
        mybadrecords_rv = (ListView) findViewById(R.id.my_badrecords_rv);

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_lv);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.colorPrimary);

        inflater = LayoutInflater.from(this);//加载页面
        viewGroup = (ViewGroup) inflater.inflate(R.layout.loading, null);
        myAdapter = new BadrecordsAdapter(this,baddata);
            //添加上拉刷新
        mybadrecords_rv.addFooterView(viewGroup, null, false);
            // The footer added just above is not selectable and carries no data; the adapter's
            // getCount counts only rows, so the footer is left out of the load-more check.
            mybadrecords_rv.setAdapter(myAdapter);
            mybadrecords_rv.setOnScrollListener(this);

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.mybadrecords;
    }

    /**
     * A Handler built without a Looper argument uses the creating thread's Looper, here the
     * activity's thread, so the view and state changes below run there even when mThread sends the
     * message.
     */
    private Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                //上拉加载更多数据
                case 1:
                    // Case 1: nothing happens while a request is out; the next scroll-end trigger
                    // tries again.
                    if (loading) {
                        break;
                    } else if (myBadRecordsResult == null || myAdapter.getCount() >= myBadRecordsResult.total) {
                        // Example: with total 45, pages 1 and 2 give 40 rows, so page 3 is
                        // requested; once 45 rows are in, or if no result has arrived, the footer
                        // is removed and no page is asked for.
                        mybadrecords_rv.removeFooterView(viewGroup);
                    } else {
                        currentPage++;
                        api();
                    }
                    break;
                    //下拉刷新数据
                case 2:
                    // The spinner stops at once, not when the new page arrives.
                    mSwipeLayout.setRefreshing(false);

                    // Moving currentPage makes the page check in api() drop any answer still out
                    // for another page.
                    currentPage=1;
                    mybadrecords_rv.removeFooterView(viewGroup);
                    // Re-adds the footer removed just above, so paging can start over.
                    init();
                    api();
                    break;
                //初始加载数据
                case 3:
                    // Case 3 loads the first page only when no request is out and no result has
                    // arrived yet.
                    if (!loading && myBadRecordsResult == null) {
                        currentPage++;
                        api();
                    }
                    break;
            }
        }
    };



    @Override
    public void onRefresh() {
        Message message=Message.obtain();
        message.what=2;
        handler.sendMessage(message);
    }


    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
        // True when the last visible position is the last item, footer included. Example: 21 items
        // (20 rows plus footer), first visible 15, 6 visible: 15 + 6 = 21, so a load is triggered.
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread() {
                    public void run() {
                        try {
                            // If the thread is interrupted, the wait ends early and the message is
                            // still posted.
                            sleep(1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // An empty list showing only the footer gives 0 + 1 = 1, so one visible
                        // item sends message 3 for the first page; otherwise message 1 asks for
                        // the next.
                        if (visibleItemCount == 1) {
                            Message msg = new Message();
                            msg.what = 3;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }
                };
                mThread.start();
            }
        }
    }
}
