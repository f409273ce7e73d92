/*
 * Wraps the call signalling between student, teacher and server. Each method builds a protocol
 * packet, sends it through SocketConnectionController and turns the reply into a callback or an
 * EventBus event. The two calling methods decode a CallingTeachRespPacket into a
 * FindTeacherResult. The join-room reports post ChatStartedEvent when the server accepts, and the
 * hang-up reports send without a callback and post ChatEndedEvent right away. The eagerly created
 * singleton has no fields of its own.
 */
package com.tordezo.coolchat.im.manager;

import android.support.annotation.NonNull;

import com.tordezo.coolchat.http.entity.FindTeacherResult;
import com.tordezo.coolchat.im.entity.ChatAliveEvents;
import com.tordezo.coolchat.im.network.proto.CallingTeachPacket;
import com.tordezo.coolchat.im.network.proto.CallingTeachRespPacket;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.HangupPacket;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.im.network.proto.NoAnswerPacket;
import com.tordezo.coolchat.im.network.proto.NoParmPacket;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

import de.greenrobot.event.EventBus;

/**
 * Desc: 和学生呼叫老师或者老师挂断相关
 *
 */
public class CallingManager {
    private static final CallingManager mInstance = new CallingManager();

    public static CallingManager instance() {
        return mInstance;
    }

    private CallingManager() {
    }

