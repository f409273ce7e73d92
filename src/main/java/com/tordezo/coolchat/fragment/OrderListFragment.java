/*
 * Loads the current user's records page by page from ApiClient and shows them in a ListView with
 * pull-to-refresh and load-more on scroll. Reaching the bottom starts a thread that waits a second
 * and posts a code to handler, which asks for the next page or removes the loading footer once
 * total rows are shown. doInfo turns each answer into MyChatRecordsListAdapterItem rows in
 * chatdata, which backs ChatrecordAdapter; page 1 replaces rows and later pages append.
 * currentPage and loading are the shared state, and an answer is applied only while its page still
 * equals currentPage. Without a user id and token a guest view offering login shows instead.
 */
package com.tordezo.coolchat.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tordezo.coolchat.CoolChatApplication;
import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.OrderdetailsActivity;
import com.tordezo.coolchat.activity.RegLoginCenterActivity;
import com.tordezo.coolchat.http.ApiClient;
import com.tordezo.coolchat.http.Callback;
import com.tordezo.coolchat.http.ChatRecordsListInfo;
import com.tordezo.coolchat.http.ChatRecordsListResultInfo;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.DataList;
import com.tordezo.coolchat.http.entity.Result;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.LogUtil;

import java.util.ArrayList;

public class OrderListFragment extends BaseFragment implements AbsListView.OnScrollListener,SwipeRefreshLayout.OnRefreshListener {
    private String TAG = OrderListFragment.class.getSimpleName();
    /**
     * Page last asked for; it starts at 0 and the load-more step increments it before each
     * request, so the first request is page 1.
     */
    private int currentPage = 0;
    /** True while the request for currentPage is out, so a scroll asks for no further page. */
    private boolean loading;
    private SwipeRefreshLayout mSwipeLayout;//下拉刷新控件
    /**
     * Rows asked for per page.
     */
    private static final int DEFINE_LISTROWS = 20;
    private LinearLayout loadingLayout;
    private ListView listView;
    /**
     * The delay thread started by onScroll; a new one starts only after the previous one has
     * ended, so at most one delay runs at a time.
     */
    private Thread mThread;
    private ViewGroup loadingView;
    private LayoutInflater inflater;
    private ArrayList<MyChatRecordsListAdapterItem> chatdata = new ArrayList<MyChatRecordsListAdapterItem>();
    private ChatrecordAdapter myAdapter;
    private ChatRecordsListResultInfo chatRecordsListResultInfo;

