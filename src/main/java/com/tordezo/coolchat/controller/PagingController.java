/*
 * Contract for teacher matching and room entry: startMatch reports a result, an error code and
 * body, or a length through MatchCallback, and enterRoom reports success or an error code.
 */
package com.tordezo.coolchat.controller;

import com.tordezo.coolchat.http.entity.FindTeacherResult;

public interface PagingController {
    void release();

    void startMatch(MatchCallback callback);

    void stopMatch();

    interface MatchCallback {
        void onGet(FindTeacherResult findTeacherResult);

        void onError(int code, String body);

        void onTime(int lenght);
    }

    void enterRoom(String channelId, int teacherId, EnterRoomCallback callback);

    interface EnterRoomCallback {
        void onError(int msg);

        void onSuccsed();
    }
}
