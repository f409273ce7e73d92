/*
 * Waits for the socket message that assigns a student to the teacher and opens the chat screen for
 * it. init builds the static instance, whose constructor registers gotStudentHandler with
 * SocketService under the (SID_CALL, CID_TEACHER_GOT_NEW_CALL) type code, and stop unregisters it.
 * Each packet becomes a GetStudentResult holding the room and student on success, or the body text
 * as an error, and is then passed to onGetStudentResult. That method launches
 * ChatWithStudentActivity only for a CODE_OK result that has a non-empty room id.
 */
package com.tordezo.coolchat.utils;

import android.content.Context;
import android.text.TextUtils;

import com.tordezo.coolchat.activity.ChatWithStudentActivity;
import com.tordezo.coolchat.http.entity.GetStudentResult;
import com.tordezo.coolchat.http.entity.UserInfo;
import com.tordezo.coolchat.im.manager.SocketConnectionController;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.GetStudentInfoRespPacket;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.service.SocketService;
import com.google.gson.Gson;

public class TeacherGotStudentHandler {
    private Context context;
    private SocketService socketService;

    private static TeacherGotStudentHandler instance;

    public static void init(Context context, SocketService socketService) {
        instance = new TeacherGotStudentHandler(context, socketService);
    }

    public static void stop() {
        if(instance != null) {
            instance.release();
        }
    }

    public TeacherGotStudentHandler(Context context, SocketService socketService) {
        this.context = context;
        this.socketService = socketService;
        // gotStudentHandler is an instance field initializer, so it has already been assigned when
        // this constructor body runs; a null service skips registration.
        if(socketService != null) {
            socketService.registerCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_TEACHER_GOT_NEW_CALL), gotStudentHandler);
        }
    }

    public void release() {
        if(socketService != null) {
            socketService.unregisterCallHandler(IMHeader.cTypeCode(ProtoConstants.SID_CALL, ProtoConstants.CID_TEACHER_GOT_NEW_CALL));
        }
    }

    private SocketConnectionController.CallHandler gotStudentHandler = new SocketConnectionController.CallHandler() {
        @Override
        public void onHandle(IMHeader header, DataBuffer dataBuffer) {
            GetStudentResult getStudentResult = new GetStudentResult();
            if(header.getStatusCode() == ProtoConstants.CODE_OK) {
                GetStudentInfoRespPacket getStudentInfoRespPacket = IMBasePacket.decode(GetStudentInfoRespPacket.class, header, dataBuffer);
                getStudentResult.setRoomId(getStudentInfoRespPacket.getRoomId());
                getStudentResult.setUserInfo(getStudentInfoRespPacket.getStudentInfo());
            } else {
                // On failure the whole body is read as the error text and decoded with the
                // platform default charset.
                int len = header.getBodyLen();
                byte[] bytes = dataBuffer.readBytes(len);
                String errorMsg = new String(bytes);
                getStudentResult.setErrorMsg(errorMsg);
            }
            getStudentResult.setCode(header.getStatusCode());
            onGetStudentResult(getStudentResult);
        }
    };

    public void onGetStudentResult(GetStudentResult packet) {

        LogUtil.i(TagUtil.CALL_PASSIVE, "CallingTeachRespPacket");
        int code = packet.getCode();
        packet.getErrorMsg();
        if (code == ProtoConstants.CODE_OK) {
            String roomId = packet.getRoomId();
            UserInfo student = packet.getUserInfo();
            if (TextUtils.isEmpty(roomId)) {
                LogUtil.e(TagUtil.CALL_PASSIVE, "onGetStudent ERROR: roomId is empty!");
            } else {
                // A missing student is only logged; the launch still goes ahead, and Gson
                // serialises null as the string "null".
                if (student == null) {
                    LogUtil.w(TagUtil.CALL_PASSIVE, "onGetStudent has wrong: Student Info == null!");
                }
                ChatWithStudentActivity.launch(context, roomId, new Gson().toJson(student));

            }
        }
    }

}
