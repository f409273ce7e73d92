/*
 * Shows the current user's salary summary above a paged list of salary records, with
 * pull-to-refresh and loading more on scroll. onCreate calls init to bind the views, footer and
 * adapter, then fetches only the summary. List pages are requested by loadSalaryRecords for
 * currentPage and merged into listdata by showSalaryRecords. Reaching the bottom starts a
 * one-second background thread, which posts message 1 or 3 to the main-thread handler; a pull
 * posts message 2. handleMessage is the only place that moves currentPage.
 * salaryRecordsListResultInfo keeps the latest reply, and its total decides whether more pages
 * remain.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.SalaryInfo;
import com.tordezo.coolchat.http.SalaryRecord;
import com.tordezo.coolchat.http.SalaryRecordsListInfo;
import com.tordezo.coolchat.http.SalaryRecordsListResult;
import com.tordezo.coolchat.http.SalaryRecordsListResultInfo;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.MathExtend;
import com.tordezo.coolchat.utils.TimeDateUtil;

import java.util.ArrayList;

public class SalaryrecordsActivity extends BaseActivity implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Summary reply, set by loadSalaryInfo and shown by showSalaryInfo.
     */
    SalaryInfo salaryinfo;

    /**
     * Latest list reply. It stays null until a page arrives, which case 3 uses to tell whether the
     * first page still has to be requested.
     */
    SalaryRecordsListResultInfo salaryRecordsListResultInfo;

    TextView salary_this_period;
    TextView salary_last_week;
    TextView loan;
    TextView payment;
    ListView salarylv;
    TextView my_bad_records;

    /**
     * item视图
     */
    private LayoutInflater inflater;
    private ViewGroup viewGroup;
    /**
     * 数据适配器
     */
    SalaryLvAdapter myAdapter;
    /**
     * Page size sent with every list request.
     */
    private static final int DEFINE_LISTROWS = 20;
    /**
     * 数据集合
     */
    ArrayList<SalaryrvAdapterItem> listdata = new ArrayList<SalaryrvAdapterItem>();
    /**
     * 线程
     */
    private Thread mThread;
    /**
     * Created as an activity field, so it runs on the main thread; the scroll thread posts here
     * instead of touching views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            //上拉刷新
                case 1:
                    // Example: with a total of 45 and 20 rows per page, after pages 1 and 2 the
                    // adapter count is 40. Since 40 < 45, page 3 is requested; once the count
                    // reaches 45, the next bottom-reach removes the loading footer instead.
                    if (salaryRecordsListResultInfo != null && myAdapter.getCount() < salaryRecordsListResultInfo.total) {
                        currentPage++;
                        loadSalaryRecords();
                    } else {
                        //删除加载提示框，前面是viewgroup
                        salarylv.removeFooterView(viewGroup);
                    }
                    break;
            //下拉刷新
                case 2:
                    mSwipeLayout.setRefreshing(false);
                    // Restarting at page 1 makes showSalaryRecords clear the old rows when the
                    // reply arrives. init re-adds the footer removed here and rebinds the adapter.
                    currentPage = 1;
                    salarylv.removeFooterView(viewGroup);
                    init();
                    loadSalaryRecords();
                    break;
                case 3:
                    // Case 3 comes from a bottom-reach with one visible item, which is the state
                    // of an empty list showing only the footer. If no page has arrived yet,
                    // currentPage goes from 0 to 1 and the first page is requested, so this is how
                    // the list first fills.
                    if (salaryRecordsListResultInfo == null) {
                        currentPage++;
                        loadSalaryRecords();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 下拉刷新
     */
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Starts at 0 so the first increment in the handler requests page 1, the page that clears
     * listdata in showSalaryRecords.
     */
    int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        loadSalaryInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_option, menu);
        menu.getItem(0).setTitle(R.string.help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action:
                startActivity(new Intent(SalaryrecordsActivity.this, HelpListActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_salaryrecords;
    }


    private void loadSalaryRecords() {
        int userId = CurrentUserManager.instance().getId();
        API.getSalaryRecordsList(userId, currentPage, DEFINE_LISTROWS, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onFailed(BaseEntity baseEntity) {
                super.onFailed(baseEntity);
                showMessage(baseEntity.getErrorMsg());

            }

            @Override
            public void onSuccess(BaseEntity baseEntity) {
                // Stored before display so the handler's total check in case 1 sees the newest
                // reply.
                salaryRecordsListResultInfo = ((SalaryRecordsListResult) baseEntity).data;
                showSalaryRecords();
            }
        });
    }

    private void showSalaryRecords() {
        if (salaryRecordsListResultInfo != null && salaryRecordsListResultInfo.list != null) {
            // Page 1 replaces the rows; every later page appends to them.
            if (currentPage == 1) {
                listdata.clear();
            }

            int total = salaryRecordsListResultInfo.total;
            // A total of 0 adds nothing, so after a page-1 clear the list is empty, and the
            // adapter is still notified below.
            if (total > 0) {
                for (int j = 0; j < salaryRecordsListResultInfo.list.size(); j++) {
                    SalaryRecordsListInfo info = salaryRecordsListResultInfo.list.get(j);

                    SalaryrvAdapterItem item = new SalaryrvAdapterItem();
                    item.id = info.id;
                    item.create_time = info.checkout_date;
                    item.status = info.status;
                    item.money = info.real_amount;
                    listdata.add(item);
                }
            }
            myAdapter.notifyDataSetChanged();
        }
    }

    private void loadSalaryInfo() {
        int userId = CurrentUserManager.instance().getId();
        API.getSalaryRecord(userId, new AsyncHttpClientUtil.RestResponseHandler() {
            @Override
            public void onFailed(BaseEntity baseEntity) {
                super.onFailed(baseEntity);
                showMessage(baseEntity.getErrorMsg());

            }

            @Override
            public void onSuccess(BaseEntity baseEntity) {
                salaryinfo = ((SalaryRecord) baseEntity).getData();
                showSalaryInfo();
            }
        });

    }

    private void showSalaryInfo() {
        if (salaryinfo != null) {
            // Amounts are divided by 100 before display, so a value of 12345 shows as the currency
            // prefix followed by 123.45.
            salary_this_period.setText(getString(R.string.salary_rmb) + MathExtend.divide(salaryinfo.getWeek_wages(), 100.0, 2));
            salary_last_week.setText(getString(R.string.salary_rmb) + MathExtend.divide(salaryinfo.getAccumulate_amount(), 100.0, 2));
            // The loan and payment views show times, not amounts: the balance time and the
            // checkout time as date-time strings.
            loan.setText(TimeDateUtil.toDateTimeString(salaryinfo.getBalance_time()));
            payment.setText(TimeDateUtil.toDateTimeString(salaryinfo.getCheckout_date()));
        }
    }

    /**
     * Runs from onCreate and again on every pull refresh. Each run looks up the views again,
     * inflates a new footer and sets a new adapter over the same listdata, so rows kept in
     * listdata survive the rebind.
     */
    private void init() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.colorPrimary);
        salary_this_period = (TextView) findViewById(R.id.salary_this_period);
        salary_last_week = (TextView) findViewById(R.id.salary_last_week);
        loan = (TextView) findViewById(R.id.loan);
        payment = (TextView) findViewById(R.id.payment);
        salarylv = (ListView) findViewById(R.id.salary_lv);
        my_bad_records = (TextView) findViewById(R.id.my_bad_records);

        my_bad_records.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SalaryrecordsActivity.this, MyBadRecords.class));
            }
        });

        inflater = LayoutInflater.from(this);
        //找到布局文件
        viewGroup = (ViewGroup) inflater.inflate(R.layout.loading, null);
        //新建一个适配器
        myAdapter = new SalaryLvAdapter(this, listdata);
        //添加底部视图
        salarylv.addFooterView(viewGroup, null, false);
        salarylv.setAdapter(myAdapter);
        //滚动监听器
        salarylv.setOnScrollListener(this);
    }

    @Override
    public void onRefresh() {
        // The refresh is routed through message 2, so every change to paging state happens inside
        // handleMessage.
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        //（mThread == null || !mThread.isAlive()）：Thread对象为null或者已经死亡
        //防止并发
        if (firstVisibleItem + visibleItemCount == totalItemCount && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // The one-second pause keeps the loading footer visible before the next
                        // page is requested.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A single visible item means only the footer is showing, so message 3 asks
                    // for the first page; otherwise message 1 asks for the next page.
                    if (visibleItemCount == 1) {
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            };
            mThread.start();
        }
    }
}
