/*
 * Runs the student side of teacher matching: a tap asks the server for a teacher, a spinning,
 * counting-down view shows while waiting, and a successful result joins an audio room and waits
 * for the teacher to enter before opening the chat screen. Server results, teacher-entered
 * notices, keep-alive loss and connectivity changes arrive through EventBus, which is registered
 * only between onResume and onPause. The flags isMatching and status, plus the room id and teacher
 * info from the last result, are shared by all these handlers. cancelMatching is the single
 * teardown path: it reports the current status, stops timers, restores the idle view and leaves
 * the room unless the teacher already joined.
 */
package com.tordezo.coolchat.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordezo.coolchat.R;
import com.tordezo.coolchat.activity.ChatWithTeacherActivity;
import com.tordezo.coolchat.activity.MainActivity;
import com.tordezo.coolchat.http.entity.FindTeacherResult;
import com.tordezo.coolchat.http.entity.TeacherInfo;
import com.tordezo.coolchat.im.audio.AgoraChatRoomEngineImpl;
import com.tordezo.coolchat.im.audio.IChatRoomEngine;
import com.tordezo.coolchat.im.entity.CallingObject;
import com.tordezo.coolchat.im.entity.CallingOverEvent;
import com.tordezo.coolchat.im.entity.ChatAliveEvents;
import com.tordezo.coolchat.im.entity.OppositeEnterRoom;
import com.tordezo.coolchat.im.manager.AliveManager;
import com.tordezo.coolchat.im.manager.CallingManager;
import com.tordezo.coolchat.im.manager.CurrentUserManager;
import com.tordezo.coolchat.listener.OrderNotOverListener;
import com.tordezo.coolchat.system.entity.ConnectivityChangeEvent;
import com.tordezo.coolchat.utils.ConnectivityUtil;
import com.tordezo.coolchat.utils.DeviceUtil;
import com.tordezo.coolchat.utils.DialogUtil;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.NumberUtil;
import com.tordezo.coolchat.utils.TagUtil;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

/**
 * Screen that drives one matching attempt at a time. Its flags are reset by cancelMatching whether
 * the attempt ends by success, timeout, error, user cancel or incoming call.
 */
public class FindTeacherFragment extends BaseFragment {

    private String TAG_THIS = "";
    /**
     * True from startMatching until cancelMatching; gates the cancel dialog, back handling, touch
     * feedback and the network and engine error paths.
     */
    private boolean isMatching = false;
    private TextView tvFind;
    private TextView tv_item1;
    private TextView tv_item2;
    private ImageView ivIn;
    private ImageView ivOut;

    private Handler handler = null;

    private TextView tv_title;
    private TextView tvLink;
    private LinearLayout line_text;
    private LinearLayout line_countdowntime;
    private TextView tv_countDownTime;

    private LinearLayout line_normal;
    private LinearLayout line_matching;

    public FindTeacherFragment() {

    }

    /**
     * One shared instance created when the class loads; getInstance always returns it.
     */
    private static FindTeacherFragment self = new FindTeacherFragment();

    public static FindTeacherFragment getInstance() {
        return self;
    }

    /**
     * Hooks the back-press listener into MainActivity so a back press during matching asks to
     * cancel instead; onDetach removes it again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        if (getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            a.setBackPressedListener(listener_backpressed);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        LogUtil.d(TAG_THIS, "pause");
        isActivity = false;
        // 注销
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public String getFragmentName() {
        return "FindTeacherFragment";
    }

    /**
     * True only between onResume and onPause, so a keep-alive loss is acted on only while this
     * screen is in front.
     */
    private boolean isActivity = false;

    public void onEventMainThread(AliveManager.NoAliveResEvent event) {
        LogUtil.i(TagUtil.CALL_ERROR, "onEventMainThread-->AliveManager.NoAliveResEvent");

        // Both conditions must hold; a keep-alive loss while idle or paused is only logged.
        if (isActivity && isMatching) {
            LogUtil.i(TagUtil.CALL_ERROR, "NoAliveResEvent");
            showNetworkInterupt();// 断网了
            // Setting STATUS_CONNECTING before cancelMatching makes reportToServer send a hang-up
            // report for this attempt.
            status = STATUS_CONNECTING;
            cancelMatching();

        }
    }

