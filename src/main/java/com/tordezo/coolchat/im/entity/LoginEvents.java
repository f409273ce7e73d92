/*
 * Event payload types for the login flow, each a plain holder built with its data and meant to be
 * posted to and read by subscribers. Login success wraps the server login reply packet. Login
 * failure carries a status code that is either a server code or the local connect-failure value.
 * Relogin success holds credentials and session flags, while kick-off and relogin failure each
 * carry one int reason.
 */
package com.tordezo.coolchat.im.entity;

import com.tordezo.coolchat.im.network.proto.IMLoginRespPacket;
import com.tordezo.coolchat.utils.NumberUtil;

public class LoginEvents {


    /**
     * 登入成功事件
     */
    public static class LoginOkEvent {
        /**
         * The reply packet is passed through as received, so subscribers can read whatever fields
         * they need.
         */
        public IMLoginRespPacket respPacket;

        public LoginOkEvent(IMLoginRespPacket respPacket) {
            this.respPacket = respPacket;
        }
    }

    /**
     * Negative local value put in LoginFailedEvent.statusCode when the connection itself failed,
     * as opposed to a status the server sent back.
     */
    public final static int STATUS_CODE_CONNECT_FAILED = -1;

    /**
     * 登入失败事件
     */
    public static class LoginFailedEvent {
        /**
         * 失败状态码，
         * 也包含了 {@link LoginEvents#STATUS_CODE_CONNECT_FAILED}  连接失败的状态码。
         */
        public int statusCode;

        public LoginFailedEvent(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    /**
     * 重新登入成功事件
     */
    public static class ReLoginOkEvent {
        /**
         * 用户登录成功后，服务器给的一个认证
         */
        private String token;
        /**
         * i m的id
         */
        private String nimAccid;
        /**
         * i m的认证
         */
        private String nimToken;
        /**
         * 登入时的设备id
         */
        private String deveiceId;

        /**
         * 区分是老师还是 学生
         * 1 老师 2 学生
         */
        private int role;

        /**
         * 后台挂起
         * 1 是
         * 0 否
         */
        private int background;

        public String getDeveiceId() {
            return deveiceId;
        }

        public void setDeveiceId(String deveiceId) {
            this.deveiceId = deveiceId;
        }

        public int getBackground() {
            return background;
        }

        public void setBackground(int background) {
            this.background = background;
        }

        public int getRole() {
            return role;
        }

        public void setRole(int role) {
            this.role = role;
        }

        /**
         * Only token, device id, role and background are set here; nimAccid and nimToken stay null
         * until their setters are called. The background string goes through NumberUtil.toInt, so
         * "1" is meant to become 1 for a suspended app.
         */
        public ReLoginOkEvent(String token, String deviceId, int role, String isBackground) {
            this.token = token;
            this.deveiceId = deviceId;
            this.role = role;
            this.background = NumberUtil.toInt(isBackground);
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getNimAccid() {
            return nimAccid;
        }

        public void setNimAccid(String nimAccid) {
            this.nimAccid = nimAccid;
        }

        public String getNimToken() {
            return nimToken;
        }

        public void setNimToken(String nimToken) {
            this.nimToken = nimToken;
        }

    }

    /**
     * 被踢下线通知的时候发送
     */
    public static class KickOffEvent {

        public KickOffEvent(int reason) {
            this.reason = reason;
        }

        /**
         * 被踢下线的原因
         */
        public int reason;
    }

    /**
     * 掉线重连失败事件
     */
    public static class ReLoginFailEvent {

        private int failResean;

        public ReLoginFailEvent(int failResean) {
            this.failResean = failResean;
        }

        public int getFailResean() {
            return failResean;
        }

        public void setFailResean(int failResean) {
            this.failResean = failResean;
        }
    }
}