    private View chatstudentFragment;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        chatstudentFragment = inflater.inflate(R.layout.fragment_order_list, container, false);
        emptyView = chatstudentFragment.findViewById(R.id.empty_view);
        listView = (ListView) chatstudentFragment.findViewById(R.id.listview);
        View view = new View(getActivity());
        // An empty header 8 dp tall pads the top, e.g. 24 px at density 3.0; because it takes list
        // position 0, onItemClick subtracts one.
        view.setMinimumHeight((int) (getResources().getDisplayMetrics().density * 8));
        listView.addHeaderView(view);
        initUi();
        return chatstudentFragment;
    }

    /**
     * Asks for currentPage only when the user has a positive id and a non-empty token; otherwise
     * it shows the guest view.
     */
    private void api() {
        int guestId = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
        if (guestId > 0 && !TextUtils.isEmpty(CurrentUserManager.instance(CoolChatApplication.getApplication()).getToken())) {
            loading = true;
            // The page is captured so each callback can tell whether a refresh or later step has
            // moved currentPage on.
            final int page = currentPage;
            ApiClient.getInstance().getChatRecordsList(guestId, 0, 0, null, currentPage, DEFINE_LISTROWS, new Callback<DataList<ChatRecordsListInfo>>() {
                @Override
                public void onSuccess(Result<DataList<ChatRecordsListInfo>> result) {
                    // An answer for a page that a refresh has since replaced is dropped.
                    if (page != currentPage) {
                        return;
                    }
                    // loading is cleared only for the current page; a stale answer leaves it as
                    // the newer request set it.
                    loading = false;
                    // A null result or non-zero code leaves the rows unchanged.
                    if (result != null && result.getCode() == 0) {
                        chatRecordsListResultInfo = new ChatRecordsListResultInfo();
                        DataList<ChatRecordsListInfo> data = result.getData();
                        if (data != null) {
                            chatRecordsListResultInfo.list = data.getList();
                            chatRecordsListResultInfo.total = data.getTotal();
                        }
                        // The answer can arrive after the fragment is detached, so views are
                        // touched only while it is added.
                        if (getActivity() != null && isAdded()) {
                            if (chatRecordsListResultInfo.total <= 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                            }
                            doInfo();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, responseString, throwable);
                    showMessage(R.string.chat_history_load_data_fail);
                    // The failed page is asked for again on the next scroll.
                    if (page == currentPage) {
                        loading = false;
                        // Stepping back one page makes the next load-more increment land on the
                        // failed page again; e.g. page 3 fails, currentPage becomes 2, and the
                        // next scroll asks for 3.
                        currentPage = page - 1;
                    }
                }
            });
        } else {
            // The guest view replaces the list and opens login when tapped.
            $(R.id.guest_view).setVisibility(View.VISIBLE);
            $(R.id.guest_view).setOnClickListener(loginbutton);
            $(R.id.id_swipe_ly).setVisibility(View.GONE);
        }
    }

    View.OnClickListener loginbutton = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegLoginCenterActivity.class);
            startActivity(intent);

        }
    };


    /**
     * Turns the latest answer into rows of chatdata, which backs the adapter.
     */
    private void doInfo() {
        LogUtil.d(TAG, "doinfo");
        if (chatRecordsListResultInfo == null || chatRecordsListResultInfo.list == null || chatRecordsListResultInfo.list.isEmpty()) {
            // An empty page 1 still replaces the rows.
            if (currentPage == 1) {
                chatdata.clear();
                myAdapter.notifyDataSetChanged();
            }
            // Posting code 1 lets the handler compare total with the adapter count and either drop
            // the loading footer or ask for the next page.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else {
            if (chatRecordsListResultInfo.list.size() > 0) {
                // Page 1 replaces the rows, so a refresh keeps no old entries; later pages append.
                if (currentPage == 1) {
                    chatdata.clear();
                }
                for (int j = 0; j < chatRecordsListResultInfo.list.size(); j++) {
                    ChatRecordsListInfo info = chatRecordsListResultInfo.list.get(j);
                    MyChatRecordsListAdapterItem item = new MyChatRecordsListAdapterItem();
                    item.create_time = info.begin_time;
                    item.order_id = info.order_id;
                    item.total_amount = info.total_amount;

                    item.status = info.status;
                    item.called_time = info.called_time;
                    item.sid = info.sid;
                    item.tid = info.tid;
                    item.name = info.name;
                    item.gender = info.gender;
                    if (!TextUtils.isEmpty(info.avatar)) {
                        int idx = info.avatar.lastIndexOf("http://");
                        if (idx > -1) {
                            info.avatar = info.avatar.substring(idx);
                        }
                    }
                    item.avatar = info.avatar;
                    item.nationality = info.nationality;
                    // Every row built here gets 0, so onItemClick passes chooseCode "0" for these
                    // rows.
                    item.forrole = 0;
                    chatdata.add(item);
                }
            }
            myAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Runs from onCreateView and again on each refresh, building a new loading footer and adapter
     * over the same chatdata each time.
     */
    private void initUi() {
        inflater = LayoutInflater.from(getActivity());
        loadingView = (ViewGroup) inflater.inflate(R.layout.loading, null);
        mSwipeLayout = (SwipeRefreshLayout) chatstudentFragment.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setColorSchemeResources(R.color.colorSwipeRefresh);
        mSwipeLayout.setOnRefreshListener(this);
        myAdapter = new ChatrecordAdapter(getActivity(), chatdata);
        // The footer is not selectable, so it never reaches onItemClick as a row; it is added
        // before setAdapter.
        listView.addFooterView(loadingView, null, false);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String choseCode = null;
                // Position 0 is the header, so positions from 1 map to chatdata index position
                // minus one.
                if (position >= 1) {
                    position -= 1;
                    MyChatRecordsListAdapterItem item = chatdata.get(position);
                    if (item.forrole == 0) {
                        choseCode = "0";
                    } else if (item.forrole == 1) {
                        choseCode = "1";
                    }
                    if (item != null) {
                        OrderInfo info = new OrderInfo();
                        info.setOrder_id(item.order_id);
                        info.setSid(item.sid);
                        info.setTid(item.tid);
                        info.setCreate_time(item.create_time);
                        info.setCalled_time(item.called_time);
                        info.setTotal_amount(item.total_amount);
                        info.setStatus(item.status);
                        info.setName(item.name);
                        info.setAvatar(item.avatar);
                        info.setNationality(item.nationality);
                        info.setChoseCode(choseCode);
                        Intent intent = new Intent(getActivity(), OrderdetailsActivity.class);
                        if (info != null) {
                            intent.putExtra("extra_order", info);
                            intent.putExtra("extra_order_id", info.getOrder_id());
                            intent.putExtra("extra_tid", info.getTid());
                            intent.putExtra("extra_sid", info.getSid());
                            intent.putExtra("chooseCode", info.getChoseCode());
                        }
                        // The row index is the request code, which onActivityResult uses to find
                        // the row to update.
                        startActivityForResult(intent, position);
                    }
                }
            }
        });

        listView.setOnScrollListener(this);

    }


    @Override
    public String getFragmentName() {
        return "ChatStudentsFragment";
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // Fires when the last item is visible, e.g. first 15 plus 6 visible equals a total of 21;
        // the counts include the header and footer.
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread() {
                public void run() {
                    try {
                        // The one-second wait runs off the UI thread; the outcome goes back
                        // through handler, which runs on the thread that created the fragment.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Exactly one visible item sends code 3, which loads only before any answer
                    // has arrived; otherwise code 1 is sent.
                    if (visibleItemCount == 1) {
                        Message message = Message.obtain();
                        message.what = 3;
                        handler.sendMessage(message);
                    } else {
                        Message message = Message.obtain();
                        message.what = 1;
                        handler.sendMessage(message);
                    }
                }
            };
            mThread.start();
        }
    }

    /**
     * Codes: 1 loads the next page or ends paging, 2 restarts from page 1 after a pull, 3 starts
     * the first load.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loading) {
                        break;
                    } else if (chatRecordsListResultInfo == null || myAdapter.getCount() >= chatRecordsListResultInfo.total) {
                        listView.removeFooterView(loadingView);
                    } else {
                        currentPage++;
                        api();
                    }
                    break;
                // Refresh stops the spinner at once, rebuilds the list from page 1 and reloads;
                // moving currentPage makes answers for older pages other than page 1 be dropped.
                case 2:
                    mSwipeLayout.setRefreshing(false);
                    currentPage = 1;
                    listView.removeFooterView(loadingView);
                    initUi();
                    api();
                    break;
                case 3:
                    // Loads only before the first answer and while no request is out.
                    if (!loading && chatRecordsListResultInfo == null) {
                        currentPage++;
                        api();
                    }
                    break;
            }
            return false;
        }

    });

    @Override
    public void onRefresh() {
        // Handled through the handler, like the other paging steps.
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only an OK result with a row index still in range updates that row's status from the
        // returned OrderInfo.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode < chatdata.size()) {
                OrderInfo oi = (OrderInfo) data.getSerializableExtra("orderinfo");
                if (oi != null)
                    chatdata.get(requestCode).status = oi.getStatus();
                myAdapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