    /**
     * 按指定用户id发起呼叫
     */
    public void singCall(int type,int userId,@NonNull final CallingTeacherCallback callback) {
        LogUtil.d(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, type:" + type);
        // The type is narrowed to a byte, so values above 127 wrap; for example, 200 becomes -56.
        // The userId argument is the only difference from studentCallingTeacher.
        CallingTeachPacket packet = new CallingTeachPacket((byte) type, userId);
        // Uses the three-argument send with 23000, unlike the other requests in this class, which
        // use the two-argument form.
        SocketConnectionController.instance().send(packet, new SocketConnectionController.CallBack() {
            @Override
            public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                LogUtil.d(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, onHandle");
                FindTeacherResult result = new FindTeacherResult();

                // Decoded before the status check because both branches read from it: teacher info
                // and room id on success, order id otherwise.
                CallingTeachRespPacket resp = IMBasePacket.decode(CallingTeachRespPacket.class, packet, dataBuffer);
                if (packet.getStatusCode() == ProtoConstants.CODE_OK) {
                    result.setTeacherInfo(resp.getTeacherInfo());
                    result.setRoomId(resp.getRoomId() + "");
                }else{
                    result.orderId = resp.getOrderId();
                }
                result.setCode(packet.getStatusCode());
                // onSuccess runs for every decoded reply, non-OK status codes included, so callers
                // must check the result's code. onFailed covers only send errors.
                callback.onSuccess(result);
            }

            @Override
            public void onError(int errorCode, String what) {
                LogUtil.i(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, onError: " + what);
                callback.onFailed();
            }
        },23000);
    }

    /**
     * 学生呼叫老师
     */
    public void studentCallingTeacher(int type,@NonNull final CallingTeacherCallback callback) {
        LogUtil.d(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, type:" + type);
        // Same request without a target user id; the reply is handled exactly as in singCall.
        CallingTeachPacket packet = new CallingTeachPacket((byte) type);
        SocketConnectionController.instance().send(packet, new SocketConnectionController.CallBack() {
            @Override
            public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                LogUtil.d(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, onHandle");

                FindTeacherResult result = new FindTeacherResult();

                CallingTeachRespPacket resp = IMBasePacket.decode(CallingTeachRespPacket.class, packet, dataBuffer);
                if (packet.getStatusCode() == ProtoConstants.CODE_OK) {
                    result.setTeacherInfo(resp.getTeacherInfo());
                    result.setRoomId(resp.getRoomId() + "");
                }else{
                    result.orderId = resp.getOrderId();
                }
                result.setCode(packet.getStatusCode());

                callback.onSuccess(result);
            }

            @Override
            public void onError(int errorCode, String what) {
                LogUtil.i(TagUtil.CALL_ACTIVE, "student:studentCallingTeacher, onError");
                callback.onFailed();
            }
        },23000);
    }

    /**
     * Receives the outcome of a call request; the server status travels inside the result passed
     * to onSuccess.
     */
    public interface CallingTeacherCallback {
        void onSuccess(FindTeacherResult result);

        void onFailed();
    }

    /**
     * 学生告诉服务器自己 已进入房间
     */
    public void studentReportHasJoinedRoom(final ReportHasJoinedRoomCallback callback) {
        LogUtil.i(TagUtil.CALL_ACTIVE, "student:report join room");

        SocketConnectionController.instance().send(
                new NoParmPacket(ProtoConstants.SID_CALL, ProtoConstants.CID_STUDENT_REPORT_ENTER_ROOM)
                , new SocketConnectionController.CallBack() {
                    @Override
                    public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                        LogUtil.i(TagUtil.CALL, "student:report join room  onResponse code == " + packet.getStatusCode());

                        // ChatStartedEvent is posted only after the server returns CODE_OK and
                        // after the caller's onSuccess has run.
                        if (packet.getStatusCode() == ProtoConstants.CODE_OK) {
                            callback.onSuccess();
                            // 发送 课程开始
                            EventBus.getDefault().post(new ChatAliveEvents.ChatStartedEvent());
                        } else {
                            callback.onFailed(packet.getStatusCode());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String what) {
                        // Transport errors are folded into CODE_NETWORK_ERROR, so callers handle a
                        // single onFailed path that always has a code.
                        callback.onFailed(ProtoConstants.CODE_NETWORK_ERROR);
                    }
                });
    }

    /**
     * 老师通知服务器已经进入房间成功
     */
    public void teacherReportHasJoinedRoom(final ReportHasJoinedRoomCallback callback){
        LogUtil.i(TagUtil.CALL, "teacher:report join room");

        // Posted before the report is sent, so listeners learn of the start without waiting for
        // the server's reply.
        EventBus.getDefault().post(new ChatAliveEvents.ChatStartedEvent());

        SocketConnectionController.instance().send(
                new NoParmPacket(ProtoConstants.SID_CALL, ProtoConstants.CID_TEACHER_REPORT_ENTER_ROOM),
                new SocketConnectionController.CallBack() {
                    @Override
                    public void onResponse(IMHeader packet, DataBuffer dataBuffer) {
                        LogUtil.i(TagUtil.CALL,"teacher:report join room  onResponse code == "+packet.getStatusCode());
                        if (packet.getStatusCode() == ProtoConstants.CODE_OK) {
                            callback.onSuccess();
                            EventBus.getDefault().post(new ChatAliveEvents.ChatStartedEvent());
                        }else{
                            callback.onFailed(packet.getStatusCode());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String what) {
                        LogUtil.i(TagUtil.CALL,"teacher: report joine room filed : onError what = " + what);
                        callback.onFailed(ProtoConstants.CODE_NETWORK_ERROR);
                    }
                });
    }

    /**
     * onFailed receives either the server status code or CODE_NETWORK_ERROR.
     */
    public interface ReportHasJoinedRoomCallback {
        void onSuccess();

        void onFailed(int code);
    }

    /**
     * 给服务端发送 老师未接听，不关心响应
     */
    public void teacherReportTeacherNotAnswer(int teacherUserId) {
        LogUtil.i(TagUtil.CALL, "studentReportTeacherNotAnswer,teacherUserId:" + teacherUserId);
        // Sent with a null callback, so no reply or error is handled here.
        SocketConnectionController.instance().send(new NoAnswerPacket(teacherUserId), null);
    }

    /**
     * 学生通知服务器挂断
     */
    public void studentReportHangUp(int type) {
        LogUtil.i(TagUtil.CALL, "[Alive]: studentReportHangUp. type=" + type);
        // The hang-up type comes from the caller; the teacher variants below fix it at 4 and 3.
        SocketConnectionController.instance().send(
                new HangupPacket(type)
                ,null);
        // Posted straight after the send without waiting for any reply, so the lesson ends locally
        // whether or not the server answers.
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
    }

    /**
     * 老师通知服务器挂断
     */
    public void teacherReportHangUp() {
        LogUtil.i(TagUtil.CALL, "[Alive]: teacherReportHangUp.");
        // Same as studentReportHangUp, except that the hang-up type is fixed at 4.
        SocketConnectionController.instance().send(
                new HangupPacket(4)
                ,null);
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
    }

    /**
     * 老师强制挂断
     */
    public void teacherReportForceHangUp() {
        LogUtil.i(TagUtil.CALL, "[Alive]: teacherReportForceHangUp.");
        // Differs from teacherReportHangUp only in sending type 3.
        SocketConnectionController.instance().send(
                new HangupPacket(3)
                ,null);
        EventBus.getDefault().post(new ChatAliveEvents.ChatEndedEvent());
    }

}
