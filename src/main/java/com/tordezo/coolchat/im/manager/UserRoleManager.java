/*
 * Asks the server to change the current user's role and reports the result through a
 * RoleChangedListener. changeUserRole wraps the requested role in a ChangeRolePacket and sends it
 * through the shared SocketConnectionController with a response callback. The reply is decoded
 * with IMBasePacket.decode. An OK status stores the returned role in CurrentUserManager and then
 * tells the listener; any other status, or a transport error, is reported as a failure.
 */
package com.tordezo.coolchat.im.manager;

import android.content.Context;

import com.tordezo.coolchat.im.network.proto.ChangeRolePacket;
import com.tordezo.coolchat.im.network.proto.DataBuffer;
import com.tordezo.coolchat.im.network.proto.IMBasePacket;
import com.tordezo.coolchat.im.network.proto.IMHeader;
import com.tordezo.coolchat.im.network.proto.ProtoConstants;
import com.tordezo.coolchat.utils.LogUtil;
import com.tordezo.coolchat.utils.TagUtil;

/**
 * 用户角色管理者.
 */
public class UserRoleManager {

    public static UserRoleManager getInstance() {
        return userRoleManager;
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    public static final UserRoleManager userRoleManager = new UserRoleManager();

    private UserRoleManager () {

    }

    /**
     * onFailed receives a ProtoConstants code, or 0 when the server answered with a non-OK status.
     */
    public interface RoleChangedListener {
        void onSuccess(int role);
        void onFailed(int code);
    }

    /**
     * 改变用户角色
     * @param context
     * @param wantToBeRole
     * @param listener
     */
    public void changeUserRole(final Context context, final int wantToBeRole, final RoleChangedListener listener) {

        if (context == null) {
            listener.onFailed(ProtoConstants.CODE_SOCKET_NOT_READY);
            return;
        }

        // The log treats 0 as student and any other value as teacher.
        LogUtil.i(TagUtil.ROLE, "changeUserRole:"+(wantToBeRole == 0 ? "student" : "teacher"));
        // When no controller instance exists, nothing is sent and the listener is not called.
        SocketConnectionController scc = SocketConnectionController.instance();
        if (scc != null) {
            // The byte cast keeps only the low 8 bits, so a role of 200 reaches the packet as -56.
            scc.send(new ChangeRolePacket((byte)wantToBeRole), new SocketConnectionController.CallBack() {
                @Override
                public void onResponse(IMHeader header, DataBuffer body) {
                    // decode falls back to an empty body when the reply cannot be parsed, so
                    // packet is not null here; its role is then 0.
                    ChangeRolePacket packet = IMBasePacket.decode(ChangeRolePacket.class, header, body);
                    if (packet.getHeader().getStatusCode() != ProtoConstants.CODE_OK) {
                        LogUtil.w(TagUtil.ROLE,"changeUserRole fail:"+ packet.getHeader().getStatusCode());
                        //状态码错误/解析失败
                        if (listener != null) {
                            listener.onFailed(0);
                        }
                    } else {
                        //改变用户角色
                        CurrentUserManager.instance(context).setRole(packet.getRole());
                        // The role is stored before onSuccess runs, so the listener already sees
                        // it as current.
                        if (listener != null) {
                            listener.onSuccess(packet.getRole());
                        }
                    }
                }

                /**
                 * 错误404
                 * @param errorCode
                 * @param what
                 */
                @Override
                public void onError(int errorCode, String what) {
                    // Every transport error reaches the listener as CODE_TIME_OUT, whatever its
                    // errorCode.
                    LogUtil.e(TagUtil.ROLE,"onError "+what);
                    if (listener != null) {
                        listener.onFailed(ProtoConstants.CODE_TIME_OUT);

                    }
                }
            }, 5000);
        }

    }

}
