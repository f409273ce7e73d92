/*
 * Shows the current user's chat records as a paged list and opens order details when a row is
 * tapped. api requests one page of DEFINE_LISTROWS rows for currentPage, the success callback
 * stores the answer, and doInfo copies it into chatdata for the adapter. Reaching the list bottom
 * starts a one-second delay thread that posts message 1 (next page) or 3 (first page) to the
 * handler, and pull-to-refresh posts message 2 to reload from page 1. The loading flag and
 * currentPage are shared by the callbacks and the handler. They keep scroll triggers from asking
 * while a request is pending and let stale answers be dropped.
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

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.OrderdetailsActivity;
import com.tordezo.coolchat.http.API;
import com.tordezo.coolchat.http.AsyncHttpClientUtil;
import com.tordezo.coolchat.http.ChatRecordsListInfo;
import com.tordezo.coolchat.http.ChatRecordsListResult;
import com.tordezo.coolchat.http.ChatRecordsListResultInfo;
import com.tordezo.coolchat.http.OrderInfo;
import com.tordezo.coolchat.http.entity.BaseEntity;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.utils.LogUtil;

import java.util.ArrayList;

public class ChatStudentsFragment extends BaseFragment implements AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener {
    private String TAG = ChatStudentsFragment.class.getSimpleName();

    private LayoutInflater inflater;

    private LinearLayout loadingLayout;

    /**
     * Footer built from the loading layout; it is removed once no further page is expected and
     * added back by initUi.
     */
    private ViewGroup viewGroup;

    private ListView listView;

    /**
     * Last page requested; starts at 0 and is raised to 1 by the first load or set to 1 by a
     * refresh.
     */
    private int currentPage = 0;
    /** True while the request for currentPage is out, so a scroll asks for no further page. */
    private boolean loading;

    /**
     * Rows asked for per page.
     */
    private static final int DEFINE_LISTROWS = 20;

    /**
     * Rows behind the adapter; a row's index is both its list position and its request code for
     * order details.
     */
    private ArrayList<MyChatRecordsListAdapterItem> chatdata = new ArrayList<MyChatRecordsListAdapterItem>();

    private ChatrecordAdapter myAdapter;

    /**
     * Last page answer from the server; stays null until a request succeeds, and its total decides
     * whether more pages exist.
     */
    private ChatRecordsListResultInfo chatRecordsListResultInfo;

    private View chatstudentFragment;

    private SwipeRefreshLayout mSwipeLayout;// 下拉刷新

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view must be stored before initUi, which looks up the list and refresh layout
        // inside it.
        chatstudentFragment = inflater.inflate(R.layout.chatstudents,
                container, false);
        initUi();
        return chatstudentFragment;
    }

    /**
     * 获取聊天记录接口
     */
    private void api() {
        int userId = CurrentUserManager.instance().getId();
        int who = 0;
        // Fields asked of the server; they match those doInfo copies into each row.
        String forfield = "order_id,total_amount,status,called_time,sid,tid,name,gender,avatar,nationality,create_time";
        loading = true;
        // The page is captured so the callbacks can compare it with currentPage, which a refresh
        // may have reset to 1 meanwhile.
        final int page = currentPage;
        API.getChatRecordsList(userId, who, forfield, currentPage,
                DEFINE_LISTROWS,
                new AsyncHttpClientUtil.RestResponseHandler() {
                    @Override
                    public void onFailed(BaseEntity baseEntity) {
                        super.onFailed(baseEntity);
                        // The failed page is asked for again on the next scroll.
                        if (page == currentPage) {
                            loading = false;
                            // For example, if page 3 fails, currentPage drops to 2 and the next
                            // message 1 raises it back to 3; if page 1 fails, it drops to 0 and
                            // message 3 retries page 1.
                            currentPage = page - 1;
                        }
                        // The answer may come after the fragment has left, when getString throws.
                        showMessage(R.string.chat_history_load_data_fail);

                    }

                    @Override
                    public void onSuccess(BaseEntity baseEntity) {
                        // An answer for a page that a refresh has since replaced is dropped.
                        if (page != currentPage) {
                            return;
                        }
                        loading = false;
                        chatRecordsListResultInfo = new ChatRecordsListResultInfo();
                        // The answer is cast to ChatRecordsListResult, whose data carries the
                        // page's list and the total.
                        chatRecordsListResultInfo = ((ChatRecordsListResult) baseEntity).data;
                        // The page is shown only while the fragment is attached; otherwise it is
                        // just kept in chatRecordsListResultInfo.
                        if (getActivity() != null
                                && ChatStudentsFragment.this.isAdded()) {
                            doInfo();
                        }
                    }

                    @Override
                    public void onSuccess(String string) {
                        super.onSuccess(string);
                    }
                });
    }

    /**
     * A Handler built without a Looper runs its messages on the thread that created the fragment,
     * so the delay thread's requests reach the list there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loading) {
                        break;
                    } else if (chatRecordsListResultInfo != null
                            && myAdapter.getCount() < chatRecordsListResultInfo.total) {
                        currentPage++;
                        api();
                    } else {
                        // Also reached when no answer has arrived yet, since a null result skips
                        // the branch above.
                        listView.removeFooterView(viewGroup);
                    }
                    break;
                case 2:
                    mSwipeLayout.setRefreshing(false);
                    // Page 1 makes doInfo clear the old rows when the answer comes, so the refresh
                    // replaces rather than appends.
                    currentPage = 1;
                    listView.removeFooterView(viewGroup);
                    // initUi builds a new adapter over the same chatdata and adds the footer back.
                    initUi();
                    // The request goes out even if one is pending; the page check drops that older
                    // answer unless it was also for page 1.
                    api();
                    break;
                case 3:
                    // First load, requested only while no page has ever succeeded.
                    if (!loading && chatRecordsListResultInfo == null) {
                        currentPage++;
                        api();
                    }
                default:
                    break;
            }
        }
    };

    private void doInfo() {

        LogUtil.d(TAG, "doinfo");
        if (chatRecordsListResultInfo == null
                || chatRecordsListResultInfo.list == null
                || chatRecordsListResultInfo.list.isEmpty()) {
            // An empty or missing list posts message 1, which removes the footer once the total is
            // reached or asks for the next page.
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else {
            if ((chatRecordsListResultInfo.list.size() > 0)) {
                if (currentPage == 1) {
                    chatdata.clear();
                }
                for (int j = 0; j < chatRecordsListResultInfo.list.size(); j++) {
                    ChatRecordsListInfo chatRecordsListInfo = chatRecordsListResultInfo.list
                            .get(j);
                    MyChatRecordsListAdapterItem item = new MyChatRecordsListAdapterItem();
                    item.create_time = chatRecordsListInfo.create_time;
                    item.order_id = chatRecordsListInfo.order_id;
                    item.total_amount = chatRecordsListInfo.total_amount;
                    item.status = chatRecordsListInfo.status;
                    item.called_time = chatRecordsListInfo.called_time;
                    item.sid = chatRecordsListInfo.sid;
                    item.tid = chatRecordsListInfo.tid;
                    item.name = chatRecordsListInfo.name;
                    item.gender = chatRecordsListInfo.gender;
                    if (!TextUtils.isEmpty(chatRecordsListInfo.avatar)) {
                        int index = chatRecordsListInfo.avatar
                                .lastIndexOf("http://");
                        if (index > -1) {
                            chatRecordsListInfo.avatar = chatRecordsListInfo.avatar
                                    .substring(index);
                        }
                    }
                    item.avatar = chatRecordsListInfo.avatar;
                    item.nationality = chatRecordsListInfo.nationality;
                    // Rows from this list always carry role 0, which the row click turns into the
                    // chooseCode "0".
                    item.forrole = 0;
                    chatdata.add(item);
                }
            }
            myAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Runs from onCreateView and on each refresh, each time replacing the adapter and setting the
     * listeners again.
     */
    private void initUi() {
        inflater = LayoutInflater.from(getActivity());
        viewGroup = (ViewGroup) inflater.inflate(R.layout.loading, null);
        listView = (ListView) chatstudentFragment.findViewById(R.id.listview);
        mSwipeLayout = (SwipeRefreshLayout) chatstudentFragment.findViewById(R.id.id_swipe_ly);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorScheme(R.color.colorPrimary);
        myAdapter = new ChatrecordAdapter(getActivity(), chatdata);
        // The footer is added before setAdapter, as older ListView versions require; being
        // unselectable, it ignores taps.
        listView.addFooterView(viewGroup, null, false);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String choseCode = null;
                MyChatRecordsListAdapterItem item = chatdata.get(position);
                // Role 0 maps to "0" and role 1 to "1"; any other role leaves the code null.
                if (item.forrole == 0) {
                    choseCode = "0";
                } else if (item.forrole == 1) {
                    choseCode = "1";
                }
                if (item != null) {
                    OrderInfo orderInfo = new OrderInfo();
                    orderInfo.setOrder_id(item.order_id);
                    orderInfo.setSid(item.sid);
                    orderInfo.setTid(item.tid);
                    orderInfo.setChoseCode(choseCode);
                    Intent intent = new Intent(getActivity(),
                            OrderdetailsActivity.class);
                    if (orderInfo != null) {
                        intent.putExtra("extra_order_id",
                                orderInfo.getOrder_id());
                        intent.putExtra("extra_tid", orderInfo.getTid());
                        intent.putExtra("extra_sid", orderInfo.getSid());
                        intent.putExtra("chooseCode", orderInfo.getChoseCode());
                    }
                    // The row position is the request code so onActivityResult can find the row to
                    // update.
                    startActivityForResult(intent, position);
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

    /**
     * Delay thread from the last bottom-of-list scroll; while it is alive, further scroll events
     * start no new one.
     */
    private Thread mThread;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         final int visibleItemCount, int totalItemCount) {
        // Bottom is reached when the first visible plus visible count equals the total, footer
        // included; an empty list shows just the footer, so 0 + 1 == 1 and the first load starts.
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && (mThread == null || !mThread.isAlive())) {
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // One-second wait before asking; an interruption is printed and the
                        // message is still sent.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // A single visible item, as when only the footer shows, asks for the first
                    // page; otherwise the next page is asked for.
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

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // The code must still index a row, since a refresh may have shortened chatdata.
            if (requestCode < chatdata.size()) {
                OrderInfo info = (OrderInfo) data
                        .getSerializableExtra("orderinfo");
                MyChatRecordsListAdapterItem item = chatdata.get(requestCode);
                // Only the status returned under "orderinfo" is copied back to the row before it
                // is redrawn.
                item.status = info.getStatus();
                myAdapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