    /**
     * An incoming call ends any matching in progress so the two do not compete for the audio room.
     */
    public void onEventMainThread(CallingObject event) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "a telephone call come in");
        if (isMatching) {
            cancelMatching();
        }
    }

    /**
     * Handles the server's answer to studentCallingTeacher. Code 200 continues the flow; the
     * listed error codes show their dialog or toast, and any code, listed or not, then ends
     * matching with status NORMAL so no further report is sent.
     */
    public void onEventMainThread(FindTeacherResult packet) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "student:got find teacher result:" + packet);
        int code = packet.getCode();
        switch (code) {
            case 200:
                // A success that arrives after the user cancelled (status no longer MATCHING) is
                // ignored and leaves the view as it is.
                if (status == STATUS_MATCHING) {
                    matchTeacherSucc(packet);
                }
                // Returns rather than breaks so the shared teardown below is skipped on success.
                return;
            case 609:
                showTeacherCanntMatching();
                break;
            case 607:
                showMessage(getString(R.string.toast_teacherallbusy));
                break;
            case 612:
                showNoLogin();
                break;
            case 615:// 课程未结清
                showOrderNotPay();
                break;

        }
        status = STATUS_NORMAL;
        cancelMatching();
    }

    /**
     * Its positive button hands off to the host activity through goPay.
     */
    private void showOrderNotPay() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "showOrderNotPay");
        DialogUtil.makeDialog(context,
                getString(R.string.dialog_message_ordernotpay), getString(R.string.order_go_pay),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        goPay();
                        super.onPositive(dialog);
                    }
                });
    }

    /**
     * Only acts if the host activity implements OrderNotOverListener; otherwise the button just
     * closes the dialog.
     */
    private void goPay() {
        if (getActivity() instanceof OrderNotOverListener) {
            ((OrderNotOverListener) getActivity()).onOrderNotPay();
        }
    }

    private void showNoLogin() {
        DialogUtil.makeSingleDialog(context, getString(R.string.dialog_message_offline));
    }

    private void showTeacherCanntMatching() {
        DialogUtil.makeSingleDialog(context, getString(R.string.dialog_message_identityerror));
    }

    /**
     * Its positive button restarts matching straight away through clickToMatching, skipping the
     * Wi-Fi check.
     */
    private void showNetworkInterupt() {
        LogUtil.i(TagUtil.CALL_ERROR, "showNetworkInterupt");
        DialogUtil.makeDialog(context, getString(R.string.dialog_message_networkinterrupt),
                getString(R.string.dialog_btn_positivetext_rematch),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        clickToMatching();
                        super.onPositive(dialog);
                    }
                });
    }

    /**
     * Stores the room and teacher for later use by onJoinSuccess and OppositeEnterRoom, then moves
     * to CONNECTING so a later cancel reports a hang-up.
     */
    private void matchTeacherSucc(FindTeacherResult packet) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "matching teacher ok");
        status = STATUS_CONNECTING;
        roomID = packet.getRoomId();
        teacherInfo = packet.getTeacherInfo();
        joinAgoraRoom();// 加入agora房间

    }

    /**
     * Audio room engine created in onViewCreated; joinAgoraRoom and leaveAgoraRoom depend on it
     * being set first.
     */
    private IChatRoomEngine chatRoomEngine;

    private void initAgoraSDK() {
        chatRoomEngine = AgoraChatRoomEngineImpl.getInstance();
        chatRoomEngine.init();
        chatRoomEngine.setOnChatEventListener(new ChatListener());
    }

    /**
     * Receives audio engine callbacks. Only onError and onJoinSuccess change state; the others
     * log.
     */
    public class ChatListener extends IChatRoomEngine.OnChatEventListener {

        @Override
        public void onUserMuteAudio(int uid, boolean muted) {
            LogUtil.d(TAG_THIS, "onUserMuteAUdio, muted:" + muted);
        }

        /**
         * Any engine error during matching is shown as a failed room entry and ends matching
         * through the UI thread.
         */
        @Override
        public void onError(int rescode) {
            LogUtil.e(TAG_THIS, "agora:onError:resCode:" + rescode);
            if (isMatching)
                cancelMatchingInUIThread(true);
        }

        @Override
        protected void onLeaveChannel() {
            LogUtil.d(TAG_THIS, "onLeaveChannel");

        }

        /**
         * Runs after the engine confirms the join. It tells the user to wait, reports the join and
         * starts the teacher-no-response timer.
         */
        @Override
        public void onJoinSuccess(String roomId, int uid, int elapsed) {
            LogUtil.d(TagUtil.CALL_ACTIVE, "onJoinSuccess ->" + "roomId:" + roomId + " uid:" + uid
                    + ", elapsed:" + elapsed);
            // Only the room from the latest match counts, so a join callback for an earlier room
            // is ignored.
            if (roomId != null && roomId.equals(roomID)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMessage(getString(R.string.findteacher_toast_waitforteacher));
                    }
                });
                // Reports STATUS_JOINED_ROOM, which reportToServer maps to
                // studentReportHasJoinedRoom.
                reportToServer(STATUS_JOINED_ROOM);
                // If the teacher does not enter within the configured delay (a resource string
                // parsed to milliseconds), runnable_timeover leaves the room and starts matching
                // again; OppositeEnterRoom and cancelMatching remove it.
                handler.postDelayed(runnable_timeover,
                        NumberUtil.toInt(getString(R.string.teacher_noresponse_time)));
            }
        }

        @Override
        public void onRejoinSuccess(String roomId, int uid, int elapsed) {
            LogUtil.d(TAG_THIS, "onRejoinSuccess");
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            LogUtil.i(TAG_THIS, "onUserJoined," + "status:" + status + ",uid:" + uid);

        }

        @Override
        public void onUserOffline(int uid) {
            LogUtil.d(TAG_THIS, "onUserOffline uid" + uid);
        }

        @Override
        public void onConnectionLost() {
            LogUtil.d(TAG_THIS, "onConnectionLost");

        }

    }

    /**
     * Joins with the current user's id as the engine user id.
     */
    private void joinAgoraRoom() {
        chatRoomEngine.joinRoom(roomID, CurrentUserManager.instance().getId());
    }

    /**
     * Clears the back-press listener so the activity no longer calls into a detached fragment.
     */
    @Override
    public void onDetach() {
        if (getActivity() instanceof MainActivity) {
            MainActivity b = (MainActivity) getActivity();
            b.setBackPressedListener(null);
        }
        super.onDetach();
    }

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_teacher, container, false);
    }

    /**
     * The handler must exist before the runnables it runs and before any event calls cancelClock;
     * the engine must exist before a match result can join a room.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        handler = new Handler();
        initAgoraSDK();
        initRunable();
        initView(view);
    }

    private void initView(View view) {
        tvFind = $(R.id.findteacher_tv_find);
        ivIn = $(R.id.findteacher_iv_in);
        ivOut = $(R.id.findteacher_iv_out);
        tvLink = $(R.id.findteacher_tx_link);
        tv_countDownTime = $(R.id.findteacher_tv_countdowntime);
        line_text = $(R.id.findteacher_line_text);

        // Only swaps the button background while idle; returning false leaves the event
        // unconsumed, so the click listener still receives the tap.
        line_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isMatching) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ivIn.setBackgroundResource(R.drawable.find_teacher_btn_pressed);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            ivIn.setBackgroundResource(R.drawable.find_teacher_btn_normal);
                            break;
                    }
                }
                // 点击事件处理
                return false;
            }
        });
        line_countdowntime = $(R.id.findteacher_line_countdowmtime);
        // Wraps the link text in underline markup so it looks like a link.
        tvLink.setText(Html.fromHtml("<u>" + getString(R.string.findteacher_link) + "</u>"));
        out = AnimationUtils.loadAnimation(this.getActivity(), R.anim.rotate_outside);
        in = AnimationUtils.loadAnimation(this.getActivity(), R.anim.rotate_inside);
        // A linear interpolator keeps the loading rings turning at constant speed, with no easing
        // at each cycle.
        out.setInterpolator(new LinearInterpolator());
        in.setInterpolator(new LinearInterpolator());
        line_text.setOnClickListener(listener_click);
        tvLink.setOnClickListener(listener_click);
        line_normal = $(R.id.fragment_findteacher_line_normal);
        line_matching = $(R.id.fragment_findteacher_line_matching);
    }

    /**
     * Cancels only when the user confirms; dismissing the dialog leaves matching running.
     */
    private void showCancelMatchingDialog() {
        DialogUtil.makeDialog(context, getString(R.string.warn_iscancelmatching),
                getString(R.string.dialog_message_yestocancel),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        cancelMatching();
                        super.onPositive(dialog);
                    }
                });
    }

    /**
     * One button both starts and cancels. Starting without Wi-Fi first asks the user to confirm.
     */
    private void switchMatchingStatus() {
        if (isMatching) {
            showCancelMatchingDialog();
        } else {
            if (DeviceUtil.isWifiConnected(context)) {
                clickToMatching();
            } else {
                showNoWifiDialog();
            }

        }
    }

    /**
     * Switches the view to matching first, then sets the flags and sends the request. Dialog
     * buttons use it to retry.
     */
    private void clickToMatching() {
        LogUtil.d(TagUtil.CALL_ACTIVE, "clickToMatching");
        changeViewInMatch();
        startMatching();
    }

    private void showNoWifiDialog() {
        DialogUtil.makeDialog(context, context.getString(R.string.nowifi_notice),
                context.getString(R.string.continue_to_match), new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        clickToMatching();
                        super.onPositive(dialog);
                    }
                });
    }

    private void learnCourse() {

    }

    /**
     * One listener serves both the match button area and the course link, switching on the view
     * id.
     */
    private View.OnClickListener listener_click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.findteacher_line_text:
                    switchMatchingStatus();
                    break;
                case R.id.findteacher_tx_link:
                    learnCourse();
                    break;
            }
        }
    };

    /**
     * Registering here and unregistering in onPause means server results and call events are
     * received only while the screen is resumed.
     */
    @Override
    public void onResume() {
        LogUtil.d(TAG_THIS, "onResume");
        isActivity = true;
        EventBus.getDefault().register(this);
        super.onResume();

    }

    /**
     * Returns true only while matching, after showing the cancel dialog; otherwise false.
     */
    private OnBackPressedListener listener_backpressed = new OnBackPressedListener() {

        @Override
        public boolean onBackPressed() {
            boolean change = false;
            if (isMatching) {
                showCancelMatchingDialog();
                change = true;
            }
            return change;
        }
    };

    /**
     * 匹配倒计时60秒
     */
    CountDownTimer countDownTimer = new CountDownTimer(60 * 1000, 1000) {

        // Shows whole seconds left by integer division, e.g. 45300 ms left displays "45s".
        @Override
        public void onTick(long millisUntilFinished) {
            tv_countDownTime.setVisibility(View.VISIBLE);
            tv_countDownTime.setText((millisUntilFinished / 1000) + "s");

        }

        // After the full 60 seconds without a result, offers a rematch, shows the all-busy toast
        // and tears matching down.
        @Override
        public void onFinish() {
            showOverTimeDialog();
            showMessage(getString(R.string.toast_teacherallbusy));
            cancelMatching();
        }
    };
    Animation out;
    Animation in;

    /**
     * Skips the dialog when the fragment is no longer attached, since the timer can still fire
     * after it leaves its activity.
     */
    private void showOverTimeDialog() {
        if (!isAdded()) {
            return;
        }
        DialogUtil.makeDialog(context, getString(R.string.dialog_message_matchovertime),
                getString(R.string.dialog_btn_positivetext_rematch),
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        clickToMatching();
                        super.onPositive(dialog);
                    }
                });
    }

    /**
     * The teacher info is sent to the chat activity as a JSON string.
     */
    private void startChatActivity(String roomId, TeacherInfo teacherInfo) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "enter chat room");
        ChatWithTeacherActivity.launch(context, roomId, new Gson().toJson(teacherInfo));
    }

    /**
     * Also used by teacherNoResponse to retry; each call sends a new matching request.
     */
    private void startMatching() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "startMatching");
        isMatching = true;
        status = STATUS_MATCHING;
        reportToServer(STATUS_MATCHING);
    }

    /**
     * Lets a host that implements StatusChangeListener reflect the matching state, then shows the
     * countdown and the two rotating rings in place of the idle button.
     */
    private void changeViewInMatch() {
        if (getActivity() instanceof StatusChangeListener) {
            ((StatusChangeListener)getActivity()).setStatusMatching();
        }

        showMessage(getString(R.string.findteacher_toast_matching));
        // Restarting a CountDownTimer resets it, so each attempt counts from 60 seconds.
        countDownTimer.start();
        line_countdowntime.setVisibility(View.VISIBLE);
        tvFind.setVisibility(View.GONE);
        ivOut.setVisibility(View.VISIBLE);

        ivOut.startAnimation(out);

        ivIn.setBackgroundResource(R.drawable.loading_inside);
        ivIn.startAnimation(in);

        countDownTimer.start();
        line_normal.setVisibility(View.GONE);
        line_matching.setVisibility(View.VISIBLE);
    }

    /**
     * 解除匹配状态
     */
    private void cancelMatching() {
        // Order matters: the room is left and the current status reported before status is reset
        // to NORMAL at the end.
        LogUtil.d(TagUtil.CALL_ACTIVE, "student:cancelMatching");
        isMatching = false;
        // Once the teacher has entered the room, the room and keep-alive are kept for the chat
        // activity that was just launched.
        if (status != STATUS_CONNECTING_SUCCESS) {
            endTheCall();
        }
        // Reports the status current at cancel time. MATCHING and CONNECTING produce a server
        // call; NORMAL, SUCCESS and the other values send nothing.
        reportToServer(status);
        cancelClock(runnable_timeover);
        changeViewUnMatch();
        // Reset last so the next FindTeacherResult or OppositeEnterRoom finds the fragment idle.
        status = STATUS_NORMAL;
    }

    /**
     * Reverses changeViewInMatch: tells the host, stops the rings and countdown, and restores the
     * idle button and text.
     */
    private void changeViewUnMatch() {
        if (getActivity() instanceof StatusChangeListener) {
            ((StatusChangeListener)getActivity()).setStatusNormal();
        }

        line_countdowntime.setVisibility(View.GONE);
        tvFind.setVisibility(View.VISIBLE);

        ivIn.clearAnimation();
        ivIn.setBackgroundResource(R.drawable.selector_btn_match);
        ivOut.clearAnimation();
        ivOut.setVisibility(View.GONE);

        // Stops the countdown so onFinish cannot fire for an attempt that already ended.
        countDownTimer.cancel();
        tv_countDownTime.setVisibility(View.GONE);

        tvFind.setText(getString(R.string.findteacher_btn_find_normal));
        line_normal.setVisibility(View.VISIBLE);
        line_matching.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs teardown on the UI thread because callers include the engine listener and the
     * posting-thread onEvent handler; isError adds the failed-entry toast.
     */
    private void cancelMatchingInUIThread(final boolean isError) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    showMessage(getString(R.string.failed_to_enterroom));
                }
                cancelMatching();
            }
        });
    }

    /**
     * Room id from the latest successful result; compared in onJoinSuccess and passed to the chat
     * screen.
     */
    private String roomID = "";
    private TeacherInfo teacherInfo = null;
    /**
     * Attempt states: NORMAL (-1) idle, MATCHING after the request, CONNECTING after a result with
     * a room, CONNECTING_SUCCESS once the teacher entered. JOINED_ROOM is a report code sent to
     * the server.
     */
    private static final int STATUS_MATCHING = 0;
    private static final int STATUS_CONNECTING = 1;
    private static final int STATUS_CONNECTING_OVERTIME = 2;
    private static final int STATUS_CONNECTING_SUCCESS = 3;
    private static final int STATUS_JOINED_ROOM = 4;
    private static final int STATUS_NORMAL = -1;
    /**
     * Starts at -1, the same value as STATUS_NORMAL.
     */
    private int status = -1;
    /**
     * Teacher-no-response timeout posted by onJoinSuccess.
     */
    private Runnable runnable_timeover;
    /**
     * Delayed network-loss action posted when connectivity drops during matching.
     */
    private Runnable runale_networkinterupt;

    /**
     * Removes only pending posts of the given runnable; nothing happens if none is queued.
     */
    private void cancelClock(Runnable runnable) {
        LogUtil.i(TAG_THIS, "cancel teacher not answer timer ");
        handler.removeCallbacks(runnable);
    }

    /**
     * Creates the two runnables once per view so handler.removeCallbacks can later find the same
     * instances.
     */
    private void initRunable() {
        runnable_timeover = new Runnable() {
            @Override
            public void run() {
                teacherNoResponse();
            }
        };
        runale_networkinterupt = new Runnable() {
            public void run() {
                // 处理更新界面的操作 可以是更新UI的操作
                showNetworkInterupt();
                // STATUS_NORMAL here means the interrupt path sends no hang-up report. It is
                // posted only while matching.
                status = STATUS_NORMAL;
                cancelMatching();
            }
        };
    }

    /**
     * Every connectivity change posts a CallingOverEvent. A drop during matching schedules the
     * interrupt after a configured delay, and a reconnect before it fires cancels it, so a brief
     * drop does not end matching.
     */
    public void onEventMainThread(ConnectivityChangeEvent event) {
        LogUtil.i(TAG_THIS, "ConnectivityChangeEvent changed");

        // 网络变化结束通话
        EventBus.getDefault().post(new CallingOverEvent());

        // Checks for any active network, not Wi-Fi only.
        boolean isConnceted = ConnectivityUtil.hasActiveNetwork(context);
        if (isConnceted) {
            LogUtil.i(TAG_THIS, "isConnceted=true");
            handler.removeCallbacks(runale_networkinterupt);
        } else if (isMatching) {
            LogUtil.i(TAG_THIS, "isConnceted=false");
            // The delay is read from a resource string and parsed as milliseconds.
            handler.postDelayed(runale_networkinterupt,
                    NumberUtil.toLong(getString(R.string.time_networkinterupt)));
        }
    }

    /**
     * 学生收到老师已经进会议室的通知
     */
    public void onEvent(OppositeEnterRoom packet) {
        // EventBus delivers onEvent on the posting thread, which is why the UI teardown below is
        // routed through cancelMatchingInUIThread.
        LogUtil.i(TagUtil.CALL_ACTIVE, "OppositeEnterRoom");
        // Only an attempt waiting for its teacher acts; a notice at any other status is only
        // logged.
        if (status == STATUS_CONNECTING) {
            LogUtil.i(TagUtil.CALL_ACTIVE, "teacher has joined the room");
            // Must be set before cancelMatching runs so it keeps the room open and reports
            // nothing.
            status = STATUS_CONNECTING_SUCCESS;
            startChatActivity(roomID, teacherInfo);
            cancelClock(runnable_timeover);
            // Passes false so no failure toast is shown on this successful path.
            cancelMatchingInUIThread(false);
        }

    }

    /**
     * Optional host-activity callback told when matching starts and ends.
     */
    public interface StatusChangeListener {
        public void setStatusMatching();

        public void setStatusNormal();
    }

    /**
     * Leaves the current room and stops keep-alive, then sends a fresh matching request; the
     * countdown and matching view keep running.
     */
    private void teacherNoResponse() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "teacherNoResponse");
        endTheCall();
        startMatching();
    }

    /**
     * The parameter shadows the status field. MATCHING sends studentCallingTeacher(0), CONNECTING
     * sends a hang-up report, JOINED_ROOM sends the join report, and any other value sends
     * nothing.
     */
    private void reportToServer(int status) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "reportToServer:" + status);
        switch (status) {
            case STATUS_MATCHING:
                CallingManager.instance().studentCallingTeacher(0);
                break;
            case STATUS_CONNECTING:
                CallingManager.instance().studentReportHangUp(STATUS_CONNECTING);
                break;
            case STATUS_JOINED_ROOM:
                CallingManager.instance().studentReportHasJoinedRoom();
                break;
            default:
                break;
        }
    }

    /**
     * Stops the keep-alive before leaving the audio room.
     */
    private void endTheCall() {
        stopAlivePacket();
        leaveAgoraRoom();
    }

    /**
     * Releases the engine after leaving.
     */
    private void leaveAgoraRoom() {
        LogUtil.i(TAG_THIS, "leaveAgoraRoom");
        chatRoomEngine.leaveRoom();
        chatRoomEngine.release();
    }

    /**
     * Keep-alive is stopped by posting ChatEndedEvent on EventBus rather than by a direct call.
     */
    private void stopAlivePacket() {
        LogUtil.i(TagUtil.CALL_ACTIVE, "student : stop send alive packet");
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
    }

    /**
     * Implemented here and given to MainActivity; the return value says whether the back press was
     * used.
     */
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }
}
