/*
 * Shows the current user's call records as role 1, loaded in pages of 20 from ApiClient, with
 * pull-to-refresh and loading more at the end of the list. api() fetches page currentPage and
 * hands a successful response to doInfo, which turns the rows into adapter items: page 1 replaces
 * the rows and later pages add to them. Reaching the bottom of the list starts a thread that waits
 * one second and then posts message 1 or 3 to the main-thread handler. Message 1 loads the next
 * page while fewer rows than the total are shown, and message 3 loads only if nothing has loaded
 * yet; a refresh posts message 2, which resets to page 1 and rebuilds the list. Tapping a row
 * copies it into an OrderInfo and opens the order details screen.
 */
package com.tordezo.coolchat.fragment;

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

public class CallComeInHistoryFragment extends BaseFragment implements AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    private View mRootView;
    private ListView listView;
    private View emptyView;
    private LinearLayout loadingLayout;
    private ComeInHistoryAdapter myAdapter;
    private String TAG = CallComeInHistoryFragment.class.getSimpleName();
    /**
     * Rows requested per page.
     */
    private static final int DEFINE_LISTROWS = 20;
    /**
     * Backing list shared with the adapter; every change is followed by notifyDataSetChanged.
     */
    private ArrayList<MyChatRecordsListAdapterItem> chatdata = new ArrayList<MyChatRecordsListAdapterItem>();
    /**
     * Latest successful response; its total decides whether more pages exist. It stays null until
     * the first success, which is what message 3 checks.
     */
    private ChatRecordsListResultInfo chatRecordsListResultInfo;
    /**
     * At most one delayed load-more thread is alive at a time.
     */
    private Thread mThread;


    private ViewGroup viewGroup;
    private LayoutInflater inflater;
    //刷新
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_call_in_history, container, false);
        emptyView = mRootView.findViewById(R.id.empty_view);
        listView = (ListView) mRootView.findViewById(R.id.list_view);
        initUi();
        return mRootView;
    }

    private void api(){

        // Role is fixed at 1 here, and each item gets forrole 1 to match.
        int strid = CurrentUserManager.instance(CoolChatApplication.getApplication()).getId();
        int strrole;

        strrole = 1;
        // Requests page currentPage with DEFINE_LISTROWS rows; the callbacks go through
        // showMessage or doInfo.
        ApiClient.getInstance().getChatRecordsList(strid, strrole, 0, null, currentPage, DEFINE_LISTROWS, new Callback<DataList<ChatRecordsListInfo>>() {
            @Override
            public void onSuccess(Result<DataList<ChatRecordsListInfo>> dataListResult) {
                // Code 0 is success. A null data object leaves the list and the total at their
                // defaults, and doInfo then takes the empty branch.
                if(dataListResult!=null&&dataListResult.getCode()==0){
                    chatRecordsListResultInfo =new ChatRecordsListResultInfo();
                    DataList<ChatRecordsListInfo> dataList = dataListResult.getData();
                    if(dataList!=null){
                        chatRecordsListResultInfo.list=dataList.getList();
                        chatRecordsListResultInfo.total=dataList.getTotal();
                    }
                    doInfo();
                }else{
                    showMessage(CoolChatApplication.getApplication().getString(R.string.chat_history_load_data_fail));
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg,Throwable throwable) {
                super.onFailure(statusCode, error_msg,throwable);
                showMessage(CoolChatApplication.getApplication().getString(R.string.chat_history_load_data_fail));
            }
        });
    }
    private void doInfo() {
        LogUtil.d(TAG, "doinfo");

            if (chatRecordsListResultInfo != null && chatRecordsListResultInfo.list != null && !chatRecordsListResultInfo.list.isEmpty()) {

                if (chatRecordsListResultInfo.list.size() > 0) {
                    // Page 1 replaces the old rows; later pages add to them.
                    if (currentPage == 1) {
                        chatdata.clear();
                    }
                    for (int j = 0; j < chatRecordsListResultInfo.list.size(); j++) {
                        ChatRecordsListInfo data = chatRecordsListResultInfo.list.get(j);
                        MyChatRecordsListAdapterItem item = new MyChatRecordsListAdapterItem();
                        item.order_id = data.order_id;
                        item.create_time = data.begin_time;
                        item.total_amount = data.total_amount;
                        item.status = data.status;
                        item.called_time = data.called_time;
                        item.sid = data.sid;
                        item.tid = data.tid;
                        item.name = data.name;
                        item.type = data.type;//课程类型
                        item.gender = data.gender;
                        if (!TextUtils.isEmpty(data.avatar)) {
                            final int index = data.avatar.lastIndexOf("http://");
                            if (index > -1) {
                                data.avatar = data.avatar.substring(index);
                            }
                        }
                        item.avatar = data.avatar;
                        item.nationality = data.nationality;
                        // forrole 1 makes the click handler send choseCode "1".
                        item.forrole=1;
                        chatdata.add(item);

                    }
                }

                myAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);

            } else {
                // An empty page 1 still replaces the rows.
                if (currentPage == 1) {
                    chatdata.clear();
                    myAdapter.notifyDataSetChanged();
                }
                if (myAdapter.getCount() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                // An empty page asks message 1 to decide: it loads another page only while fewer
                // rows than the total are shown, and otherwise removes the loading footer.
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }

    }

    private void initUi() {
        inflater = LayoutInflater.from(getActivity());
        // The loading footer is inflated anew on each initUi; refresh removes the old one before
        // initUi adds it again.
        viewGroup = (ViewGroup) inflater.inflate(R.layout.loading, null);
        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.colorSwipeRefresh);

        // A new adapter is built over the same chatdata list each time.
        myAdapter = new ComeInHistoryAdapter(getActivity(), chatdata);

        // The footer is added as not selectable, before the adapter is set.
        listView.addFooterView(viewGroup, null, false);
        listView.setAdapter(myAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts any header rows; the footer is not selectable, so p indexes chatdata.
                int p = position - listView.getHeaderViewsCount();// 得到实际的position
                if (p >= 0) {
                    String choseCode = null;
                    MyChatRecordsListAdapterItem mContact = (MyChatRecordsListAdapterItem) chatdata.get(p);
                    // forrole 0 maps to "0", 1 to "1", and any other value to null.
                    if (mContact.forrole==0) {
                        choseCode = "0";
                    } else if (mContact.forrole==1) {
                        choseCode = "1";
                    }
                    if (mContact != null) {
                        OrderInfo info =new OrderInfo();
                        info.setOrder_id(mContact.order_id);
                        info.setSid(mContact.sid);
                        info.setTid(mContact.tid);
                        info.setAvatar(mContact.avatar);
                        info.setCreate_time(mContact.create_time);
                        info.setCalled_time(mContact.called_time);
                        info.setTotal_amount(mContact.total_amount);
                        info.setStatus(mContact.status);
                        info.setName(mContact.name);
                        info.setNationality(mContact.nationality);
                        info.setChoseCode(choseCode);
                        OrderdetailsActivity.launch(getActivity(),info);
                    }
                }

            }
        });
        listView.setOnScrollListener(this);
    }

    /**
     * Starts at 0; messages 1 and 3 add one before loading, so the first load asks for page 1.
     * Refresh sets it to 1.
     */
    int currentPage = 0;

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        // True when the last visible position reaches the item count, which includes the footer.
        // With no rows, the footer alone is visible (visibleItemCount 1).
        if (firstVisibleItem + visibleItemCount == totalItemCount) {
            // Scroll events that arrive while a thread is still sleeping start nothing.
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // After a one-second wait, the message goes to the handler created on
                            // the main thread, so the UI work runs there.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A single visible item means only the footer shows, so message 3 triggers
                        // the first load (0 to page 1) only if no response exists yet.
                        if (visibleItemCount == 1) {//有一条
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
    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // For example, with a total of 45, two pages show 40 rows, so page 3 is
                    // requested; once 45 rows show, the footer is removed.
                    if (chatRecordsListResultInfo != null && myAdapter.getCount() < chatRecordsListResultInfo.total) {
                        currentPage += 1;
                        api();
                    } else {
                         listView.removeFooterView(viewGroup);
                    }

                    break;
                case 2:
                    // Refresh stops the spinner at once, resets to page 1 and rebuilds the list
                    // before loading.
                    mSwipeLayout.setRefreshing(false);
                    currentPage = 1;
                    listView.removeFooterView(viewGroup);
                    initUi();
                    api();
                    break;
                case 3:
                    if (chatRecordsListResultInfo == null) {
                        currentPage += 1;
                        api();
                    }

                    break;
            }
            // Returning false does not stop later handling of the message.
            return false;
        }
    });


    @Override
    public void onRefresh() {
        // The refresh work runs from the handler as message 2.
        Message message = Message.obtain();
        message.what = 2;
        handler.sendMessage(message);
    }

    @Override
    public String getFragmentName() {
        return "CallComInHistoryFragment";
    }
}
