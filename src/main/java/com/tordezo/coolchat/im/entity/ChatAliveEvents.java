package com.tordezo.coolchat.im.entity;

/**
 * @desc 课程生命周期
 *
 */
public class ChatAliveEvents {

    /**
     * 课程开始
     */
    public static class ChatStartedEvent {

    }

    /**
     * 课程结束
     */
    public static class ChatEndedEvent {

    }

    /**
     * 对端掉线
     */
    public static class ChatOfflineEvent {
    }
}
