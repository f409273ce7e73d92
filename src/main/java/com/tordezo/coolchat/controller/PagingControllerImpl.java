/*
 * Drives a student's search for a teacher and the student's entry into a voice room, as one shared
 * instance. startMatch starts a 60-second countdown. Each tick reports the seconds left and, when
 * no paging request is in flight and no entry wait is pending, sends a request at 59 seconds and
 * then at 55, 45, 35 and so on; results go to the match callback. enterRoom registers a socket
 * handler for the other side's entry, leaves any current room and then joins. On a successful join
 * the engine listener reports the join, then waits up to 48 seconds for the other side's entry
 * message. isLeavingRoom marks a requested leave, so a join that finishes later is undone instead
 * of reported.
 */
package com.tordezo.coolchat.controller;

import android.app.Application;
import android.os.CountDownTimer;
import android.os.Handler;

import com.tordezo.coolchat.http.entity.FindTeacherResult;
import com.tordezo.coolchat.im.audio.AgoraChatRoomEngineImpl;
import com.tordezo.coolchat.im.audio.IChatRoomEngine;
import com.tordezo.coolchat.im.manager.AliveManager;
import com.tordezo.coolchat.im.manager.CallingManager;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

public class PagingControllerImpl implements PagingController {

    /**
     * Created lazily in instance() with double-checked locking on the interface class; volatile so
     * other threads see a fully built object.
     */
    private static volatile PagingControllerImpl pagingController;
    //是否正在等待对方加入房间的呼叫结果
    private boolean isWating = false;
    /**
     * Set by startMatch and cleared by release and overMatch; the timer's tick and finish call it
     * directly, so they rely on it being set while the timer runs.
     */
    private PagingController.MatchCallback matchCallback;
    /**
     * Used at most once: both the success path and the error path call it and then set it to null.
     */
    private PagingController.EnterRoomCallback enterRoomCallback;
    //离开房间，关闭自己
    private boolean isLeavingRoom = false;
    /**
     * Posted with a 48-second delay by waitingForOpposite; when it runs, the wait for the other
     * side counts as an entry error with code -1.
     */
    private Runnable waitingEnterRoomRunnable;
    private Handler handler;
    //对方joinRoom 成功监听
    private SocketConnectionController.CallHandler oppositeEnterHandler = new SocketConnectionController.CallHandler() {
        @Override
        public void onHandle(IMHeader header, DataBuffer dataBuffer) {
            LogUtil.i(TagUtil.CALL_ACTIVE, "OppositeEnterRoom");
            callbackEnterRoomSuccess();
        }
    };
    private final IChatRoomEngine chatRoomEngine;
    //语音房间事件监听
    private IChatRoomEngine.OnChatEventListener mOnChatEventListener = new IChatRoomEngine.OnChatEventListener() {
        @Override
        protected void onLeaveChannel() {

        }

        @Override
        public void onJoinSuccess(String channel, int uid, int elapsed) {
            //正在离开则退出房间并上报挂断，否则上报已加入房间
            if (isLeavingRoom) {
                // A join that completes after leave() was requested is undone: leave again, stop
                // keep-alive packets, drop the entry handler and report a hang-up.
                leave();
                AliveManager.instance().stopSendAlivePackage();
                SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_OPPOSITE_ENTER));
                CallingManager.instance().studentReportHangUp(1);
            } else {
                // Normal path: report the join, which then starts the 48-second wait.
                sendJoinedRoom();
            }
        }

        @Override
        public void onRejoinSuccess(String channel, int uid, int elapsed) {

        }

        @Override
        public void onUserJoined(int uid, int elapsed) {

        }

        @Override
        public void onUserOffline(int uid) {

        }

        @Override
        public void onConnectionLost() {

        }

        @Override
        public void onJoinRoomError(int errorCode) {
            super.onJoinRoomError(errorCode);
            // Passes the engine's error code on; callbackEnterRoomError also reports a hang-up.
            callbackEnterRoomError(errorCode);
            //回调错误消息
        }
    };
    private enum APagingStatus {running, stopped}

    /**
     * Running while a paging request is outstanding, so ticks never send a second one at the same
     * time; set back to stopped by the request's callbacks and by stopMatch.
     */
    private APagingStatus sendingPagingStatus = APagingStatus.stopped;
    /**
     * 60-second countdown with 1-second ticks.
     */
    private final CountDownTimer timer = new CountDownTimer(60 * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
            // Whole seconds left, truncated; for example 54,900 ms gives 54.
            int secondSum = (int) (millisUntilFinished / 1000);
            matchCallback.onTime(secondSum);
            LogUtil.d(TagUtil.CALL_ACTIVE, "pagin timer:" + (sendingPagingStatus == APagingStatus.stopped) + "|" + (!isWating));
            // A tick skipped because a request is in flight or an entry wait is pending is not
            // made up later; the next chance is the following second that ends in 5.
            if (sendingPagingStatus == APagingStatus.stopped && !isWating && (secondSum % 10 == 5 || secondSum == 59)) {
                sendAPaging(matchCallback);
            }
        }

        public void onFinish() {
            // At zero the match fails with CODE_TIME_OUT, and stopMatch then leaves the room and
            // reports a hang-up.
            matchCallback.onError(ProtoConstants.CODE_TIME_OUT, null);
            stopMatch();
        }
    };

    public PagingControllerImpl(Application application) {
        // Each controller takes the engine from getInstance and initialises it once.
        chatRoomEngine = AgoraChatRoomEngineImpl.getInstance(application);
        chatRoomEngine.init();
        waitingEnterRoomRunnable = new Runnable() {
            @Override
            public void run() {
                isWating = false;
                callbackEnterRoomError(-1);
            }
        };
        // A no-argument Handler binds to the current thread's Looper, so the first instance() call
        // must run on a thread that has one.
        handler = new Handler();
        setListener();
    }

    public static PagingControllerImpl instance(Application application) {
        if (pagingController == null) {
            synchronized (PagingController.class) {
                if (pagingController == null) {
                    pagingController = new PagingControllerImpl(application);
                }
            }
        }
        // release() detaches the listener, so each instance() call attaches it again.
        pagingController.setListener();
        return pagingController;
    }

    private void setListener() {
        if (chatRoomEngine != null) {
            chatRoomEngine.setOnChatEventListener(mOnChatEventListener);
        }
    }

    @Override
    public void release() {
        // The timer reports every tick to matchCallback, so it stops with it.
        timer.cancel();
        // Both callbacks are dropped, the listener is detached and the room is left with no leave
        // callback.
        matchCallback = null;
        enterRoomCallback = null;
        chatRoomEngine.setOnChatEventListener(null);
        chatRoomEngine.leaveRoom(null);
    }

    @Override
    public void startMatch(MatchCallback matchCallbackp) {
        // Clears the leave flag so the next join is reported. A null callback leaves the countdown
        // unstarted.
        isLeavingRoom = false;
        if (matchCallbackp != null) {
            this.matchCallback = matchCallbackp;
            timer.start();
        }
    }

    @Override
    public void stopMatch() {
        // Clears the wait state and the callback first, so no result is delivered; leave() then
        // sets isLeavingRoom, so a join still in progress is undone in onJoinSuccess.
        isWating = false;
        enterRoomCallback = null;
        timer.cancel();
        handler.removeCallbacks(waitingEnterRoomRunnable);
        // The paging onSuccess callback ignores responses that arrive after this.
        sendingPagingStatus = APagingStatus.stopped;
        leave();
        SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_OPPOSITE_ENTER));
        CallingManager.instance().studentReportHangUp(1);
    }

    @Override
    public void enterRoom(final String roomId, final int userId, final EnterRoomCallback enterRoomCallback) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "enterRoom");

        this.enterRoomCallback = enterRoomCallback;
        // Registered before joining, so the other side's entry message can be handled as soon as
        // it arrives.
        SocketConnectionController.instance().registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_OPPOSITE_ENTER), oppositeEnterHandler);
        // Joins only after the leave completes, clearing isLeavingRoom first so this join's
        // success is reported and not undone.
        chatRoomEngine.leaveRoom(new IChatRoomEngine.LeaveRoomCallBack() {
            @Override
            public void onCallLeaveRoom(int callResult) {
                isLeavingRoom = false;
                int joinResult = chatRoomEngine.joinRoom(roomId, userId);
                LogUtil.i(TagUtil.CALL_ACTIVE, " student  joinResult :" + joinResult);
                // A negative return is an immediate failure: leave, report a hang-up and give
                // error 105 to the callback passed in.
                if (joinResult < 0) {
                    chatRoomEngine.leaveRoom(null);
                    CallingManager.instance().studentReportHangUp(1);
                    enterRoomCallback.onError(105);
                }
            }
        });
    }

    /**
     * Ends the match after a successful entry: it stops the countdown and drops the match callback
     * but, unlike stopMatch, keeps the room.
     */
    private void overMatch() {
        matchCallback = null;
        timer.cancel();
    }

    public void setSpeaker(boolean onOff) {
        chatRoomEngine.setSpeaker(onOff);
    }

    public void leave() {
        // Set before leaving, so a join success that is still pending leaves again instead of
        // reporting.
        isLeavingRoom = true;
        chatRoomEngine.leaveRoom(null);
    }

    /**
     * 进房间后上报对讲房间
     */
    private void sendJoinedRoom() {
        LogUtil.d(TagUtil.CALL_ACTIVE, "sendJoinedRoom");
        // On success this starts the 48-second wait for the other side; on failure entry ends with
        // the server's error code.
        CallingManager.instance().studentReportHasJoinedRoom(new CallingManager.ReportHasJoinedRoomCallback() {
            @Override
            public void onSuccess() {
                LogUtil.d(TagUtil.CALL_ACTIVE, "sendJoinedRoom:onSuccess");
                waitingForOpposite();
            }

            @Override
            public void onFailed(int errorCode) {
                LogUtil.d(TagUtil.CALL_ACTIVE, "sendJoinedRoom:onFailed");
                callbackEnterRoomError(errorCode);
            }
        });
    }

    /**
     * 对方已加入房间，回调成功
     */
    private void callbackEnterRoomSuccess() {
        LogUtil.d(TagUtil.CALL, "callbackEnterRoomSuccess");
        // Clears the wait, stops the match countdown, cancels the timeout and unregisters the
        // handler; a repeated entry message then finds enterRoomCallback null.
        isWating = false;
        overMatch();
        handler.removeCallbacks(waitingEnterRoomRunnable);
        SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_OPPOSITE_ENTER));
        if (enterRoomCallback != null) {
            enterRoomCallback.onSuccsed();
            enterRoomCallback = null;
        }
    }

    private void callbackEnterRoomError(int errorCode) {
        LogUtil.d(TagUtil.CALL, "callbackEnterRoomError:errorCode:" + errorCode);
        // Unlike success, this does not stop the countdown; with isWating false, later ticks may
        // send new paging requests.
        isWating = false;
        handler.removeCallbacks(waitingEnterRoomRunnable);
        SocketConnectionController.instance().unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_OPPOSITE_ENTER));
        CallingManager.instance().studentReportHangUp(1);
        if (enterRoomCallback != null) {
            enterRoomCallback.onError(errorCode);
            enterRoomCallback = null;
        }
    }

    /**
     * 等待老师加入房间
     */
    private void waitingForOpposite() {
        // While this is true, timer ticks send no paging requests.
        isWating = true;
        handler.postDelayed(waitingEnterRoomRunnable, 48 * 1000);
    }

    /**
     * Calls one given teacher directly and reports to the callback passed in; ids of 0 or less do
     * nothing and get no callback. It leaves the countdown and the paging status unchanged.
     */
    public void sendCall(int teacherId, final MatchCallback matchCallback) {
        if (teacherId > 0) {
            LogUtil.d(TagUtil.CALL_ACTIVE, "sendCall");
            CallingManager.instance().singCall(0, teacherId, new CallingManager.CallingTeacherCallback() {
                @Override
                public void onSuccess(FindTeacherResult receivedMatchResult) {
                    LogUtil.d(TagUtil.CALL_ACTIVE, "onSuccess:" + receivedMatchResult);
                    matchCallback.onGet(receivedMatchResult);
                }

                @Override
                public void onFailed() {
                    LogUtil.d(TagUtil.CALL_ACTIVE, "onFailed");
                    matchCallback.onError(ProtoConstants.CODE_NETWORK_ERROR, null);
                }
            });
        }
    }

    //发送找老师的请求
    private void sendAPaging(final MatchCallback matchCallback) {
        LogUtil.d(TagUtil.CALL_ACTIVE, "sendAPaging");
        // Marks a request as in flight, so ticks hold off until a callback sets stopped again.
        sendingPagingStatus = APagingStatus.running;
        CallingManager.instance().studentCallingTeacher(0,
                new CallingManager.CallingTeacherCallback() {
                    @Override
                    public void onSuccess(FindTeacherResult findTeacherResult) {
                        LogUtil.d(TagUtil.CALL_ACTIVE, "FindTeacherResult :onSuccess" + findTeacherResult);
                        // Drops responses that arrive after stopMatch.
                        if (sendingPagingStatus != APagingStatus.stopped) {
                            //找老师成功
                            if (findTeacherResult.getCode() == ProtoConstants.CODE_OK) {
                                matchCallback.onGet(findTeacherResult);
                            } else if (findTeacherResult.getCode() == ProtoConstants.CODE_ORDER_NOT_PAY) {
                                matchCallback.onError(ProtoConstants.CODE_ORDER_NOT_PAY, findTeacherResult.orderId);
                                timer.cancel();
                            } else if (findTeacherResult.getCode() == ProtoConstants.CODE_INSUFFICIENT_BALANCE) {
                                matchCallback.onError(ProtoConstants.CODE_INSUFFICIENT_BALANCE, findTeacherResult.orderId);
                                timer.cancel();
                            } else if (findTeacherResult.getCode() == ProtoConstants.CODE_NOT_LOGIN) {
                                matchCallback.onError(ProtoConstants.CODE_NOT_LOGIN, null);
                                timer.cancel();
                            }
                            sendingPagingStatus = APagingStatus.stopped;
                        }
                    }

                    @Override
                    public void onFailed() {
                        LogUtil.d(TagUtil.CALL_ACTIVE, "FindTeacherResult:onFailed");
                        // A network failure ends the countdown; this path does not check the
                        // paging status.
                        matchCallback.onError(ProtoConstants.CODE_NETWORK_ERROR, null);
                        timer.cancel();
                        sendingPagingStatus = APagingStatus.stopped;
                    }
                });
    }
}
